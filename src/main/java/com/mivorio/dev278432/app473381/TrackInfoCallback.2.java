/*
 * A TrackListener that passes a track-info result to the radio for display, together with the item
 * it was created for.
 */
package com.mivorio.dev278432.app473381;

final class TrackInfoCallback implements TrackListener {

   final Radio170301 radio;

   final AudioItem item;

   TrackInfoCallback( final Radio170301 radio170301, final AudioItem audioItem ) {
      this.radio = radio170301;
      this.item = audioItem;
   }

   @Override
   public final void onTrackInfo(final TrackInfo2 trackInfo2) {
      this.radio.showTrackDetails(this.item, trackInfo2);
   }

   @Override
   public final void onError(final String html, final int httpStatus) {
      // Only codes -3 and -1 store the html in lastBadHtml; any other code is ignored.
      if (httpStatus == -3 || httpStatus == -1) {
         this.radio.lastBadHtml = html;
      }
   }

}
