/*
 * Callback that fills the owner's info fields for one AudioItem from the returned TrackInfo, marks
 * an info dialog as pending, and shows dialog 2 after removing dialog 3.
 */
package com.mivorio.dev278432.app473381;

final class Radio123611$16 implements TrackInfoCallback {
    private final Radio123611 owner;
    private final AudioItem item;
    Radio123611$16(Radio123611 owner, AudioItem item){ this.owner=owner; this.item=item;}
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        Radio123611.access$5200(owner);

        owner.infoItemTitle=item.title;
        // A null TrackInfo leaves the three track fields as empty strings rather than null, while
        // the item's own title and description are copied either way.
        if(trackInfo!=null){
            owner.infoTitle=trackInfo.title;
            owner.infoArtist=trackInfo.artist;
            owner.infoAlbum=trackInfo.album;
        }else{
            owner.infoTitle = "";
            owner.infoArtist="";
            owner.infoAlbum="";
        }

        owner.infoComment = "";
        owner.infoItemDescription=item.description;
        Radio123611.access$5000(owner);
        owner.infoDialogPending=true;

        Radio123611.access$5400(owner);
        owner.showDialog(2);
    }
}
