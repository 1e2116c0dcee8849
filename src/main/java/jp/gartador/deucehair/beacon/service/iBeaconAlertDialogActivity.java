/*
 * Shows a non-cancelable notice dialog over the lock screen with a message, one button that opens
 * RootActivityImpl for the given identifier and one that closes this activity. onCreate builds the
 * first dialog from the launching intent. When the running activity gets a new intent typed
 * "notification", onNewIntent shows another dialog for it. The keyguard is disabled in onCreate
 * and re-enabled in onDestroy.
 */
package jp.gartador.deucehair.beacon.service;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.fragment.app.FragmentActivity;

import jp.gartador.deucehair.R;
import jp.gartador.deucehair.RootActivityImpl;

public class iBeaconAlertDialogActivity extends FragmentActivity {


  boolean dismissed;
  String tag = "iBeaconAlertDialogActivity";
  /**
   * Kept as a field so onDestroy can re-enable the keyguard that onCreate disabled.
   */
  KeyguardManager.KeyguardLock keyguardLock;

  public iBeaconAlertDialogActivity() {
    dismissed = false;
  }

  @Override
  public void onAttachedToWindow() {

  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // These flags let the window appear over the lock screen and dismiss a keyguard that is not
    // secure.
    this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
        |WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
    KeyguardManager km = (KeyguardManager) getApplicationContext().getSystemService(Context.KEYGUARD_SERVICE);
    keyguardLock = km.newKeyguardLock("PalletBiz");
    keyguardLock.disableKeyguard();
    Intent intent = getIntent();
    // The extras are read under lowercase "uuid", the key iBeaconReciever writes; RootActivityImpl
    // gets the value under "UUID".
    String message = intent.getStringExtra("message");
    final String uuid = intent.getStringExtra("uuid");


    String dialog_title = "お知らせ" + uuid;
    Dialog ad = new android.app.AlertDialog.Builder(this)
        .setTitle("お知らせ")
        .setMessage(message)
        .setIcon(R.drawable.info_icon)
        .setPositiveButton("開く", new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            dismissed = true;
            Intent action_intent = new Intent(iBeaconAlertDialogActivity.this, RootActivityImpl.class);
            action_intent.putExtra("UUID",uuid);
            // NEW_TASK is set on the launch intent; the positive button does not finish this
            // activity.
            action_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            iBeaconAlertDialogActivity.this.startActivity(action_intent);
          }
        })
        .setNegativeButton("閉じる", new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            dismissed = true;
            iBeaconAlertDialogActivity.this.finish();
          }
        })
        .show();

        // Set after show(), so the back key and taps outside no longer close the dialog and only
        // the two buttons do.
        ad.setCancelable(false);
  }

  @Override
  protected void onDestroy() {
    if (keyguardLock != null) {
      keyguardLock.reenableKeyguard();
    }
    super.onDestroy();
  }


  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    String action = intent.getType();
    // Below API level 13 a new local keyguard lock is disabled; from 13 on, only the
    // show-when-locked flag is set.
    if(Integer.valueOf(Build.VERSION.SDK_INT) < 13){
       KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
       KeyguardManager.KeyguardLock kl = km.newKeyguardLock("PalletBiz");
       kl.disableKeyguard();

    }else{
      this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
    }
    // Only intents typed "notification", the type iBeaconReciever sets, open another dialog; any
    // other type only gets the window handling above.
    if(action != null && action.equals("notification")){
      String message = intent.getStringExtra("message");
      final String uuid = intent.getStringExtra("uuid");

      Dialog ad = new android.app.AlertDialog.Builder(this)
          .setTitle("お知らせ")
          .setMessage(message)
          .setIcon(R.drawable.info_icon)
          .setPositiveButton("開く", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              Intent action_intent = new Intent(iBeaconAlertDialogActivity.this, RootActivityImpl.class);
              action_intent.putExtra("UUID",uuid);
              action_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
              iBeaconAlertDialogActivity.this.startActivity(action_intent);
            }
          })
          .setNegativeButton("閉じる", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              iBeaconAlertDialogActivity.this.finish();
            }
          })
          .show();

      ad.setCancelable(false);

    }
  }


}
