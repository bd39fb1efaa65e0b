/*
 * Runnable bound to one AudioItem that shows dialog 2 with only the item's title and description,
 * setting artist, album, year and shoutcast to empty strings. Unlike the track-info callback, it
 * calls access$5400 before the fields are set rather than after.
 */
package com.mivorio.dev278432.app473381;

final class Shoutcastradio_1585266940_8317b88168$17
    implements Runnable
{

    final Shoutcastradio_1585266940_8317b88168 outer;
    final AudioItem item;

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Shoutcastradio_1585266940_8317b88168.access$5200(outer);
        Shoutcastradio_1585266940_8317b88168.access$5400(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Shoutcastradio_1585266940_8317b88168.access$5000(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    Shoutcastradio_1585266940_8317b88168$17(Shoutcastradio_1585266940_8317b88168 shoutcastradio_1585266940_8317b88168, AudioItem audioitem)
    {
        outer = shoutcastradio_1585266940_8317b88168;
        item = audioitem;
    }
}
