/*
 * Forwards track info from a StreamInfoTask to the Radio124086 activity for the captured audio
 * item; on errors it stores the response text in lastBadHtml only for codes -3 and -1 and ignores
 * other codes.
 */
package com.mivorio.dev278432.app473381;

final class Radio124086$15
  implements StreamInfoTask.TrackListener
{
  final Radio124086 radio;
  final AudioItem item;

  Radio124086$15(Radio124086 paramRadio124086, AudioItem paramAudioItem)
  {
    this.radio = paramRadio124086;
    this.item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo2 paramTrackInfo2)
  {
    this.radio.showTrackInfo(this.item, paramTrackInfo2);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Keep the response text for these error codes
    if ((paramInt == -3) || (paramInt == -1))
      this.radio.lastBadHtml = paramString;
  }
}
