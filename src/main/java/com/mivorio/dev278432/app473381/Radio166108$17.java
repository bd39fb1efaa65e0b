/*
 * A Runnable that removes dialog 3 and shows dialog 2 with only the item's title and description,
 * blanking the other track-info fields.
 */
package com.mivorio.dev278432.app473381;

final class Radio166108$17
  implements Runnable
{
  final Radio166108 radio;
  final AudioItem item;

  Radio166108$17(Radio166108 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    Radio166108.access$5200(this.radio);
    Radio166108.access$5400(this.radio);
    this.radio.trackInfoTitle = this.item.title;
    // Empty strings overwrite any artist, album and year left from an earlier lookup.
    this.radio.trackInfoArtist = "";
    this.radio.trackInfoAlbum = "";
    this.radio.trackInfoYear = "";
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    Radio166108.access$5000(this.radio);
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
  }
}
