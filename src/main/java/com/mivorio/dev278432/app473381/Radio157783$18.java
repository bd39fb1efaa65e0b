/*
 * Runnable that removes dialog 3 on the outer Radio157783 and shows the unable_to_get_track_info
 * string as a long toast.
 */
package com.mivorio.dev278432.app473381;

import android.widget.Toast;

final class Radio157783$18 implements Runnable {
	Radio157783$18(final Radio157783 radio) {
		super();
		outer = radio;
	}

	@Override
	public void run() {
		outer.removeDialog(3);
        Toast.makeText(outer,
        		R.string.unable_to_get_track_info,
        		Toast.LENGTH_LONG).show();
	}
	final private Radio157783 outer;
}
