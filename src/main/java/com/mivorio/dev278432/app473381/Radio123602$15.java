/*
 * Listener bound to one Radio123602 and AudioItem that passes an identified track to the radio's
 * showTrackInfo together with that item.
 */
package com.mivorio.dev278432.app473381;

final class Radio123602$15 implements TrackIdentifier.TrackListener {
	final Radio123602 radio;
    final AudioItem item;

    Radio123602$15(Radio123602 radio, AudioItem item) {
		this.radio = radio;
        this.item = item;
    }


	@Override
	public final void onStatus(String data, int index) {
			
		// Keep the returned text for these error codes
		if((index == -3) || (index == -1)) {
			radio.lastBadHtml = data;
		}
		
	}
	
	@Override
	public final void onTrackIdentified(IdentifiedTrack trackInfo) {

		radio.showTrackInfo(item, trackInfo);
	}
	
}
