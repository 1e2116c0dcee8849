/*
 * Shows a full-screen dialog with the member's card number as a CODE_128 barcode, drawn over a
 * popup image, with a close button and a delete button. onCreate takes the hosting
 * RootActivityImpl and its resources, builds a fullscreen Dialog from dialog_barcode_layout,
 * records the display width, sets the activity's dialog state to 1 and calls buildBarcodeLayout.
 * buildBarcodeLayout adds all views into the frame inside the ScrollView. onCreateDialog returns
 * that prebuilt dialog. The delete path asks for confirmation, then clears the stored card number
 * and has the member card fragment reload.
 */
package jp.gartador.deucehair.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.EnumMap;

import jp.gartador.deucehair.R;
import jp.gartador.deucehair.RootActivityImpl;
import jp.gartador.deucehair.common.method.BitmapUtils;

/**
 * The Dialog is created in onCreate, before the framework calls onCreateDialog, so views can be
 * added to it there.
 */
public class BarcodeDialogFragment extends DialogFragment {


    int mode = 0;

    // メンバー変数.
    private RootActivityImpl rootActivity;
    /**
     * Created in onCreate and returned unchanged by onCreateDialog; buildBarcodeLayout looks up
     * views in this instance, and the click listeners dismiss it.
     */
    private Dialog dialog;
    private FrameLayout frameLayout;
    Resources resources;
    /**
     * Holds the delete confirmation while it is open; its cancel button sets this back to null.
     */
    AlertDialog alertDialog;

    /**
     * Raw display width in pixels from DisplayMetrics, set in onCreate and read only to pick the
     * close button's top margin; it is separate from rootActivity.getScreenWidth().
     */
    int screenWidth;

    /**
     * Encodes contents with ZXing at the requested size and turns the BitMatrix into an ARGB
     * bitmap with one pixel per matrix cell. Returns null for null contents or when the writer
     * throws IllegalArgumentException; WriterException reaches the caller. The bitmap takes the
     * matrix's own width and height, which the writer may make larger than requested.
     */
    private Bitmap encodeBarcode(String contents, BarcodeFormat format,
                                 int desiredWidth, int desiredHeight) throws WriterException {
        if (contents == null) {
            return null;
        }
        // ヒントは作成するだけで、エンコードには渡さない.
        EnumMap<EncodeHintType,Object> hints = null;
        String encoding = charsetFor(contents);
        if (encoding != null) {
            hints = new EnumMap<>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, encoding);
        }

        MultiFormatWriter writer = new MultiFormatWriter();
        BitMatrix result;
        try {
            result = writer.encode(contents, format, desiredWidth, desiredHeight);
        } catch (IllegalArgumentException iae) {
            return null;
        }
        int width = result.getWidth();
        int height = result.getHeight();
        // Row-major buffer indexed y*width + x; a 648x194 matrix needs 125712 ints.
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                // Set cells become opaque black and unset cells opaque white, in the ARGB layout
                // used by the bitmap below.
                pixels[offset + x] = result.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
            }
        }

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Stride equals width because the rows are packed with no padding.
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }



    // エンコード用.
    private static String charsetFor(CharSequence contents) {
        // Returns UTF-8 as soon as any char is above 0xFF, outside ISO-8859-1; all-Latin-1 text,
        // including empty text, gives null. For example, "12345" gives null.
        for (int i = 0; i < contents.length(); i++) {
            if (contents.charAt(i) > 0xFF) {
                return "UTF-8";
            }
        }
        return null;
    }


    /**
     * Sets no arguments Bundle; everything the dialog shows comes from the hosting activity in
     * onCreate.
     */
    public static BarcodeDialogFragment newInstance() {
        BarcodeDialogFragment fragment = new BarcodeDialogFragment();
        return fragment;
    }


    /**
     * Must run after onCreate has set dialog, rootActivity, resources and screenWidth and called
     * setContentView, since it finds its views in the dialog content. It adds, in order: a
     * translucent backdrop, the popup image, the barcode, its text, the close button and the
     * delete button. FrameLayout draws later children above earlier ones, so the buttons sit on
     * top.
     */
    private void buildBarcodeLayout() {

        // レイアウトを配置します.


        frameLayout = (FrameLayout)dialog.findViewById(R.id.barcode_dialog_fragment);



        ScrollView scrollView = (ScrollView) dialog.findViewById(R.id.scrollView1);
        FrameLayout pointLayout = (FrameLayout)scrollView.findViewById(R.id.layout_dialog_barcode_frame);


        // 背景色
        RelativeLayout relativeLayout = new RelativeLayout(getActivity());
        // The backdrop spans the full screen size the activity reports.
        RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams((int)rootActivity.getScreenWidth(), (int)rootActivity.getScreenHeight());

        relativeLayout.setLayoutParams(relativeLayoutParams);
        // Alpha 0xcc is about 80 percent opaque white.
        relativeLayout.setBackgroundColor(Color.argb(0xcc, 0xff, 0xff, 0xff));
        pointLayout.addView(relativeLayout);



        // ベースイメージ
        Bitmap bitmap = BitmapFactory.decodeResource(resources, R.drawable.point_popup);

        // Reference width the popup art is scaled against. It defaults to the screen width, with
        // fixed substitutes for 480, 768 and 1440 pixel screens. A 1080 screen keeps 1080, so no
        // resize happens; 1440 maps to 1240.
        int width_1080 = (int) rootActivity.getScreenWidth();
        if (rootActivity.getScreenWidth() == 480) {
            width_1080 = 540;
        } else if (rootActivity.getScreenWidth() == 768) {
            width_1080 = 768;
        } else if (rootActivity.getScreenWidth() == 1440) {
            width_1080 = 1240;
        }


        // 全体のイメージを画面サイズに合わせる為、変ニする比率.
        float rate = rootActivity.getScreenWidth() / width_1080;
        if (rate != 1.0f) {
            // The scaled size is divided by scaleFactor because the decoded resource is already
            // density-scaled.
            bitmap = BitmapUtils.resizeBitmap(bitmap, bitmap.getWidth() * rate / rootActivity.scaleFactor, bitmap.getHeight() * rate / rootActivity.scaleFactor);
        }

        ImageView imageView = new ImageView(getActivity());
        FrameLayout.LayoutParams imageLayoutParams = new FrameLayout.LayoutParams(
                bitmap.getWidth(), bitmap.getHeight());

        imageLayoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
        imageView.setLayoutParams(imageLayoutParams);
        imageView.setImageBitmap(bitmap);
        pointLayout.addView(imageView);



        // バーコード.
        {
            // This local copy shadows the field only within this block.
            RootActivityImpl rootActivity = this.rootActivity;
            // An empty or null card number makes encodeBarcode return null, and the barcode view
            // is then laid out with zero size.
            String barcode = RootActivityImpl.memberInfo.getCardNumber();

            Bitmap barcodeBitmap = null;
            ImageView barcodeImageView = new ImageView(getActivity());
            try {
                // The barcode is 60 percent of the screen width wide and 18 percent high; on a
                // 1080-pixel screen that requests 648 by 194 pixels.
                double width = rootActivity.getScreenWidth() * 0.60;
                double height = rootActivity.getScreenWidth() * 0.18;
                int imgWidth = (int) width;
                int imgHeight = (int) height;

                barcodeBitmap = encodeBarcode(barcode, BarcodeFormat.CODE_128, imgWidth, imgHeight);
                barcodeImageView.setImageBitmap(barcodeBitmap);

            } catch (WriterException e) {
                e.printStackTrace();
            }


            // barcodeBitmap is still null here if encoding threw or returned null, and a zero size
            // is used then.
            imageLayoutParams = barcodeBitmap != null
                    ? new FrameLayout.LayoutParams(barcodeBitmap.getWidth(), barcodeBitmap.getHeight())
                    : new FrameLayout.LayoutParams(0, 0);
            imageLayoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;

            // This top margin pushes the centered barcode down by 10 percent of the screen width,
            // 108 pixels on a 1080 screen.
            imageLayoutParams.topMargin = (int) (rootActivity.getScreenWidth() * 0.10);
            barcodeImageView.setLayoutParams(imageLayoutParams);
            pointLayout.addView(barcodeImageView);


            TextView barcodeTextView = new TextView(getActivity());
            barcodeTextView.setTextColor(Color.parseColor("#000000"));
            // Shows the raw card number under the bars; after a delete it would be empty.
            barcodeTextView.setText(barcode);

            // setTextSize takes sp; 12 divided by a scaleFactor of 1.5 gives 8.
            float textSize = 12.0f / rootActivity.scaleFactor;
            barcodeTextView.setTextSize(textSize);

            FrameLayout.LayoutParams textLayoutParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            textLayoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
            // 23 percent of the screen width puts the number below the barcode: 248 pixels on a
            // 1080 screen, against the barcode's 108.
            textLayoutParams.topMargin = (int) (rootActivity.getScreenWidth() * 0.23);
            barcodeTextView.setLayoutParams(textLayoutParams);

            pointLayout.addView(barcodeTextView);

        }


        // The close button's margin choice uses the raw DisplayMetrics width, not the activity's
        // screen width.
        int screensize = screenWidth;


        // 閉じるボタン.
        bitmap = BitmapFactory.decodeResource(resources, R.drawable.pop_close);
        // The icon is multiplied by scaleFactor, so a 60-pixel icon becomes 90 at 1.5; at exactly
        // 1 the decoded bitmap is used as is.
        if (rootActivity.scaleFactor != 1.0f) {
            bitmap = BitmapUtils.resizeBitmap(bitmap, bitmap.getWidth() * rootActivity.scaleFactor, bitmap.getHeight() * rootActivity.scaleFactor);
        }
        ImageView okImageView = new ImageView(getActivity());
        okImageView.setImageBitmap(bitmap);

        imageLayoutParams = new FrameLayout.LayoutParams(bitmap.getWidth(), bitmap.getHeight());
        imageLayoutParams.gravity = Gravity.RIGHT;
        // Default margin is 26 percent of the screen height. Widths of 540 and 1080 use 28.5
        // percent and 1440 uses 27 percent; a 1080x1920 screen gives 547 pixels.
        imageLayoutParams.topMargin = (int) (rootActivity.getScreenHeight() * 0.26);
        if (screensize == 540 || screensize == 1080)
            imageLayoutParams.topMargin = (int) (rootActivity.getScreenHeight() * 0.285);
        else if (screensize == 1440)
            imageLayoutParams.topMargin = (int) (rootActivity.getScreenHeight() * 0.27);
        okImageView.setLayoutParams(imageLayoutParams);
        okImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing the dialog must be paired with setDialogShowing(0), to undo the 1 set
                // in onCreate.
                dialog.dismiss();
                rootActivity.setDialogShowing(0);
            }
        });
        pointLayout.addView(okImageView);



        // 削除.
        bitmap = BitmapFactory.decodeResource(resources, R.drawable.member_btn_delete);
        if (rootActivity.scaleFactor != 1.0f) {
            bitmap = BitmapUtils.resizeBitmap(bitmap, bitmap.getWidth() * rootActivity.scaleFactor, bitmap.getHeight() * rootActivity.scaleFactor);
        }
        ImageView detailImageView = new ImageView(getActivity());
        detailImageView.setImageBitmap(bitmap);

        imageLayoutParams = new FrameLayout.LayoutParams(bitmap.getWidth(), bitmap.getHeight());
        imageLayoutParams.gravity = Gravity.CENTER_HORIZONTAL ;
        // The delete button is horizontally centered at 76 percent of the screen height.
        imageLayoutParams.topMargin = (int) (rootActivity.getScreenHeight() * 0.76);

        detailImageView.setLayoutParams(imageLayoutParams);
        detailImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Strings are read at click time from the resources captured in onCreate.
                String dialog_confirm_string = resources.getString(R.string.dialog_confirm_title);

                String dialog_confirm = resources.getString(R.string.dialog_confirm);
                String dialog_button_delete = resources.getString(R.string.dialog_button_delete);
                String dialog_button_cancel = resources.getString(R.string.dialog_button_cancel);




                // Stored in the field so that setCancelable can be applied to the instance that
                // show() returns.
                alertDialog = new AlertDialog.Builder(getActivity())
                        .setTitle(dialog_confirm_string)
                        .setMessage(dialog_confirm)
                        .setNegativeButton( dialog_button_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancel only drops the reference; the barcode dialog stays open
                                // and the dialog state stays 1.
                                alertDialog = null;
                            }
                        })
                        .setPositiveButton( dialog_button_delete, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                RootActivityImpl rootActivity = BarcodeDialogFragment.this.rootActivity;
                                // ユーザーデータの更新.
                                RootActivityImpl.memberInfo.setCardNumber("");

                                BarcodeDialogFragment.this.rootActivity.logWarning("MemberCardNewFragment", "update_card_number", null);
                                // Qualified with BarcodeDialogFragment.this because this
                                // listener's own parameter named dialog is the confirmation, not
                                // the barcode dialog.
                                BarcodeDialogFragment.this.dialog.dismiss();

                                // Runs after the card number has been cleared, so a reload that
                                // reads memberInfo sees the empty value.
                                BarcodeDialogFragment.this.rootActivity.memberCardFragment.reloadCard();
                                BarcodeDialogFragment.this.rootActivity.setDialogShowing(0);

                            }
                        })
                        .show();
                // The back key and outside taps then cannot close the confirmation; only its two
                // buttons can.
                alertDialog.setCancelable(false);
            }
        });
        pointLayout.addView(detailImageView);


    }




    /**
     * The whole dialog is built here, not in onCreateDialog. The host activity must be a
     * RootActivityImpl, or the cast throws ClassCastException.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        rootActivity = (RootActivityImpl) getActivity();


        // アプリケーションリソースを取得.
        resources = getActivity().getResources();

        // ダイアログフレームを作成します.
        dialog = new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        // requestFeature must come before setContentView below, or Android throws.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(1024, 1024);
        int full = 6815872;
        dialog.getWindow().addFlags(full);
        // ColorDrawable(0) is fully transparent, so only the translucent backdrop covers what lies
        // beneath.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.setContentView(R.layout.dialog_barcode_layout);




        // 画面サイズを求めます.

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // widthPixels is the current display width in pixels.
        screenWidth = metrics.widthPixels;


        // Dialog state is set to 1 here and reset to 0 by every close path.
        rootActivity.setDialogShowing(1);

        // Runs last, after the dialog content, screenWidth and the dialog state are all set.
        buildBarcodeLayout();
    }

    /**
     * Returns the instance built in onCreate; the framework calls onCreate first, so this is not
     * null.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return dialog;
    }

    /**
     * Called when the dialog is cancelled, for example by the back key; the button paths call
     * dismiss directly and do not come through here.
     */
    @Override
    public void onCancel(DialogInterface dialogInterface) {
        super.onCancel(dialogInterface);
        rootActivity.setDialogShowing(0);
    }

}
