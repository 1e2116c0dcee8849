/*
 * Shows a dialog for either a beacon-linked ad or a news ad, chosen by the NEWS_UUID and NEWS_ID
 * arguments. onCreate builds the dialog and an ImageLoader that reports back to this fragment. It
 * then finds the matching BeaconEntry in rootActivity.beaconData or a flagged StoreInfo in
 * rootActivity.dialogAdData, and calls buildLayout. buildLayout stacks the ad image, subtitle,
 * HTML description and address/phone into a bordered vertical layout with a close button, and
 * starts the image load that onImageLoaded later puts into adImage. Link taps in the text arrive
 * at onLinkClick.
 */
package jp.gartador.deucehair.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import java.util.Date;
import java.util.List;

import jp.gartador.deucehair.R;
import jp.gartador.deucehair.RootActivityImpl;
import jp.gartador.deucehair.common.method.BitmapUtils;
import jp.gartador.deucehair.common.method.LinkClickHandler;
import jp.gartador.deucehair.data.BeaconStore.BeaconEntry;
import jp.gartador.deucehair.data.StoreInfo;
import jp.gartador.deucehair.network.loader.ImageLoader;

/**
 * Acts as the link listener for its own text views and as the callback for its ImageLoader.
 */
public class IbeaconDialogFragment extends DialogFragment
    implements LinkClickHandler.LinkClickListener,
                ImageLoader.ImageCallback{

    // メンバー変数.
    private String tag = "SNSDialogFragment";
    private RootActivityImpl rootActivity;
    private Dialog dialog;
    private FrameLayout frame;
    Resources resources;

    //ImageLoader
    ImageLoader apiClient;

    // ユニークID
    String newsUuid;
    String newsId;


    // コールバック
    public interface DialogCallback {

    }

    private DialogCallback listener = null;

    private final int fixedWidth = -1 ;
    private final int fixedHeight = -1;

    /**
     * onCreate sets at most one of beaconNotice and newsItem; every branch in buildLayout checks
     * beaconNotice first.
     */
    BeaconEntry beaconNotice = null;
    StoreInfo newsItem = null;
    Date startDate = null;
    Date endDate = null;

    int imageHeight = 0;


    /**
     * Created in buildLayout and filled later by onImageLoaded; it is null until buildLayout runs.
     */
    ImageView adImage;

    /*  IBeacon ー＞タイトル、テキスト、画像 */
    public void buildLayout() {

        // s is scaleFactor squared and is used for vertical offsets; at 1.5 it is 2.25, so a top
        // margin of 50*s is 112 pixels.
        float s = rootActivity.scaleFactor * rootActivity.scaleFactor;
        frame = (FrameLayout) dialog.findViewById(R.id.beacon_dialog_frame);

        ScrollView scrollView = (ScrollView) dialog.findViewById(R.id.scrollView1);
        FrameLayout pointLayout = (FrameLayout) scrollView.findViewById(R.id.ibeacon_ad_frame);

        final FragmentActivity context = getActivity();
        LinearLayout layout = new LinearLayout( context);
        layout.setBackgroundColor(Color.WHITE);
        layout.setBackgroundResource(R.drawable.frame_border);
        layout.setOrientation(LinearLayout.VERTICAL);

        // 枠線と余白スペースの共通単位
        int boderSpace    = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getActivity().getResources().getDisplayMetrics());
        // 200 dp in pixels, which is 600 at density 3.
        int imgSpace    = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200, getActivity().getResources().getDisplayMetrics());

        imageHeight = imgSpace;
        // Common 15 dp spacing unit for the block margins, 45 pixels at density 3.
        int pixelSpace  = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getActivity().getResources().getDisplayMetrics());
        // Base text size is 12 times scaleFactor, truncated: 18 at 1.5.
        int baseFontSize = (int)(rootActivity.scaleFactor*12);

        {
            // イメージ
            final FragmentActivity imgContext = getActivity();
            adImage = new ImageView(imgContext);
            adImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            adImage.setBackgroundColor(Color.WHITE);

            // 画像読み込み.
            if(beaconNotice!=null){
                // Only a positive rank starts a load; with 0 or less, adImage stays an empty white
                // box.
                if( beaconNotice.getAd().getRank() > 0) {
                    String id = String.valueOf(beaconNotice.getAd().getRank());
                    // The rank is used as the id in the query and as the last argument; the result
                    // arrives through onImageLoaded.
                    apiClient.loadImage(getActivity(), "id=" + id, id);
                }
            }else if(newsItem!=null){
                if(newsItem.getRank() > 0) {
                    String id = String.valueOf(newsItem.getRank());
                    apiClient.loadImage(getActivity(),"id="+id, id);
                }
            }

            // The image box is square, 86 percent of the screen width on each side: 928 pixels on
            // a 1080 screen.
            LinearLayout.LayoutParams c1Params = new LinearLayout.LayoutParams( (int)(rootActivity.getScreenWidth() * 0.86), (int)(rootActivity.getScreenWidth() * 0.86));
            c1Params.gravity = Gravity.CENTER_HORIZONTAL;
            c1Params.setMargins(pixelSpace, pixelSpace,pixelSpace,pixelSpace);

            adImage.setLayoutParams(c1Params);

            layout.addView(adImage);
        }

        {
            //TITLE
            final FragmentActivity textContext = getActivity();
            TextView tv = new TextView(textContext);
            // 17 times scaleFactor, truncated and passed as sp: 25 at 1.5.
            tv.setTextSize((int)(17*rootActivity.scaleFactor));
            tv.setTypeface(null, Typeface.BOLD);
            tv.setTextColor(Color.rgb(0x44, 0x44, 0x44));
            StoreInfo info = null;
            // If neither source is set, the title stays empty.
            if(beaconNotice!=null){
                info = beaconNotice.getAd();
                tv.setText(info.getSubtitle());
            }else if( newsItem != null){
                tv.setText(newsItem.getSubtitle());
            }

            LinearLayout.LayoutParams c1Params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            c1Params.setMargins(pixelSpace, 0,pixelSpace,0);

            tv.setLayoutParams(c1Params);
            layout.addView(tv);
        }

        {
            //TEXT
            final FragmentActivity textContext = getActivity();
            TextView tv = new TextView(textContext);
            tv.setTextSize(baseFontSize);
            // Unlimited lines and no ellipsis, so the whole description shows.
            tv.setMaxLines(Integer.MAX_VALUE);
            tv.setEllipsize(null);
            // Adds 1.3 pixels and multiplies the line height by 1.3.
            tv.setLineSpacing(1.3f,1.3f); // 行間調整
            tv.setTextColor(Color.rgb(0x5b, 0x5b, 0x5b));
            StoreInfo info = null;
            String desc = null;
            if(beaconNotice!=null){
                info = beaconNotice.getAd();
                desc = info.getDescription();
            }else if( newsItem != null){
                desc = newsItem.getDescription();
            }
            // The description may be null when neither source is set, and formatHtml receives it
            // as is.
            tv.setText(rootActivity.formatHtml(desc));
            // Link taps in this text are reported through LinkClickHandler to this fragment's
            // onLinkClick.
            LinkClickHandler linkClickHandler = new LinkClickHandler();
            linkClickHandler.setLinkClickListener(this);
            tv.setMovementMethod(linkClickHandler);

            LinearLayout.LayoutParams c1Params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            c1Params.setMargins(pixelSpace, pixelSpace,pixelSpace,0);

            tv.setLayoutParams(c1Params);
            tv.setLinksClickable(true);
            layout.addView(tv);

        }

        {
            final FragmentActivity textContext = getActivity();
            TextView tv = new TextView(textContext);
            tv.setTextSize(baseFontSize);
            tv.setMaxLines(Integer.MAX_VALUE);
            tv.setEllipsize(null);

            tv.setTextColor(Color.rgb(0x5b, 0x5b, 0x5b));
            // Web URLs in the address or phone text become tappable links.
            tv.setAutoLinkMask(Linkify.WEB_URLS);

            String desc ="";
            if(beaconNotice!=null){
                // Builds the address, a newline, then the phone, skipping empty fields. Address
                // "A" with phone "123" gives "A\n123"; a phone alone gives just "123".
                if (!beaconNotice.getAd().getAddress().equals("")) desc = beaconNotice.getAd().getAddress() + "\n";
                if (!beaconNotice.getAd().getPhone().equals("")) desc += beaconNotice.getAd().getPhone();
            }else if( newsItem != null){
                if (!newsItem.getAddress().equals("")) desc =newsItem.getAddress() + "\n";
                if (!newsItem.getPhone().equals("")) desc += newsItem.getPhone();
            }
            // The view is added only when there is an address or a phone to show.
            if(!desc.equals("")) {
                tv.setText(desc);
                LinearLayout.LayoutParams c1Params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                c1Params.setMargins(pixelSpace, pixelSpace * 2, pixelSpace, pixelSpace * 2);//マージン　縦×2
                tv.setLayoutParams(c1Params);

                layout.addView(tv);
            }

            LinkClickHandler linkClickHandler = new LinkClickHandler();
            linkClickHandler.setLinkClickListener(this);
            tv.setMovementMethod(linkClickHandler);

        }

        // 60 dp of bottom padding leaves space inside the frame below the last text.
        layout.setPadding(0, 0, 0, BitmapUtils.dpToPx(getActivity(),60));
        // The card is 90 percent of the screen width, centered at the top.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams((int)(rootActivity.getScreenWidth() * 0.9), FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL|Gravity.TOP;
        // Vertical margins scale by s, horizontal ones by scaleFactor plus 5 dp; at scaleFactor
        // 1.5 and density 3 each side gets 15 + 30 = 45 pixels.
        layoutParams.topMargin = (int)(50*s);

        layoutParams.leftMargin = boderSpace+(int)(20*rootActivity.scaleFactor);
        layoutParams.rightMargin = boderSpace+(int)(20*rootActivity.scaleFactor);
        layoutParams.bottomMargin = (int)(23*s);

        layout.setLayoutParams(layoutParams);
        pointLayout.addView(layout);



        // バツ
        Bitmap closeImageBitmap = BitmapFactory.decodeResource(resources, R.drawable.pop_close);
        if(rootActivity.scaleFactor != 1.0f){
            closeImageBitmap = BitmapUtils.resizeBitmap(closeImageBitmap, closeImageBitmap.getWidth() * rootActivity.scaleFactor, closeImageBitmap.getHeight() * rootActivity.scaleFactor);
        }

        FragmentActivity closeImageContext = getActivity();
        ImageButton closeButton = new ImageButton(closeImageContext);
        closeButton.setImageBitmap(closeImageBitmap);
        // setBackground exists from API 16; older versions use setBackgroundDrawable instead.
        if (Integer.valueOf(android.os.Build.VERSION.SDK_INT) < 16) {
            closeButton.setBackgroundDrawable(null);
        } else {
            closeButton.setBackground(null);
        }
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes through the fragment, then hides the activity's loading indicator if
                // rootActivity is set.
                dismiss();
                if( rootActivity != null)
                    rootActivity.dismissLoading();
            }
        });

        // The box is scaleFactor times the already scaled bitmap, so at 1.5 a 40-pixel icon
        // becomes 60 pixels and then a 90-pixel box.
        int cwidth = (int)(closeImageBitmap.getWidth()*rootActivity.scaleFactor);
        int cheight = (int)(closeImageBitmap.getHeight()*rootActivity.scaleFactor);
        FrameLayout.LayoutParams closeLayoutParams = new FrameLayout.LayoutParams(cwidth, cheight);
        closeLayoutParams.gravity = Gravity.RIGHT;
        closeLayoutParams.topMargin = (int) (30 * s); // レイアウト（TOP＝50）からの微調整
        closeButton.setLayoutParams(closeLayoutParams);
        pointLayout.addView(closeButton);

    }


    /**
     * The key "maintenance" is only logged, and a null bitmap is ignored. Otherwise the image is
     * scaled to 86 percent of the screen width, keeping its aspect ratio: a 500x250 image on a
     * 1080 screen gets rate 1.856 and becomes 928 by about 464.
     */
    @Override
    public void onImageLoaded(Bitmap bitmap, String jan) {
        // 作成する画像など非同期処理が完了した際に呼ばれる.

        if( jan.equals("maintenance")){
            rootActivity.logWarning(tag,"maintenance",null);
            return;
        }

        if( bitmap == null)
            return;

        int maxWidth = (int)(rootActivity.getScreenWidth()*0.86);

        float rate = (float)maxWidth/bitmap.getWidth();
        if(rate!=0.0f) {
            bitmap = BitmapUtils.resizeBitmap(bitmap, bitmap.getWidth() * rate, bitmap.getHeight() * rate);
        }

        // adImage is null if buildLayout has not run yet.
        if(adImage!=null){
            adImage.setImageBitmap(bitmap);

        }

    }

    public void setListener(DialogCallback callback) {
        listener = callback;
    }

    /**
     * Expects arguments with NEWS_UUID and NEWS_ID strings, where "-1" marks a value as unused.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // アプリケーションリソースを取得.
        rootActivity = (RootActivityImpl) getActivity();
        resources = getActivity().getResources();

        //ImageLoader
        apiClient= new ImageLoader(getActivity());
        apiClient.setCallback(this);

        // ダイアログフレームを作成します.
        dialog = new Dialog(getActivity());
        // requestFeature must come before setContentView, or Android throws.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.setContentView(R.layout.fragment_ibeacon_dialog);

        // When restored from saved state nothing is looked up, so both sources stay null and
        // buildLayout shows an empty card with no image load.
        if (savedInstanceState == null) {
            // 自身が作成された場合.

            // BUNDLEから値を取得します.
            Bundle arguments = this.getArguments();
            newsUuid = arguments.getString("NEWS_UUID");
            newsId = arguments.getString("NEWS_ID");

            // A UUID other than "-1" takes priority over the news id.
            if( !newsUuid.equals("-1")) {
                //BEACONを探す
                List< BeaconEntry> beaconList = rootActivity.beaconData.getList();

                for( BeaconEntry cp : beaconList){
                    // Picks the first entry whose non-empty UUID equals newsUuid exactly.
                    if( !cp.getUuid().isEmpty()&&cp.getUuid().length()!=0&&cp.getUuid().equals(newsUuid)){
                        beaconNotice = cp;
                        break;
                    }
                }

                // 今データがないとき
                if( beaconNotice ==null) {
                    // 作らない。
                    dismiss();
                    // Returning here skips buildLayout, since there is no entry to show.
                    return;
                }else {
                    // BEACON_ID is written into the arguments Bundle itself before it is logged.
                    arguments.putInt("BEACON_ID", beaconNotice.getId());
                    rootActivity.logWarning(tag,"beacon_notice", arguments);
                }

            }else if( !newsId.equals("-1")) {
                //newsidがある
                List< StoreInfo> stores = rootActivity.dialogAdData.getAds();

                // The loop does not break, so if several ads match, the last one wins.
                for( StoreInfo st : stores){
                    // The flagged ad whose id the activity chose; newsItem stays null if none is.
                    if( st.isFlag() && String.valueOf(st.getNumber()).equals(newsId))
                        newsItem = st;
                }

            }else {
                // Both values are "-1", so there is nothing to show.
                dismiss();
                return;
            }
        }

        buildLayout();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // ダイアログフレームを返します.
        return dialog;
    }

    @Override
    public void onLinkClick(TextView textView, Uri url) {

        rootActivity.dismissLoading();

        String uri = url.toString();
        if( uri.contains("www.youtube")) {
            Intent i = new Intent(Intent.ACTION_VIEW,Uri.parse(uri));
            startActivity(i);
        }else {
            Bundle bundle  = new Bundle();
            bundle.putString("MOVE_URL", url.toString());
            bundle.putString("ACCESS","1");
            rootActivity.logTagged(tag ,"move_web", bundle);
        }
    }
}
