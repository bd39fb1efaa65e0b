/*
 * Shows the track info dialog for the item without any track details. It fills the same fields as
 * the TrackInfoCallback version, with artist, album, year and Shoutcast empty, but calls
 * showIntersitial before setting them.
 */
package com.mivorio.dev278432.app473381;

final class Radio124086$17
  implements Runnable
{
  final Radio124086 radio;
  final AudioItem item;

  Radio124086$17(Radio124086 paramRadio124086, AudioItem paramAudioItem)
  {
    this.radio = paramRadio124086;
    this.item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    this.radio.removeTrackInfoDialog();
    this.radio.showIntersitial();
    this.radio.trackInfoTitle = this.item.title;
    this.radio.trackInfoArtist = "";
    this.radio.trackInfoAlbum = "";
    this.radio.trackInfoYear = "";
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    this.radio.cleanupTrackInfo();
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
  }
}
