/*
 * Fills the outer instance's track info fields for one AudioItem from a TrackInfo result, then
 * closes dialog 3 and opens dialog 2. Title and description always come from the item, and artist,
 * album and year come from the result.
 */
package com.mivorio.dev278432.app473381;

final class Shoutcastradio_1585269090_d5776b6541$16
    implements TrackInfoCallback
{

    final Shoutcastradio_1585269090_d5776b6541 this$0;
    final AudioItem val$item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        Shoutcastradio_1585269090_d5776b6541.access$5200(this$0);
        this$0.trackInfoTitle = val$item.title;
        // A null result still opens the dialog, with artist, album and year set blank so they do
        // not keep values from an earlier track.
        if(trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Shoutcastradio_1585269090_d5776b6541.access$5000(this$0);
        this$0.showingTrackInfo = true;
        Shoutcastradio_1585269090_d5776b6541.access$5400(this$0);
        this$0.showDialog(2);
    }

    Shoutcastradio_1585269090_d5776b6541$16(Shoutcastradio_1585269090_d5776b6541 shoutcastradio_1585269090_d5776b6541, AudioItem audioitem)
    {
        this$0 = shoutcastradio_1585269090_d5776b6541;
        val$item = audioitem;
    }
}
