/*
 * Builds a screen that lists open-source license texts read from the app's assets, below a header
 * image and a bold "License" title. onCreate caches the host activity and its resources and turns
 * the progress indicator on. onCreateView inflates the layout once, keeps it for later calls, and
 * starts a thread whose run() posts the real build to the main looper. That build calls
 * addHeaderImage first and then addFaqSection, because the second uses the header height stored by
 * the first. After both have run, the progress indicator is hidden.
 */
package jp.gartador.deucehair.fragment.license;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import jp.gartador.deucehair.R;
import jp.gartador.deucehair.RootActivityImpl;
import jp.gartador.deucehair.common.method.BitmapUtils;
import jp.gartador.deucehair.fragment.SettingTableFragment;

public class LicenseFragment extends SettingTableFragment implements Runnable {

    private RootActivityImpl rootActivity;
    private RelativeLayout rootView;
    private Resources resources2;
    private int counter = 0;
    /**
     * Pixel height of the header bitmap after any resizing. addHeaderImage writes it and
     * addFaqSection reads it as the list's top margin, so it stays 0 if the list is built before
     * the header.
     */
    private int headerHeight2;

    /**
     * Returns a vertical block with one plain TextView for each name in lst, followed by one text
     * view holding the whole asset file "<licenseFileName>/license". For example, "apache" reads
     * "apache/license". An IOException from opening or reading the file is thrown to the caller
     * after the streams are closed.
     */
    private LinearLayout createLicenseSection(String[] lst, String licenseFileName) throws IOException {
        // Margins scale by the square of scaleFactor, not by scaleFactor itself. With scaleFactor
        // 1.5, ratio is 2.25, so the 20 margin below becomes (int)45.0 = 45 px.
        float ratio = rootActivity.scaleFactor * rootActivity.scaleFactor;
        int padding = 0;
        LinearLayout retLayout = new LinearLayout(getActivity());
        retLayout.setOrientation(LinearLayout.VERTICAL);

        for (String item : lst) {
            TextView itemView = new TextView(getActivity());
            itemView.setText(item);
            itemView.setTextColor(Color.parseColor("#5b5b5a"));
            itemView.setBackgroundColor(Color.argb(0, 0, 0, 0));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // padding acts as a first-item flag. For {"Zip4j", "zxing", "zxing-android-embedded"}
            // only "Zip4j" gets the top margin, and the other names sit directly under it.
            if (padding == 0) {
                params.topMargin = (int)(20 * ratio);
                padding = 1;
            }
            itemView.setLayoutParams(params);
            retLayout.addView(itemView);
        }

        InputStream is = null;
        InputStreamReader inputStreamReader = null;

        try {
            is = getActivity().getAssets().open(licenseFileName + "/license");

            inputStreamReader = new InputStreamReader(is);
            StringBuilder stringBuilder2 = new StringBuilder();
            char[] buffer = new char[1024];
            int readingLength = 0;
            while (true) {
                // read returns -1 at end of stream, which ends the loop. Otherwise it returns how
                // many chars it filled, up to 1024.
                readingLength = inputStreamReader.read(buffer);
                if (readingLength < 0) {
                    break;
                }

                // Only the chars filled by this read are appended. Chars left in the buffer from
                // an earlier, longer read are not copied.
                stringBuilder2.append(buffer, 0, readingLength);
            }

            // An empty license file adds no text view, so the block holds only the name lines.
            if (stringBuilder2.length() > 0) {
                TextView itemView2 = new TextView(getActivity());
                itemView2.setBackgroundResource(R.drawable.frame_border);
                itemView2.setText(stringBuilder2.toString());
                itemView2.setTextColor(Color.parseColor("#5b5b5a"));
                itemView2.setBackgroundColor(Color.argb(255, 255, 255, 255));
                //内容部にpading指定
                int padding2 = (int)(10 * ratio);
                // The bottom padding is 0, so the text ends flush with the bottom edge of its
                // view.
                itemView2.setPadding(padding2, padding2, padding2, 0);
                LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                params2.topMargin = (int)(30 * ratio);
                itemView2.setLayoutParams(params2);
                retLayout.addView(itemView2);
            }
        }
        finally {
            if (is != null) {
                is.close();
            }

            if (inputStreamReader != null) {
                inputStreamReader.close();
            }
        }

        return retLayout;
    }

    /**
     * Decodes the header drawable, scales it by scaleFactor when that is not 1.0, and adds it to
     * rootView. The final bitmap height is stored for addFaqSection.
     */
    private void addHeaderImage() {
        ScrollView scrollView = (ScrollView)rootView.findViewById(R.id.scrollView1);
        FrameLayout contentLayout = (FrameLayout)scrollView.findViewById(R.id.setting_table_frame);

        Bitmap image = BitmapFactory.decodeResource(resources2, R.drawable.setting_table_header_img);

        //ヘッダー画像配置
        if (rootActivity.scaleFactor != 1.0f) {
            //ヘッダー画像を指定画面比率に合わせたリサイズ
            image = BitmapUtils.resize(image, rootActivity.scaleFactor * image.getWidth(), rootActivity.scaleFactor * image.getHeight());
        }

        ImageView imgV = new ImageView(this.getActivity());
        imgV.setImageBitmap(image);
        rootView.addView(imgV);

        // The height is read from the bitmap that resize returned, so it matches the image that is
        // actually shown.
        headerHeight2 = image.getHeight();
    }

    /**
     * Adds the bold "License" title to rootView, then builds a vertical list of license blocks
     * inside the scroll view's frame.
     */
    private void addFaqSection()
    {
        ScrollView scrollView = (ScrollView)rootView.findViewById(R.id.scrollView1);
        FrameLayout contentLayout = (FrameLayout)scrollView.findViewById(R.id.setting_table_frame);

        float ratio = rootActivity.scaleFactor * rootActivity.scaleFactor;

        BitmapUtils.dpToPx(getActivity(), 80);

        //---------------------

        FragmentActivity ctx = getActivity();
        TextView text = new TextView(ctx);

        text.setTextColor(Color.parseColor("#41413f"));
        text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        text.setTypeface(null, Typeface.BOLD);
        text.setText("License");
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The title's 25 and 22 offsets are in units of ratio. At ratio 2.25 they become 56 px
        // from the top and 49 px from the left.
        params.topMargin = (int)(25 * ratio);
        params.leftMargin = (int)(22 * ratio);
        text.setLayoutParams(params);
        rootView.addView(text);

        //---------------------

        FragmentActivity layoutActivity = getActivity();
        LinearLayout linearLayout = new LinearLayout(layoutActivity);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        // Sections are added in order. If the first createLicenseSection throws, the catch also
        // skips the second, and the list may be left empty.
        try {
            LinearLayout apacheLicenseLayout = createLicenseSection(new String[]{"Zip4j", "zxing", "zxing-android-embedded"}, "apache");
            linearLayout.addView(apacheLicenseLayout);
            LinearLayout zxingLicenseLayout = createLicenseSection(new String[]{"zxing"}, "zxing");
            linearLayout.addView(zxingLicenseLayout);
        } catch (IOException e) {
        }

        // The list takes 90% of the screen width and is centred. On a 1080 px wide screen that is
        // (int)972.0 = 972 px.
        int screenWidth = (int) (rootActivity.getScreenWidth() * 0.9);
        FrameLayout.LayoutParams pram3 = new FrameLayout.LayoutParams(screenWidth, FrameLayout.LayoutParams.MATCH_PARENT);
        pram3.topMargin = headerHeight2; //ヘッダ画像からマージン
        // The 150 bottom margin leaves scrollable space below the last license. At ratio 2.25 it
        // is 337 px.
        pram3.bottomMargin = (int)(150.0f * ratio);
        pram3.gravity = Gravity.CENTER_HORIZONTAL;
        linearLayout.setLayoutParams(pram3);

        linearLayout.setBackgroundColor(Color.TRANSPARENT);
        contentLayout.addView(linearLayout);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        tag = "LicenseFragment";

        // The cast throws ClassCastException if the fragment is hosted by an activity that is not
        // a RootActivityImpl.
        rootActivity = (RootActivityImpl) getActivity();
        resources2 = getActivity().getResources();

        // The loading state is turned on here and only turned off in the posted build in run().
        rootActivity.setProgressVisible(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A cached view is detached from its old parent before being returned, because a View can
        // have only one parent and re-adding it would throw IllegalStateException.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup)rootView.getParent();
            if (parent != null)
                parent.removeView(rootView);
            return rootView;
        }

        // The view is built whenever no cached view exists, including on restore, so loading is
        // always cleared by the posted build.
        if (rootView == null) {
            rootView = (RelativeLayout)getActivity().getLayoutInflater().inflate(R.layout.fragment_setting_table, null);
            rootView.setBackgroundColor(Color.parseColor("#f3f0ea"));

            // The thread itself only posts work to the main looper. onCreateView therefore returns
            // the still-empty layout, and its content is filled in later on the UI thread.
            Thread mThread = new Thread(this);
            mThread.start();
        }

        return rootView;
    }

    @Override
    public void run() {
        try {
            // All view changes are posted to the main looper because Android views must only be
            // touched on the thread that created them.
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    addHeaderImage();
                    addFaqSection();
                    rootActivity.setProgressVisible(false);
                }
            });
        } catch (Exception ex) {}
    }
}
