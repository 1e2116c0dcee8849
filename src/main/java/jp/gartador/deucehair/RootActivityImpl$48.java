/*
 * Shows a short toast on the captured activity with one fixed escaped message. It has no other
 * input.
 */
package jp.gartador.deucehair;

import android.widget.Toast;

class RootActivityImpl$48 implements Runnable {
    final RootActivityImpl activity;

    RootActivityImpl$48(RootActivityImpl activity) {
        this.activity = activity;
    }

    @Override
    public void run()
    {
        Toast.makeText(activity, "\u30b9\u30bf\u30f3\u30d7", Toast.LENGTH_SHORT).show();
    }
}
