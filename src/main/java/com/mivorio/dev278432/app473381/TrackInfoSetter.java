/*
 * Takes a looked-up track and shows it in the owner's track info dialog, swapping dialog 3 for
 * dialog 2; the title and description always come from the item.
 */
package com.mivorio.dev278432.app473381;

final class TrackInfoSetter implements TrackInfoCallback {

    final Radio124090 owner;
    final AudioItem item;

    TrackInfoSetter(Radio124090 owner, AudioItem item){
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo track) {
        owner.removeDialog(3);
        owner.clearTrackInfoFields();
        owner.trackInfoTitle = item.title;
        // A null track still opens the dialog, with artist, album and year left blank.
        if (track != null){
            owner.trackInfoArtist = track.artist;
            owner.trackInfoAlbum = track.album;
            owner.trackInfoYear = track.year;
        }else{
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        owner.trackInfoShoutcast = "";

        owner.trackInfoDescription = item.description;

        // The panel is bound before the dialog is prepared and shown, so the dialog opens with
        // these values.
        owner.bindTrackInfoPanel();

        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }

}
