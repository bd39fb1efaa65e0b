/*
 * Runnable that removes dialog 3 and shows a toast with the unable_to_get_track_info string, using
 * the outer Radio124099 as the context.
 */
package com.mivorio.dev278432.app473381;

import android.widget.Toast;

final class Radio124099$18 implements Runnable
{
	final Radio124099 outer_Radio124099_this;

	Radio124099$18(Radio124099 paramRadio124099)
	{
		outer_Radio124099_this = paramRadio124099;
	}

	@Override
	public final void run()
	{
		outer_Radio124099_this.removeDialog(3);
		Toast.makeText(outer_Radio124099_this, R.string.unable_to_get_track_info, 1).show();
	}
}
