/*
 * Runnable that fills a Radio123621's pending new-item fields from an AudioItem with all text
 * metadata blank, then shows dialog 2 after removing dialog 3.
 */
package com.mivorio.dev278432.app473381;

final class Radio123621$17 implements Runnable {
	final AudioItem item;
	final Radio123621 radio;

	Radio123621$17(Radio123621 r, AudioItem audioItem) {
		this.radio = r;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio123621.access$5200(radio);
		// access$5400 runs before the fields are set here, whereas Radio123621$16 calls it after.
		Radio123621.access$5400(radio);
		radio.newItemUrl = item.url;
		radio.newItemTitle = "";
		radio.newItemArtist = "";
		radio.newItemAlbum = "";
		radio.newItemDescription = "";
		radio.newItemType = item.type;
		Radio123621.access$5000(radio);
		radio.newItemPending = true;
		radio.showDialog(2);
	}
}
