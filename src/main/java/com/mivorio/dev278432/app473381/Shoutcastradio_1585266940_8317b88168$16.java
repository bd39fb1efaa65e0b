/*
 * Callback bound to one AudioItem that, once track info loads, removes dialog 3, fills the outer
 * activity's trackInfo fields and shows dialog 2. Title and description come from the item.
 * Artist, album and year come from the loaded info, or become empty strings when it is null. The
 * shoutcast field is always cleared.
 */
package com.mivorio.dev278432.app473381;

final class Shoutcastradio_1585266940_8317b88168$16
    implements TrackInfoCallback
{

    final Shoutcastradio_1585266940_8317b88168 outer;
    final AudioItem item;

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        Shoutcastradio_1585266940_8317b88168.access$5200(outer);
        outer.trackInfoTitle = item.title;
        if(trackinfo != null)
        {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Shoutcastradio_1585266940_8317b88168.access$5000(outer);
        outer.showingTrackInfo = true;
        Shoutcastradio_1585266940_8317b88168.access$5400(outer);
        outer.showDialog(2);
    }

    Shoutcastradio_1585266940_8317b88168$16(Shoutcastradio_1585266940_8317b88168 shoutcastradio_1585266940_8317b88168, AudioItem audioitem)
    {
        outer = shoutcastradio_1585266940_8317b88168;
        item = audioitem;
    }
}
