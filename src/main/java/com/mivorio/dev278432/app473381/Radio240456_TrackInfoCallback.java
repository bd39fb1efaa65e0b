/*
 * Receives fetched track info for one audio item and shows it in the owner's dialog 2, after
 * removing dialog 3 and clearing the pending request. Title and description always come from the
 * item; artist, album and genre come from the track info. Unlike the item-only runnable,
 * updateInfoState runs after showingInfo is set.
 */
package com.mivorio.dev278432.app473381;

final class Radio240456_TrackInfoCallback implements TrackInfoCallback
{

    Radio240456_TrackInfoCallback(Radio240456 radio240456, AudioItem audioitem)
    {
        owner = radio240456;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        owner.clearInfoRequest();
        owner.infoTitle = item.title;
        // A null result still opens the dialog, with artist, album and genre left empty.
        if(trackinfo != null)
        {
            owner.infoArtist = trackinfo.artist;
            owner.infoAlbum = trackinfo.album;
            owner.infoGenre = trackinfo.genre;
        } else
        {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoGenre = "";
        }
        owner.infoComment = "";
        owner.infoDescription = item.description;
        owner.refreshInfoDialog();
        owner.showingInfo = true;
        owner.updateInfoState();
        owner.showDialog(2);
    }

    final Radio240456 owner;
    private final AudioItem item;
}
