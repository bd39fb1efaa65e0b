/*
 * Handles a track info result for one item. It closes dialog 3, cancels the download, takes the
 * title and URL from the item and the artist, album and genre from the result, then shows dialog
 * 2.
 */
package com.mivorio.dev278432.app473381;

final class Radio130539_TrackInfoCallback
  implements TrackInfoCallback
{
  final Radio130539 activity;
  final AudioItem item;
  
  Radio130539_TrackInfoCallback(Radio130539 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    activity.removeDialog(3);
    Radio130539.cancelTrackInfoDownload(activity);
    activity.trackTitle = item.title;
    // A null result blanks those three fields instead, so the dialog shows only the title and URL.
    // The comment field is always cleared.
    if (trackInfo != null)
    {
      activity.trackArtist = trackInfo.artist;
      activity.trackAlbum = trackInfo.album;
      activity.trackGenre = trackInfo.genre;
    }
    else
    {
      activity.trackArtist = "";
      activity.trackAlbum = "";
      activity.trackGenre = "";
    }
    activity.trackComment = "";
    activity.trackUrl = item.url;
    Radio130539.updateTrackInfo(activity);
    activity.showingTrackInfo = true;
    // Here the dialog is prepared after updateTrackInfo, once the fields already hold the new
    // values.
    Radio130539.prepareTrackInfoDialog(activity);
    activity.showDialog(2);
  }
}
