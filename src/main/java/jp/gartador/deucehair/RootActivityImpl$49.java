/*
 * Shows a short toast with BeaconText.message. The field is read when run executes, not at
 * construction, so the toast shows the latest value.
 */
package jp.gartador.deucehair;

import android.widget.Toast;

import jp.gartador.deucehair.beacon.BeaconText;

class RootActivityImpl$49 implements Runnable {
    final RootActivityImpl activity;

    RootActivityImpl$49(RootActivityImpl activity) {
        this.activity = activity;
    }

    @Override
    public void run()
    {
        Toast.makeText(activity, BeaconText.message, Toast.LENGTH_SHORT).show();
    }
}
