/*
 * Runnable that closes dialog 3 and opens dialog 2 with only the item's title and description
 * filled in, clearing artist, album, year and shoutcast; unlike Radio123604$16 it calls
 * access$5400 before setting the fields.
 */
package com.mivorio.dev278432.app473381;

final class Radio123604$17 implements Runnable {

	final Radio123604 outer;
	final AudioItem item;
	
	Radio123604$17(Radio123604 radio, AudioItem audioItem)
	{
		this.outer = radio;
		this.item = audioItem;
	}

	@Override
	public final void run()
	{
		this.outer.removeDialog(3);
		Radio123604.access$5200(this.outer);
		Radio123604.access$5400(this.outer);
		
		this.outer.trackInfoTitle = this.item.title;
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		Radio123604.access$5000(this.outer);
		this.outer.showingTrackInfo = true;
		
		this.outer.showDialog(2);
	}
}
