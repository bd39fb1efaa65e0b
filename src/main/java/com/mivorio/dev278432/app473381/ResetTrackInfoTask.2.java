/*
 * Runnable that closes dialog 3, resets the track info on the given Radio214373 to the item's
 * title and description with the other fields blank, and then opens dialog 2.
 */
package com.mivorio.dev278432.app473381;

final class ResetTrackInfoTask implements Runnable {
   ResetTrackInfoTask(Radio214373 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void run() {
      radio.removeDialog(3);
      radio.clearTrackInfo();
      radio.updateNowPlaying();
      radio.trackInfoTitle = item.title;
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
      radio.trackInfoShoutcast = "";
      radio.trackInfoDescription = item.description;
      radio.updateTrackInfoDialog();
      radio.showingTrackInfo = true;
      radio.showDialog(2);
   }

   private final AudioItem item;
   private final Radio214373 radio;
}
