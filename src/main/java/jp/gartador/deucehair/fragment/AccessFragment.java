/*
 * Builds a shop access page in code inside the inflated fragment_access layout: a header image,
 * call and map buttons, a detail card with name, description, a four-row info table, link rows and
 * a map image, and then either a branch list or a favorite toggle with a reservation banner.
 * onCreate picks the record to show from the arguments and the static RootActivityImpl data.
 * onCreateView starts run() on a thread, and run() posts buildShopView or buildBranchView to the
 * main thread. Downloaded images come back through onImageLoaded. isCalling and onResume carry the
 * call dialog across the permission request, and toggleFavorite polls the shared favorite id list.
 */
package jp.gartador.deucehair.fragment;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import jp.gartador.deucehair.R;
import jp.gartador.deucehair.RootActivityImpl;
import jp.gartador.deucehair.common.base.LoggingFragment;
import jp.gartador.deucehair.common.method.BitmapUtils;
import jp.gartador.deucehair.data.AppConfig;
import jp.gartador.deucehair.data.ShopCategory;
import jp.gartador.deucehair.data.ShopInfo;
import jp.gartador.deucehair.network.loader.ImageLoader;

public class AccessFragment extends LoggingFragment implements Runnable, ImageLoader.ImageCallback {

    /**
     * Inflated once in onCreateView and set to null in onDestroy. The build step that run() posts
     * checks it for null, so a build that arrives after destroy adds nothing.
     */
    RelativeLayout rootLayout;
    /**
     * The host cast to RootActivityImpl. Its scale values, screen width, header and footer bars,
     * and progress indicator drive every layout size and mode set below.
     */
    RootActivityImpl activity;
    Resources resources;
    /**
     * The record shown in branch mode. onCreate sets it to favoriteData itself or to the one of
     * its shops whose id equals infoId.
     */
    ShopInfo branchInfo;

    /**
     * The white bordered card holding the name, table, links and map. buildBranchView may replace
     * its layout params at the end to give it the bottom space.
     */
    LinearLayout detailLayout;
    /**
     * The category record shown in single-shop mode. When no category matches shopId it stays a
     * fresh empty ShopCategory, so the getters still have an object to read.
     */
    ShopCategory shopInfo;
    /**
     * Read once in onCreate from the app settings. It picks which builder run() calls and, in
     * onResume, which header mode is set.
     */
    boolean singleShopMode;

    //ブランチを選択中か
    boolean branchSelected = false;
    /**
     * The header image view. onImageLoaded fills it with any result whose tag is not null,
     * "request_map" or "maintenance", and skips the fill while it is still null.
     */
    ImageView accessImage;
    /**
     * The map view that onImageLoaded fills with the rounded map bitmap once a build has created
     * it.
     */
    ImageView mapImage;
    /**
     * Created in onCreateView with this fragment as its callback. Both builders use it for the
     * header image and the map image.
     */
    ImageLoader imageLoader;

    /**
     * The record id from the arguments. A value of -1, or favoriteData's own id, selects the top
     * record instead of a branch.
     */
    int infoId = 0;
    /**
     * -1 means no bundled header image, so the header image is downloaded instead. Any other value
     * is one of the eight access drawables chosen from ACCESS_IMG.
     */
    int imageResId = -1;
    /**
     * Refilled by every buildBranchView call with the favoriteData shops whose category id is "0".
     * The branch row listeners read it by index when tapped.
     */
    ArrayList<ShopInfo> branchList;
    /**
     * Copied from the reservation flag of the category matching shopId. While it is false, no
     * reservation banner is added.
     */
    boolean hasReservation;
    int shopId = 0;

    /**
     * The favorite state most recently requested by the add or remove button. toggleFavorite's
     * polling compares list membership against it.
     */
    boolean isFavorite = false;
    /**
     * Wraps the add button. It and removeFavoriteContainer are toggled so that normally just one
     * of the two shows.
     */
    FrameLayout addFavoriteContainer;
    FrameLayout removeFavoriteContainer;

    String text = "";

    /**
     * Resolves everything from the arguments and static data before any view exists. It also
     * switches on the host's progress indicator, which the posted build in run() switches off.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tag = "AccessFragment";
        activity = (RootActivityImpl) getActivity();
        resources = getActivity().getResources();
        activity.setProgressVisible(true);
        // The same setting is read again in buildShopView to choose the header image source.
        singleShopMode = RootActivityImpl.appSettings.isFavoriteShopCategory();

        Bundle bundle = getArguments();
        // The arguments bundle must be non-null here. Missing keys read as 0, so a bare bundle
        // gives infoId 0 and shopId 0.
        infoId = bundle.getInt("INFO_ID");
        shopId = bundle.getInt("shop_id");

        // Only values 1 to 8 map to a drawable. Any other value leaves imageResId at -1. For
        // example, ACCESS_IMG 3 selects access_03, while 9 falls back to the downloaded image.
        if (bundle.containsKey("ACCESS_IMG")) {
            int imgId = bundle.getInt("ACCESS_IMG");
            switch (imgId) {
                case 1:
                    imageResId = R.drawable.access_01;
                    break;

                case 2:
                    imageResId = R.drawable.access_02;
                    break;

                case 3:
                    imageResId = R.drawable.access_03;
                    break;

                case 4:
                    imageResId = R.drawable.access_04;
                    break;

                case 5:
                    imageResId = R.drawable.access_05;
                    break;

                case 6:
                    imageResId = R.drawable.access_06;
                    break;

                case 7:
                    imageResId = R.drawable.access_07;
                    break;

                case 8:
                    imageResId = R.drawable.access_08;
                    break;
            }
        }

        shopInfo = new ShopCategory();
        // The loop has no break, so when two categories share shopId the later one is the one
        // kept.
        if (singleShopMode) {
            ArrayList<ShopCategory> tmpList = RootActivityImpl.shopCategory.getShops();
            for (int i=0; i< tmpList.size(); i++) {
                if (tmpList.get(i).getShopId() == shopId) {
                    shopInfo = tmpList.get(i);
                }
            }
        }

        // An infoId of -1 or the top record's own id shows favoriteData itself with branchSelected
        // false. Any other id is looked up among its shops below.
        if ((infoId == RootActivityImpl.favoriteData.getId()) || (infoId == -1)) {
            branchInfo = RootActivityImpl.favoriteData;
            return;
        }

        if (infoId == -1) return;
        // The loop variable shadows the shopInfo field, so the field set above is left unchanged.
        // A match sets branchSelected, which hides the header image unless one is bundled, and
        // changes the header mode.
        for (ShopInfo shopInfo : RootActivityImpl.favoriteData.getShops()) {
            if (shopInfo.getId() != infoId) continue;
            branchSelected = true;
            branchInfo = shopInfo;
            return;
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        // The layout is inflated and the background build started only when no layout exists
        // yet. This keeps the build thread and the image loader from starting twice for one
        // fresh view.
        if (rootLayout == null) {
            // Inflating with a null parent ignores the root's layout_ attributes. The framework
            // attaches the returned view itself.
            rootLayout = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_access, null);
            rootLayout.setBackgroundResource(R.drawable.base_wood_bg);

            imageLoader = new ImageLoader(getActivity());
            imageLoader.setCallback(this);
            // Runs this fragment's run() on a new thread, which delays and then posts the actual
            // view building to the main looper.
            new Thread(this).start();
        }

        return rootLayout;
    }

    /**
     * Emptying and dropping rootLayout makes a build still queued by run() return early, and makes
     * a later onCreateView on the same instance inflate a new layout.
     */
    @Override
    public void onDestroy() {
        if (rootLayout != null) {
            rootLayout.removeAllViews();
            rootLayout = null;
        }

        super.onDestroy();
    }

    /**
     * Refreshes the host chrome each time the screen returns. When a call was in progress
     * (isCalling), it retries showCallDialog, which is how the dialog appears after the permission
     * prompt has paused and resumed the fragment.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (activity != null) {
            activity.clearCallPending();

            activity.currentDrawerSlot = 7;

            if (activity.headerBar != null){
                //左フッターアイコン設定
                if(branchSelected || (imageResId != -1) || singleShopMode) activity.headerBar.setLeftMode(1);
                else activity.headerBar.setLeftMode(0);

                //右フッターアイコン設定
                if(branchSelected || (imageResId != -1) || singleShopMode) activity.headerBar.setLeftClickListener(1);
                else activity.headerBar.setLeftClickListener(0);

                // The right side always uses mode 2, whatever record is shown.
                activity.headerBar.setRightMode(2);
                activity.headerBar.setRightClickListener(2);
            }
            // The main content is made visible only when a footer bar exists.
            if(activity.footerBar != null){
                activity.footerBar.selectTab(2);
                activity.setMainVisible(true);
            }

            if(isCalling){
                showCallDialog();
            }
        }
    }


    /**
     * Set when a call button's handler runs showCallDialog, and cleared only by a dialog button.
     * While it stays true, each onResume shows the dialog again.
     */
    private boolean isCalling = false;
    /**
     * Rebuilt on every call button tap before showCallDialog runs. It is non-cancelable, so only
     * its buttons close it.
     */
    private AlertDialog callDialog = null;
    /**
     * Limits the permission request to once per start unless the platform reports that a rationale
     * should be shown. onStart resets it.
     */
    private boolean permissionRequested = false;

    @Override
    public void onStart(){
        super.onStart();
        // Each time the fragment starts again, one more CALL_PHONE request is allowed.
        permissionRequested = false;
    }

    /**
     * On API 23 and up without CALL_PHONE, it may request the permission with code 1001 and then
     * returns without showing anything, leaving isCalling true. For example, on the first tap the
     * request is made; when the fragment resumes with the permission granted, onResume calls this
     * again and the dialog shows.
     */
    private void showCallDialog(){
        isCalling = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] permissions = {Manifest.permission.CALL_PHONE};
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                // The request is made when the platform says a rationale applies, or when no
                // request has been made since onStart.
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CALL_PHONE) || !permissionRequested) {
                    permissionRequested = true;
                    ActivityCompat.requestPermissions(getActivity(), permissions, 1001);
                }
                return;
            }
        }
        // Reached on older APIs or once the permission is held. callDialog was built by the tap
        // that set isCalling.
        callDialog.show();
    }


    /**
     * Builds the branch-mode page into access_frame: the optional header image, call and map row,
     * detail card, and a list of sibling branches when the conditions below hold. It runs on the
     * main thread after onCreate has set branchInfo and onCreateView has created imageLoader.
     */
    public void buildBranchView() {
        // Margins and paddings are units of a 640-wide design: the layout ratio (screen width /
        // 640, 1.6875 on a 1080 px screen) times the image scale, so they come out in pixels and
        // the 110-unit space at the bottom clears the footer. Text sizes use getScale() alone,
        // because setTextSize takes sp and the system already applies density to it.
        float scale = activity.getLayoutRatio() * activity.scaleFactor;

        ScrollView scrollView = rootLayout.findViewById(R.id.scrollView1);
        LinearLayout layout = scrollView.findViewById(R.id.access_frame);

        //アクセスリソースイメージを追加
        if (!branchSelected || (imageResId != -1)) {
            accessImage = new ImageView(getActivity());
            if (imageResId == -1) {
                // The first top image is requested with its id string as the tag, so onImageLoaded
                // treats it as a header image. The view is full width with a 0.74 height ratio,
                // for example 1080 px wide and (int) 799.2 = 799 px high.
                accessImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                if (RootActivityImpl.appSettings.getTopImages() != null){
                    if (RootActivityImpl.appSettings.getTopImages().size() > 0) {
                        String imgId = String.valueOf(RootActivityImpl.appSettings.getTopImages().get(0).getImageId());
                        imageLoader.loadImage(getActivity(), "id=" + imgId, imgId);
                    }
                }

                int imageWidth = (int)activity.getScreenWidth();
                double imageHeightDouble = activity.getScreenWidth() * (double)0.74;
                int imageHeight = (int)imageHeightDouble;
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(imageWidth, imageHeight);
                lp.gravity = Gravity.TOP;
                accessImage.setLayoutParams(lp);

            } else {
                // The bundled drawable is scaled by scaleFactor and the view is sized to the
                // bitmap exactly. For example, 300x200 at scale 1.5 becomes 450x300.
                Bitmap bitmap = BitmapFactory.decodeResource(resources, imageResId);
                float imageScale = activity.scaleFactor;
                if (imageScale != 1.0f)
                    bitmap = BitmapUtils.resize(bitmap, bitmap.getWidth() * imageScale, bitmap.getHeight() * imageScale);

                accessImage.setImageBitmap(bitmap);

                int imageWidth = bitmap.getWidth();
                int imageHeight = bitmap.getHeight();
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(imageWidth, imageHeight);
                lp.gravity = Gravity.TOP;
                accessImage.setLayoutParams(lp);
            }
            layout.addView(accessImage);
        }

        //CALL/MAP
        LinearLayout callMapLayout = new LinearLayout(getActivity());
        callMapLayout.setOrientation(LinearLayout.HORIZONTAL);

        Bitmap buttonBitmap = BitmapFactory.decodeResource(resources, R.drawable.info_btn_call);
        float buttonScale = activity.scaleFactor;
        if (buttonScale != 1.0f)
            buttonBitmap = BitmapUtils.resize(buttonBitmap, buttonBitmap.getWidth() * buttonScale, buttonBitmap.getHeight() * buttonScale);
        ImageButton imageButton = new ImageButton(getActivity());

        // setBackground exists from API 16. Older devices use setBackgroundDrawable. A null
        // background drops the button frame so only the bitmap shows.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            imageButton.setBackground(null);

        } else {
            imageButton.setBackgroundDrawable(null);

        }
        imageButton.setImageBitmap(buttonBitmap);
        imageButton.setOnClickListener(new View.OnClickListener() {
            // Builds either an error dialog or a confirm dialog for branchInfo's number, makes it
            // non-cancelable, and hands it to showCallDialog, which may ask for the permission
            // first.
            @Override
            public void onClick(View v) {
                // This covers both a missing and an empty phone number. Either one builds the
                // error dialog, whose close button only closes it.
                if ((branchInfo.getTel() == null) || branchInfo.getTel().equals("")) {
                    String title = resources.getString(R.string.dialog_confirm_title);
                    String message = resources.getString(R.string.dialog_call_error);
                    String close = resources.getString(R.string.dialog_button_close);
                    callDialog = new AlertDialog.Builder(getActivity())
                            .setTitle(title)
                            .setMessage(message)
                            .setPositiveButton(close, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    isCalling = false;
                                }
                            })
                            .create();
                } else {
                    String title = resources.getString(R.string.dialog_confirm_title);
                    String message = resources.getString(R.string.dialog_call_confirm);
                    String yes = resources.getString(R.string.dialog_button_yes);
                    String no = resources.getString(R.string.dialog_button_no);

                    callDialog = new AlertDialog.Builder(getActivity())
                            .setTitle(title)
                            .setMessage(message + branchInfo.getTel())
                            .setPositiveButton(yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Passes the number to logger under the "CALLING" key and ends
                                    // the call state.
                                    logger.logWarning(tag, "CALLING", branchInfo.getTel());
                                    isCalling = false;
                                }
                            })
                            .setNegativeButton(no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    isCalling = false;
                                }
                            })
                            .create();
                }
                callDialog.setCancelable(false);
                showCallDialog();
            }
        });
        // Weight 1 on both buttons splits the row into equal halves. The call button gets a left
        // margin and the map button a matching right margin of sideSize, for example (int)(20 x
        // 1.6875) = 33 px at layout ratio 1.6875 and scale 1.
        LinearLayout.LayoutParams lpParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1);
        int sideSize = (int) (20 * scale);
        lpParams.leftMargin = sideSize;
        imageButton.setLayoutParams(lpParams);
        callMapLayout.addView(imageButton);

        buttonBitmap = BitmapFactory.decodeResource(resources, R.drawable.info_btn_map);
        buttonScale = activity.scaleFactor;
        if (buttonScale != 1.0f)
            buttonBitmap = BitmapUtils.resize(buttonBitmap, buttonBitmap.getWidth() * buttonScale, buttonBitmap.getHeight() * buttonScale);
        imageButton = new ImageButton(getActivity());
        // This is the same background clearing as the call button, written with the version test
        // the other way round.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            imageButton.setBackgroundDrawable(null);

        } else {
            imageButton.setBackground(null);

        }
        imageButton.setImageBitmap(buttonBitmap);
        imageButton.setOnClickListener(new View.OnClickListener() {
            // Passes "latitude,longitude" and the shop name to logger under "open_map", the same
            // data the map image tap below passes.
            @Override
            public void onClick(View v) {
                Bundle data = new Bundle();
                data.putString("LOCATION", String.valueOf(branchInfo.getLatitude()) + "," + String.valueOf(branchInfo.getLongitude()));
                data.putString("SHOP_NAME", branchInfo.getShopName());
                logger.logWarning(tag, "open_map", data);
            }
        });
        lpParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1);
        lpParams.rightMargin = sideSize;
        imageButton.setLayoutParams(lpParams);
        callMapLayout.addView(imageButton);

        layout.addView(callMapLayout);

        //全体レイアウト
        detailLayout = new LinearLayout(getActivity());
        detailLayout.setOrientation(LinearLayout.VERTICAL);
        detailLayout.setBackgroundResource(R.drawable.frame_border);

        // The card is the screen width minus 34 x scaleFactor, for example 1080 - 34 = 1046 px at
        // scale 1, and is centered horizontally.
        int width = (int) (activity.getScreenWidth() - (activity.scaleFactor * 34));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, LayoutParams.WRAP_CONTENT, 1);
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        detailLayout.setLayoutParams(lp);

        //Shop Name
        TextView textView = new TextView(getActivity());
        textView.setText(branchInfo.getShopName());
        // The size passed to setTextSize is in sp, so it is 20 x scaleFactor sp, not pixels.
        textView.setTextSize(20 * activity.scaleFactor);
        textView.setTextColor(Color.BLACK);
        textView.setTypeface(Typeface.SERIF, Typeface.BOLD);
        // paddingH and paddingV are reused by every table row below. paddingV also serves as the
        // first row's top margin and the label padding.
        int paddingH = (int) (25 * scale);
        int paddingV = (int) (10 * scale);
        textView.setPadding(paddingH, paddingV, paddingH, 0);
        detailLayout.addView(textView);

        //区切り線
        Bitmap separaterBitmap = BitmapFactory.decodeResource(resources, R.drawable.common_dot_line);
        float separaterScale = activity.scaleFactor;
        if (separaterScale != 1.0f)
            separaterBitmap = BitmapUtils.resize(separaterBitmap, activity.getScreenWidth(), separaterBitmap.getHeight() * separaterScale);
        ImageView separatorView = new ImageView(getActivity());
        separatorView.setScaleType(ImageView.ScaleType.FIT_XY);
        separatorView.setImageBitmap(separaterBitmap);
        int separatorWidth = LayoutParams.MATCH_PARENT;
        int separatorHeight = separaterBitmap.getHeight();
        LinearLayout.LayoutParams separatorLP = new LinearLayout.LayoutParams(separatorWidth, separatorHeight);
        separatorLP.topMargin = (int) (10 * activity.scaleFactor);
        separatorView.setLayoutParams(separatorLP);
        detailLayout.addView(separatorView);

        //説明文
        textView = new TextView(getActivity());
        textView.setText(branchInfo.getExplain());
        textView.setTextSize(14 * activity.scaleFactor);
        textView.setTextColor(Color.parseColor("#b5b4b2"));
        paddingH = (int) (25 * scale);
        paddingV = (int) (10 * scale);
        textView.setPadding(paddingH, paddingV, paddingH, 0);
        detailLayout.addView(textView);

        //LinearLayout
        LinearLayout iLayout = new LinearLayout(getActivity());
        iLayout.setOrientation(LinearLayout.HORIZONTAL);

        //テーブル左項目
        String nameTxt;
        // resources is set in onCreate. The built-in fallback label is used only if it is null.
        if (resources != null)  nameTxt = resources.getString(R.string.access_address);
        else                    nameTxt = "住所";
        textView = new TextView(getActivity());
        textView.setText(nameTxt);
        textView.setTextSize(12 * activity.scaleFactor);
        textView.setTextColor(Color.parseColor("#b5b4b2"));
        textView.setBackgroundColor(Color.parseColor("#f0efed"));
        // Each label cell is 20% of the screen width, for example (int)(1080 x 0.2) = 216 px. Its
        // MATCH_PARENT height stretches the gray background to the row height.
        width = (int) (activity.getScreenWidth() * 0.2);
        LinearLayout.LayoutParams txtLP = new LinearLayout.LayoutParams(width, LayoutParams.MATCH_PARENT);
        textView.setLayoutParams(txtLP);
        int labelPaddingH = (int) (15 * scale);
        paddingV = (int) (10 * scale);
        textView.setPadding(labelPaddingH, paddingV, labelPaddingH, paddingV);
        iLayout.addView(textView);

        //テーブル右項目（住所）
        textView = new TextView(getActivity());
        textView.setGravity(Gravity.CENTER_VERTICAL);
        textView.setTextSize(14 * activity.scaleFactor);
        textView.setTextColor(Color.parseColor("#b5b4b2"));
        // "-" is shown unless both the zip code and the address are non-empty. Otherwise the zip
        // code and the address are shown on two lines.
        if ((branchInfo.getAddress() == null) || branchInfo.getAddress().isEmpty() || branchInfo.getAddress().equals("") ||
                (branchInfo.getZip() == null) || branchInfo.getZip().isEmpty() || branchInfo.getZip().equals(""))
            textView.setText("-");
        else
            textView.setText(branchInfo.getZip() + "\n" + branchInfo.getAddress());
        // The value cell takes the remaining row width after the fixed-width label.
        txtLP = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        txtLP.bottomMargin = (int) (activity.scaleFactor * 20);

        textView.setLayoutParams(txtLP);
        textView.setPadding(paddingH, 0, paddingH, 0);
        iLayout.addView(textView);

        // The first row sits paddingV below the description. Later rows use 2 x scale so the table
        // stacks tightly. All rows are inset 17 x scale on both sides inside the card border.
        lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.topMargin = paddingV;
        int lrMargin = (int) (17 * scale);
        lp.leftMargin = lrMargin;
        lp.rightMargin = lrMargin;
        iLayout.setLayoutParams(lp);
        detailLayout.addView(iLayout);

        //LinearLayout
        iLayout = new LinearLayout(getActivity());
        iLayout.setOrientation(LinearLayout.HORIZONTAL);

        //テーブル左項目
        if (resources != null)  nameTxt = resources.getString(R.string.access_telephone);
        else                    nameTxt = "電話番号";
        textView = new TextView(getActivity());
        textView.setText(nameTxt);
        textView.setTextSize(12 * activity.scaleFactor);
        textView.setTextColor(Color.parseColor("#b5b4b2"));
        textView.setBackgroundColor(Color.parseColor("#f0efed"));
        width = (int) (activity.getScreenWidth() * 0.2);
        txtLP = new LinearLayout.LayoutParams(width, LayoutParams.MATCH_PARENT);
        textView.setLayoutParams(txtLP);
        textView.setPadding(labelPaddingH, paddingV, labelPaddingH, paddingV);
        iLayout.addView(textView);

        //テーブル右項目（電話番号）
        textView = new TextView(getActivity());
        textView.setGravity(Gravity.CENTER_VERTICAL);
        textView.setTextSize(14 * activity.scaleFactor);
        textView.setTextColor(Color.parseColor("#b5b4b2"));
        // A null or empty number shows "-". The same test in the call button chooses the error
        // dialog.
        if ((branchInfo.getTel() == null) || branchInfo.getTel().isEmpty() || branchInfo.getTel().equals(""))
            textView.setText("-");
        else
            textView.setText(branchInfo.getTel());
        txtLP = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        txtLP.bottomMargin = (int) (activity.scaleFactor * 20);
        textView.setLayoutParams(txtLP);
        textView.setPadding(paddingH, 0, paddingH, 0);
        iLayout.addView(textView);

        lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.topMargin = (int) (2 * scale);
        lp.leftMargin = lrMargin;
        lp.rightMargin = lrMargin;
        iLayout.setLayoutParams(lp);
        detailLayout.addView(iLayout);

        //LinearLayout
        iLayout = new LinearLayout(getActivity());
        iLayout.setOrientation(LinearLayout.HORIZONTAL);

        //テーブル左項目
        if (resources != null)  nameTxt = resources.getString(R.string.access_officehour);
        else                    nameTxt = "営業時間";
        textView = new TextView(getActivity());
        textView.setText(nameTxt);
        textView.setTextSize(12 * activity.scaleFactor);
        textView.setTextColor(Color.parseColor("#b5b4b2"));
        textView.setBackgroundColor(Color.parseColor("#f0efed"));
        width = (int) (activity.getScreenWidth() * 0.2);
        txtLP = new LinearLayout.LayoutParams(width, LayoutParams.MATCH_PARENT);
        textView.setLayoutParams(txtLP);
        textView.setPadding(labelPaddingH, paddingV, labelPaddingH, paddingV);
        iLayout.addView(textView);

        //テーブル右項目（営業時間）
        textView = new TextView(getActivity());
        textView.setGravity(Gravity.CENTER_VERTICAL);
        textView.setTextSize(14 * activity.scaleFactor);
        textView.setTextColor(Color.parseColor("#b5b4b2"));
        // Hours follow the same "-" rule for a null or empty value.
        if ((branchInfo.getOpenHours() == null) || branchInfo.getOpenHours().isEmpty() || branchInfo.getOpenHours().equals(""))
            textView.setText("-");
        else
            textView.setText(branchInfo.getOpenHours());
        txtLP = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // The hours value uses sideSize (20 x scale) as its bottom margin. The rows above use 20 x
        // scaleFactor.
        txtLP.bottomMargin = sideSize;
        textView.setLayoutParams(txtLP);
        textView.setPadding(paddingH, 0, paddingH, 0);
        iLayout.addView(textView);

        lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.topMargin = (int) (2 * scale);
        lp.leftMargin = lrMargin;
        lp.rightMargin = lrMargin;
        iLayout.setLayoutParams(lp);
        detailLayout.addView(iLayout);

        //LinearLayout
        iLayout = new LinearLayout(getActivity());
        iLayout.setOrientation(LinearLayout.HORIZONTAL);

        //テーブル左項目
        if (resources != null)  nameTxt = resources.getString(R.string.access_holiday);
        else                    nameTxt = "定休日";
        textView = new TextView(getActivity());
        textView.setText(nameTxt);
        textView.setTextSize(12 * activity.scaleFactor);
        textView.setTextColor(Color.parseColor("#b5b4b2"));
        textView.setBackgroundColor(Color.parseColor("#f0efed"));
        width = (int) (activity.getScreenWidth() * 0.2);
        txtLP = new LinearLayout.LayoutParams(width, LayoutParams.MATCH_PARENT);
        // The holiday row is the last in the table. Its label gets a paddingV bottom margin, and
        // its value and row get 30 x scale, leaving a larger gap before the link rows.
        txtLP.bottomMargin = paddingV;
        textView.setLayoutParams(txtLP);
        textView.setPadding(labelPaddingH, paddingV, labelPaddingH, paddingV);
        iLayout.addView(textView);

        //テーブル右項目（定休日）
        textView = new TextView(getActivity());
        textView.setGravity(Gravity.CENTER_VERTICAL);
        textView.setTextSize(14 * activity.scaleFactor);
        textView.setTextColor(Color.parseColor("#b5b4b2"));
        if ((branchInfo.getHoliday() == null) || branchInfo.getHoliday().isEmpty() || branchInfo.getHoliday().equals(""))
            textView.setText("-");
        else
            textView.setText(branchInfo.getHoliday());
        txtLP = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        int bottomMargin = (int) (30 * scale);
        txtLP.bottomMargin = bottomMargin;
        textView.setLayoutParams(txtLP);
        textView.setPadding(paddingH, 0, paddingH, 0);
        iLayout.addView(textView);

        lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.topMargin = (int) (2 * scale);
        lp.leftMargin = lrMargin;
        lp.rightMargin = lrMargin;
        lp.bottomMargin = bottomMargin;
        iLayout.setLayoutParams(lp);
        detailLayout.addView(iLayout);

        //詳細リンクボタン
        TableLayout urlsLayout = new TableLayout(getActivity());
        LinkRow linkRow = new LinkRow(getActivity());
        if (branchInfo.getUrl() != null) {
            // buildLinkRow returns the row itself, so the listener set next applies to the row
            // just added. Index 0 is the homepage, 1 mail, 2 to 5 the remaining link types.
            urlsLayout.addView(linkRow.buildLinkRow(0));
            linkRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle data = new Bundle();
                    // Web links are passed to logger under "move_web" with ACCESS "1".
                    data.putString("MOVE_URL", branchInfo.getUrl());
                    data.putString("ACCESS", "1");
                    logger.logTagged(tag, "move_web", data);
                }
            });
        }

        linkRow = new LinkRow(getActivity());
        if ((branchInfo.getEmail() != null) && !branchInfo.getEmail().isEmpty() && !branchInfo.getEmail().equals("")) {
            urlsLayout.addView(linkRow.buildLinkRow(1));
            linkRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle data = new Bundle();
                    // The mail row passes the address under "open_mail" instead of "move_web".
                    data.putString("SHOP_MAIL", branchInfo.getEmail());
                    data.putString("ACCESS", "1");
                    logger.logWarning(tag, "open_mail", data);
                }
            });
        }

        linkRow = new LinkRow(getActivity());
        if ((branchInfo.getLineId() != null) && !branchInfo.getLineId().isEmpty() && !branchInfo.getLineId().equals("")) {
            urlsLayout.addView(linkRow.buildLinkRow(2));
            linkRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle data = new Bundle();
                    // The line id itself is passed as MOVE_URL.
                    data.putString("MOVE_URL", branchInfo.getLineId());
                    data.putString("ACCESS", "1");
                    logger.logTagged(tag, "move_web", data);
                }
            });
        }

        linkRow = new LinkRow(getActivity());
        if ((branchInfo.getTwitterUrl() != null) && !branchInfo.getTwitterUrl().isEmpty() && !branchInfo.getTwitterUrl().equals("")) {
            urlsLayout.addView(linkRow.buildLinkRow(3));
            linkRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle data = new Bundle();
                    data.putString("MOVE_URL", branchInfo.getTwitterUrl());
                    data.putString("ACCESS", "1");
                    logger.logTagged(tag, "move_web", data);
                }
            });
        }

        linkRow = new LinkRow(getActivity());
        if ((branchInfo.getFacebookUrl() != null) && !branchInfo.getFacebookUrl().isEmpty() && !branchInfo.getFacebookUrl().equals("")) {
            urlsLayout.addView(linkRow.buildLinkRow(4));
            linkRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle data = new Bundle();
                    data.putString("MOVE_URL", branchInfo.getFacebookUrl());
                    data.putString("ACCESS", "1");
                    logger.logTagged(tag, "move_web", data);
                }
            });
        }

        linkRow = new LinkRow(getActivity());
        if ((branchInfo.getBlogUrl() != null) && !branchInfo.getBlogUrl().isEmpty() && !branchInfo.getBlogUrl().equals("")) {
            urlsLayout.addView(linkRow.buildLinkRow(5));
            linkRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle data = new Bundle();
                    data.putString("MOVE_URL", branchInfo.getBlogUrl());
                    data.putString("ACCESS", "1");
                    logger.logTagged(tag, "move_web", data);
                }
            });
        }

        detailLayout.addView(urlsLayout);

        //Google Map 画像を取得
        mapImage = new ImageView(getActivity());

        // The base URL and key come from the AppConfig singleton. The map is centered on
        // "latitude,longitude" with a marker at the same point and a fixed 300x300 request size.
        // onImageLoaded resizes the result to the view size.
        String mapUrl = AppConfig.getInstance().getGoogleMap();
        String mapKey = AppConfig.getInstance().getMapKey();
        String location = String.valueOf(branchInfo.getLatitude()) + "," + String.valueOf(branchInfo.getLongitude());
        // For example 1080 - 50 x 1.5 = 1005 px. The value is turned into a String and parsed back
        // with Integer.valueOf below, which gives the same int.
        int mapSizeInt = (int)(activity.getScreenWidth() - (activity.scaleFactor * 50));
        String mapSize = String.valueOf(mapSizeInt);

        String url = mapUrl + "?center=" + location + "&zoom=15&size=300x300&sensor=false&maptype=roadmap&markers=color:|label:|" + location + "&sensor=false"
                + "&language=ja"
                + "&key=" + mapKey;
        // The shared static requestId is read and then incremented, so the next map request from
        // any screen gets a new id. onImageLoaded sends results tagged null or "request_map" to
        // mapImage.
        imageLoader.loadFromUrl(getActivity(), url, RootActivityImpl.requestId);
        RootActivityImpl.requestId++;


        lp = new LinearLayout.LayoutParams(Integer.valueOf(mapSize), Integer.valueOf(mapSize));
        lp.gravity = Gravity.CENTER_HORIZONTAL;

        mapImage.setLayoutParams(lp);
        mapImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle data = new Bundle();
                data.putString("LOCATION", String.valueOf(branchInfo.getLatitude()) + "," + String.valueOf(branchInfo.getLongitude()));
                data.putString("SHOP_NAME", branchInfo.getShopName());
                logger.logWarning(tag, "open_map", data);
            }
        });

        detailLayout.addView(mapImage);

        // Clipping keeps the map and rows inside the card's bounds.
        detailLayout.setClipToPadding(true);
        detailLayout.setClipChildren(true);

        layout.addView(detailLayout);

        //ブランチ情報の取得
        branchList = new ArrayList<ShopInfo>();

        //カテゴリーIDが"0"のブランチを追加
        for (int i=0; i<RootActivityImpl.favoriteData.getShops().size(); i++) {
            if (RootActivityImpl.favoriteData.getShops().get(i).getCategoryId().equals("0")) {
                ShopInfo info = RootActivityImpl.favoriteData.getShops().get(i);
                branchList.add(info);
            }
        }

        //2件以上の場合はブランチの表示
        if (!branchSelected && (branchList.size() > 1) && (imageResId == -1)) {
            //区切り線の幅
            float lineWidth = separaterBitmap.getWidth();

            //  矢印画像の処理
            buttonBitmap = BitmapFactory.decodeResource(resources, R.drawable.info_icon_arrow);
            buttonScale = activity.scaleFactor;
            if (buttonScale != 1.0f)
                buttonBitmap = BitmapUtils.resize(buttonBitmap, buttonBitmap.getWidth() * buttonScale, buttonBitmap.getHeight() * buttonScale);

            //LinearLayout
            ShopInfo info = branchList.get(1);
            LinearLayout branchBaseLayout = new LinearLayout(getActivity());
            branchBaseLayout.setOrientation(LinearLayout.VERTICAL);
            branchBaseLayout.setBackgroundResource(R.drawable.frame_border);


            //ブランチ名表記とボタンの追加
            FrameLayout branchLayout = new FrameLayout(getActivity());

            //Text部分の設定
            textView = new TextView(getActivity());
            textView.setTextColor(Color.BLACK);
            textView.setGravity(Gravity.CENTER_VERTICAL);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
            textView.setText(info.getShopName());
            textView.setPadding(sideSize, 0, sideSize, 0);
            //Layoutの設定
            int buttonMinusMargin = (int) (activity.scaleFactor * 50);
            // The text width is lineWidth minus the arrow width minus 50 x scaleFactor, so the
            // name stops short of the right-aligned arrow. For example, at scale 1.5 with a 1080
            // px line and a 30 px arrow: 1080 - 45 - 75 = 960 px.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) (lineWidth - buttonBitmap.getWidth()) - buttonMinusMargin, LayoutParams.MATCH_PARENT);
            params.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
            params.topMargin = paddingV;
            params.bottomMargin = paddingV;
            textView.setLayoutParams(params);
            branchLayout.addView(textView);

            //矢印画像部分の設定
            ImageView buttonView = new ImageView(getActivity());
            buttonView.setImageBitmap(buttonBitmap);
            params = new FrameLayout.LayoutParams(buttonBitmap.getWidth(), buttonBitmap.getHeight());
            params.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
            params.rightMargin = sideSize;
            buttonView.setLayoutParams(params);
            branchLayout.addView(buttonView);
            branchLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes the tapped branch's id to logger under INFO_ID with the "move_branch"
                    // key.
                    ShopInfo info = branchList.get(1);
                    Bundle data = new Bundle();
                    data.putInt("INFO_ID", info.getId());
                    logger.logTagged(tag, "move_branch", data);
                }
            });

            branchBaseLayout.addView(branchLayout);

            //残りのブランチ分ループ
            for (int num=2; num<branchList.size(); num++) {

                //区切り線
                separaterBitmap = BitmapFactory.decodeResource(resources, R.drawable.common_line);
                separaterScale = activity.scaleFactor;
                if (separaterScale != 1.0f)
                    separaterBitmap = BitmapUtils.resize(separaterBitmap, activity.getScreenWidth(), separaterBitmap.getHeight() * separaterScale);

                //区切り線の幅を判定
                lineWidth = separaterBitmap.getWidth();

                //区切り線の追加
                separatorView = new ImageView(getActivity());
                separatorView.setImageBitmap(separaterBitmap);
                separatorView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                branchBaseLayout.addView(separatorView);

                //矢印画像の処理
                buttonBitmap = BitmapFactory.decodeResource(resources, R.drawable.info_icon_arrow);
                buttonScale = activity.scaleFactor;
                if (buttonScale != 1.0f)
                    buttonBitmap = BitmapUtils.resize(buttonBitmap, buttonBitmap.getWidth() * buttonScale, buttonBitmap.getHeight() * buttonScale);

                //LinearLayout
                info = branchList.get(num);
                branchLayout = new FrameLayout(getActivity());

                //Textの設定
                textView = new TextView(getActivity());
                textView.setTextColor(Color.BLACK);
                textView.setGravity(Gravity.CENTER_VERTICAL);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
                textView.setText(info.getShopName());
                textView.setPadding(sideSize, 0, sideSize, 0);
                //Layout設定
                buttonMinusMargin = (int) (activity.scaleFactor * 50);
                params = new FrameLayout.LayoutParams((int) (lineWidth - buttonBitmap.getWidth()) - buttonMinusMargin, LayoutParams.MATCH_PARENT);
                params.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
                params.topMargin = paddingV;
                params.bottomMargin = paddingV;
                textView.setLayoutParams(params);
                branchLayout.addView(textView);

                //矢印画像部分の設定
                buttonView = new ImageView(getActivity());
                buttonView.setImageBitmap(buttonBitmap);
                params = new FrameLayout.LayoutParams(buttonBitmap.getWidth(), buttonBitmap.getHeight());
                params.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
                params.rightMargin = sideSize;
                buttonView.setLayoutParams(params);
                branchLayout.addView(buttonView);

                //クリックイベント
                final int position = num;
                branchLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ShopInfo info = branchList.get(position);
                        Bundle data = new Bundle();
                        data.putInt("INFO_ID", info.getId());
                        logger.logTagged(tag, "move_branch", data);
                    }
                });
                branchBaseLayout.addView(branchLayout);
            }

            // The top gap is 30 dp through dpToPx, not a scale-based size like the other margins.
            int separteSize = BitmapUtils.dpToPx(getActivity(), 30);
            width = (int) (activity.getScreenWidth() - (activity.scaleFactor * 34));
            LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(width, LayoutParams.WRAP_CONTENT, 1);
            lp2.gravity = Gravity.CENTER_HORIZONTAL;
            lp2.topMargin = separteSize;
            // The branch list is the last block on the page here, so it carries the 110 x scale
            // bottom space.
            int butoonSpace = (int) (110 * scale);
            lp2.bottomMargin = butoonSpace;
            branchBaseLayout.setLayoutParams(lp2);
            layout.addView(branchBaseLayout);
        } else {
            // Without a branch list, the card is the last block. Its params are replaced with the
            // same width, weight and centering plus the 110 x scale bottom margin.
            width = (int) (activity.getScreenWidth() - (activity.scaleFactor * 34));
            LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(width, LayoutParams.WRAP_CONTENT, 1);
            lp2.gravity = Gravity.CENTER_HORIZONTAL;
            int butoonSpace = (int) (110 * scale);
            lp2.bottomMargin = butoonSpace;
            detailLayout.setLayoutParams(lp2);
        }
    }

    /**
     * Builds the single-shop page from shopInfo into access_frame. It has the same header, button
     * row and detail card as buildBranchView, but adds a favorite toggle and an optional
     * reservation banner, and has no branch list. It must run on the main thread after onCreate
     * and onCreateView.
     */
    public void buildShopView(){
        float scale = activity.getLayoutRatio() * activity.scaleFactor;

        ScrollView scrollView = rootLayout.findViewById(R.id.scrollView1);
        LinearLayout layout = scrollView.findViewById(R.id.access_frame);
        //アクセスリソースイメージを追加
        if (!branchSelected || (imageResId != -1)) {
            accessImage = new ImageView(getActivity());
            // CENTER_INSIDE with adjustViewBounds keeps the downloaded image's aspect ratio inside
            // the full-width, wrap-content params set below.
            accessImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            accessImage.setAdjustViewBounds(true);
            if (imageResId == -1) {
                // The setting is read again here. When it is off, the first top image is loaded as
                // in branch mode, and no params are set, so the view takes the defaults
                // access_frame supplies.
                if(!RootActivityImpl.appSettings.isFavoriteShopCategory()){
                    if (RootActivityImpl.appSettings.getTopImages() != null) {
                        if (RootActivityImpl.appSettings.getTopImages().size() > 0) {
                            String imgId = String.valueOf(RootActivityImpl.appSettings.getTopImages().get(0).getImageId());
                            imageLoader.loadImage(getActivity(), "id=" + imgId, imgId);
                        }
                    }
                }else{
                    // Only the first category matching shopId with a positive numeric image id is
                    // loaded, and the loop then stops.
                    ArrayList<ShopCategory> categories = RootActivityImpl.shopCategory.getShops();
                    for(int i=0; i<categories.size(); i++){
                        if(RootActivityImpl.shopCategory.getShops().get(i).getShopId() == shopId){
                            String imgId = RootActivityImpl.shopCategory.getShops().get(i).getImageId();
                            // The category image id is a numeric string. A value of 0 or below,
                            // or an empty or non-numeric id, means the shop has no image, so only
                            // the background is cleared and the search continues.
                            if(imgId != null && imgId.matches("[0-9]{1,9}") && Integer.parseInt(imgId) > 0){
                                imageLoader.loadImage(getActivity(), "id=" + imgId, imgId);
                                int imageWidth = (int)activity.getScreenWidth();
                                LinearLayout.LayoutParams iLp = new LinearLayout.LayoutParams(imageWidth, LayoutParams.WRAP_CONTENT);
                                iLp.gravity = Gravity.TOP;
                                accessImage.setLayoutParams(iLp);
                                break;
                            }else{
                                accessImage.setBackground(null);
                            }
                        }
                    }
                }
            } else {
                Bitmap bitmap = BitmapFactory.decodeResource(resources, imageResId);
                float imageScale = activity.scaleFactor;
                if (imageScale != 1.0f)
                    bitmap = BitmapUtils.resize(bitmap, bitmap.getWidth() * imageScale, bitmap.getHeight() * imageScale);

                accessImage.setImageBitmap(bitmap);

                int imageWidth = bitmap.getWidth();
                int imageHeight = bitmap.getHeight();
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(imageWidth, imageHeight);
                lp.gravity = Gravity.TOP;
                accessImage.setLayoutParams(lp);
            }
            layout.addView(accessImage);
        }
        //CALL/MAP/Favorite
        LinearLayout callMapLayout = new LinearLayout(getActivity());
        callMapLayout.setOrientation(LinearLayout.HORIZONTAL);

        Bitmap buttonBitmap = BitmapFactory.decodeResource(resources, R.drawable.info_btn_call);
        float buttonScale = activity.scaleFactor;
        if (buttonScale != 1.0f)
            buttonBitmap = BitmapUtils.resize(buttonBitmap, buttonBitmap.getWidth() * buttonScale, buttonBitmap.getHeight() * buttonScale);
        ImageButton imageButton = new ImageButton(getActivity());
        // Unlike the map button, this calls setBackground with no version check.
        imageButton.setBackground(null);
        imageButton.setImageBitmap(buttonBitmap);
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same dialog flow as branch mode, but it reads the number from shopInfo.
                if ((shopInfo.getTel() == null) || shopInfo.getTel().equals("")) {
                    String title = resources.getString(R.string.dialog_confirm_title);
                    String message = resources.getString(R.string.dialog_call_error);
                    String close = resources.getString(R.string.dialog_button_close);

                    callDialog = new AlertDialog.Builder(getActivity())
                            .setTitle(title)
                            .setMessage(message)
                            .setPositiveButton(close, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    isCalling = false;
                                }
                            })
                            .create();
                } else {

                    String title = resources.getString(R.string.dialog_confirm_title);
                    String message = resources.getString(R.string.dialog_call_confirm);
                    String yes = resources.getString(R.string.dialog_button_yes);
                    String no = resources.getString(R.string.dialog_button_no);

                    callDialog = new AlertDialog.Builder(getActivity())
                            .setTitle(title)
                            .setMessage(message + shopInfo.getTel())
                            .setPositiveButton(yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    logger.logWarning(tag, "CALLING", shopInfo.getTel());
                                    isCalling = false;
                                }
                            })
                            .setNegativeButton(no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    isCalling = false;
                                }
                            })
                            .create();
                }
                callDialog.setCancelable(false);
                showCallDialog();
            }
        });
        LinearLayout.LayoutParams lpParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1);
        int sideSize = (int) (20 * scale);
        // Both buttons in this row also get a top margin of 10 x scale.
        int topSize = (int)(10 * scale);
        lpParams.leftMargin = sideSize;
        lpParams.topMargin = topSize;
        imageButton.setLayoutParams(lpParams);
        callMapLayout.addView(imageButton);

        buttonBitmap = BitmapFactory.decodeResource(resources, R.drawable.info_btn_map);
        buttonScale = activity.scaleFactor;
        if (buttonScale != 1.0f)
            buttonBitmap = BitmapUtils.resize(buttonBitmap, buttonBitmap.getWidth() * buttonScale, buttonBitmap.getHeight() * buttonScale);
        imageButton = new ImageButton(getActivity());
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            imageButton.setBackgroundDrawable(null);
        } else {
            imageButton.setBackground(null);
        }

        imageButton.setImageBitmap(buttonBitmap);
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle data = new Bundle();
                data.putString("LOCATION", String.valueOf(shopInfo.getLatitude()) + "," + String.valueOf(shopInfo.getLongitude()));
                data.putString("SHOP_NAME", shopInfo.getShopName());
                logger.logWarning(tag, "open_map", data);
            }
        });
        lpParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1);
        lpParams.rightMargin = sideSize;
        lpParams.topMargin = topSize;
        imageButton.setLayoutParams(lpParams);
        callMapLayout.addView(imageButton);

        layout.addView(callMapLayout);

        //詳細お気に入りレイアウト
        LinearLayout detailLayoutFavorite = new LinearLayout(getActivity());
        detailLayoutFavorite.setOrientation(LinearLayout.VERTICAL);
        detailLayoutFavorite.setBackgroundResource(R.drawable.frame_border);

        int width = (int) (activity.getScreenWidth() - (activity.scaleFactor * 34));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        detailLayoutFavorite.setLayoutParams(lp);

        FrameLayout frameLayoutFavorite = new FrameLayout(getActivity());
        LinearLayout.LayoutParams flpFavorite = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        flpFavorite.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;

        flpFavorite.topMargin = (int) (8 * activity.scaleFactor);
        int marginLR = (int) (18 * scale);
        // setMargins overwrites all four margins, so the top ends as 8 x scale, not the 8 x
        // scaleFactor set just above.
        flpFavorite.setMargins(marginLR,(int)(8 * scale),marginLR,0);
        frameLayoutFavorite.setLayoutParams(flpFavorite);

        addFavoriteContainer = new FrameLayout(getActivity());

        Bitmap favBitmap = BitmapFactory.decodeResource(resources, R.drawable.multi_info_add);
        // The add image is scaled to the full screen width, for example 1080 / 720 = 1.5, giving
        // 1080 px wide. The added image below uses scaleFactor instead.
        float favScale = activity.getScreenWidth()/(float)favBitmap.getWidth();
        if (favScale != 1.0f)
            favBitmap = BitmapUtils.resize(favBitmap, favBitmap.getWidth() * favScale, favBitmap.getHeight() * favScale);
        ImageButton favButton = new ImageButton(getActivity());
        favButton.setBackground(null);
        favButton.setImageBitmap(favBitmap);
        favButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The requested state is set before toggleFavorite, whose polling waits until the
                // id list agrees with it.
                isFavorite = true;
                toggleFavorite();
            }
        });
        LinearLayout.LayoutParams lpFavorite = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        favButton.setLayoutParams(lpFavorite);
        addFavoriteContainer.addView(favButton);
        frameLayoutFavorite.addView(addFavoriteContainer);

        removeFavoriteContainer = new FrameLayout(getActivity());

        favBitmap = BitmapFactory.decodeResource(resources, R.drawable.multi_info_added);
        float buttonScaleAdd = activity.scaleFactor;
        if (buttonScaleAdd != 1.0f)
            favBitmap = BitmapUtils.resize(favBitmap, favBitmap.getWidth() * buttonScaleAdd, favBitmap.getHeight() * buttonScaleAdd);
        favButton = new ImageButton(getActivity());
        favButton.setBackground(null);
        favButton.setImageBitmap(favBitmap);
        favButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isFavorite = false;
                toggleFavorite();
            }
        });
        lpFavorite = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        favButton.setLayoutParams(lpFavorite);
        removeFavoriteContainer.addView(favButton);
        frameLayoutFavorite.addView(removeFavoriteContainer);

        // A new fragment has isFavorite false, so the add button shows first. INVISIBLE keeps both
        // buttons' space in the frame.
        if (isFavorite) {
            removeFavoriteContainer.setVisibility(View.VISIBLE);
            addFavoriteContainer.setVisibility(View.INVISIBLE);
        } else {
            addFavoriteContainer.setVisibility(View.VISIBLE);
            removeFavoriteContainer.setVisibility(View.INVISIBLE);
        }

        // When the shared favorite id list is non-empty, membership of shopId decides which button
        // shows and the other becomes GONE. A null or empty list keeps the choice made above.
        if ((RootActivityImpl.shopData.getShopIds() != null) && (RootActivityImpl.shopData.getShopIds().size() != 0)) {
            if (RootActivityImpl.shopData.getShopIds().contains(shopId)) {
                removeFavoriteContainer.setVisibility(View.VISIBLE);
                addFavoriteContainer.setVisibility(View.GONE);
            } else {
                removeFavoriteContainer.setVisibility(View.GONE);
                addFavoriteContainer.setVisibility(View.VISIBLE);
            }
        }

        detailLayoutFavorite.addView(frameLayoutFavorite);

        // The last category matching shopId sets hasReservation. With no match it keeps its
        // previous value.
        ArrayList<ShopCategory> categories = RootActivityImpl.shopCategory.getShops();
        for(int i=0; i<categories.size(); i++){
            if(categories.get(i).getShopId() == shopId){
                hasReservation = categories.get(i).isReservationFlag();
            }
        }

        //予約バナーの取得
        if(hasReservation) {
            Bitmap reserveBitmap = BitmapFactory.decodeResource(resources, R.drawable.multi_info_reserve);
            float reserveScale = activity.scaleFactor;
            if (reserveScale != 1.0f)
                reserveBitmap = BitmapUtils.resize(reserveBitmap, reserveBitmap.getWidth() * reserveScale, reserveBitmap.getHeight() * reserveScale);
            ImageButton reserveButton = new ImageButton(getActivity());
            reserveButton.setBackground(null);
            reserveButton.setImageBitmap(reserveBitmap);
            reserveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Every category matching shopId that has a non-empty reservation URL passes
                    // it to logger under "move_web". With duplicate shop ids, each match passes
                    // its own URL.
                    ArrayList<ShopCategory> categories = RootActivityImpl.shopCategory.getShops();
                    for (int i = 0; i < categories.size(); i++) {
                        if ((categories.get(i).getShopId() == shopId) && (categories.get(i).getReservationUrl() != null) && !categories.get(i).getReservationUrl().equals("")) {
                            Bundle data = new Bundle();
                            data.putString("MOVE_URL", categories.get(i).getReservationUrl());
                            data.putString("ACCESS", "1");
                            logger.logTagged(tag, "move_web", data);
                        }
                    }
                }
            });
            LinearLayout.LayoutParams lr = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            int margin = (int)(activity.scaleFactor * 15);
            // The negative top margin pulls the banner up by 15 x scaleFactor so it overlaps the
            // bottom of the favorite frame.
            lr.topMargin = -margin;
            reserveButton.setLayoutParams(lr);
            detailLayoutFavorite.addView(reserveButton);
        }

        layout.addView(detailLayoutFavorite);

        //詳細レイアウト
        detailLayout = new LinearLayout(getActivity());
        detailLayout.setOrientation(LinearLayout.VERTICAL);
        detailLayout.setBackgroundResource(R.drawable.frame_border);

        width = (int) (activity.getScreenWidth() - (activity.scaleFactor * 34));
        lp = new LinearLayout.LayoutParams(width, LayoutParams.WRAP_CONTENT, 1);
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        // In this mode the card always ends the page, so it gets a 15 x scale top gap and the 110
        // x scale bottom space directly.
        int topMargin = (int) (15 * scale);
        lp.topMargin = topMargin;
        lp.bottomMargin = (int) (110 * scale);
        detailLayout.setLayoutParams(lp);

        //Shop Name
        TextView textView = new TextView(getActivity());
        textView.setText(shopInfo.getShopName());
        textView.setTextSize(20 * activity.scaleFactor);
        textView.setTextColor(Color.BLACK);
        textView.setTypeface(Typeface.SERIF, Typeface.BOLD);
        int paddingH = (int) (25 * scale);
        int paddingV = (int) (10 * scale);
        textView.setPadding(paddingH, paddingV, paddingH, 0);
        detailLayout.addView(textView);

        //区切り線
        Bitmap separaterBitmap = BitmapFactory.decodeResource(resources, R.drawable.common_dot_line);
        float separaterScale = activity.scaleFactor;
        if (separaterScale != 1.0f)
            separaterBitmap = BitmapUtils.resize(separaterBitmap, activity.getScreenWidth(), separaterBitmap.getHeight() * separaterScale);
        ImageView separatorView = new ImageView(getActivity());
        separatorView.setScaleType(ImageView.ScaleType.FIT_XY);
        separatorView.setImageBitmap(separaterBitmap);
        int separatorWidth = LayoutParams.MATCH_PARENT;
        int separatorHeight = separaterBitmap.getHeight();
        LinearLayout.LayoutParams separatorLP = new LinearLayout.LayoutParams(separatorWidth, separatorHeight);
        separatorLP.topMargin = (int) (10 * activity.scaleFactor);
        separatorView.setLayoutParams(separatorLP);
        detailLayout.addView(separatorView);

        //説明文
        textView = new TextView(getActivity());
        textView.setText(shopInfo.getExplain());
        textView.setTextSize(14 * activity.scaleFactor);
        textView.setTextColor(Color.parseColor("#b5b4b2"));
        paddingH = (int) (25 * scale);
        paddingV = (int) (10 * scale);
        textView.setPadding(paddingH, paddingV, paddingH, 0);
        detailLayout.addView(textView);

        //LinearLayout
        LinearLayout iLayout = new LinearLayout(getActivity());
        iLayout.setOrientation(LinearLayout.HORIZONTAL);

        //テーブル左項目
        String nameTxt;
        // The table rows below follow the same rules as in buildBranchView, reading from shopInfo.
        if (resources != null)  nameTxt = resources.getString(R.string.access_address);
        else                    nameTxt = "住所";
        textView = new TextView(getActivity());
        textView.setText(nameTxt);
        textView.setTextSize(12 * activity.scaleFactor);
        textView.setTextColor(Color.parseColor("#b5b4b2"));
        textView.setBackgroundColor(Color.parseColor("#f0efed"));
        width = (int) (activity.getScreenWidth() * 0.2);
        LinearLayout.LayoutParams txtLP = new LinearLayout.LayoutParams(width, LayoutParams.MATCH_PARENT);
        textView.setLayoutParams(txtLP);
        int labelPaddingH = (int) (15 * scale);
        textView.setPadding(labelPaddingH, paddingV, labelPaddingH, paddingV);
        iLayout.addView(textView);

        //テーブル右項目（住所）
        textView = new TextView(getActivity());
        textView.setGravity(Gravity.CENTER_VERTICAL);
        textView.setTextSize(14 * activity.scaleFactor);
        textView.setTextColor(Color.parseColor("#b5b4b2"));
        // "-" is shown unless both the zip code and the address are non-empty.
        if ((shopInfo.getAddress() == null) || shopInfo.getAddress().isEmpty() || shopInfo.getAddress().equals("") ||
                (shopInfo.getZip() == null) || shopInfo.getZip().isEmpty() || shopInfo.getZip().equals(""))
            textView.setText("-");
        else
            textView.setText(shopInfo.getZip() + "\n" + shopInfo.getAddress());
        txtLP = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        txtLP.bottomMargin = (int) (activity.scaleFactor * 20);

        textView.setLayoutParams(txtLP);
        textView.setPadding(paddingH, 0, paddingH, 0);
        iLayout.addView(textView);

        lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.topMargin = paddingV;
        int lrMargin = (int) (17 * scale);
        lp.leftMargin = lrMargin;
        lp.rightMargin = lrMargin;
        iLayout.setLayoutParams(lp);
        detailLayout.addView(iLayout);

        //LinearLayout
        iLayout = new LinearLayout(getActivity());
        iLayout.setOrientation(LinearLayout.HORIZONTAL);

        //テーブル左項目
        if (resources != null)  nameTxt = resources.getString(R.string.access_telephone);
        else                    nameTxt = "電話番号";
        textView = new TextView(getActivity());
        textView.setText(nameTxt);
        textView.setTextSize(12 * activity.scaleFactor);
        textView.setTextColor(Color.parseColor("#b5b4b2"));
        textView.setBackgroundColor(Color.parseColor("#f0efed"));
        width = (int) (activity.getScreenWidth() * 0.2);
        txtLP = new LinearLayout.LayoutParams(width, LayoutParams.MATCH_PARENT);
        textView.setLayoutParams(txtLP);
        textView.setPadding(labelPaddingH, paddingV, labelPaddingH, paddingV);
        iLayout.addView(textView);

        //テーブル右項目（電話番号）
        textView = new TextView(getActivity());
        textView.setGravity(Gravity.CENTER_VERTICAL);
        textView.setTextSize(14 * activity.scaleFactor);
        textView.setTextColor(Color.parseColor("#b5b4b2"));
        if ((shopInfo.getTel() == null) || shopInfo.getTel().isEmpty() || shopInfo.getTel().equals(""))
            textView.setText("-");
        else
            textView.setText(shopInfo.getTel());
        txtLP = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        txtLP.bottomMargin = (int) (activity.scaleFactor * 20);
        textView.setLayoutParams(txtLP);
        textView.setPadding(paddingH, 0, paddingH, 0);
        iLayout.addView(textView);

        lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.topMargin = (int) (2 * scale);
        lp.leftMargin = lrMargin;
        lp.rightMargin = lrMargin;
        iLayout.setLayoutParams(lp);
        detailLayout.addView(iLayout);

        //LinearLayout
        iLayout = new LinearLayout(getActivity());
        iLayout.setOrientation(LinearLayout.HORIZONTAL);

        //テーブル左項目
        if (resources != null)  nameTxt = resources.getString(R.string.access_officehour);
        else                    nameTxt = "営業時間";
        textView = new TextView(getActivity());
        textView.setText(nameTxt);
        textView.setTextSize(12 * activity.scaleFactor);
        textView.setTextColor(Color.parseColor("#b5b4b2"));
        textView.setBackgroundColor(Color.parseColor("#f0efed"));
        width = (int) (activity.getScreenWidth() * 0.2);
        txtLP = new LinearLayout.LayoutParams(width, LayoutParams.MATCH_PARENT);
        textView.setLayoutParams(txtLP);
        textView.setPadding(labelPaddingH, paddingV, labelPaddingH, paddingV);
        iLayout.addView(textView);

        //テーブル右項目（営業時間）
        textView = new TextView(getActivity());
        textView.setGravity(Gravity.CENTER_VERTICAL);
        textView.setTextSize(14 * activity.scaleFactor);
        textView.setTextColor(Color.parseColor("#b5b4b2"));
        if ((shopInfo.getOpenHours() == null) || shopInfo.getOpenHours().isEmpty() || shopInfo.getOpenHours().equals(""))
            textView.setText("-");
        else
            textView.setText(shopInfo.getOpenHours());
        txtLP = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        txtLP.bottomMargin = (sideSize);
        textView.setLayoutParams(txtLP);
        textView.setPadding(paddingH, 0, paddingH, 0);
        iLayout.addView(textView);

        lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.topMargin = (int) (2 * scale);
        lp.leftMargin = lrMargin;
        lp.rightMargin = lrMargin;
        iLayout.setLayoutParams(lp);
        detailLayout.addView(iLayout);

        //LinearLayout
        iLayout = new LinearLayout(getActivity());
        iLayout.setOrientation(LinearLayout.HORIZONTAL);

        //テーブル左項目
        if (resources != null)  nameTxt = resources.getString(R.string.access_holiday);
        else                    nameTxt = "定休日";
        textView = new TextView(getActivity());
        textView.setText(nameTxt);
        textView.setTextSize(12 * activity.scaleFactor);
        textView.setTextColor(Color.parseColor("#b5b4b2"));
        textView.setBackgroundColor(Color.parseColor("#f0efed"));
        width = (int) (activity.getScreenWidth() * 0.2);
        txtLP = new LinearLayout.LayoutParams(width, LayoutParams.MATCH_PARENT);
        txtLP.bottomMargin = paddingV;
        textView.setLayoutParams(txtLP);
        textView.setPadding(labelPaddingH, paddingV, labelPaddingH, paddingV);
        iLayout.addView(textView);

        //テーブル右項目（定休日）
        textView = new TextView(getActivity());
        textView.setGravity(Gravity.CENTER_VERTICAL);
        textView.setTextSize(14 * activity.scaleFactor);
        textView.setTextColor(Color.parseColor("#b5b4b2"));
        if ((shopInfo.getHoliday() == null) || shopInfo.getHoliday().isEmpty() || shopInfo.getHoliday().equals(""))
            textView.setText("-");
        else
            textView.setText(shopInfo.getHoliday());
        txtLP = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        int bottomMargin = (int) (30 * scale);
        txtLP.bottomMargin = bottomMargin;
        textView.setLayoutParams(txtLP);
        textView.setPadding(paddingH, 0, paddingH, 0);
        iLayout.addView(textView);

        lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.topMargin = (int) (2 * scale);
        lp.leftMargin = lrMargin;
        lp.rightMargin = lrMargin;
        lp.bottomMargin = bottomMargin;
        iLayout.setLayoutParams(lp);
        detailLayout.addView(iLayout);

        //詳細リンクボタン
        TableLayout urlsLayout = new TableLayout(getActivity());
        LinkRow linkRow = new LinkRow(getActivity());
        // The homepage row is added for any non-null URL. The other link rows need non-empty text.
        if (shopInfo.getUrl() != null) {
            urlsLayout.addView(linkRow.buildLinkRow(0));
            linkRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle data = new Bundle();
                    data.putString("MOVE_URL", shopInfo.getUrl());
                    data.putString("ACCESS", "1");
                    logger.logTagged(tag, "move_web", data);
                }
            });
        }

        linkRow = new LinkRow(getActivity());
        // The mail row passes the address under "open_mail". The other rows pass their URL under
        // "move_web".
        if ((shopInfo.getEmail() != null) && !shopInfo.getEmail().isEmpty() && !shopInfo.getEmail().equals("")) {
            urlsLayout.addView(linkRow.buildLinkRow(1));
            linkRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle data = new Bundle();
                    data.putString("SHOP_MAIL", shopInfo.getEmail());
                    data.putString("ACCESS", "1");
                    logger.logWarning(tag, "open_mail", data);
                }
            });
        }

        linkRow = new LinkRow(getActivity());
        if ((shopInfo.getLineId() != null) && !shopInfo.getLineId().isEmpty() && !shopInfo.getLineId().equals("")) {
            urlsLayout.addView(linkRow.buildLinkRow(2));
            linkRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle data = new Bundle();
                    data.putString("MOVE_URL", shopInfo.getLineId());
                    data.putString("ACCESS", "1");
                    logger.logTagged(tag, "move_web", data);
                }
            });
        }

        linkRow = new LinkRow(getActivity());
        if ((shopInfo.getTwitterUrl() != null) && !shopInfo.getTwitterUrl().isEmpty() && !shopInfo.getTwitterUrl().equals("")) {
            urlsLayout.addView(linkRow.buildLinkRow(3));
            linkRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle data = new Bundle();
                    data.putString("MOVE_URL", shopInfo.getTwitterUrl());
                    data.putString("ACCESS", "1");
                    logger.logTagged(tag, "move_web", data);
                }
            });
        }

        linkRow = new LinkRow(getActivity());
        if ((shopInfo.getFacebookUrl() != null) && !shopInfo.getFacebookUrl().isEmpty() && !shopInfo.getFacebookUrl().equals("")) {
            urlsLayout.addView(linkRow.buildLinkRow(4));
            linkRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle data = new Bundle();
                    data.putString("MOVE_URL", shopInfo.getFacebookUrl());
                    data.putString("ACCESS", "1");
                    logger.logTagged(tag, "move_web", data);
                }
            });
        }

        linkRow = new LinkRow(getActivity());
        if ((shopInfo.getBlogUrl() != null) && !shopInfo.getBlogUrl().isEmpty() && !shopInfo.getBlogUrl().equals("")) {
            urlsLayout.addView(linkRow.buildLinkRow(5));
            linkRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle data = new Bundle();
                    data.putString("MOVE_URL", shopInfo.getBlogUrl());
                    data.putString("ACCESS", "1");
                    logger.logTagged(tag, "move_web", data);
                }
            });
        }

        detailLayout.addView(urlsLayout);

        //Google Map 画像を取得
        mapImage = new ImageView(getActivity());

        String mapUrl = AppConfig.getInstance().getGoogleMap();
        String mapKey = AppConfig.getInstance().getMapKey();
        // Same static map request as branch mode, centered and marked on shopInfo's coordinates.
        String location = String.valueOf(shopInfo.getLatitude()) + "," + String.valueOf(shopInfo.getLongitude());
        int mapSizeInt = (int)(activity.getScreenWidth() - (activity.scaleFactor * 50));
        String mapSize = String.valueOf(mapSizeInt);

        String url = mapUrl + "?center=" + location + "&zoom=15&size=300x300&sensor=false&maptype=roadmap&markers=color:|label:|" + location + "&sensor=false"
                + "&language=ja"
                + "&key=" + mapKey;
        // Shares and advances the same static requestId as the branch builder.
        imageLoader.loadFromUrl(getActivity(), url, RootActivityImpl.requestId);
        RootActivityImpl.requestId++;

        lp = new LinearLayout.LayoutParams(Integer.valueOf(mapSize), Integer.valueOf(mapSize));
        lp.gravity = Gravity.CENTER_HORIZONTAL;

        mapImage.setLayoutParams(lp);
        mapImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle data = new Bundle();
                data.putString("LOCATION", String.valueOf(shopInfo.getLatitude()) + "," + String.valueOf(shopInfo.getLongitude()));
                data.putString("SHOP_NAME", shopInfo.getShopName());
                logger.logWarning(tag, "open_map", data);
            }
        });

        detailLayout.addView(mapImage);

        detailLayout.setClipToPadding(true);
        detailLayout.setClipChildren(true);

        layout.addView(detailLayout);
    }

    /**
     * Routes each loaded image by tag. "maintenance" is passed to logger and nothing is drawn.
     * Null or "request_map" becomes the map. Any other tag is treated as the header image. A null
     * bitmap is ignored in both image paths.
     */
    @Override
    public void onImageLoaded(Bitmap bitmap, String imageTag) {
        if ("maintenance".equals(imageTag)) {
            logger.logWarning(tag, "maintenance", null);
            return;
        }
        if (imageTag == null || imageTag.equals("request_map")) {
            if (bitmap == null)
                return;

            final float scale = activity.scaleFactor;
            // The map is resized to a square the width of the screen minus 50 x scaleFactor, for
            // example 1080 - 75 = 1005 px at scale 1.5.
            double dpMapSize = activity.getScreenWidth() - (50 * scale);
            int mapSize = (int)(dpMapSize);
            bitmap = BitmapUtils.resize(bitmap, mapSize, mapSize);

            Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            // This rectangle is the full bitmap minus its bottom 5 px rows.
            Rect shadowRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()-5);
            RectF rectF = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
            Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);
            Paint paint = new Paint();

            //角丸処理
            canvas.drawRoundRect(rectF, bitmap.getWidth()/24, bitmap.getHeight()/24, paint);
            paint.setXfermode(new PorterDuffXfermode(android.graphics.PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(bitmap, rect, rect, paint);

            //影の処理
            paint.setXfermode(new PorterDuffXfermode(android.graphics.PorterDuff.Mode.DST_ATOP));
            canvas.drawRect(shadowRect, paint);

            paint.setXfermode(new PorterDuffXfermode(android.graphics.PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(bitmap, rect, rect, paint);

            // A build that has not created mapImage yet leaves the rendered bitmap unused.
            if (mapImage != null)
                mapImage.setImageBitmap(output);
            return;
        }

        if (bitmap == null)
            return;

        // The header image is scaled by scaleFactor, for example a 720x480 result becomes 1080x720
        // at 1.5.
        float scale = activity.scaleFactor;
        if (scale != 1.0f)
            bitmap = BitmapUtils.resize(bitmap, bitmap.getWidth() * scale, bitmap.getHeight() * scale);

        if (accessImage != null) accessImage.setImageBitmap(bitmap);
    }

    /**
     * Shows a non-cancelable progress dialog, passes FAVORITE_CHANGE with the requested state and
     * shopId to logger, and then polls on a background thread until the favorite id list agrees.
     */
    public void toggleFavorite() {
        // The no-argument Handler binds to the calling thread's looper. The click listeners call
        // this on the main thread, so the posted checks touch the views there.
        final Handler handler = new Handler();
        String message = this.resources.getString(R.string.dialog_load_message);
        final ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(message);
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(false);
        progressDialog.show();

        if (isFavorite) {
            Bundle data = new Bundle();
            data.putBoolean("FAVORITE_REGIST", true);
            data.putInt("FAVORITE_ID", shopId);
            logger.logWarning(tag, "FAVORITE_CHANGE", data);
        } else {
            Bundle data = new Bundle();
            data.putBoolean("FAVORITE_REGIST", false);
            data.putInt("FAVORITE_ID", shopId);
            logger.logWarning(tag, "FAVORITE_CHANGE", data);
        }

        Thread thread = new Thread(new Runnable()
        {
            @Override
            public void run() {
                // The loop polls 100 times at 200 ms, about 20 seconds. Every check is posted even
                // after a match, so a matching check can run more than once. dismiss on an already
                // dismissed dialog does nothing.
                for (int i = 0; i < 100; i++) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The dialog is dismissed and the buttons are switched once the
                            // favorite ids show the requested state (present after an add, absent
                            // after a remove).
                            if (RootActivityImpl.shopData.getShopIds().contains(shopId) == isFavorite) {
                                progressDialog.dismiss();
                                if (isFavorite) {
                                    addFavoriteContainer.setVisibility(View.GONE);
                                    removeFavoriteContainer.setVisibility(View.VISIBLE);
                                } else {
                                    addFavoriteContainer.setVisibility(View.VISIBLE);
                                    removeFavoriteContainer.setVisibility(View.GONE);
                                }
                            }
                        }
                    });
                    try {
                        Thread.sleep(200L);
                    } catch (InterruptedException e) {
                    }
                }
                // After the loop, the dialog is closed if it is still showing, whether or not the
                // list ever matched.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (progressDialog.isShowing()) progressDialog.dismiss();
                    }
                });
            }
        });
        thread.start();
    }

    /**
     * Runs on the thread started by onCreateView. After 400 ms it posts the build to the main
     * looper, because views may be created and changed only there. Any exception, including an
     * interrupted sleep, is printed and the build is skipped.
     */
    @Override
    public void run() {
        try {
            Thread.sleep(400);
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {

                    if (rootLayout == null) return;
                    if(singleShopMode){
                        buildShopView();
                    }else {
                        buildBranchView();
                    }
                    // The progress indicator switched on in onCreate is turned off only after a
                    // build actually runs.
                    activity.setProgressVisible(false);
                    activity.trackScreen(getActivity().getString(R.string.ga_access));
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A table row that fills itself for one link type. buildLinkRow adds children to this row and
     * returns it, so each instance is built once; a second call would add a second icon and label.
     */
    private class LinkRow extends TableRow {
        public LinkRow(Context context) {
            super(context);

        }

        private TableRow buildLinkRow(int i) {
            setBackgroundResource(R.drawable.info_table_bg);

            String nameTxt = "";
            int iconId = 0;
            // Index 0 to 5 selects the icon and label. Indexes 0 and 1 use string resources with a
            // built-in fallback, and 2 to 5 use fixed names. Any other index leaves iconId 0 and
            // an empty label.
            switch (i) {
                case 0: {
                    iconId = R.drawable.info_icon_web;
                    if (resources == null)  nameTxt = "ホームページ";
                    else                    nameTxt = resources.getString(R.string.access_homepage);
                }
                break;

                case 1: {
                    iconId = R.drawable.info_icon_mail;
                    if (resources == null)  nameTxt = "メールを送る";
                    else                    nameTxt = resources.getString(R.string.access_mail);
                }
                break;

                case 2: {
                    iconId = R.drawable.info_icon_line;
                    nameTxt = "LINE";
                }
                break;

                case 3: {
                    iconId = R.drawable.info_icon_twitter;
                    nameTxt = "Twitter";
                }
                break;

                case 4: {
                    iconId = R.drawable.info_icon_facebook;
                    nameTxt = "Facebook";
                }
                break;

                case 5: {
                    iconId = R.drawable.info_icon_blog;
                    nameTxt = "Blog";
                }
                break;
            }

            // The icon is pushed 60 dp in from the left edge. Its top and bottom margins are 0 dp.
            int sideSize = BitmapUtils.dpToPx(getActivity(), 60);
            int topSize = BitmapUtils.dpToPx(getActivity(), 0);

            ImageView imageView = new ImageView(getActivity());
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            Bitmap linkBitmap = BitmapFactory.decodeResource(resources, iconId);
            // The icon is a square 10% of the screen width, for example 108 px on a 1080 px
            // screen.
            double dSize = activity.getScreenWidth() * 0.1;
            int imageSize = (int) (dSize);
            imageView.setImageBitmap(BitmapUtils.resize(linkBitmap, imageSize, imageSize));

            TextView txtView = new TextView(getActivity());
            txtView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
            txtView.setTypeface(null, Typeface.BOLD);
            txtView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            txtView.setTextColor(Color.parseColor("#5b5b5a"));
            txtView.setMaxLines(1);
            txtView.setText(nameTxt);

            // Inside this TableRow subclass, LayoutParams names the inherited
            // TableRow.LayoutParams, not the imported ViewGroup.LayoutParams, which is why it can
            // be assigned to the typed variable below.
            LayoutParams buttonLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            buttonLayoutParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
            buttonLayoutParams.leftMargin = sideSize;
            buttonLayoutParams.topMargin = topSize;
            buttonLayoutParams.bottomMargin = topSize;
            addView(imageView, buttonLayoutParams);

            // The label's height is 15% of the screen width, for example 162 px at 1080, which
            // sets the row height.
            double dSizeHeight = activity.getScreenWidth() * 0.15;
            TableRow.LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, (int)(dSizeHeight));
            layoutParams.gravity = Gravity.LEFT;
            addView(txtView, layoutParams);

            return this;
        }
    }
}
