/*
 * Shows a short toast on the captured activity with one fixed escaped message, and it keeps no
 * other state.
 */
package jp.gartador.deucehair;

import android.widget.Toast;

class RootActivityImpl$41 implements Runnable {
    final RootActivityImpl activity;

    RootActivityImpl$41(RootActivityImpl activity) {
        this.activity = activity;
    }

    @Override
    public void run()
    {
        Toast.makeText(activity, "\u66dc\u65e5", Toast.LENGTH_SHORT).show();
    }
}
