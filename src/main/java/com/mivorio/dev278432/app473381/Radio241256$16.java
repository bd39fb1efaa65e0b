/*
 * Once track info loads for the bound item, closes dialog 3, copies title and description from the
 * item and artist, album and year from the info into the Radio241256 fields, clears the shoutcast
 * field and opens dialog 2.
 */
package com.mivorio.dev278432.app473381;

final class Radio241256$16 implements TrackInfoCallback {
    final Radio241256 this$0;
    final AudioItem val$item;

    Radio241256$16(Radio241256 radio, AudioItem item) {
        this$0 = radio;
        val$item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo)
    {
        this$0.removeDialog(3);
        Radio241256.access$5200(this$0);
        this$0.trackTitle = val$item.title;
        // A null result still opens dialog 2, with artist, album and year set to empty strings.
        if (trackInfo != null)
        {
        	this$0.trackArtist = trackInfo.artist;
        	this$0.trackAlbum = trackInfo.album;
            this$0.trackYear = trackInfo.year;
        } else
        {
        	this$0.trackArtist = "";
            this$0.trackAlbum = "";
            this$0.trackYear = "";
        }
        this$0.trackShoutcast = "";
        this$0.trackDescription = val$item.description;
        Radio241256.access$5000(this$0);
        this$0.showingTrackInfo = true;
        Radio241256.access$5400(this$0);
        this$0.showDialog(2);
    }
}
