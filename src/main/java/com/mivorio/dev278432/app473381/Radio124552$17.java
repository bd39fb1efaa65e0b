/*
 * Shows track info for one AudioItem using only its title and description: it removes dialog 3,
 * clears the other fields, shows the layout and opens dialog 2.
 */
package com.mivorio.dev278432.app473381;

final class Radio124552$17 implements Runnable {
    Radio124552$17(final Radio124552 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    final Radio124552 radio;
    final AudioItem item;

    @Override
    public final void run() {
        radio.removeDialog(3);

        radio.dismissTrackInfo();

        radio.showMenuButton();

        radio.trackInfoTitle = item.title;
        // These fields are blanked so the values of an earlier track do not stay on screen.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        radio.showTrackInfoLayout();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
