/*
 * Fills the Radio124107 track-info fields when track info arrives. It takes artist, album and year
 * from the TrackInfo, or blanks them when it is null, and uses the AudioItem's title and
 * description.
 */
package com.mivorio.dev278432.app473381;

final class Radio124107TrackInfoCallback implements TrackInfoCallback
{
	private final Radio124107 radio;
	private final AudioItem item;

	Radio124107TrackInfoCallback(Radio124107 radio124107, AudioItem item) {
		radio = radio124107;
		this.item = item;
	}

	@Override
	public final void onTrackInfoReceived(TrackInfo trackinfo) {
		radio.removeDialog(3);
		Radio124107.access$5200(radio);
		radio.trackInfoTitle = item.title;
		// A null result still opens dialog 2, showing only the item's title and description.
		if (trackinfo != null) {
			radio.trackInfoArtist = trackinfo.artist;
			radio.trackInfoAlbum = trackinfo.album;
			radio.trackInfoYear = trackinfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio124107.access$5000(radio);
		radio.showingTrackInfo = true;
		// Unlike the runnable version, this call comes after showingTrackInfo is set.
		Radio124107.access$5400(radio);
		radio.showDialog(2);
	}
}
