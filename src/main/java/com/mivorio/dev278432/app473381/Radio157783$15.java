/*
 * Listens for a stream-info download for one audio item: on success it passes the item and info to
 * the outer Radio157783, and on error code -3 or -1 it stores the failing URL there.
 */
package com.mivorio.dev278432.app473381;

final class Radio157783$15 implements StreamInfoTask.DownloadListener2 {
	Radio157783$15(final Radio157783 radio, final AudioItem item) {
		super();
		outer = radio;
		this.item = item;
	}

	@Override
	public final void onDownloaded(final TrackInfo2 info) {
		outer.applyStreamInfo(item, info);
	}

	@Override
	public final void onError(final String url, final int errorCode) {
		if (errorCode == -3 || errorCode == -1) {
			// remember the url that failed
			outer.lastBadUrl = url;
		}
	}


	private final AudioItem item;
	
	final private Radio157783 outer;
}
