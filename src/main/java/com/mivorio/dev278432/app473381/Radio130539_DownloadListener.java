/*
 * Passes download results for one audio item back to the activity: a finished download goes to
 * onTrackInfoDownloaded, and only status codes -3 and -1 have their message kept.
 */
package com.mivorio.dev278432.app473381;

final class Radio130539_DownloadListener implements TrackInfoDownloader.DownloadListener2
{
  final Radio130539 activity;
  final AudioItem item;
  
  Radio130539_DownloadListener(Radio130539 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onDownloaded(TrackInfo2 trackInfo)
  {
    Radio130539.onTrackInfoDownloaded(activity, item, trackInfo);
  }
  
  @Override
  public final void onStatus(String message, int code)
  {
    // Any other code is ignored and leaves the previous message in place.
    if ((code == -3) || (code == -1)) {
      activity.lastDownloadMessage = message;
    }
  }
}
