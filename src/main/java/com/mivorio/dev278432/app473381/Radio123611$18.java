/*
 * Runnable that removes dialog 3 from the owner and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.mivorio.dev278432.app473381;

import android.widget.Toast;

final class Radio123611$18 implements Runnable {
    private final Radio123611 owner;
    Radio123611$18(Radio123611 owner){ this.owner=owner;}
    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
