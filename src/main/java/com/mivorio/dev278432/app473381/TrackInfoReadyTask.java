/*
 * Callback that fills the track info on Radio214373 with the item's title and description plus the
 * artist, album and year from the lookup, then shows dialog 2.
 */
package com.mivorio.dev278432.app473381;

final class TrackInfoReadyTask implements TrackInfoCallback {
   TrackInfoReadyTask(Radio214373 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void onTrackInfoReady(TrackInfo trackInfo) {
      radio.removeDialog(3);
      radio.clearTrackInfo();
      radio.trackInfoTitle = item.title;
      // A null result still opens the dialog, with those three fields left blank.
      if(trackInfo != null) {
         radio.trackInfoArtist = trackInfo.artist;
         radio.trackInfoAlbum = trackInfo.album;
         radio.trackInfoYear = trackInfo.year;
      } else {
         radio.trackInfoArtist = "";
         radio.trackInfoAlbum = "";
         radio.trackInfoYear = "";
      }
      radio.trackInfoShoutcast = "";
      radio.trackInfoDescription = item.description;
      radio.updateTrackInfoDialog();
      radio.showingTrackInfo = true;
      radio.updateNowPlaying();
      radio.showDialog(2);
   }

   private final AudioItem item;
   private final Radio214373 radio;
}
