/*
 * Shows a short toast on the captured activity with a fixed escaped message. It captures nothing
 * else.
 */
package jp.gartador.deucehair;

import android.widget.Toast;

class RootActivityImpl$43 implements Runnable {
    final RootActivityImpl activity;

    RootActivityImpl$43(RootActivityImpl activity) {
        this.activity = activity;
    }

    @Override
    public void run()
    {
        Toast.makeText(activity, "\u5e83\u544a", Toast.LENGTH_SHORT).show();
    }
}
