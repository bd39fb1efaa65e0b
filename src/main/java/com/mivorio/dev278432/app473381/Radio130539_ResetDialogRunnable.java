/*
 * Resets the track info dialog for one item. It closes dialog 3, stops any download, fills the
 * fields with the item's title and URL, blanks the rest, sets showingTrackInfo and then shows
 * dialog 2.
 */
package com.mivorio.dev278432.app473381;

final class Radio130539_ResetDialogRunnable
  implements Runnable
{
  final Radio130539 activity;
  final AudioItem item;
  
  Radio130539_ResetDialogRunnable(Radio130539 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    activity.removeDialog(3);
    Radio130539.cancelTrackInfoDownload(activity);
    Radio130539.prepareTrackInfoDialog(activity);
    activity.trackTitle = item.title;
    activity.trackArtist = "";
    activity.trackAlbum = "";
    activity.trackGenre = "";
    activity.trackComment = "";
    activity.trackUrl = item.url;
    Radio130539.updateTrackInfo(activity);
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
