/*
 * Callback that copies the URL and type of one AudioItem, plus received track details, into a
 * Radio123621's pending new-item fields, removing dialog 3 first and showing dialog 2 last.
 */
package com.mivorio.dev278432.app473381;

final class Radio123621$16 implements TrackInfoCallback {
    final AudioItem item;
    final Radio123621 radio;
    
    Radio123621$16(Radio123621 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
	radio.removeDialog(3);
	Radio123621.access$5200(radio);
        radio.newItemUrl = item.url;
        // A null result still goes ahead, with title, artist and album set to empty strings.
        if (trackInfo != null) {
	    radio.newItemTitle = trackInfo.title;
	    radio.newItemArtist = trackInfo.artist;
	    radio.newItemAlbum = trackInfo.album;
        } else {
	    radio.newItemTitle = "";
	    radio.newItemArtist = "";
	    radio.newItemAlbum = "";
        }
        
        radio.newItemDescription = "";
        radio.newItemType = item.type;
        Radio123621.access$5000(radio);
        radio.newItemPending = true;
        Radio123621.access$5400(radio);
        radio.showDialog(2);
    }
}
