/*
 * Opens the track info dialog for one AudioItem when no track details are available. It closes
 * dialog 3, fills title and description from the item, blanks the other fields and opens dialog 2.
 */
package com.mivorio.dev278432.app473381;

final class Shoutcastradio_1585269090_d5776b6541$17
    implements Runnable
{

    final Shoutcastradio_1585269090_d5776b6541 this$0;
    final AudioItem val$item;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Shoutcastradio_1585269090_d5776b6541.access$5200(this$0);
        Shoutcastradio_1585269090_d5776b6541.access$5400(this$0);
        this$0.trackInfoTitle = val$item.title;
        // Clearing these fields keeps values from an earlier track out of the dialog.
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Shoutcastradio_1585269090_d5776b6541.access$5000(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Shoutcastradio_1585269090_d5776b6541$17(Shoutcastradio_1585269090_d5776b6541 shoutcastradio_1585269090_d5776b6541, AudioItem audioitem)
    {
        this$0 = shoutcastradio_1585269090_d5776b6541;
        val$item = audioitem;
    }
}
