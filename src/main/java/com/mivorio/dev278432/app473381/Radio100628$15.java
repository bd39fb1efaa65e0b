/*
 * Passes stream metadata for one audio item on to the radio activity and keeps error text so the
 * activity can show it later.
 */
package com.mivorio.dev278432.app473381;

final class Radio100628$15
  implements MetadataRequest.Listener
{
	  final Radio100628 radio;
	  final AudioItem audioItem;

	  Radio100628$15(Radio100628 paramRadio100628, AudioItem paramAudioItem)
	  {
	    this.radio = paramRadio100628;
	    this.audioItem = paramAudioItem;
	  }
	  
	  @Override
	  public final void onMessage(String paramString, int paramInt)
	  {
	    // Only codes -3 and -1 store the message; any other code is ignored, so an earlier stored
	    // message is not overwritten.
	    if ((paramInt == -3) || (paramInt == -1)) {
	      this.radio.metadataErrorMessage = paramString;
	    }
	  }
	  
	  @Override
	  public final void onMetadata(StreamMetadata paramStreamMetadata)
	  {
	    Radio100628.access$3100(this.radio, this.audioItem, paramStreamMetadata);
	  }
	}
