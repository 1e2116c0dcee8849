/*
 * Shows the detail screen for one coupon. onCreate finds the coupon whose id matches the COUPON_ID
 * argument in the shared coupon data and works out its validity window. onCreateView inflates the
 * layout and starts a thread whose run() waits, then builds on the main thread either a scratch
 * seal (for a promotion coupon not yet scratched) or the full detail through buildLayout and the
 * inner CouponInfoView. The outer fragment and CouponInfoView share the countdown Timer,
 * timeOffset, startDate and endDate, so buildView must run before startCountdown. The use and
 * reserve buttons open confirmation dialogs and pass events to logger, and onCouponUseResult
 * either stamps the coupon or resends the use event up to five times.
 */
package jp.gartador.deucehair.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import jp.gartador.deucehair.R;
import jp.gartador.deucehair.RootActivityImpl;
import jp.gartador.deucehair.common.base.LoggingFragment;
import jp.gartador.deucehair.common.method.BitmapUtils;
import jp.gartador.deucehair.common.method.LinkClickHandler;
import jp.gartador.deucehair.data.CouponData.CouponCategory;
import jp.gartador.deucehair.data.CouponData.CouponEntry;
import jp.gartador.deucehair.network.loader.ImageLoader;
import jp.gartador.deucehair.prefs.ServerClock;

//クーポン詳細
public class CouponDetailFragment extends LoggingFragment implements Runnable, LinkClickHandler.LinkClickListener {

    /**
     * Host activity, cast from getActivity() in onCreate only on a fresh start. When state is
     * restored it stays null, and onResume then returns early.
     */
    RootActivityImpl activity;
    Resources resources;

    /**
     * Inflated once in onCreateView and set to null in onDestroy. The delayed build step checks it
     * for null so that nothing is built after the screen is gone.
     */
    RelativeLayout rootLayout;
    /**
     * Created in onCreateView before buildView styles it and adds it to CouponInfoView. Its
     * web-URL taps reach onLinkClick through linkHandler.
     */
    TextView descriptionView;
    LinkClickHandler linkHandler;

    /**
     * Number of times the COUPON_USE event has been resent after a failed result. It counts up to
     * 5 and goes back to 0 when the error dialog is shown.
     */
    int retryCount = 0;
    /**
     * The entry matching couponId. It stays null when the id is -1 or no entry matches, and every
     * build path checks for that first.
     */
    CouponEntry couponItem;
    /**
     * Created only by buildLayout. onCouponUseResult calls into it, so that method relies on
     * buildLayout having run.
     */
    CouponInfoView couponView;

    //カウントダウン
    Timer countdownTimer = null;
    /**
     * Validity window used by the use button and the countdown. A null endDate means the coupon
     * has no expiry.
     */
    private Date startDate, endDate;
    /**
     * Created without a Looper, so it posts to the thread that constructs the fragment. Countdown
     * ticks are posted through it from the Timer thread.
     */
    Handler handler = new Handler();
    long startNanos = 0;
    /**
     * Device time minus the server skew, so endTime - timeOffset is the remaining milliseconds.
     * Each countdown tick adds 1000 to it.
     */
    long timeOffset;

    /**
     * Read from the COUPON_ID argument. Bundle.getInt gives 0 when the key is missing, and -1
     * skips the lookup.
     */
    int couponId = 0;
    /**
     * Set back to false on every onResume. When true, buildView measures from the end date and the
     * use button skips the start-date check.
     */
    boolean countUp = false;

    /**
     * Becomes true in showCallDialog and false when a button of the call dialog is pressed. While
     * it is true, onResume shows the call dialog again, for example after the permission prompt
     * closes.
     */
    private boolean callPending = false;
    /**
     * Built by the reserve button's listener. showCallDialog shows it once the phone permission
     * allows.
     */
    private AlertDialog callDialog = null;

    /**
     * Lets showCallDialog ask for the phone permission again, but only once per start. onStart
     * sets it back to false.
     */
    private boolean permissionRequested = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // tag is set before the restore check, so logging has a tag even on a restored instance.
        super.onCreate(savedInstanceState);
        tag = "CouponDetailFragment";
        // When state is restored, the fragment sets up nothing more. activity, couponItem and the
        // dates stay null, and onCreateView builds nothing.
        if (savedInstanceState != null) return;

        activity = (RootActivityImpl) getActivity();
        resources = getActivity().getResources();
        // The progress indicator stays on until the delayed build step in run() hides it.
        activity.setProgressVisible(true);

        Bundle bundle = getArguments();
        couponId = bundle.getInt("COUPON_ID");

        //未読クーポンの場合、既読にする
        if (RootActivityImpl.memberInfo.isUnreadCoupon(couponId)) {
            // The arguments bundle, with its COUPON_ID, goes to logger as the update_unread_coupon
            // event.
            logger.logWarning(tag, "update_unread_coupon", bundle);
        }

        // -1 means no coupon to look up. couponItem then stays null, and the screen builds
        // nothing.
        if (couponId != -1) {
            // A linear scan in which the first entry with a matching id wins. If none matches,
            // couponItem stays null.
            for (CouponEntry couponEntry : RootActivityImpl.couponData.getEntries()) {
                if (couponEntry.getId() == couponId) {
                    couponItem = couponEntry;
                    break;
                }
            }
        }

        if (couponItem != null) {
            if (couponItem.getCoupon().getCategory() == CouponCategory.COUPON_BIRTH || couponItem.getCoupon().getCategory() == CouponCategory.COUPON_STAMP || couponItem.getCoupon().getCategory() == CouponCategory.COUPON_INSTALL || couponItem.getCoupon().getCategory() == CouponCategory.COUPON_INTRODUCE) {
                startDate = couponItem.getReserveDate();
                endDate = couponItem.getExpiryEnd();
                // For birthday, stamp, install and introduce coupons, the reserve date is the
                // start. When the reserve and expiry dates differ, both are kept as the validity
                // window. When they are equal, or there is no expiry end, endDate is cleared below
                // to mean "no expiry".
                if (endDate != null && startDate.compareTo(endDate) != 0) {
                    // Example: a reserve date at the start of a month and an expiry at its end
                    // keep both dates. A reserve date equal to the expiry date falls through, and
                    // endDate becomes null.
                    return;
                }
                //開始日と終了日が同じ場合は期限なし
                endDate = null;
           } else {
                // Normal and promotion coupons take their window from the coupon definition, not
                // from the entry's reserve date.
                startDate = couponItem.getCoupon().getExpiryStart();
                endDate = couponItem.getCoupon().getExpiryEnd();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // On a restored instance nothing is inflated, so this returns whatever rootLayout holds.
        if (savedInstanceState == null) {
            //レイアウトの定義
            rootLayout = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_coupon_detail, null);
            rootLayout.setBackgroundResource(R.drawable.base_wood_bg);

            //クーポン本文部分のテキスト
            descriptionView = new TextView(getActivity());
            // Autolinking covers only web URLs. Phone numbers and emails in the text stay plain.
            descriptionView.setAutoLinkMask(Linkify.WEB_URLS);
            descriptionView.setLinksClickable(true);
            linkHandler = new LinkClickHandler();
            linkHandler.setListener(this);

            // Runs this fragment's run() on a new thread, which delays and then posts the build to
            // the main thread.
            new Thread(this).start();
        }

        return rootLayout;
    }

    @Override
    public void onDestroy() {
        //タイマー停止
        if (countdownTimer != null) {
            // The timer is cancelled first so that no tick touches countdownText after the views
            // are removed.
            countdownTimer.cancel();
            countdownTimer = null;
        }

        if (rootLayout != null) {
            // Clearing rootLayout also makes the build step in run() return if it is still waiting
            // to run.
            rootLayout.removeAllViews();
            rootLayout = null;
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        // A restored instance has no activity reference, so the header, footer and call retry are
        // skipped.
        if (activity == null) return;
        activity.clearCallPending();
        countUp = false;

        if (activity.headerBar != null) {
            activity.headerBar.setLeftMode(1);
            activity.headerBar.setLeftClickListener(1);
            activity.headerBar.setRightMode(2);
            activity.headerBar.setRightClickListener(2);
        }

        if (activity.footerBar != null) {
            activity.footerBar.selectTab(1);
            activity.setMainVisible(true);
        }

        // showCallDialog keeps callPending true when it has to ask for the permission, so
        // returning here tries the call dialog again.
        if (callPending) {
            showCallDialog();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Each start allows one new permission request from showCallDialog.
        permissionRequested = false;
    }

    @Override
    public void run() {
        try {
            // Waits 400 ms on the background thread before posting the build to the main thread.
            Thread.sleep(400);
            // Views may only be touched on the main thread, so the build is posted to the main
            // Looper.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // The fragment may have been destroyed (rootLayout set to null) or detached
                    // during the 400 ms wait. In that case nothing is built.
                    if (rootLayout == null || getActivity() == null) {
                        return;
                    }
                    // With no coupon, the progress indicator is hidden and the screen stays empty.
                    if (couponItem == null) {
                        activity.setProgressVisible(false);
                        return;
                    }
                    //未スクラッチのプロモーションクーポンはスクラッチを表示
                    if (couponItem.getCoupon().getCategory() == CouponCategory.COUPON_PROMOTION && !couponItem.isScratched()) {
                        addScratchViews();
                    } else {
                        buildLayout();
                    }
                    activity.setProgressVisible(false);
                    // Screen tracking happens only when a coupon screen was actually built.
                    activity.trackScreen(getActivity().getString(R.string.ga_coupon_detail));
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onLinkClick(TextView view, Uri uri) {
        String url = uri.toString();
        if (url.contains("www.youtube")) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } else {
            Bundle bundle = new Bundle();
            bundle.putString("MOVE_URL", uri.toString());
            bundle.putString("ACCESS", "1");
            logger.logTagged(tag, "move_web", bundle);
        }
    }

    //スクラッチのセットアップ
    private void addScratchViews() {
        // setBackground exists from API 16 on, so older versions use the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= 16) {
            rootLayout.setBackground(null);
        } else {
            rootLayout.setBackgroundDrawable(null);
        }
        // The wood background from onCreateView is replaced by a solid color for the scratch
        // screen.
        rootLayout.setBackgroundColor(Color.parseColor("#C61511"));
        // m scales the design margins. For example, layout ratio 1.5 and scale 1.0 turn topMargin
        // 120 into 180 px and 105 into 157 px.
        float m = activity.getLayoutRatio() * activity.scaleFactor;


        // The hit image and the seal are stacked in the same FrameLayout inside scrollView1, and
        // the later view draws on top.
        FrameLayout frameLayout = (FrameLayout) ((ScrollView)rootLayout.findViewById(R.id.scrollView1)).findViewById(R.id.coupon_detail_frame);
        try {
            // The hit image goes underneath and shows through wherever the seal is scratched away.
            Bitmap bg = BitmapFactory.decodeResource(resources, R.drawable.coupon_detail_scratch_hit);
            if (activity.scaleFactor != 1.0f) {
                bg = BitmapUtils.resize(bg, bg.getWidth() * activity.scaleFactor, bg.getHeight() * activity.scaleFactor);
            }
            ImageView bg_view = new ImageView(getActivity());
            bg_view.setImageBitmap(bg);
            FrameLayout.LayoutParams bg_view_params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            bg_view_params.gravity = Gravity.CENTER_HORIZONTAL;
            // The hit image starts 120m down, while the seal starts 105m down, 15m higher.
            bg_view_params.topMargin = (int)(m * 120);
            bg_view.setLayoutParams(bg_view_params);
            frameLayout.addView(bg_view);

            Bitmap scratch_bitmap = BitmapFactory.decodeResource(resources, R.drawable.coupon_detail_scratch_seal);
            if (activity.scaleFactor != 1.0f) {
                scratch_bitmap = BitmapUtils.resize(scratch_bitmap, scratch_bitmap.getWidth() * activity.scaleFactor, scratch_bitmap.getHeight() * activity.scaleFactor);
            }
            // ScratchView decodes the seal itself. Here scratch_bitmap only sets the view's exact
            // size, so the view matches the bitmap it draws.
            ScratchView scratchView = new ScratchView(getActivity());
            FrameLayout.LayoutParams scratchView_params = new FrameLayout.LayoutParams(scratch_bitmap.getWidth(), scratch_bitmap.getHeight());
            scratchView_params.gravity = Gravity.CENTER_HORIZONTAL;
            scratchView_params.topMargin = (int)(m * 105);
            scratchView.setLayoutParams(scratchView_params);
            frameLayout.addView(scratchView);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stroke width in pixels. Unlike the images, it is not multiplied by scaleFactor.
     */
    private static final int BRUSH_SIZE = 60;

    /**
     * Draws the seal bitmap and erases it under the finger by writing transparent pixels into its
     * own copy. A touch that lands on an already transparent pixel logs scratch_clear for the
     * coupon instead of starting a stroke.
     */
    public class ScratchView extends View implements View.OnTouchListener {
        /**
         * Backs the seal bitmap and is created in onSizeChanged. All erasing strokes are drawn
         * into it.
         */
        private Canvas canvas;
        private Path path = new Path();
        ArrayList<Path> paths = new ArrayList<>();
        private Bitmap bitmap = null;

        /**
         * The bitmap decoded here is drawn until onSizeChanged replaces it with a mutable copy
         * that can be erased.
         */
        public ScratchView(Context context) {

            super(context);

            bitmap = BitmapFactory.decodeResource(resources, R.drawable.coupon_detail_scratch_seal);
            if (activity.scaleFactor != 1.0f) {
                bitmap = BitmapUtils.resize(bitmap, bitmap.getWidth() * activity.scaleFactor, bitmap.getHeight() * activity.scaleFactor);
            }
            setOnTouchListener(this);
        }

        /**
         * SRC mode with a fully transparent color replaces the pixels instead of blending, so the
         * stroke punches holes in the seal. Round caps and joins give a smooth trail 60 px wide.
         */
        private void drawStroke(Canvas c, Path p) {
            Paint paint = new Paint();
            paint.setDither(true);
            paint.setAntiAlias(true);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
            paint.setColor(Color.argb(0,0,0,0));
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeWidth(BRUSH_SIZE);
            c.drawPath(p, paint);
        }

        @Override
        protected void onDraw(Canvas c) {
            try {
                // The bitmap is drawn unscaled at the origin, so touch coordinates map one to one
                // to bitmap pixels.
                c.drawBitmap(bitmap, 0, 0, null);
                super.onDraw(c);
            } catch(Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // inMutable lets the decoded bitmap back a Canvas. Because the seal is decoded
                // again here, any earlier scratching is reset whenever the size changes.
                options.inMutable = true;
                bitmap = null;
                bitmap = BitmapFactory.decodeResource(resources, R.drawable.coupon_detail_scratch_seal, options);
                if (activity.scaleFactor != 1.0f) {
                    bitmap = BitmapUtils.resize(bitmap, bitmap.getWidth() * activity.scaleFactor, bitmap.getHeight() * activity.scaleFactor);
                }
                canvas = null;
                canvas = new Canvas(bitmap);
            } catch(Exception e) {
                e.printStackTrace();
            }
            super.onSizeChanged(w, h, oldw, oldh);
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            float x = event.getX();
            float y = event.getY();

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    //削られた透明部分に触れた場合はスクラッチ完了を通知
                    if (bitmap.getPixel((int) x, (int) y) == 0) {
                        Bundle bundle = new Bundle();
                        bundle.putInt("COUPON_ID", couponItem.getId());
                        logger.logWarning(tag, "scratch_clear", bundle);
                        // Returning false here ends the handling of this touch without drawing.
                        return false;
                    }
                    // Each new touch starts a fresh path. Every MOVE draws the whole path again
                    // from the down point, which only clears pixels that are already clear.
                    path.reset();
                    path.moveTo(x, y);
                    drawStroke(canvas, path);
                    invalidate();
                    // Returning true on DOWN keeps the following MOVE and UP events coming to this
                    // listener.
                    return true;
                case MotionEvent.ACTION_MOVE:
                    path.lineTo(x, y);
                    drawStroke(canvas, path);
                    break;
                case MotionEvent.ACTION_UP:
                    path.lineTo(x, y);
                    drawStroke(canvas, path);

                    RectF bounds = new RectF();
                    path.computeBounds(bounds, true);
                    bounds.left -= 30;
                    bounds.right += 30;
                    bounds.top -= 30;
                    bounds.bottom += 30;
                    break;
                default:
                    return false;
            }
            // Redraws after MOVE and UP, so the erased area shows as the finger moves.
            invalidate();
            return false;
        }
    }



    /**
     * Stacks vertically a tiled top cap, the CouponInfoView body, a tiled bottom strip and the use
     * or reserve buttons. It adds the stack to the frame and then starts the countdown.
     */
    private void buildLayout() {
        float m = activity.getLayoutRatio() * activity.scaleFactor;

        FrameLayout frameLayout = (FrameLayout) ((ScrollView)rootLayout.findViewById(R.id.scrollView1)).findViewById(R.id.coupon_detail_frame);
        LinearLayout linearLayout = new LinearLayout(getActivity());
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        int bg_id = 0;
        // Picks the top-cap image by category, in the same category order that CouponInfoView uses
        // for icons and colors.
        if(couponItem.getCoupon().getCategory() == CouponCategory.COUPON_NORMAL) {
            bg_id = R.drawable.coupon_detail_upper_normal;
        } else if(couponItem.getCoupon().getCategory() == CouponCategory.COUPON_BIRTH) {
            bg_id = R.drawable.coupon_detail_upper_present;
        } else if(couponItem.getCoupon().getCategory() == CouponCategory.COUPON_PROMOTION) {
            bg_id = R.drawable.coupon_detail_upper_scratch;
        } else if(couponItem.getCoupon().getCategory() == CouponCategory.COUPON_STAMP) {
            bg_id = R.drawable.coupon_detail_upper_complete;
        } else if(couponItem.getCoupon().getCategory() == CouponCategory.COUPON_INSTALL) {
            bg_id = R.drawable.coupon_detail_upper_install;
        } else if(couponItem.getCoupon().getCategory() == CouponCategory.COUPON_INTRODUCE) {
            bg_id = R.drawable.coupon_box_pat_upper_orange;
        }
        Bitmap bitmap = BitmapFactory.decodeResource(resources, bg_id);
        if (activity.scaleFactor != 1.0f) {
            bitmap = BitmapUtils.resize(bitmap, bitmap.getWidth() * activity.scaleFactor, bitmap.getHeight() * activity.scaleFactor);
        }

        float imageWidth = bitmap.getWidth();

        // Screen width less 16 scaled px on each side. For example, 1080 px at scale 1.0 gives
        // 1048 px, and leftMargin 16 centers it.
        float tempWidth = (activity.getScreenWidth() - 32 * activity.scaleFactor);

        BitmapDrawable bd = new BitmapDrawable(resources, bitmap);
        bd.mutate();
        // The cap image repeats across tempWidth instead of stretching horizontally.
        bd.setTileModeX(Shader.TileMode.REPEAT);

        ImageView iv = new ImageView(getActivity());
        if (Build.VERSION.SDK_INT >= 16) {
            iv.setBackground(bd);
        } else {
            iv.setBackgroundDrawable(bd);
        }
        FrameLayout.LayoutParams bg_params = new FrameLayout.LayoutParams((int) tempWidth, FrameLayout.LayoutParams.WRAP_CONTENT);
        bg_params.topMargin = (int) (30 * m);
        bg_params.leftMargin = (int)( 0 * imageWidth + 16 * activity.scaleFactor);
        iv.setLayoutParams(bg_params);
        linearLayout.addView(iv);

        //詳細部の作成
        couponView = new CouponInfoView(getActivity());
        // buildView fills the CouponInfoView and returns that same view.
        linearLayout.addView(couponView.buildView());

        //クーポン下背景
        LinearLayout linearLayout2 = new LinearLayout(getActivity());
        linearLayout2.setOrientation(LinearLayout.HORIZONTAL);

        Bitmap bitmap2 = BitmapFactory.decodeResource(resources, R.drawable.coupon_detail_bottom);
        if (activity.scaleFactor != 1.0f) {
            bitmap2 = BitmapUtils.resize(bitmap2, bitmap2.getWidth() * activity.scaleFactor, bitmap2.getHeight() * activity.scaleFactor);
        }
        int imageHeight2 = bitmap2.getHeight();
        BitmapDrawable bd2 = new BitmapDrawable(resources, bitmap2);
        bd2.mutate();
        bd2.setTileModeX(Shader.TileMode.REPEAT);
        ImageView iv2 = new ImageView(getActivity());
        if (Build.VERSION.SDK_INT >= 16) {
            iv2.setBackground(bd2);
        } else {
            iv2.setBackgroundDrawable(bd2);
        }
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) tempWidth, FrameLayout.LayoutParams.WRAP_CONTENT);
        iv2.setLayoutParams(params);
        linearLayout2.addView(iv2);
        linearLayout.addView(linearLayout2);

        FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams((int) tempWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The whole stack sits 30m plus 80% of the bottom strip's height from the top. For
        // example, m = 1 and a 50 px strip give a margin of 70 px.
        params2.topMargin = (int) (30 * m + imageHeight2 * 0.8);
        params2.leftMargin = (int) (16 * activity.scaleFactor);
        linearLayout.setLayoutParams(params2);


        // Without reservation there is one large use button. With reservation, use and reserve
        // buttons sit side by side.
        if (!activity.appSettings.isReserve()) {
            // 予約ボタンなしの場合は「ご利用」ボタンのみ表示
            Bitmap bitmap_ok = BitmapFactory.decodeResource(resources, R.drawable.coupon_detail_btn_use_large);
            if (activity.scaleFactor != 1.0f) {
                bitmap_ok = BitmapUtils.resize(bitmap_ok, bitmap_ok.getWidth() * activity.scaleFactor, bitmap_ok.getHeight() * activity.scaleFactor);
            }
            ImageButton ib = new ImageButton(getActivity());
            ib.setOnClickListener(useClickListener);
            if (Build.VERSION.SDK_INT >= 16) {
                ib.setBackground(null);
            } else {
                ib.setBackgroundDrawable(null);
            }
            ib.setImageBitmap(bitmap_ok);
            ib.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            LinearLayout.LayoutParams btnp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            btnp.gravity = Gravity.CENTER_HORIZONTAL;
            btnp.topMargin = (int) (20 * m);
            // The 100m bottom margin leaves room to scroll below the buttons.
            btnp.bottomMargin = (int) (100 * m);
            ib.setLayoutParams(btnp);
            linearLayout.addView(ib);
        } else {

            //ボタンの表示サイズ
            double imageSize = (int)(activity.getScreenWidth() * 0.4);

            LinearLayout buttonLayout = new LinearLayout(getActivity());
            linearLayout2.setOrientation(LinearLayout.HORIZONTAL);
            linearLayout2.setPadding(0,0,0,0);

            //「ご利用」ボタンの作成
            Bitmap bitmap_use = BitmapFactory.decodeResource(resources, R.drawable.coupon_detail_btn_use);
            bitmap_use = BitmapUtils.resize(bitmap_use, imageSize, (int)(imageSize * 0.359));
            ImageButton button_use = new ImageButton(getActivity());
            button_use.setOnClickListener(useClickListener);
            if (Build.VERSION.SDK_INT >= 16) {
                button_use.setBackground(null);
            } else {
                button_use.setBackgroundDrawable(null);
            }
            button_use.setImageBitmap(bitmap_use);
            button_use.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            LinearLayout.LayoutParams use_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // The negative right margin pulls the reserve button 10 scaled px toward the use
            // button.
            use_params.rightMargin = -(int) (10 * activity.scaleFactor);
            use_params.leftMargin = (int) (20 * m);
            button_use.setRight(-10);
            button_use.setLayoutParams(use_params);
            buttonLayout.addView(button_use);

            //「ご予約」ボタンの作成
            Bitmap bitmap_reserve = BitmapFactory.decodeResource(resources, R.drawable.coupon_detail_btn_reserve);
            bitmap_reserve = BitmapUtils.resize(bitmap_reserve, imageSize, (int)(imageSize * 0.359));
            ImageButton button_reserve = new ImageButton(getActivity());
            button_reserve.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The reservation URL is tried first, then the phone number, and with neither
                    // a "not registered" notice is shown.
                    if (activity.appSettings.getReserveUrl() != null && !activity.appSettings.getReserveUrl().equals("")) {
                        //ウェブに移動
                        Bundle bundle = new Bundle();
                        // The reservation URL goes to logger as the same move_web event that
                        // onLinkClick uses.
                        bundle.putString("MOVE_URL", activity.appSettings.getReserveUrl());
                        bundle.putString("ACCESS", "1");
                        logger.logTagged(tag, "move_web", bundle);
                    } else if (activity.appSettings.getReserveTel() != null && !activity.appSettings.getReserveTel().equals("")) {
                        String dialog_title = resources.getString(R.string.dialog_confirm_title);
                        String dialog_message = resources.getString(R.string.dialog_call_confirm);
                        String dialog_ok_button = resources.getString(R.string.dialog_button_yes);
                        String dialog_cancel_button = resources.getString(R.string.dialog_button_no);

                        //ダイアログを表示
                        callDialog = new AlertDialog.Builder(getActivity())
                            .setTitle(dialog_title)
                            .setMessage(dialog_message + activity.appSettings.getReserveTel())
                            .setPositiveButton(dialog_ok_button, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // The positive button reports CALLING to logger. Both buttons
                                    // clear callPending, so onResume stops offering the dialog
                                    // again.
                                    logger.logWarning(tag, "CALLING", null);
                                    callPending = false;
                                }
                            })
                            .setNegativeButton(dialog_cancel_button, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    callPending = false;
                                }
                            })
                            .create();
                        // Without a way to cancel, only the buttons close the dialog, so
                        // callPending is always cleared through them.
                        callDialog.setCancelable(false);
                        // Goes through showCallDialog so that the phone permission is checked
                        // first.
                        showCallDialog();
                    } else {
                        String dialog_title = resources.getString(R.string.dialog_confirm_title);
                        String dialog_message = resources.getString(R.string.dialog_reserve_unregister);
                        String dialog_close_button = resources.getString(R.string.dialog_button_close);

                        //ダイアログを表示
                        callDialog = new AlertDialog.Builder(getActivity())
                            .setTitle(dialog_title)
                            .setMessage(dialog_message)
                            .setPositiveButton(dialog_close_button, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    callPending = false;
                                }
                            })
                            .create();
                        callDialog.setCancelable(false);
                        // This notice needs no permission, so it is shown directly and callPending
                        // is not set.
                        callDialog.show();
                    }
                }
            });
            if (Build.VERSION.SDK_INT >= 16) {
                button_reserve.setBackground(null);
            } else {
                button_reserve.setBackgroundDrawable(null);
            }
            button_reserve.setImageBitmap(bitmap_reserve);
            button_reserve.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            LinearLayout.LayoutParams reserve_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            reserve_params.gravity = Gravity.LEFT;
            button_reserve.setLayoutParams(reserve_params);
            buttonLayout.addView(button_reserve);

            LinearLayout.LayoutParams btnp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            btnp.topMargin = (int) (20 * m);
            btnp.bottomMargin = (int) (100 * m);
            buttonLayout.setLayoutParams(btnp);
            linearLayout.addView(buttonLayout);
        }

        frameLayout.addView(linearLayout);
        // Must come after buildView, which creates countdownText and sets timeUp. startCountdown
        // does nothing without them.
        couponView.startCountdown();
    }

    /**
     * Before asking for confirmation, checks on a server-corrected clock whether the coupon's
     * start time has passed.
     */
    private View.OnClickListener useClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // 本日時刻
            Calendar currentCal = Calendar.getInstance();
            // ltDiff is the device time minus ServerClock's stored time. For example, coupon time
            // 10:00, device now 10:05 and stored 10:00 give ltDiff = 5 min, so 10:05 is compared
            // with the start.
            long ltDiff = currentCal.getTimeInMillis() - ServerClock.getInstance(activity.getApplicationContext()).getTimeApp();

            long st = startDate.getTime();
            // The coupon counts as started only strictly after startDate. Being exactly at the
            // start is not enough.
            boolean ltyFlag = (couponItem.getCurrentTime().getTime() + ltDiff) > st;

            AlertDialog.Builder builder;
            // When countUp is set, the start check is skipped.
            if (ltyFlag || countUp) {
                String dialog_title = resources.getString(R.string.dialog_confirm_title);
                String dialog_message = resources.getString(R.string.dialog_coupon_use);
                String dialog_ok_button = null;

                dialog_ok_button = resources.getString(R.string.dialog_button_yes);

                String dialog_cancel_button = resources.getString(R.string.dialog_button_no);

                builder = new AlertDialog.Builder(getActivity())
                    .setTitle(dialog_title)
                    .setMessage(dialog_message)
                    .setPositiveButton(dialog_ok_button, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            // タグ出力
                            activity.trackEvent(
                                    getActivity().getString(R.string.ga_coupon_detail),
                                    getActivity().getString(R.string.ga_coupon_use_act),
                                    getActivity().getString(R.string.ga_coupon_use));
                            Bundle bundle = new Bundle();
                            bundle.putInt("COUPON_ID", couponId);
                            // Sends COUPON_USE with couponId. onCouponUseResult resends this same
                            // event after a failure.
                            logger.logWarning(tag, "COUPON_USE", bundle);
                        }
                    })
                    .setNegativeButton(dialog_cancel_button, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
            } else {
                String dialog_title = resources.getString(R.string.dialog_confirm_title);
                String dialog_message = resources.getString(R.string.dialog_coupon_invalid);
                String dialog_ok_button = null;

                dialog_ok_button = resources.getString(R.string.dialog_button_close);

                builder = new AlertDialog.Builder(getActivity())
                    .setTitle(dialog_title)
                    .setMessage(dialog_message)
                    .setPositiveButton(dialog_ok_button, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
            }

            // show() returns the dialog, which is then made not cancelable so that only its
            // buttons close it.
            builder.show().setCancelable(false);
        }
    };

    private void showCallDialog() {
        // Marked pending before the permission check, so an early return still leaves onResume to
        // try again.
        callPending = true;
        // Runtime permissions apply from API 23. Below that, the dialog is shown straight away.
        if (Build.VERSION.SDK_INT >= 23) {
            final String[] PERMISSION_CALL_PHONE = {android.Manifest.permission.CALL_PHONE};
            if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                // Asks when the system says a rationale should be shown, or when no request has
                // been made since the last onStart. Otherwise it returns silently, and callPending
                // stays true.
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), android.Manifest.permission.CALL_PHONE) || !permissionRequested) {
                    permissionRequested = true;//一度リクエスト済みの場合は再リクエストしない
                    ActivityCompat.requestPermissions(getActivity(), PERMISSION_CALL_PHONE, 1001);
                }
                return;
            }
        }
        // Reached only with the permission granted or on API below 23.
        callDialog.show();
    }

    //スクラッチを開く
    public void openScratch() {
        Bundle bundle = new Bundle();
        // couponItem must be non-null here. The event carries the coupon's own id.
        bundle.putInt("COUPON_ID", couponItem.getId());
        logger.logTagged(tag, "move_scratch", bundle);
    }

    //クーポン利用の結果 失敗時は5回まで再送する
    public void onCouponUseResult(boolean success) {
        // On success, a running countdown is stopped and stamped through finishCountdown(true).
        // Otherwise the stamp plays directly.
        if (success) {
            if (countdownTimer != null) {
                couponView.finishCountdown(true);
            } else {
                couponView.playStampAnimation();
            }
        } else {
            // Each failure while retryCount is 0 to 4 resends COUPON_USE. So the original plus
            // five resends are tried, and the sixth failed result shows the error and resets the
            // count.
            int count = retryCount;
            if (count < 5) {
                retryCount = count + 1;
                Bundle bundle = new Bundle();
                bundle.putInt("COUPON_ID", couponId);
                logger.logWarning(tag, "COUPON_USE", bundle);
            } else {
                String dialog_title = resources.getString(R.string.dialog_error_title);
                String dialog_message = resources.getString(R.string.dialog_coupon_use_error);
                retryCount = 0;
                showErrorDialog(dialog_title, dialog_message);
            }
        }
    }

    /**
     * Shows a dialog with one close button that cannot be cancelled.
     */
    public void showErrorDialog(String title, String message) {
        String dialog_close_button = resources.getString(R.string.dialog_button_close);
        new AlertDialog.Builder(getActivity())
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(dialog_close_button, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            })
            .show().setCancelable(false);
    }

    /**
     * The coupon body: a colored header with an icon and title, the linkified description, an
     * optional image loaded by id, a bordered box with place, conditions and term, and a black
     * strip with the validity state and countdown.
     */
    private class CouponInfoView extends LinearLayout implements ImageLoader.ImageCallback {

        /**
         * Holds the coupon image. It stays GONE until onImageLoaded fills it, and it is null when
         * the coupon has no image id.
         */
        ImageView stampView = null;
        ImageLoader imageLoader = null;
        /**
         * True when the countdown may tick, that is, a live countdown or no expiry. startCountdown
         * requires it, and finishCountdown sets it to false before stamping.
         */
        boolean timeUp = false;
        TextView limitText = null;
        TextView countdownText = null;
        LinearLayout detailBox;

        TextView nameView = null;
        TextView extraView = null;

        public CouponInfoView(Context context) {
            super(context);
            // This view receives the load result in onImageLoaded.
            imageLoader = new ImageLoader(getActivity());
            imageLoader.setCallback(this);
            setOrientation(VERTICAL);
        }

        public LinearLayout buildView() {
            float m = activity.getLayoutRatio() * activity.scaleFactor;

            // All spacing scales by m. For example, m = 2 gives a 40 px icon padding, a 70 px
            // header top and 32 px side margins.
            int header_icon_padding_left = (int)(m * 20);
            int header_icon_padding_right = (int)(m * 0);
            int header_top_margin = (int)(m * 35);

            int inner_top_margin = (int)(m * 30);
            int inner_right_margin = (int)(m * 16);

            int inner_text_bottom_margin = (int)(m * 10);

            LinearLayout headerLayout = new LinearLayout(getActivity());
            headerLayout.setOrientation(LinearLayout.HORIZONTAL);

            /* 先にヘッダ部を表示する */
            int banner_resource_id = 0;
            int txtClor = 0;

            // Each category sets one color for both the body background and the description text.
            if (couponItem.getCoupon().getCategory() == CouponCategory.COUPON_NORMAL) {
                banner_resource_id = R.drawable.coupon_detail_icon_normal;
                setBackgroundColor(Color.parseColor("#c61511"));
                txtClor = Color.parseColor("#c61511");
            } else if(couponItem.getCoupon().getCategory() == CouponCategory.COUPON_BIRTH) {
                banner_resource_id = R.drawable.coupon_detail_icon_present;
                setBackgroundColor(Color.parseColor("#ee396e"));
                txtClor = Color.parseColor("#ee396e");
            } else if(couponItem.getCoupon().getCategory() == CouponCategory.COUPON_PROMOTION) {
                banner_resource_id = R.drawable.coupon_detail_icon_scratch;
                setBackgroundColor(Color.parseColor("#daa727"));
                txtClor = Color.parseColor("#daa727");
            } else if(couponItem.getCoupon().getCategory() == CouponCategory.COUPON_STAMP) {
                banner_resource_id = R.drawable.coupon_detail_icon_complete;
                setBackgroundColor(Color.parseColor("#0077ce"));
                txtClor = Color.parseColor("#0077ce");
            } else if(couponItem.getCoupon().getCategory() == CouponCategory.COUPON_INSTALL) {
                banner_resource_id = R.drawable.coupon_detail_icon_install;
                setBackgroundColor(Color.parseColor("#12a94e"));
                txtClor = Color.parseColor("#12a94e");
            } else if(couponItem.getCoupon().getCategory() == CouponCategory.COUPON_INTRODUCE) {
                banner_resource_id = R.drawable.coupon_icon_friends;
                setBackgroundColor(Color.parseColor("#f18742"));
                txtClor = Color.parseColor("#f18742");
            }

            Bitmap bitmap_banner = BitmapFactory.decodeResource(resources, banner_resource_id);
            if (activity.scaleFactor != 1.0f) {
                bitmap_banner = BitmapUtils.resize(bitmap_banner, bitmap_banner.getWidth() * activity.scaleFactor, bitmap_banner.getHeight() * activity.scaleFactor);
            }
            ImageView banner = new ImageView(getActivity());
            banner.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            banner.setImageBitmap(bitmap_banner);

            headerLayout.addView(banner);

            // setTextSize takes sp, so 16 times scaleFactor is a size in sp.
            int title_size = (int)(16 * activity.scaleFactor);
            TextView titleView = new TextView(getActivity());
            titleView.setTypeface(null,Typeface.BOLD);
            titleView.setTextColor(Color.WHITE);
            titleView.setTextSize(title_size);
            titleView.setText(couponItem.getCoupon().getTitle());
            titleView.setPadding(header_icon_padding_left, 0, header_icon_padding_right, 0);

            headerLayout.addView(titleView);
            headerLayout.setPadding(header_icon_padding_left, header_top_margin, header_icon_padding_left, 0);
            addView(headerLayout);

            descriptionView.setTextColor(txtClor);
            descriptionView.setBackgroundResource(R.drawable.frame_border_no_shadow);
            descriptionView.setTextSize(14 * activity.scaleFactor);
            // The content goes in as plain text, and autolinking turns web URLs into links.
            descriptionView.setText(couponItem.getCoupon().getContent()); // 本文
            LinearLayout.LayoutParams descriptionLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            descriptionLayoutParams.topMargin = inner_top_margin;
            descriptionLayoutParams.leftMargin = inner_right_margin;
            descriptionLayoutParams.rightMargin = inner_right_margin;
            descriptionView.setPadding(20,20,20,20);
            descriptionView.setLayoutParams(descriptionLayoutParams);
            addView(descriptionView);
            // The movement method makes link taps reach linkHandler, which calls onLinkClick.
            descriptionView.setMovementMethod(linkHandler);

            int numbers = couponItem.getCoupon().getImageId(); // 画像ID
            // Only a positive image id adds the image view and starts a load.
            if(numbers > 0) {
                // 写真
                stampView = new ImageView(getActivity());
                stampView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                stampView.setImageBitmap(null);
                stampView.setBackgroundColor(Color.WHITE);
                stampView.setBackgroundResource(R.drawable.frame_border_no_shadow);
                stampView.setVisibility(View.GONE);
                LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                imageParams.topMargin = inner_top_margin;
                imageParams.leftMargin = inner_right_margin;
                imageParams.rightMargin = inner_right_margin;
                stampView.setLayoutParams(imageParams);
                String url = String.valueOf(numbers);
                // The loader gets "id=<n>" as the request and the bare number as user data, which
                // onImageLoaded checks for "maintenance".
                imageLoader.loadImage(getActivity(), "id=" + url, url);
                addView(stampView);
            }

            // クーポン詳細枠線
            detailBox = new LinearLayout(getActivity());
            detailBox.setOrientation(LinearLayout.VERTICAL);
            // クーポン詳細　枠線
            detailBox.setBackgroundResource(R.drawable.frame_border_no_shadow);
            LinearLayout.LayoutParams detailLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            detailLayoutParams.topMargin = (int)(m * 15);
            detailLayoutParams.leftMargin = inner_right_margin;
            detailLayoutParams.rightMargin = inner_right_margin;
            // The bottom margin reuses the 20m header padding value.
            detailLayoutParams.bottomMargin = header_icon_padding_left;
            detailBox.setPadding(20,20,20,20);
            detailBox.setLayoutParams(detailLayoutParams);
            addView(detailBox);

            // 利用可能場所
            LinearLayout w1 = new LinearLayout(getActivity());
            w1.setOrientation(HORIZONTAL);
            // 利用可能場所
            String item_spatial = resources.getString(R.string.coupon_require_spatial);
            // アイテム 「利用可能場所」
            TextView txtSpatial = new TextView(getActivity());
            // テキスト色 「利用可能」 灰色
            txtSpatial.setTextColor(Color.parseColor("#5d5d5d"));

            txtSpatial.setTextSize(10 * activity.scaleFactor);
            txtSpatial.setText(item_spatial);
            // The 35m header-top value serves as the gap between label and content.
            txtSpatial.setPadding(0,0,header_top_margin,0);//アイテム右の余白
            w1.addView(txtSpatial);

            // 内容
            TextView txtSpatialD = new TextView(getActivity());
            // テキスト色 内容　濃い灰色
            txtSpatialD.setTextColor(Color.parseColor("#939393"));
            // テキストサイズ 内容
            txtSpatialD.setTextSize(11.0f * activity.scaleFactor);
            // テキスト内容 セット
            txtSpatialD.setText(couponItem.getCoupon().getAttention());
            LinearLayout.LayoutParams params1_1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,1);
            params1_1.bottomMargin = (int)(m * 10);
            w1.setLayoutParams(params1_1);
            //Text View に内容を追加
            w1.addView(txtSpatialD);

            // 親レイアウトにアイテムを追加
            LinearLayout.LayoutParams params_all1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params_all1.leftMargin = (int)(m * 15);
            params_all1.bottomMargin = (int)(m * 10);
            w1.setLayoutParams(params_all1);


            // クーポン詳細内　親レイアウトに「利用可能場所」を追加
            detailBox.addView(w1);

            Bitmap bitmap = BitmapFactory.decodeResource(resources, R.drawable.common_dot_line);
            if (activity.scaleFactor != 1.0f) {
                // The dotted line is widened to scale but keeps its original height.
                bitmap = BitmapUtils.resize(bitmap, bitmap.getWidth() * activity.scaleFactor, bitmap.getHeight());
            }
            ImageView imageLine1 = new ImageView(getActivity());
            imageLine1.setImageBitmap(bitmap);
            detailBox.addView(imageLine1);

            // 利用条件
            LinearLayout w3 = new LinearLayout(getActivity());
            w3.setOrientation(HORIZONTAL);

            String item_use = resources.getString(R.string.coupon_require_use);
            TextView txtUse = new TextView(getActivity());
            txtUse.setText(item_use);
            txtUse.setTextSize(10 * activity.scaleFactor);
            txtUse.setTextColor(Color.parseColor("#5d5d5d"));
            txtUse.setPadding(0,0,header_top_margin,0);
            w3.addView(txtUse);

            // 内容
            TextView txtUseD = new TextView(getActivity());
            txtUseD.setTextColor(Color.parseColor("#939393"));
            txtUseD.setTextSize(11.0f * activity.scaleFactor);
            txtUseD.setText(couponItem.getCoupon().getRequirement());

            w3.addView(txtUseD);
            LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params3.topMargin = (int)(m * 10);
            params3.leftMargin = (int)(m * 15);
            params3.bottomMargin = (int)(m * 10);
            w3.setLayoutParams(params3);

            detailBox.addView(w3);

            Bitmap bitmap2 = BitmapFactory.decodeResource(resources, R.drawable.common_dot_line);
            if (activity.scaleFactor != 1.0f) {
                bitmap2 = BitmapUtils.resize(bitmap2, bitmap2.getWidth() * activity.scaleFactor, bitmap2.getHeight());
            }
            ImageView imageLine2 = new ImageView(getActivity());
            imageLine2.setImageBitmap(bitmap2);
            detailBox.addView(imageLine2);

            //クーポン期限
            LinearLayout w2 = new LinearLayout(getActivity());
            w2.setOrientation(HORIZONTAL);

            // 有効期限
            String item_term = resources.getString(R.string.coupon_require_term);
            TextView txtTerm = new TextView(getActivity());
            txtTerm.setTextSize(10.0f * activity.scaleFactor);
            txtTerm.setText(item_term);
            txtTerm.setTextColor(Color.parseColor("#5d5d5d"));
            txtTerm.setPadding(0,0,header_top_margin,0);
            w2.addView(txtTerm);

            // 内容 - 「利用期限　yyyy年MM月dd日」
            TextView txtTermD = new TextView(getActivity());
            txtTermD.setTextSize(11 * activity.scaleFactor);
            txtTermD.setTextColor(Color.parseColor("#939393"));
            String strTerm;
            // With no end date, the no-expiry text replaces a date.
            if (endDate == null) {
                //期限なし
                strTerm = resources.getString(R.string.coupon_limit_without);
            } else {
                String dateFormat_year = resources.getString(R.string.date_year);
                String dateFormat_month = resources.getString(R.string.date_month);
                String dateFormat_day = resources.getString(R.string.date_day);
                SimpleDateFormat sdf = null;

                // The pattern starts with a full-width wave dash, then year, month and day, each
                // followed by its unit string from resources.
                sdf = new SimpleDateFormat("\uff5e yyyy" + dateFormat_year + "MM" + dateFormat_month + "dd" + dateFormat_day);
                strTerm = sdf.format(endDate);
            }

            txtTermD.setText(strTerm);

            w2.addView(txtTermD);
            LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params2.topMargin = (int)(m * 10);
            params2.leftMargin = (int)(m * 15);
            w2.setLayoutParams(params2);

            detailBox.addView(w2);

            //カウントダウンを入れる　背景色： 黒色
            LinearLayout countdownLayout = new LinearLayout(getActivity());
            countdownLayout.setOrientation(LinearLayout.HORIZONTAL);
            countdownLayout.setBackgroundColor(Color.BLACK);

            Calendar calendar2 = Calendar.getInstance();
            calendar2.setTimeInMillis(System.currentTimeMillis());
            // 現在時刻
            long currentTime2 = couponItem.getCurrentTime().getTime();
            // 差分
            float cd =  currentTime2 - startDate.getTime();
            if(countUp) {
                cd = endDate.getTime() - currentTime2; // 終了まで残り
            }
            limitText = new TextView(getActivity());
            limitText.setGravity(Gravity.CENTER);
            limitText.setTextColor(Color.WHITE);
            String strLimit;
            int txtSize;
            // 開始前か
            if(cd < 0) {
                strLimit = resources.getString(R.string.coupon_limit_before);
                txtSize = 20;
            } else if(endDate == null) {
                // 無期限
                strLimit = resources.getString(R.string.coupon_limit_without);
                // timeUp is true here but no countdownText is created, so startCountdown still
                // returns without a timer.
                timeUp = true;
                txtSize = 17;
            } else {
                strLimit = resources.getString(R.string.coupon_limit_between);
                txtSize = 12;
            }
            txtSize = (int)(txtSize * activity.scaleFactor);
            limitText.setText(strLimit);
            limitText.setTextSize(txtSize);
            LinearLayout.LayoutParams params_limit_text = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 3.0f);
            params_limit_text.gravity = Gravity.CENTER;
            limitText.setLayoutParams(params_limit_text);
            countdownLayout.addView(limitText);

            // 終了前　-　カウントダウン表示
            if (!(cd < 0) && endDate != null) {
                // カウントダウン残り時間表示
                long endTime = endDate.getTime();
                long currentTime = couponItem.getCurrentTime().getTime();
                // Example: stored server time 400,000 and coupon time 100,000 give sv = 300,000.
                // Device now at 900,000 gives timeOffset = 600,000, so an end at 660,000 leaves
                // 60,000 ms, shown as 00:01:00.
                long sv = ServerClock.getInstance(activity.getApplicationContext()).getTimeApp() - currentTime;
                timeOffset = (new Date().getTime()) - sv;
                double time = endTime - timeOffset;

                if (countUp) {
                    time = ((long) cd);
                }
                // Splits milliseconds into parts. For example, 90,061,000 ms is 1 day, 01:01:01.
                int days = (int) (time / (1000 * 60 * 60 * 24));
                int hours = (int) (time / (1000*60*60)) % 24;
                int minutes = (int) (time / (1000*60)) % 60;
                int seconds = (int) ((long) (time / 1000) % 60);

                String shours = String.format("%1$02d", hours);
                String sminutes = String.format("%1$02d", minutes);
                String sseconds = String.format("%1$02d", seconds);

                // 残り時間のテキストサイズ
                if(days > 100) {
                    // テキストサイズ
                    int text_size2 = (int)(12 * activity.scaleFactor);
                    // 日付テキストサイズ
                    txtSize = (int)(21 * activity.scaleFactor);
                    limitText.setTextSize(text_size2);
                } else if(days >= 10) {
                    int text_size = (int)(13 * activity.scaleFactor);
                    // 日付テキストサイズ
                    txtSize = (int)(27 * activity.scaleFactor);
                    limitText.setTextSize(text_size);
                } else if(days >= 1) {
                    int text_size = (int)(13 * activity.scaleFactor);
                    // 日付テキストサイズ
                    txtSize = (int)(29 * activity.scaleFactor);
                    limitText.setTextSize(text_size);
                } else {
                    int text_size = (int)(14 * activity.scaleFactor);
                    // 日付テキストサイズ
                    txtSize = (int)(29 * activity.scaleFactor);
                    limitText.setTextSize(text_size);
                }

                LinearLayout countdownParent = new LinearLayout(getActivity());
                // 残り時間のテキスト
                String strRemain = null;

                // 残り日数がある場合
                if (days > 0) {
                    // The day count and unit come before the clock part only when at least one
                    // full day remains.
                    String dayString = resources.getString(R.string.date_day);

                    strRemain = days + dayString + shours + ":" + sminutes + ":" + sseconds;
                } else {
                    strRemain = shours + ":" + sminutes + ":" + sseconds;
                }
                countdownText = new TextView(getActivity());
                countdownText.setGravity(Gravity.CENTER);
                LinearLayout.LayoutParams params_days = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 2.0f);
                params_days.gravity = Gravity.CENTER;
                countdownText.setTextSize(txtSize);
                countdownText.setTypeface(null,Typeface.BOLD);
                countdownText.setTextColor(Color.WHITE);
                countdownText.setLayoutParams(params_days);
                // A negative remaining time is frozen at 00:00:00. timeUp stays false then, and
                // startCountdown starts no timer.
                if(time < 0) {
                    // 有効期限切れの場合 -->　00:00:00で固定
                    countdownText.setText("00:00:00");
                } else {
                    // カウントダウン
                    timeUp = true;
                    countdownText.setText(strRemain);
                }

                countdownLayout.addView(countdownText);
            }

            LinearLayout.LayoutParams params_countdownLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params_countdownLayout.gravity = Gravity.CENTER_HORIZONTAL;

            countdownLayout.setPadding(10,10,10,10);
            countdownLayout.setLayoutParams(params_countdownLayout);

            // クーポン詳細内　親レイアウトに「カウントダウン」を追加
            addView(countdownLayout);

            return this;
        }

        @Override
        public void onImageLoaded(Bitmap bitmap, String user_data) {
            // 保守中チェック
            if (user_data.equals("maintenance")) {
                logger.logWarning(tag, "maintenance", null);
                return;
            }

            if (bitmap == null) {
                return;
            }

            // 画像拡大
            float m = activity.getLayoutRatio() * activity.scaleFactor;
            float width = bitmap.getWidth();
            float tempWidth = (activity.getScreenWidth() - 32 * activity.scaleFactor - 32 * m);
            // Scales the image to the body's inner width. For example, a 1080 px screen at scale 1
            // and m 1 gives 1016 px, so a 508 px image doubles.
            float mag = tempWidth / width;
            if (mag != 0.0f) {
                bitmap = BitmapUtils.resize(bitmap, bitmap.getWidth() * mag, bitmap.getHeight() * mag);
            }

            try {
                if (stampView != null && bitmap != null && !bitmap.isRecycled()) {
                    stampView.setImageBitmap(null);
                    // Corners are rounded with radius 6 before display.
                    bitmap = BitmapUtils.roundCorners(bitmap, 6, 6);
                    stampView.setImageBitmap(bitmap);

                    // The params match the scaled bitmap exactly, with the same 30m top and 16m
                    // side margins as the other boxes.
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(bitmap.getWidth(), bitmap.getHeight());
                    params.topMargin = (int)(m * 30);
                    params.rightMargin = params.leftMargin = (int)(m * 16);
                    stampView.setLayoutParams(params);
                    stampView.setPadding(0, 0, 0, 0);

                    stampView.setBackgroundResource(R.drawable.frame_border_no_shadow);
                    stampView.setVisibility(View.VISIBLE);
                }
            } catch (RuntimeException e) {
                // If anything fails while showing the image, the image is cleared.
                stampView.setImageBitmap(null);
            }
        }

        public void startCountdown() {
            // Guards against a second timer; only one countdown may run. It also returns when no
            // countdown text exists (not yet started, or no end date), because then there is
            // nothing to update, and when the time is already up (frozen at 00:00:00).
            if (countdownTimer != null) return;
            if (countdownText == null || !timeUp) return;
            // A non-daemon Timer thread produces the ticks.
            countdownTimer = new Timer(false);
            startNanos = System.nanoTime();
            final long endTime = endDate.getTime();

            final long currentTime = couponItem.getCurrentTime().getTime();
            final long sv = ServerClock.getInstance(activity.getApplicationContext()).getTimeApp() - currentTime;
            // Recomputes the offset in the same way as buildView, just before the first tick.
            timeOffset = (new Date().getTime()) - sv;
            // The TimerTask runs on the Timer thread and posts the text update through handler.
            countdownTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    //カウントダウン
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Reads the remaining time, then moves the offset on by a second. Each
                            // tick therefore shows exactly one second less, whatever the real time
                            // between ticks.
                            double time = endTime - timeOffset;
                            timeOffset += 1000;

                            int days = (int) (time / (1000 * 60 * 60 * 24));
                            int hours = (int) (time / (1000*60*60)) % 24;
                            int minutes = (int) (time / (1000*60)) % 60;
                            int seconds = (int) ((long) (time / 1000) % 60);

                            String shours = String.format("%1$02d", hours);
                            String sminutes = String.format("%1$02d", minutes);
                            String sseconds = String.format("%1$02d", seconds);
                            String strRemain;
                            if (days > 0) {
                                String dayString = resources.getString(R.string.date_day);

                                strRemain = days + dayString + shours + ":" + sminutes + ":" + sseconds;
                            } else {
                                strRemain = shours + ":" + sminutes + ":" + sseconds;
                            }

                            countdownText.setText(strRemain);

                            // Fires once the displayed remaining time reaches zero or below. It
                            // calls finishCountdown(false), which re-checks the end time against
                            // the same clock before stamping.
                            if ((int) Math.ceil(time) <= 0) {
                                // The tick that shows zero moves the offset on to -1000 ms
                                // remaining, so finishCountdown then finds the time up and stamps.
                                finishCountdown(false);
                            }
                        }
                    });
                }
            }, 100, 1000);
        }

        public void finishCountdown(boolean clicked) {
            // Without a running timer, this does nothing, including when the use succeeds with no
            // countdown running.
            if (countdownTimer == null) {
                return;
            }

            //タイマー停止
            countdownTimer.cancel();
            countdownTimer = null;

            // Like the ticking display, this check uses the server-corrected clock.
            long time = (int) Math.ceil(endDate.getTime() - timeOffset);
            //終了時刻前で利用操作でない場合は何もしない
            if (time > 0 && !clicked) {
                return;
            }
            timeUp = false;
            // Marks the countdown finished, then overlays the used stamp.
            playStampAnimation();
        }

        /**
         * Overlays a "used" mark on the coupon frame and animates it. The animation end is
         * reported to logEventDetail.
         */
        private void playStampAnimation() {
            // アニメーション開始
            FrameLayout frameLayout = (FrameLayout) ((ScrollView)rootLayout.findViewById(R.id.scrollView1)).findViewById(R.id.coupon_detail_frame);

            Bitmap bitmap_used = BitmapFactory.decodeResource(resources, R.drawable.coupon_detail_used_mark);

            float screenWidth = activity.getScreenWidth();
            int markWidth = bitmap_used.getWidth();

            if (activity.scaleFactor != 1.0f) {
                bitmap_used = BitmapUtils.resize(bitmap_used, bitmap_used.getWidth() * activity.scaleFactor, bitmap_used.getHeight() * activity.scaleFactor);
            }

            float m = activity.getLayoutRatio() * activity.scaleFactor;

            ImageView mark_view = new ImageView(getActivity());
            mark_view.setImageBitmap(bitmap_used);
            FrameLayout.LayoutParams mark_view_params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            // The mark is placed at 73% of the detail box's width and 50m below the box's top as
            // measured in its parent.
            mark_view_params.leftMargin = (int)(detailBox.getWidth() * 0.73);
            mark_view_params.topMargin = (int)(detailBox.getTop() + m * 50);
            mark_view.setLayoutParams(mark_view_params);
            frameLayout.addView(mark_view);

            // The animation comes from the stamp_add_anim resource and runs on the new mark view.
            final Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.stamp_add_anim);
            animation.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationEnd(Animation animation) {
                    // アニメーション終了
                    logEventDetail(tag, "coupon_stamp_end");
                }

                public void onAnimationRepeat(Animation animation) {}

                public void onAnimationStart(Animation animation) {}
            });
            mark_view.startAnimation(animation);
        }
    }
}
