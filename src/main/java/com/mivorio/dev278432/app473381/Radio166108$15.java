/*
 * A track listener bound to one Radio166108 and one AudioItem; it keeps the response for certain
 * errors and hands stream info back to the radio along with the item.
 */
package com.mivorio.dev278432.app473381;

final class Radio166108$15
  implements StreamInfoTask.TrackListener
{
  final Radio166108 radio;
  final AudioItem item;

  Radio166108$15(Radio166108 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onError(String response, int errorCode)
  {
    // Only codes -3 and -1 store the response in lastBadHtml; other codes are ignored.
    if ((errorCode == -3) || (errorCode == -1))
    {
      this.radio.lastBadHtml = response;
    }
  }

  @Override
  public final void onInfo(StreamTrackInfo info)
  {
    Radio166108.access$3100(this.radio, this.item, info);
  }
}
