/*
 * Runnable that fills the owner's info fields with the item's title and description and empty
 * track fields, then shows dialog 2 after removing dialog 3. Unlike the TrackInfo callback, it
 * calls access$5400 before the fields are set.
 */
package com.mivorio.dev278432.app473381;

final class Radio123611$17 implements Runnable {
    private final Radio123611 owner;
    private final AudioItem item;
    Radio123611$17(Radio123611 owner, AudioItem item){ this.owner=owner; this.item=item;}
    @Override
    public final void run() {
        owner.removeDialog(3);
        Radio123611.access$5200(owner);

        Radio123611.access$5400(owner);

        owner.infoItemTitle=item.title;
        owner.infoTitle="";
        owner.infoArtist="";
        owner.infoAlbum="";
        owner.infoComment = "";
        owner.infoItemDescription=item.description;
        Radio123611.access$5000(owner);
        owner.infoDialogPending = true;
        owner.showDialog(2);
    }
}
