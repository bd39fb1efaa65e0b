/*
 * Fills the Radio124552 track-info fields for one AudioItem from fetched tags, then shows them: it
 * removes dialog 3, takes the title and description from the item, and opens dialog 2.
 */
package com.mivorio.dev278432.app473381;

final class Radio124552$16 implements TrackTagsListener {
    Radio124552$16(
            final Radio124552 radio,
            final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    final Radio124552 radio;
    final AudioItem item;

    @Override
    public final void onTrackTags(final TrackTags info) {
        radio.removeDialog(3);
        radio.dismissTrackInfo();

        radio.trackInfoTitle = item.title;
        if (info != null) {
            radio.trackInfoArtist = info.artist;        	
            radio.trackInfoAlbum = info.album;        	
            radio.trackInfoYear = info.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";        	
        }
        radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

        radio.showTrackInfoLayout();
        radio.showingTrackInfo = true;

        radio.showMenuButton();
        radio.showDialog(2);
    }
}
