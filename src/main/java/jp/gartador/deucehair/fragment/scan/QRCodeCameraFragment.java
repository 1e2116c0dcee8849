/*
 * Shows a camera QR scanner for stamp codes: scanned text is checked by extractStampId against the
 * configured app ID, and a valid stamp ID is logged under qrcode_stamp, while an invalid one
 * brings up an error dialog. onCreateView inflates and caches the layout, then starts a thread
 * whose run only posts setupViews to the main looper, so the scanner and torch button are wired
 * after onCreateView has returned. Scanning starts at the end of setupViews and in onResume when
 * the camera permission is held, and pauses in onPause. The resultPending flag lets one scan at a
 * time be handled.
 */
package jp.gartador.deucehair.fragment.scan;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;

import java.util.List;

import jp.gartador.deucehair.R;
import jp.gartador.deucehair.RootActivityImpl;
import jp.gartador.deucehair.common.base.LoggingFragment;
import jp.gartador.deucehair.common.zxing.CustomDecoratedBarcodeView;
import jp.gartador.deucehair.data.AppConfig;

public class QRCodeCameraFragment extends LoggingFragment implements Runnable {
    FrameLayout rootView;
    RootActivityImpl activity;

    private CustomDecoratedBarcodeView scannerView;
    private boolean scannerStarted    = false;
    /**
     * Set when a result is taken up; only the error dialog's button clears it, and while it is set
     * every new scan is dropped.
     */
    private boolean resultPending    = false;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        this.tag = "QRCodeCameraFragment";

        activity = (RootActivityImpl) getActivity();
        ((RootActivityImpl) getActivity()).setProgressVisible(true);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // A view can have only one parent, so the cached root is detached from its old container
        // before reuse.
        if(rootView != null) {
            ViewGroup parent = (ViewGroup)rootView.getParent();
            if(parent != null) parent.removeView(rootView);
            return rootView;
        }

        if(rootView == null) {
            rootView =  (FrameLayout)getActivity().getLayoutInflater().inflate(R.layout.fragment_qrcode, null);

            // The thread only posts setupViews to the main looper, so the setup runs once the
            // current main-thread work, including this method, has finished.
            Thread t=new Thread(this);
            t.start();
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        // Clearing the cache makes the next onCreateView inflate a new layout and start a new
        // setup thread.
        if(rootView != null) {
                rootView.removeAllViews();
            rootView = null;
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        if(activity != null) {
            activity.clearCallPending();

            // Header
            if(activity.headerBar != null) {
                activity.headerBar.setLeftMode(1);

                activity.headerBar.setLeftClickListener(1);

                activity.headerBar.setRightMode(2);
                activity.headerBar.setRightClickListener(2);
            }
            // Footer
            if(activity.footerBar != null) {
                activity.footerBar.selectTab(4) ;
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
                        // again; onStart clears it.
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
        if(scannerView != null) {
            scannerView.pause();
            scannerStarted = false;
        }
    }
    boolean permissionRequested = false;

    private void setupViews() {
        scannerView = (CustomDecoratedBarcodeView) rootView.findViewById(R.id.zxing_barcode_scanner);

        scannerView.decode(new BarcodeCallback() {
            @Override
            public void barcodeResult(BarcodeResult result) {
                // Ignore further results until the current one has been handled
                if(!resultPending) {
                    resultPending = true ;
                    String qrcodeVal = result.getText();
                    // extractStampId returns "-1" for text with no dot or comma separator and for
                    // codes whose first part is not the configured app ID.
                    String stampId = extractStampId(getActivity(), qrcodeVal);
                    if (stampId.equals("-1")) {
                        String dialogTitle = getActivity().getResources().getString(R.string.dialog_error_title);
                        String dialogMessage = getActivity().getResources().getString(R.string.dialog_qrcode_exist_error);
                        String dialogButtonText = getActivity().getResources().getString(R.string.dialog_button_close);
                        // The dialog is made non-cancelable, so its button is the only way to
                        // clear resultPending and accept the next scan.
                        new AlertDialog.Builder(getActivity())
                                .setTitle(dialogTitle)
                                .setMessage(dialogMessage)
                                .setPositiveButton(dialogButtonText, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        resultPending = false;
                                    }
                                })
                                .show().setCancelable(false);

                    }else {
                        // On this path resultPending stays set, so further scans are ignored while
                        // this fragment instance lives.
                        Bundle bundle = new Bundle();
                        bundle.putString("QRCODE_ID", stampId);

                        logger.logWarning(
                                tag,
                                "qrcode_stamp",
                                bundle);
                    }
                }
            }

            @Override
            public void possibleResultPoints(List<ResultPoint> list) {

            }
        });

        // The button's activated state mirrors the torch: it starts off, so the first tap turns
        // the torch on and marks the button activated, and the next tap reverses both.
        lightButton = (ImageButton) rootView.findViewById(R.id.lightButton);
        lightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (lightButton.isActivated()) {
                    scannerView.setTorchOff();
                } else {
                    scannerView.setTorchOn();
                }
                lightButton.setActivated(!lightButton.isActivated());
            }
        });

        // If onResume ran before this posted setup, its startScanning found scannerView null and
        // did nothing, so this call is what starts the scanner on first display.
        startScanning();
    }
    private ImageButton lightButton;

    /**
     * Starts the scanner unless it is already running.
     */
    private void startScanning() {
        if(scannerView != null && !scannerStarted ) {
            scannerStarted = true;
            scannerView.resume();
        }
    }



    @Override
    public void run() {
        // Only the post is inside the try; an exception thrown by setupViews is raised later on
        // the main thread, outside this catch.
        try {
            // Views are set up on the main thread
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    setupViews();

                    activity.setProgressVisible(false);
                }
            });
        }
        catch (Exception e) {e.printStackTrace();}
    }

    // Reads the stamp ID from a code of the form "<app id>.<stamp id>"; returns "-1" if the code does not belong to this app
    static public String extractStampId(FragmentActivity activity, String codeStr) {

        String stampIdStr = "-1";

        // Commas are accepted as separators as well
        if(codeStr.contains(",")){
            codeStr = codeStr.replaceAll(",",".");

        }
        // split drops trailing empty strings, so "12." gives one part and returns "-1", while
        // "12.345.6" gives three parts, of which only the first two are used.
        String[] codes = codeStr.split("\\.");
        if(codes.length < 2)   return stampIdStr;

        // Example: with a configured app ID of "12", "12,345" becomes "12.345", splits into "12"
        // and "345", and "345" is returned; "13.345" returns "-1".
        if(!AppConfig.getInstance().getPalletAppId().equals(codes[0]))  return stampIdStr;

        stampIdStr = codes[1];

        return stampIdStr;
    }
}
