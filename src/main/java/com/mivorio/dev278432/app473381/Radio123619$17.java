/*
 * A Runnable that shows dialog 2 using only the audio item's title and description, with every
 * other track field blanked. Unlike the track-info callback, it prepares the dialog before the
 * fields are set rather than after the views are updated.
 */
package com.mivorio.dev278432.app473381;

final class Radio123619$17
  implements Runnable
{

    final Radio123619 theStreamPlayerActivity;
    final AudioItem audioItem;

    Radio123619$17(Radio123619 radio123619, AudioItem audioItem)
    {
        theStreamPlayerActivity = radio123619;
        this.audioItem = audioItem;
    }

    @Override
    public final void run()
    {
        theStreamPlayerActivity.removeDialog(3);
        theStreamPlayerActivity.dismissLoading();
        theStreamPlayerActivity.prepareTrackInfoDialog();
        theStreamPlayerActivity.trackTitle = audioItem.title;
        theStreamPlayerActivity.trackArtist = "";
        theStreamPlayerActivity.trackAlbum = "";
        theStreamPlayerActivity.trackYear = "";
        theStreamPlayerActivity.trackShoutcast = "";
        theStreamPlayerActivity.trackDescription = audioItem.description;
        theStreamPlayerActivity.updateTrackInfoViews();
        theStreamPlayerActivity.showingTrackInfo = true;
        theStreamPlayerActivity.showDialog(2);
    }
}
