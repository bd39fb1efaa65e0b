/*
 * A callback that removes dialog 3, fills the radio's track-info fields from the item and the
 * lookup result, and then shows dialog 2.
 */
package com.mivorio.dev278432.app473381;

final class Radio166108$16
  implements TrackInfoCallback
{
  final Radio166108 radio;
  final AudioItem item;

  Radio166108$16(Radio166108 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.radio.removeDialog(3);
    Radio166108.access$5200(this.radio);
    this.radio.trackInfoTitle = this.item.title;
    // A null result blanks artist, album and year, so values from an earlier item are not shown
    // for this one.
    if (trackInfo != null)
    {
      this.radio.trackInfoArtist = trackInfo.artist;
      this.radio.trackInfoAlbum = trackInfo.album;
      this.radio.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
    }
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    Radio166108.access$5000(this.radio);
    // The flag is set before dialog 2 opens, and access$5400 runs in between.
    this.radio.showingTrackInfo = true;
    Radio166108.access$5400(this.radio);
    this.radio.showDialog(2);
  }
}
