/*
 * A TrackInfoListener that fills the radio's track-info fields from the audio item and an optional
 * TrackInfo result, then removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev278432.app473381;

final class TrackDetailsHandler implements TrackInfoListener {

   final Radio170301 radio;

   final AudioItem item;

   TrackDetailsHandler( final Radio170301 radio170301, final AudioItem audioItem ) {
      this.radio = radio170301;
      this.item = audioItem;
   }

   @Override
   public final void onTrackInfo(final TrackInfo trackInfo) {
      this.radio.removeDialog(3);
      this.radio.updateDisplayForRestartPlayback();
      this.radio.trackInfoTitle = this.item.title;
      // A null result still produces a dialog, with artist, album and year set to blanks so
      // nothing from an earlier track is left in them.
      if (trackInfo != null) {
         this.radio.trackInfoArtist = trackInfo.artist;
         this.radio.trackInfoAlbum = trackInfo.album;
         this.radio.trackInfoYear = trackInfo.year;
      } else {
         this.radio.trackInfoArtist = "";
         this.radio.trackInfoAlbum = "";
         this.radio.trackInfoYear = "";
      }
      this.radio.trackInfoShoutcast = "";
      this.radio.trackInfoDescription = this.item.description;
      this.radio.setDialogMessage();
      this.radio.showingTrackInfo = true;
      this.radio.updateDisplayForStopPlayback();
      this.radio.showDialog(2);
   }

}
