/*
 * A stream-info listener bound to one audio item. Stream info is passed to the activity's
 * showTrackInfo, and a failure with code -3 or -1 stores its message in lastBadHtml.
 */
package com.mivorio.dev278432.app473381;

final class Radio123619$15
  implements StreamInfoTask.TrackListener
{

    final Radio123619 theStreamPlayerActivity;
    final AudioItem audioItem;

    Radio123619$15(Radio123619 radio123619, AudioItem audioItem)
    {
        theStreamPlayerActivity = radio123619;
        this.audioItem = audioItem;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo)
    {
        theStreamPlayerActivity.showTrackInfo(audioItem, streamInfo);
    }

    @Override
    public final void onFailure(String s, int i)
    {
        // Other failure codes are ignored.
        if(i == -3 || i == -1)
            theStreamPlayerActivity.lastBadHtml = s;
    }
}
