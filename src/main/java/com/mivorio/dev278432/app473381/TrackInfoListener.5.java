/*
 * Forwards stream track info for one audio item to Radio214373 for display.
 */
package com.mivorio.dev278432.app473381;

final class TrackInfoListener implements StreamInfoTask.TrackListener {
   TrackInfoListener(Radio214373 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo2 trackInfo) {
      radio.showStreamTrackInfo(item, trackInfo);
   }

   @Override
   public final void onTrackError(String html, int streamTitleIndex) {
      // Only error codes -3 and -1 store the returned HTML in lastBadHtml; other codes are
      // ignored.
      if (streamTitleIndex == -3 || streamTitleIndex == -1) {
         radio.lastBadHtml = html;
      }
   }

   private final AudioItem item;
   private final Radio214373 radio;
}
