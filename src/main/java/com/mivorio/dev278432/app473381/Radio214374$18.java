/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev278432.app473381;

import android.widget.Toast;

final class Radio214374$18 implements Runnable {
final Radio214374 outer;

Radio214374$18(Radio214374 radio214373) {
	this.outer = radio214373;
}

@Override
public final void run() {
	outer.removeDialog(3);
	Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
}
}
