/*
 * Shows the owner's info dialog using only the audio item: title and description come from the
 * item, and artist, album, genre and comment are cleared. Dialog 3 is removed first, then the
 * fields are set, refreshInfoDialog runs, showingInfo is set and dialog 2 is shown.
 */
package com.mivorio.dev278432.app473381;

final class Radio240456_ShowInfoRunnable implements Runnable
{

    Radio240456_ShowInfoRunnable(Radio240456 radio240456, AudioItem audioitem)
    {
        owner = radio240456;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.clearInfoRequest();
        owner.updateInfoState();
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoGenre = "";
        owner.infoComment = "";
        owner.infoDescription = item.description;
        owner.refreshInfoDialog();
        owner.showingInfo = true;
        owner.showDialog(2);
    }

    final Radio240456 owner;
    private final AudioItem item;
}
