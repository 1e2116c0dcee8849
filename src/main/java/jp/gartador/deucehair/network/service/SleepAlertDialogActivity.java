/*
 * Shows a push message in a dialog above the lock screen. AlertJobService starts it with the
 * message; "開く" opens RootActivityImpl in a new task and "閉じる" finishes this activity. If the
 * activity receives a new intent instead of being created again, onNewIntent shows a further
 * dialog for intents typed "notification".
 */
package jp.gartador.deucehair.network.service;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.fragment.app.FragmentActivity;

import jp.gartador.deucehair.R;
import jp.gartador.deucehair.RootActivityImpl;

public class SleepAlertDialogActivity extends FragmentActivity {
	String  tag = "SleepAlertDialogActivity";
	boolean handled = false;
	public SleepAlertDialogActivity() {
		this.handled = false;
	}
	
    @Override
    public void onAttachedToWindow() {
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Lets the window show over the lock screen and dismiss a keyguard that needs no
        // credentials.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        Intent intent = getIntent();
        String message = intent.getStringExtra("message");
        String push_messages_id = intent.getStringExtra("push_messages_id");


        // setCancelable(false) on the dialog returned by show() means back presses and outside
        // taps do not close it; only the two buttons do.
        new AlertDialog.Builder(this).setTitle("お知らせ").setMessage(message)
                .setIcon(R.drawable.info_icon)
                .setPositiveButton(
                        "開く", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                handled = true;
                                Intent intent3 = new Intent(SleepAlertDialogActivity.this, RootActivityImpl.class);
                                // Opening RootActivityImpl does not finish this activity; only the
                                // dialog closes on the click.
                                intent3.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent3);
                            }
                        }).setNegativeButton(
                "閉じる", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handled = true;
                        finish();
                    }
                }).show().setCancelable(false);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        String type = intent.getType();
        // With that mask only FLAG_SHOW_WHEN_LOCKED is set here; flags from onCreate, such as
        // FLAG_DISMISS_KEYGUARD, stay as they were.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        // Checking type for null first avoids a NullPointerException on intents without a type.
        if(type != null && type.equals("notification")){
            String message = intent.getStringExtra("message");

            new AlertDialog.Builder(this).setTitle("お知らせ").setMessage(message)
                    .setIcon(R.drawable.info_icon)
                    .setPositiveButton(
                            "開く", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Unlike the onCreate dialog, these handlers leave handled
                                    // unchanged.
                                    Intent intent3 = new Intent(SleepAlertDialogActivity.this, RootActivityImpl.class);
                                    intent3.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(intent3);
                                }
                            }).setNegativeButton(
                            "閉じる", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            }).show().setCancelable(false);
        }
    }
}
