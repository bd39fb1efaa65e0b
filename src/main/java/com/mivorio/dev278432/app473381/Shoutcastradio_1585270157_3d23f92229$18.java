/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev278432.app473381;

import android.widget.Toast;

final class Shoutcastradio_1585270157_3d23f92229$18 implements Runnable {
    final /* synthetic */ Shoutcastradio_1585270157_3d23f92229 this$0;

    Shoutcastradio_1585270157_3d23f92229$18(Shoutcastradio_1585270157_3d23f92229 shoutcastradio_1585270157_3d23f92229) {
        this.this$0 = shoutcastradio_1585270157_3d23f92229;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // The 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
