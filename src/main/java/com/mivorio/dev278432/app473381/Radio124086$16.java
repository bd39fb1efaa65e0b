/*
 * Fills the activity's track info fields for the captured item and opens dialog 2, after removing
 * dialog 3 and any track info dialog. Title and description always come from the item. A null
 * TrackInfo leaves artist, album and year empty, and the Shoutcast field is always cleared.
 */
package com.mivorio.dev278432.app473381;

final class Radio124086$16
  implements TrackInfoCallback
{
  final Radio124086 radio;
  final AudioItem item;

  Radio124086$16(Radio124086 paramRadio124086, AudioItem paramAudioItem)
  {
    this.radio = paramRadio124086;
    this.item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.radio.removeDialog(3);
    this.radio.removeTrackInfoDialog();
    this.radio.trackInfoTitle = this.item.title;
    if (paramTrackInfo != null)
    {
      this.radio.trackInfoArtist = paramTrackInfo.artist;
      this.radio.trackInfoAlbum = paramTrackInfo.album;
      this.radio.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
    }
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    this.radio.cleanupTrackInfo();
    this.radio.showingTrackInfo = true;
    this.radio.showIntersitial();
    this.radio.showDialog(2);
  }
}
