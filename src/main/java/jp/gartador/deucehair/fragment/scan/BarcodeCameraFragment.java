/*
 * Shows a camera barcode scanner and stores the text of each scanned code as the member card
 * number on the shared member info held by RootActivityImpl, then logs the update and shows the
 * progress indicator. The inflated layout is cached in rootView, so repeated onCreateView calls
 * reuse the same views and scanner until onDestroy clears it. Scanning is started at the end of
 * setupViews, and in onResume when the camera permission is held or the API level is below 23. It
 * is paused in onPause, and the scannerStarted flag keeps these paths from resuming the scanner
 * twice.
 */
package jp.gartador.deucehair.fragment.scan;

import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.core.app.ActivityCompat;

import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;

import java.util.List;

import jp.gartador.deucehair.R;
import jp.gartador.deucehair.RootActivityImpl;
import jp.gartador.deucehair.common.base.LoggingFragment;
import jp.gartador.deucehair.common.method.BitmapUtils;
import jp.gartador.deucehair.common.zxing.CustomDecoratedBarcodeView;

public class BarcodeCameraFragment extends LoggingFragment {
    FrameLayout rootView;
    RootActivityImpl activity;
    Resources   resources;

    private CustomDecoratedBarcodeView scannerView;

    /**
     * True from a scanner resume until the next onPause; startScanning checks it, so calls from
     * both setupViews and onResume resume the scanner only once.
     */
    private boolean scannerStarted   = false;
    private boolean cameraReady      = false;

    private ImageView backgroundView;
    private ImageButton cancelButton;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        this.tag = "BarCodeCameraFragment";

        resources = getActivity().getResources();
        activity = (RootActivityImpl) getActivity();

        ((RootActivityImpl) getActivity()).setProgressVisible(true);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // A view can have only one parent, so the cached root is detached from its previous
        // container before it is handed back for reuse.
        if(rootView != null) {
            ViewGroup parent = (ViewGroup)rootView.getParent();
            if(parent != null) parent.removeView(rootView);
            return rootView;
        }

        // Views are built whenever no cached root exists, including on a restore from saved state.
        if(rootView == null) {
            rootView =  (FrameLayout)getActivity().getLayoutInflater().inflate(R.layout.fragment_barcode, null);

            // Wires the scanner callback and cancel button and starts scanning; the progress
            // indicator shown in onCreate is hidden only after this returns.
            setupViews();

            ((RootActivityImpl) getActivity()).setProgressVisible(false);
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        // Clearing the cached root makes the next onCreateView inflate and set up a fresh layout
        // and scanner.
        if(rootView!=null) {
            rootView.removeAllViews();
            rootView = null;
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        if(activity!=null) {
            activity.clearCallPending();

            // Header
            if(activity.headerBar!=null) {
                activity.headerBar.setLeftMode(0);
                activity.headerBar.setLeftClickListener(0);
                activity.headerBar.setRightMode(2);
                activity.headerBar.setRightClickListener(2);
            }
            // Footer
            if(activity.footerBar!=null) {
                activity.currentDrawerSlot = 11;
                activity.setMainVisible(false);
            }

            int currentapiVersion = android.os.Build.VERSION.SDK_INT;
            Integer SDK_INT_refer =Integer.valueOf(currentapiVersion);

            // Below API 23 the camera permission is granted at install, so scanning starts
            // straight away.
            if(SDK_INT_refer>=23){
                String[] PERMISSIONS_CAMERA = {android.Manifest.permission.CAMERA};
                if(androidx.core.content.ContextCompat.checkSelfPermission(this.getActivity(),android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED){
                    // Ask again only when a rationale is due or nothing was asked since onStart
                    if(ActivityCompat.shouldShowRequestPermissionRationale(this.getActivity(),android.Manifest.permission.CAMERA) || !permissionRequested) {
                        // The permission dialog can pause and resume the fragment without a new
                        // onStart, so this flag stops every resume after a refusal from asking
                        // again until onStart clears it. The answer goes to the activity, since
                        // the request is made through it with request code 1000.
                        permissionRequested = true;
                        ActivityCompat.requestPermissions(this.getActivity(),PERMISSIONS_CAMERA, 1000);
                    }
                }else{
                    startScanning();
                }
            }else{
                startScanning();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        permissionRequested = false;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Resetting the flag lets the next onResume resume the scanner again.
        if(scannerView!=null) {
            scannerView.pause();
            scannerStarted = false;
        }
    }
    boolean permissionRequested = false;

    private void setupViews() {
        backgroundView = (ImageView)rootView.findViewById(R.id.barcode_background);

        backgroundView = new ImageView(getActivity());
        scannerView = (CustomDecoratedBarcodeView) rootView.findViewById(R.id.zxing_barcode_scanner);

        scannerView.decode(new BarcodeCallback() {
            @Override
            public void barcodeResult(BarcodeResult result) {

                String cardNumber = result.getText();
                // Each result passed to this callback overwrites the card number on the static
                // member info.
                RootActivityImpl.memberInfo.setCardNumber(cardNumber);

                logEventWith(tag, "update_card_number", null);
                activity.logTagged(tag,"move_member_card_new",(Object) "");
                activity.setProgressVisible(true);
            }

            @Override
            public void possibleResultPoints(List<ResultPoint> list) {

            }
        });

        Bitmap cancelBitmap = BitmapFactory.decodeResource(resources, R.drawable.reader_cancel);

        // Scale the icon by the screen width against its reference width
        float multi = 1.0f;
        // Widths of 480 and 1440 are measured against 540 and 1240; for any other whole-number
        // width baseWidth equals the width, multi stays 1 and the bitmap is used as decoded.
        // Example: at width 480, multi is 480/540 ≈ 0.889, so a 90 px icon becomes 80 px; at 1440
        // it is 1440/1240 ≈ 1.16.
        int baseWidth  = (int)activity.getScreenWidth();
        if(activity.getScreenWidth() == 480.0f)   baseWidth = 540;
        if(activity.getScreenWidth() == 768.0f)   baseWidth = 768;
        if(activity.getScreenWidth() == 1440.0f)  baseWidth = 1240;
        multi = activity.getScreenWidth()/ baseWidth;
        if(multi!=1.0f) {
            cancelBitmap = BitmapUtils.resize(
                    cancelBitmap,
                    ((float)cancelBitmap.getWidth())   * multi,
                    ((float)cancelBitmap.getHeight()) * multi);
        }


        cancelButton = (ImageButton) rootView.findViewById(R.id.cancel);
        cancelButton.setImageBitmap(cancelBitmap);
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                logger.logWarning(
                        null,
                        "page_back",
                        null);
            }
        });

        // If onResume later calls startScanning, the scannerStarted flag set here makes that call
        // do nothing.
        startScanning();
    }

    /**
     * Starts the scanner unless it is already running.
     */
    private void startScanning() {
        // scannerView is null until setupViews has run, so an earlier call does nothing.
        if(scannerView!=null && !scannerStarted ) {
            scannerStarted = true;
            scannerView.resume();
        }
    }
}
