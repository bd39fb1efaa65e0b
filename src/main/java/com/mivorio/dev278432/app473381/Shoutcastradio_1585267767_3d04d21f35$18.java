/*
 * Runnable that closes dialog 3 and shows a toast with the unable_to_get_track_info message.
 */
package com.mivorio.dev278432.app473381;

import android.widget.Toast;

final class Shoutcastradio_1585267767_3d04d21f35$18 implements Runnable {
    final Shoutcastradio_1585267767_3d04d21f35 this$0;

    Shoutcastradio_1585267767_3d04d21f35$18(Shoutcastradio_1585267767_3d04d21f35 this$0) {
        this.this$0 = this$0;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
