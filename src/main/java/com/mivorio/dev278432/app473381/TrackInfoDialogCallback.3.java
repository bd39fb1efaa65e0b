package com.mivorio.dev278432.app473381;

final class TrackInfoDialogCallback implements TrackInfoCallback {
    
    final Radio214285 owner;
    final AudioItem item;
    
    TrackInfoDialogCallback(Radio214285 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override public final void onTrackInfo(TrackInfo result) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.owner.removeDialog(3);
        this.owner.clearTrackInfoFields();
        this.owner.trackInfoTitle = this.item.title;
        // With a null result the artist, album and year are set to empty text, while title and
        // description still come from the item.
        if(result == null) {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        else {
            this.owner.trackInfoArtist = result.artist;
            this.owner.trackInfoAlbum = result.album;
            this.owner.trackInfoYear = result.year;
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.refreshTrackInfoViews();
        // The flag is set before the dialog opens so the owner already treats track info as
        // showing.
        this.owner.showingTrackInfo = true;
        this.owner.showTrackInfoDialog();
        this.owner.showDialog(2);
    }
    
}
