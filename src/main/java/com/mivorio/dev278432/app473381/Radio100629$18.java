/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev278432.app473381;

import android.widget.Toast;

final class Radio100629$18
  implements Runnable
{
	  final Radio100629 radio;

	  Radio100629$18(Radio100629 paramRadio100629)
	  {
	    this.radio = paramRadio100629;
	  }
	  
	  @Override
	  public final void run()
	  {
	    this.radio.removeDialog(3);
	    // The value 1 is Toast.LENGTH_LONG.
	    Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
	  }
	}
