/*
 * Fills the owner's track-info fields for one item from a TrackInfo result and opens dialog 2,
 * after removing dialog 3 and closing any open track-info dialog. All fields are set before
 * showDialog(2), so they are in place when it appears.
 */
package com.mivorio.dev278432.app473381;

final class Shoutcastradio_1584010225_b1817ad0e1$16
  implements TrackInfoCallback
{
  final Shoutcastradio_1584010225_b1817ad0e1 owner;
  final AudioItem item;

  Shoutcastradio_1584010225_b1817ad0e1$16(Shoutcastradio_1584010225_b1817ad0e1 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.owner.removeDialog(3);
    this.owner.closeTrackInfoDialog();
    this.owner.trackInfoTitle = this.item.title;
    if (trackInfo != null)
    {
      this.owner.trackInfoArtist = trackInfo.artist;
      this.owner.trackInfoAlbum = trackInfo.album;
      this.owner.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
    }
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.getLastItemInfo();
    this.owner.showingTrackInfo = true;
    this.owner.checkForHtmlPage();
    this.owner.showDialog(2);
  }
}
