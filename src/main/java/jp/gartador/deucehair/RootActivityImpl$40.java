/*
 * Shows a short toast on the captured activity with a fixed escaped message. It takes no other
 * input.
 */
package jp.gartador.deucehair;

import android.widget.Toast;

class RootActivityImpl$40 implements Runnable {
    final RootActivityImpl activity;

    RootActivityImpl$40(RootActivityImpl activity) {
        this.activity = activity;
    }

    @Override
    public void run()
    {
        Toast.makeText(activity, "\u56de\u6570", Toast.LENGTH_SHORT).show();
    }
}
