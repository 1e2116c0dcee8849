package jp.gartador.deucehair.common.zxing;

import android.content.Context;
import android.util.AttributeSet;

import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

/**
 * The scanner view of the barcode and QR code screens (layout id zxing_barcode_scanner):
 * decode keeps scanning and reports every code read.
 */
public class CustomDecoratedBarcodeView extends DecoratedBarcodeView {

    public CustomDecoratedBarcodeView(Context context) {
        super(context);
    }

    public CustomDecoratedBarcodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomDecoratedBarcodeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Starts decoding; the callback gets each result until the view is paused. */
    public void decode(BarcodeCallback callback) {
        decodeContinuous(callback);
    }
}
