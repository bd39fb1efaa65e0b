/*
 * Fills the Radio141020 info fields for an item without track details, keeping only the item's
 * title and URL. It blanks artist, title, album and comment, then shows dialog 2 after removing
 * dialog 3.
 */
package com.mivorio.dev278432.app473381;

final class Radio141020TrackInfoRunnable implements Runnable {

    final Radio141020 radio;
    final AudioItem item;

    Radio141020TrackInfoRunnable(final Radio141020 radio, final AudioItem item) {

        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {

        this.radio.removeDialog(3);

        Radio141020.access$5200(this.radio);

        // Unlike the callback path, access$5400 runs here before the fields are set and before
        // trackInfoAvailable is raised.
        Radio141020.access$5400(this.radio);

        this.radio.infoItemTitle = this.item.title;
        this.radio.infoArtist = "";
        this.radio.infoTitle = "";
        this.radio.infoAlbum = "";
        this.radio.infoComment = "";
        this.radio.infoItemUrl = this.item.url;

        Radio141020.access$5000(this.radio);

        this.radio.trackInfoAvailable = true;

        this.radio.showDialog(2);
    }
}
