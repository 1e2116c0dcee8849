/*
 * Shows a short toast on the captured activity: an escaped word followed by the literal
 * "initialize no".
 */
package jp.gartador.deucehair;

import android.widget.Toast;

class RootActivityImpl$44 implements Runnable {
    final RootActivityImpl activity;

    RootActivityImpl$44(RootActivityImpl activity) {
        this.activity = activity;
    }

    @Override
    public void run()
    {
        Toast.makeText(activity, "\u5e83\u544a initialize no", Toast.LENGTH_SHORT).show();
    }
}
