/*
 * A Runnable that fills the radio's track-info fields from the audio item alone, blanking artist,
 * album, year and shoutcast, then swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev278432.app473381;

final class ShowTrackDetailsTask implements Runnable {

   final Radio170301 radio;

   final AudioItem item;

   ShowTrackDetailsTask( final Radio170301 radio170301, final AudioItem audioItem ) {
      this.radio = radio170301;
      this.item = audioItem;
   }

   @Override
   public final void run() {
      this.radio.removeDialog(3);
      this.radio.updateDisplayForRestartPlayback();
      this.radio.updateDisplayForStopPlayback();
      this.radio.trackInfoTitle = this.item.title;
      // Blank values replace anything left from an earlier track, since only the title and
      // description are known here.
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
      this.radio.trackInfoShoutcast = "";
      this.radio.trackInfoDescription = this.item.description;
      this.radio.setDialogMessage();
      this.radio.showingTrackInfo = true;
      this.radio.showDialog(2);
   }

}
