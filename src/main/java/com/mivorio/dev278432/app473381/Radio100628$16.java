/*
 * Fills the radio's track fields from a TrackInfo result for one audio item, then closes dialog 3
 * and opens dialog 2 with them.
 */
package com.mivorio.dev278432.app473381;

final class Radio100628$16
  implements TrackInfoListener
{
	  final Radio100628 radio;
	  final AudioItem audioItem;

	  Radio100628$16(Radio100628 paramRadio100628, AudioItem paramAudioItem)
	  {
	    this.radio = paramRadio100628;
	    this.audioItem = paramAudioItem;
	  }
	  
	  @Override
	  public final void onTrackInfo(TrackInfo paramTrackInfo)
	  {
	    this.radio.removeDialog(3);
	    Radio100628.access$5200(this.radio);
	    this.radio.itemTitle = this.audioItem.title;
	    // A null result leaves title, artist and album as empty strings rather than null, so the
	    // dialog always gets text to show.
	    if (paramTrackInfo != null)
	    {
	    	this.radio.trackTitle = paramTrackInfo.title;
	    	this.radio.trackArtist = paramTrackInfo.artist;
	    	this.radio.trackAlbum = paramTrackInfo.album;
	    }
	    else
	    {
	    	this.radio.trackTitle = "";
	    	this.radio.trackArtist = "";
	    	this.radio.trackAlbum = "";
	    }
	    this.radio.trackDetails = "";
	    this.radio.itemDescription = this.audioItem.description;
	    Radio100628.access$5000(this.radio);
	    this.radio.showTrackInfo = true;
	    Radio100628.access$5400(this.radio);
	    // The dialog opens only after every field and the showTrackInfo flag are set, so it reads
	    // complete values.
	    this.radio.showDialog(2);
	  }
	}
