/*
 * When track info arrives, closes dialog 3 and fills the outer instance's track-info fields from
 * the item and the result. Artist, album and year are empty when the result is null, and shoutcast
 * is always empty. It then marks track info as showing and opens dialog 2.
 */
package com.mivorio.dev278432.app473381;

final class Radio123604$16 implements TrackInfoCallback {

	final Radio123604 outer;
	final AudioItem item;
	
	Radio123604$16(Radio123604 radio, AudioItem audioItem)
	{
		this.outer = radio;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo)
	{
		this.outer.removeDialog(3);
		Radio123604.access$5200(this.outer);
	      
		this.outer.trackInfoTitle = this.item.title;
		if(trackInfo != null)
		{
	        this.outer.trackInfoArtist = trackInfo.artist;
	        this.outer.trackInfoAlbum = trackInfo.album;
	        this.outer.trackInfoYear = trackInfo.year;
		}
		else
		{
	    	this.outer.trackInfoArtist = "";
	    	this.outer.trackInfoAlbum = "";
	    	this.outer.trackInfoYear = "";
		}
	    this.outer.trackInfoShoutcast = "";
	    this.outer.trackInfoDescription = this.item.description;
	    Radio123604.access$5000(this.outer);
	    this.outer.showingTrackInfo = true;
	    
	    Radio123604.access$5400(this.outer);
	    this.outer.showDialog(2);
	}
}
