/*
 * Runnable that opens dialog 2 for the captured AudioItem with only its title and description,
 * clearing the artist, album, year and shoutcast fields. It repeats the steps Radio124099$16 takes
 * on a null result, except that access$5400 runs before the fields are set and before
 * showingTrackInfo becomes true.
 */
package com.mivorio.dev278432.app473381;

final class Radio124099$17 implements Runnable
{
	final Radio124099 outer_Radio124099_this;
	final AudioItem val$item;

	Radio124099$17(Radio124099 paramRadio124099, AudioItem paramAudioItem)
	{
		outer_Radio124099_this = paramRadio124099;
		val$item = paramAudioItem;
	}

	@Override
	public final void run()
	{
		outer_Radio124099_this.removeDialog(3);
		Radio124099.access$5200(outer_Radio124099_this);
		Radio124099.access$5400(outer_Radio124099_this);
		outer_Radio124099_this.trackInfoTitle = val$item.title;
		outer_Radio124099_this.trackInfoArtist = "";
		outer_Radio124099_this.trackInfoAlbum = "";
		outer_Radio124099_this.trackInfoYear = "";
		outer_Radio124099_this.trackInfoShoutcast = "";
		outer_Radio124099_this.trackInfoDescription = val$item.description;
		Radio124099.access$5000(outer_Radio124099_this);
		outer_Radio124099_this.showingTrackInfo = true;
		outer_Radio124099_this.showDialog(2);
	}
}
