/*
 * Track info callback that fills the outer Radio124099's trackInfo fields and then shows dialog 2
 * after removing dialog 3. Title and description always come from the captured AudioItem, while
 * artist, album and year come from the result, or become empty strings when it is null.
 * showingTrackInfo is set before access$5400 and showDialog run.
 */
package com.mivorio.dev278432.app473381;

final class Radio124099$16 implements TrackInfoCallback
{
	final Radio124099 outer_Radio124099_this;
	final AudioItem val$item;

	Radio124099$16(Radio124099 paramRadio124099, AudioItem paramAudioItem)
	{
		outer_Radio124099_this = paramRadio124099;
		val$item = paramAudioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		outer_Radio124099_this.removeDialog(3);
		Radio124099.access$5200(outer_Radio124099_this);
		outer_Radio124099_this.trackInfoTitle = val$item.title;
		if (trackInfo != null)
		{
			outer_Radio124099_this.trackInfoArtist = trackInfo.artist;
			outer_Radio124099_this.trackInfoAlbum = trackInfo.album;
			outer_Radio124099_this.trackInfoYear = trackInfo.year;
		}
		else
		{
			outer_Radio124099_this.trackInfoArtist = "";
			outer_Radio124099_this.trackInfoAlbum = "";
			outer_Radio124099_this.trackInfoYear = "";
		}
		// The shoutcast field is always cleared, so text from an earlier display does not remain.
		outer_Radio124099_this.trackInfoShoutcast = "";
		outer_Radio124099_this.trackInfoDescription = val$item.description;
		Radio124099.access$5000(outer_Radio124099_this);
		outer_Radio124099_this.showingTrackInfo = true;
		Radio124099.access$5400(outer_Radio124099_this);
		outer_Radio124099_this.showDialog(2);
	}
}
