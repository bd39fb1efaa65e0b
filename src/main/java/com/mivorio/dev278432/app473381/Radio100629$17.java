/*
 * Shows dialog 2 for an audio item when no track data is available: the track fields are blanked
 * and only the item's own title and description are used.
 */
package com.mivorio.dev278432.app473381;

final class Radio100629$17
  implements Runnable
{
	  final Radio100629 radio;
	  final AudioItem audioItem;

	  Radio100629$17(Radio100629 paramRadio100629, AudioItem paramAudioItem)
	  {
	    this.radio = paramRadio100629;
	    this.audioItem = paramAudioItem;
	  }
	  
	  @Override
	  public final void run()
	  {
	    this.radio.removeDialog(3);
	    Radio100629.access$5200(this.radio);
	    // Here access$5400 runs before the fields are set, while the TrackInfo listener calls it
	    // after them.
	    Radio100629.access$5400(this.radio);
	    this.radio.itemTitle = this.audioItem.title;
	    this.radio.trackTitle = "";
	    this.radio.trackArtist = "";
	    this.radio.trackAlbum = "";
	    this.radio.trackDetails = "";
	    this.radio.itemDescription = this.audioItem.description;
	    Radio100629.access$5000(this.radio);
	    this.radio.showTrackInfo = true;
	    this.radio.showDialog(2);
	  }
	}
