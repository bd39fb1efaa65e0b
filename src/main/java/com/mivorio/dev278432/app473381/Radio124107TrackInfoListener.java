/*
 * Receives download events for an AudioItem and forwards parsed track info to Radio124107. It
 * keeps the raw response text when the response code is -3 or -1.
 */
package com.mivorio.dev278432.app473381;

final class Radio124107TrackInfoListener implements DownloadListener2
{
	private final Radio124107 radio;
	private final AudioItem item;

	Radio124107TrackInfoListener(Radio124107 radio124107, AudioItem item) {
		radio = radio124107;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 trackinfo2) {
		Radio124107.access$3100(radio, item, trackinfo2);
	}

	@Override
	public final void onResponse(String s, int i) {
		// Only codes -3 and -1 store the text in lastBadHtml, and every other code is ignored, so
		// the field keeps the last such response.
		switch (i) {
			case -3:
			case -1:
				radio.lastBadHtml = s;
				break;
	
			default:
				break;
			}
	}
}
