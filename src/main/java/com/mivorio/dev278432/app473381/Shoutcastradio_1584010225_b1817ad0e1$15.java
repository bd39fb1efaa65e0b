/*
 * Receives the stream-info download result for one item: on success it hands the item and its
 * TrackInfo2 to owner.showTrackInfo, and on error codes -3 or -1 it keeps the returned html in
 * owner.lastBadHtml; other codes are ignored.
 */
package com.mivorio.dev278432.app473381;

final class Shoutcastradio_1584010225_b1817ad0e1$15
  implements StreamInfoTask.DownloadListener2
{
  final Shoutcastradio_1584010225_b1817ad0e1 owner;
  final AudioItem item;

  Shoutcastradio_1584010225_b1817ad0e1$15(Shoutcastradio_1584010225_b1817ad0e1 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onError(String html, int errorCode)
  {
    if ((errorCode == -3) || (errorCode == -1))
      this.owner.lastBadHtml = html;
  }

  @Override
  public final void onSuccess(TrackInfo2 trackInfo)
  {
    this.owner.showTrackInfo(this.item, trackInfo);
  }
}
