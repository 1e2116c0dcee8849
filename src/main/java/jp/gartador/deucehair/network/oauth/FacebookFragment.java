/*
 * Shows a Facebook login button and, once a session exists, a share dialog whose text is posted to
 * the user's feed through the Graph API. onCreate initializes the SDK and callback manager once
 * and opens the share dialog at once if an access token is already present. On first creation,
 * onCreateView inflates the layout and starts a thread that wires up the login button on the main
 * thread after a short delay. A successful login also opens the share dialog. The dialog's share
 * action posts the message and confirms, and its cancel action clears the activity's alert
 * fragment. Login results reach the SDK only because onActivityResult forwards them to the
 * callback manager.
 */
package jp.gartador.deucehair.network.oauth;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.facebook.share.widget.ShareDialog;

import jp.gartador.deucehair.R;
import jp.gartador.deucehair.RootActivityImpl;
import jp.gartador.deucehair.common.base.LoggingFragment;
import jp.gartador.deucehair.fragment.SnsDialogFragment;

public class FacebookFragment extends LoggingFragment implements Runnable, SnsDialogFragment.SnsDialogListener {

    /**
     * Created once in initFacebookSdk. Both the login callback registration and onActivityResult
     * need it to exist first.
     */
    CallbackManager callbackManager;
    RootActivityImpl activity;
    Resources resources;
    ShareDialog shareDialog;
    RelativeLayout layout;

    LoginButton loginButton;
    /**
     * A single dialog instance is created on first use and reused on every later show.
     */
    private SnsDialogFragment dialog = null;
    private String shareMessage = "";

    /**
     * The title depends on isError. The OK button only calls logger.logTagged with this fragment's
     * tag.
     */
    private void showMessageDialog(String message, boolean isError){
        String title = "";
        if (!isError) {
            title = getActivity().getResources().getString(R.string.dialog_confirm_title);
        } else {
            title = getActivity().getResources().getString(R.string.dialog_error_title);
        }
        new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        logger.logTagged(tag, "move_introduce", -1);
                    }
                }).show();
    }


    private void setupLoginButton() {
        loginButton = (LoginButton) layout.findViewById(R.id.login_button);
        loginButton.setReadPermissions("email,publish_actions");
        // Binding the button to this fragment routes the login activity's result into this
        // fragment's onActivityResult.
        loginButton.setFragment(this);
        registerLoginCallback(loginButton);
    }


    private void showRecoverDialog() {

        // The first call creates the dialog. Later calls reuse it and call updatePage(2) before it
        // is shown again. Page 2 is also passed in the arguments under "PAGE_DIALOG".
        if(dialog == null) {
            dialog = new SnsDialogFragment();
            dialog.setListener(this);
        }
        else {
            dialog.updatePage(2);
        }
        dialog.setCancelable(false);
        dialog.setListener(this);
        Bundle bundle = new Bundle();
        bundle.putInt("PAGE_DIALOG", 2);
        dialog.setArguments(bundle);
        dialog.show(getActivity().getSupportFragmentManager(), "recover");
    }


    public CallbackManager getCallbackManager() {
        return callbackManager;
    }


    protected void registerLoginCallback(LoginButton loginButton) {
        // Only a successful login leads anywhere, by opening the share dialog. Cancel and error
        // are ignored, so the user stays on the login button.
        loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override public void onSuccess (LoginResult loginResult){
                handleLogin(loginResult);
            }
            public void handleLogin(LoginResult loginResult){
                showRecoverDialog();
            }
            @Override public void onCancel () {
            }
            @Override public void onError (FacebookException exception){
            }
        });
    }

    protected void initFacebookSdk() {
        // The null check keeps repeated calls from initializing the SDK again or replacing the
        // callback manager.
        if(callbackManager==null) {
            FacebookSdk.sdkInitialize(getActivity());
            callbackManager = CallbackManager.Factory.create();
        }
    }

    @Override
    public void onShare() {
        /* シェアボタン */
        shareMessage = dialog.getMessage();

        Bundle params = new Bundle();
        params.putString("message", shareMessage);

        // The post uses the current access token. The completion callback shows the success text
        // without reading the response.
        new GraphRequest(
                AccessToken.getCurrentAccessToken(),
                "/me/feed",
                params,
                HttpMethod.POST,
                new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse response) {
                        String message = getResources().getString(R.string.sns_share_success);
                        showMessageDialog(message, false);
                    }
                }
        ).executeAsync();
    }

    @Override
    public void onCancel() {
        activity.introduceFragment = null;
        logger.logTagged(tag, "move_introduce", null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this forwarding, the callback registered on the login button would never fire.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.tag = "FacebookFragment";
        initFacebookSdk();
        // The host activity must be a RootActivityImpl, or this cast throws.
        activity = (RootActivityImpl) getActivity();
        resources = getActivity().getResources();
        activity.setProgressVisible(true);
        shareDialog = new ShareDialog(this);
        if(AccessToken.getCurrentAccessToken() != null){
            showRecoverDialog();
        }
        activity.setProgressVisible(false);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When the view is recreated, the existing layout is detached from its old parent and
        // returned, because a view can have only one parent.
        if(null != layout){
            ViewGroup parent = (ViewGroup) (layout.getParent());
            if( null != parent ) {
                parent.removeView(layout);
            }
            return layout;
        }
        // Inflation and the button-setup thread run only when there is no layout yet.
        if (layout == null) {
            layout = (RelativeLayout) super.getActivity().getLayoutInflater().inflate(R.layout.button_login_layout, null);
            layout.setBackgroundColor(Color.WHITE);
            Thread facebooksdk = new Thread(this);
            facebooksdk.start();
        }
        return layout;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each time the fragment resumes, it resets the activity's pending call, call state and
        // header button modes, and refreshes the footer if there is one.
        if(activity != null) {
            activity.clearCallPending();
            activity.currentDrawerSlot = 6;
            if(activity.headerBar != null){
                activity.headerBar.setLeftMode(0);
                activity.headerBar.setLeftClickListener(0);
                activity.headerBar.setRightMode(2);
                activity.headerBar.setRightClickListener(2);
            }

            if(activity.footerBar != null) {
                activity.footerBar.updateMenu();
                activity.setMainVisible(true);
            }
        }
    }

    @Override
    public void run() {
        try {
            // The thread only waits 400 ms. All view work is posted to the main looper, because
            // views must be touched on the UI thread.
            Thread.sleep(400);
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    setupLoginButton();
                    activity.setProgressVisible(false);
                    activity.clearCallPending();
                    activity.trackScreen(activity.getString(R.string.ga_introduce));
                }
            });
        } catch(Exception e){
            e.printStackTrace();
        }
    }
}
