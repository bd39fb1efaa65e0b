/*
 * Opens dialog 2 with only the bound item's title and description, leaving artist, album, year and
 * shoutcast empty; it calls access$5400 before filling the fields, where Radio241256$16 calls it
 * after.
 */
package com.mivorio.dev278432.app473381;

final class Radio241256$17 implements Runnable
{
    final Radio241256 this$0;
    final AudioItem val$item;

    Radio241256$17(Radio241256 radio, AudioItem item)
    {
        this$0 = radio;
        val$item = item;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Radio241256.access$5200(this$0);
        Radio241256.access$5400(this$0);
        this$0.trackTitle = val$item.title;
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackYear = "";
        this$0.trackShoutcast = "";
        this$0.trackDescription = val$item.description;
        Radio241256.access$5000(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
