/*
 * Shows a short toast on the captured activity. The captured text follows a fixed escaped label
 * and a space.
 */
package jp.gartador.deucehair;

import android.widget.Toast;

class RootActivityImpl$42 implements Runnable {
    final RootActivityImpl activity;
    final String text;

    RootActivityImpl$42(RootActivityImpl activity, String text) {
        this.activity = activity;
        this.text = text;
    }

    @Override
    public void run()
    {
        Toast.makeText(activity, "\u6642\u9593 " + text, Toast.LENGTH_SHORT).show();
    }
}
