/*
 * Opens dialog 2 for one item with only its title and description, leaving artist, album, year and
 * shoutcast empty. It first removes dialog 3 and closes any open track-info dialog, and
 * checkForHtmlPage runs before the fields are set.
 */
package com.mivorio.dev278432.app473381;

final class Shoutcastradio_1584010225_b1817ad0e1$17
  implements Runnable
{
  final Shoutcastradio_1584010225_b1817ad0e1 owner;
  final AudioItem item;

  Shoutcastradio_1584010225_b1817ad0e1$17(Shoutcastradio_1584010225_b1817ad0e1 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    this.owner.closeTrackInfoDialog();
    this.owner.checkForHtmlPage();
    this.owner.trackInfoTitle = this.item.title;
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.getLastItemInfo();
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }
}
