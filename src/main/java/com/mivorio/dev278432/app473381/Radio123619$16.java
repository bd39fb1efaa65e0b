/*
 * A track-info callback that fills the activity's track fields and then shows dialog 2 in place of
 * dialog 3 and the loading indicator. Title and description always come from the audio item. A
 * null TrackInfo blanks artist, album and year.
 */
package com.mivorio.dev278432.app473381;

final class Radio123619$16
  implements TrackInfoCallback
{

    final Radio123619 this$0;
    final AudioItem audioItem;

    Radio123619$16(Radio123619 radio123619, AudioItem audioItem)
    {
        this$0 = radio123619;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        this$0.dismissLoading();
        this$0.trackTitle = audioItem.title;
        if(trackinfo != null)
        {
            this$0.trackArtist = trackinfo.artist;
            this$0.trackAlbum = trackinfo.album;
            this$0.trackYear = trackinfo.year;
        } else
        {
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
            this$0.trackYear = "";
        }
        // The shoutcast field is cleared whether or not info arrived.
        this$0.trackShoutcast = "";
        this$0.trackDescription = audioItem.description;
        this$0.updateTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.prepareTrackInfoDialog();
        this$0.showDialog(2);
    }
}
