/*
 * Shows a short toast on the captured activity. The message is a fixed escaped prefix, a space and
 * the captured text.
 */
package jp.gartador.deucehair;

import android.widget.Toast;

class RootActivityImpl$39
        implements Runnable {
    final RootActivityImpl activity;
    final String text;

    RootActivityImpl$39(RootActivityImpl activity, String text)
    {
        this.activity = activity;
        this.text = text;
    }

    @Override
    public void run()
    {
        Toast.makeText(activity, "\u30ea\u30b9\u30c8\u306a\u3057 " + text, Toast.LENGTH_SHORT).show();
    }
}
