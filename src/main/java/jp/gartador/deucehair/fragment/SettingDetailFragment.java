/*
 * Shows a help page for one setting as one or two bitmaps stacked in a scrolling frame. onCreate
 * reads SETTING_ID from the arguments. onCreateView inflates the layout and calls addDetailImages
 * to decode, scale and add the images. onResume sets the shared header and footer bars again each
 * time the screen comes back, and onDestroy empties and drops the layout so the next onCreateView
 * builds it again.
 */
package jp.gartador.deucehair.fragment;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import jp.gartador.deucehair.R;
import jp.gartador.deucehair.RootActivityImpl;
import jp.gartador.deucehair.common.base.LoggingFragment;
import jp.gartador.deucehair.common.method.BitmapUtils;

public class SettingDetailFragment extends LoggingFragment {
    RelativeLayout rootLayout;
    RootActivityImpl rootActivity;
    boolean loaded = false;
    /**
     * Chooses the page: 0 shows the reserve image, any other value shows the timeline image, and
     * only 1 adds the second timeline image.
     */
    int settingId = 0;
    Resources resources;
    int offset = 0;

    /**
     * Each bitmap is multiplied by the activity's scaleFactor unless that is exactly 1.0. Both
     * views wrap their content (-2 is WRAP_CONTENT), so each view takes the scaled bitmap's size.
     */
    private void addDetailImages() {
        FrameLayout frameLayout = (FrameLayout) ((ScrollView) this.rootLayout.findViewById(R.id.scrollView1)).findViewById(R.id.setting_detail_frame);
        int i = this.settingId == 0 ? R.drawable.howto_detail_reserve : R.drawable.howto_detail_timeline;
        Bitmap decodeResource = BitmapFactory.decodeResource(this.resources, i);
        if (this.rootActivity.scaleFactor != 1.0f) {
            decodeResource = BitmapUtils.scaleBitmap(decodeResource, decodeResource.getWidth() * this.rootActivity.scaleFactor, decodeResource.getHeight() * this.rootActivity.scaleFactor);
        }
        ImageView imageView = new ImageView(getActivity());
        imageView.setImageBitmap(decodeResource);
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        imageView.setLayoutParams(new FrameLayout.LayoutParams(-2, -2));
        frameLayout.addView(imageView);
        // A FrameLayout places its children from the same top-left corner, so this height becomes
        // the second image's top margin; a first image scaled to 900 px tall puts the second at y
        // = 900, directly below it.
        int height = decodeResource.getHeight();
        // The timeline help page continues in a second image placed below the first
        if (this.settingId == 1) {
            decodeResource = BitmapFactory.decodeResource(this.resources, R.drawable.howto_detail_timeline_2);
            if (this.rootActivity.scaleFactor != 1.0f) {
                decodeResource = BitmapUtils.scaleBitmap(decodeResource, decodeResource.getWidth() * this.rootActivity.scaleFactor, decodeResource.getHeight() * this.rootActivity.scaleFactor);
            }
            ImageView imageView2 = new ImageView(getActivity());
            imageView2.setImageBitmap(decodeResource);
            imageView2.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(-2, -2);
            layoutParams.topMargin = height;
            imageView2.setLayoutParams(layoutParams);
            frameLayout.addView(imageView2);
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.tag = "SettingDetailFragment";
        // Bundle.getInt returns 0 when the key is missing, which selects the reserve page.
        this.settingId = getArguments().getInt("SETTING_ID");
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // Views are built on a fresh start or when no layout exists yet; otherwise the method
        // returns the rootLayout field as it stands and adds no images.
        if (bundle == null || this.rootLayout == null) {
            this.rootLayout = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_setting_detail, null);
            this.rootLayout.setBackgroundColor(Color.parseColor("#f3f0ea"));
            this.rootActivity = (RootActivityImpl) getActivity();
            this.rootActivity.clearCallPending();
            this.resources = getActivity().getResources();
            addDetailImages();
        }
        return this.rootLayout;
    }

    @Override
    public void onDestroy() {
        // Dropping the layout makes the next onCreateView take its build branch even when a saved
        // state bundle is passed.
        if (this.rootLayout != null) {
            this.rootLayout.removeAllViews();
            this.rootLayout = null;
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // rootActivity is only set in onCreateView, so a resume before the view exists leaves the
        // bars untouched; the bar modes, listeners and selected tab are set again on every resume.
        if (this.rootActivity != null) {
            this.rootActivity.clearCallPending();
            if (this.rootActivity.headerBar != null) {
                this.rootActivity.headerBar.setLeftMode(1);
                this.rootActivity.headerBar.setLeftClickListener(1);
                this.rootActivity.headerBar.setRightMode(2);
                this.rootActivity.headerBar.setRightClickListener(2);
            }
            if (this.rootActivity.footerBar != null) {
                this.rootActivity.footerBar.selectTab(2);
                this.rootActivity.setMainVisible(false);
            }
        }
    }
}
