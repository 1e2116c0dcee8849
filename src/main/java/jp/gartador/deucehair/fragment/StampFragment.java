/*
 * Draws a member's stamp card in a scrolling frame: a header image, the member number, a stamp
 * counter, an explanation block and a grid of stamp images whose cell positions come from
 * per-card-size coordinate tables. onCreateView inflates the layout once and keeps it, fills the
 * grid tables, starts the touch-stamp view, and starts a thread (run) that waits 400 ms and then,
 * on the main thread, builds or re-applies the header and draws any missing stamps. Each stamp
 * image comes from a bundled drawable, the file cache or an ImageLoader request; onImageLoaded
 * caches the result and updateStampImage finds the matching views by their "STAMP_i" and
 * "STAMP_TEXT_i" tags. The grid fields (columnX, rowY, stampCount, stampScale, label offsets) and
 * topOffset are written by setGridForSize and buildHeaderViews/applyFrame and are read by every
 * drawing method, so they must be set before any stamp is drawn. pendingRequests keeps the image
 * requests from being repeated.
 */
package jp.gartador.deucehair.fragment;

import android.Manifest;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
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
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import jp.gartador.deucehair.R;
import jp.gartador.deucehair.RootActivityImpl;
import jp.gartador.deucehair.common.storage.file.FileCache;
import jp.gartador.deucehair.common.method.BitmapUtils;
import jp.gartador.deucehair.common.base.LoggingFragment;
import jp.gartador.deucehair.data.AppConfig2;
import jp.gartador.deucehair.data.BeaconStore;
import jp.gartador.deucehair.data.StampCard;
import jp.gartador.deucehair.fragment.necstamp.NECStampView;
import jp.gartador.deucehair.network.loader.ImageLoader;

/**
 * スタンプカードフラグメントクラス
 */
public class StampFragment extends LoggingFragment
        implements Runnable, NECStampView.StampListener, ImageLoader.ImageCallback {
    /**
     * ルートビュー
     */
    RelativeLayout rootLayout = null;
    /**
     * ルートアクティビティ
     */
    RootActivityImpl rootActivity = null;
    /**
     * リソース
     */
    Resources resources = null;
    /**
     * スタンプカード設置数
     */
    int stampCount = 0;
    /**
     * スタンプカードマージン(X)
     */
    double[] columnX = null;
    /**
     * スタンプカードマージン(Y)
     */
    double[] rowY = null;
    /**
     * スタンプ表示位置の上オフセット
     */
    double topOffset = 0;
    /**
     * スタンプスケール
     */
    double stampScale = 0;
    /**
     * スタンプカード間隔
     */
    double stampSpacing = 0;
    /**
     * スタンプラベルマージン(X)
     */
    double labelOffsetX = 0;
    /**
     * スタンプラベルマージン(Y)
     */
    double labelOffsetY = 0;
    /**
     * Webクライアント(スタンプ画像読込用)
     */
    ImageLoader stampClient = null;
    /**
     * 説明画像ビュー
     */
    ImageView exampleImage = null;
    /**
     * ヘッダー画像ビュー
     */
    ImageView headerImage = null;
    /**
     * スタンプ数表示ビュー
     */
    TextView countText = null;
    /**
     * 説明テキストビュー
     */
    TextView explainText = null;
    /**
     * 説明表示レイアウト
     */
    LinearLayout explainLayout = null;
    /**
     * フレーム色背景レイアウト
     */
    FrameLayout counterFrame = null;
    /**
     * QRコードボタン
     */
    ImageButton qrButton = null;
    /**
     * NECスタンプビュー
     */
    NECStampView necStampView = null;
    /**
     * 彩りフレーム指定
     */
    String currentFrame = null;

    /**
     * イメージAPI取得スタンプID保持配列
     */
    ArrayList<String> pendingRequests = new ArrayList<String>();
    /**
     * NECスタンプ認証状態の保持
     */
    boolean authorized = false;
    /**
     * エコーSDKの初期化フラグ
     */
    boolean sdkInitialized = false;
    /**
     * 電話状態の権限要求をしたことの保持
     */
    boolean permissionRequested = false;

    /**
     * スタンプコードからスタンプIDを解決する
     */
    private int resolveStampId(String code, int ac) {
        // Only codes that contain a dot or a comma, or are exactly "QR", can name a QR stamp;
        // anything else yields -1. The second token of the code must parse as an integer, because
        // Integer.valueOf throws otherwise.
        if (code.indexOf(".") == -1 && code.indexOf(",") == -1
                && !code.equals("QR")) {
            return -1;
        }
        int qrEntryId;
        // A bare "QR" code carries no number, so the QR id is taken from the stamp entry at the
        // same index.
        if (code.equals("QR")) {
            RootActivityImpl rt = (RootActivityImpl) rootActivity;
            qrEntryId = rt.stampCard.getEntry(ac).getStampId();
        } else {
            // Commas are turned into dots so "qr,7" and "qr.7" split the same way; either gives
            // parts[1] = "7" and qrEntryId 7.
            String[] parts = code.replace(",", ".").split("\\.");
            qrEntryId = Integer.valueOf(parts[1]);
        }
        RootActivityImpl root = (RootActivityImpl) rootActivity;
        List<AppConfig2.QrStamp> qrStamps = root.appSettings.getQrStamps();
        // The configured QR stamps are scanned in order and the first one with a matching id
        // supplies the image id; for example, with qrEntryId 7 and a QrStamp whose id is 7 and
        // image id 12, the result is 12. With no match the result is -1.
        for (AppConfig2.QrStamp qr : qrStamps) {
            if (qr.getId() == qrEntryId) {
                return qr.getImageId();
            }
        }
        return -1;
    }

    /**
     * スタンプ描画
     *
     * @param ac    スタンプの番号
     * @param isNew 新規フラグ（アニメーションをつけるかどうか）
     */
    private void drawStamp(int ac, boolean isNew) {
        // 画像読み込み
        Bitmap bmp = null;

        // The grid tables can still be null if drawing runs before onCreateView has called
        // initGrid, so they are filled here from the member's frame name.
        if (columnX == null || rowY == null)
            initGrid();

        // The column count turns a stamp index into a cell: column = ac % columnsPerRow, row = ac
        // / columnsPerRow.
        int columnsPerRow = columnX.length;

        ScrollView scrollView = (ScrollView) rootLayout.findViewById(R.id.scrollView1);
        FrameLayout stampFrame = (FrameLayout) scrollView.findViewById(R.id.stamp_frame);

        RootActivityImpl rootActivity = (RootActivityImpl) this.rootActivity;
        // The stamp's author code chooses the image source: "install" and "introduce" use fixed
        // drawables, "beacon…" and "StampPlus" use the cache or a download, "qr…" and "QR" resolve
        // a QR image id first, and any other code uses the normal stamp drawable.
        if (rootActivity.stampCard.getAuthor(ac).equals("install")) {
            bmp = BitmapFactory.decodeResource(resources, R.drawable.stamp_install);
        } else if (rootActivity.stampCard.getAuthor(ac).equals("introduce")) {
            bmp = BitmapFactory.decodeResource(resources, R.drawable.stamp_friends);
        } else if (rootActivity.stampCard.getAuthor(ac).startsWith("beacon")) {
            //　Webクライアントを使用してイメージ画像を取得
            if (FileCache.loadBitmap(getActivity(), rootActivity.stampCard.getAuthor(ac)) != null) {
                //キャッシュ読み込み
                bmp = FileCache.loadBitmap(getActivity(), rootActivity.stampCard.getAuthor(ac));
                // The cache is read a second time for the bitmap itself, and the normal drawable
                // is used if that read comes back null.
                if (bmp == null) {
                    bmp = BitmapFactory.decodeResource(resources, R.drawable.stamp_normal);
                }
            } else {
                // すでにリクエストしてたらスキップ
                int id = getStampCountForCode(rootActivity.stampCard.getAuthor(ac));
                // getStampCountForCode returns the beacon's stamp id, or -1 when the code has no
                // dot or names no known beacon; with no positive id there is nothing to download,
                // so the normal stamp is shown.
                if (id <= 0) {
                    bmp = BitmapFactory.decodeResource(resources, R.drawable.stamp_normal);
                } else {
                    String sid = String.valueOf(id);
                    // pendingRequests holds the stamp codes or keys already requested, so each
                    // image is fetched at most once per fragment instance. The keys are never
                    // removed from the list.
                    if (!pendingRequests.contains(rootActivity.stampCard.getAuthor(ac))) {
                        // The author code itself (for example "beacon.3") is the de-duplication
                        // key for beacon images.
                        pendingRequests.add(rootActivity.stampCard.getAuthor(ac));
                        // The beacon number after the first dot becomes the callback key:
                        // "beacon.3" gives "3". onImageLoaded saves under "beacon." + "3", which
                        // equals the author code, so the next draw finds the image in the cache.
                        int dispNum = Integer.valueOf(
                                rootActivity.stampCard.getAuthor(ac).split("\\.")[1]);
                        // The image is requested by stamp id and bmp stays null, so an empty
                        // ImageView and a hidden label are added now and filled when the callback
                        // arrives.
                        stampClient.loadImage(getActivity(), "id=" + sid, String.valueOf(dispNum));
                    }
                }
            }
        } else if (rootActivity.stampCard.getAuthor(ac).equals("StampPlus")) {
            // StampPlus images share the single cache key "StampPlus", so every StampPlus stamp
            // shows the same image.
            if (FileCache.loadBitmap(getActivity(), rootActivity.stampCard.getAuthor(ac)) != null) {
                //キャッシュ読み込み
                bmp = FileCache.loadBitmap(getActivity(), rootActivity.stampCard.getAuthor(ac));
                if (bmp == null) {
                    bmp = BitmapFactory.decodeResource(resources, R.drawable.stamp_normal);
                }
            } else {
                //StampPlusのID取得
                int id = rootActivity.appSettings.getNecStampImage();
                // The StampPlus image id comes from the app settings; a non-positive id means no
                // download and the normal stamp.
                if (id > 0) {
                    // すでにリクエストしてたらスキップ
                    String sid = String.valueOf(id);
                    // The one key "StampPlus" ensures only one request is made, however many
                    // StampPlus stamps the card holds.
                    if (!pendingRequests.contains("StampPlus")) {
                        pendingRequests.add("StampPlus");
                        stampClient.loadImage(getActivity(), "id=" + sid, "StampPlus");
                    }
                } else {
                    bmp = BitmapFactory.decodeResource(resources, R.drawable.stamp_normal);
                }
            }
        } else if (rootActivity.stampCard.getAuthor(ac).startsWith("qr") || rootActivity.stampCard.getAuthor(ac).equals("QR")) {
            // QRスタンプ描画
            StampCard.StampEntry se = rootActivity.stampCard.getEntry(ac);
            // id is the configured QR image id for this stamp, or -1 when the code cannot be
            // resolved.
            int id = resolveStampId(rootActivity.stampCard.getAuthor(ac), ac);

            // A cached QR image may be stored under the stamp's own author code or under
            // "qr,<imageId>", so both keys are checked.
            if (FileCache.loadBitmap(getActivity(), rootActivity.stampCard.getAuthor(ac)) != null ||
                    FileCache.loadBitmap(getActivity(), "qr," + String.valueOf(id)) != null) {
                //キャッシュ読み込み
                if (se.getStampId() <= 0) {
                    // The author-code key is tried only when the entry has no positive stamp id;
                    // otherwise the image-id key is used directly.
                    bmp = FileCache.loadBitmap(getActivity(), rootActivity.stampCard.getAuthor(ac));
                }
                if (bmp == null) {
                    bmp = FileCache.loadBitmap(getActivity(), "qr," + String.valueOf(id));
                }
                if (bmp == null) {
                    bmp = BitmapFactory.decodeResource(resources, R.drawable.stamp_normal);
                }
            } else {
                // Only a positive resolved image id can be downloaded; otherwise the normal stamp
                // is shown.
                if (id > 0) {
                    // すでにリクエストしてたらスキップ
                    String sid = String.valueOf(id);
                    // Requests are keyed by "qr,<imageId>", so several QR stamps that share one
                    // image cause a single download.
                    if (!pendingRequests.contains("qr," + sid)) {
                        pendingRequests.add("qr," + sid);
                        int dispNum = 0;
                        if (rootActivity.stampCard.getAuthor(ac).equals("QR")) {
                            dispNum = se.getStampId();
                        } else {
                            dispNum = Integer.valueOf(rootActivity.stampCard.getAuthor(ac).split(",")[1]);
                        }
                        // The callback key "qr,<imageId>" begins with "qr,", so onImageLoaded
                        // caches it under that same key, and updateStampImage matches every QR
                        // stamp whose resolved id gives this key.
                        stampClient.loadImage(getActivity(), "id=" + sid, "qr," + String.valueOf(id));
                    }
                } else {
                    bmp = BitmapFactory.decodeResource(resources, R.drawable.stamp_normal);
                }
            }
        } else {
            // Unrecognised author codes fall back to the normal stamp drawable.
            bmp = BitmapFactory.decodeResource(resources, R.drawable.stamp_normal);
        }

        // Only a bitmap that is already available is resized; downloaded images are resized in
        // onImageLoaded instead.
        if (bmp != null) {
            // Bitmapの画像サイズ変更(縮小・拡大)
            if (rootActivity.scaleFactor != 1 || stampScale != 1) {
                // Every stamp image is scaled to the normal drawable's size times scaleFactor
                // times stampScale, so bundled and downloaded images match; for example, a normal
                // width of 200 px with scaleFactor 1.5 and stampScale 0.5 gives a width of 150 px.
                Bitmap defaultBmp = BitmapFactory.decodeResource(resources, R.drawable.stamp_normal);
                bmp = BitmapUtils.resize(bmp,
                        defaultBmp.getWidth() * rootActivity.scaleFactor * stampScale,
                        defaultBmp.getHeight() * rootActivity.scaleFactor * stampScale);
            }
        }
        
        // マージンの指定
        float magnification = rootActivity.getLayoutRatio() * rootActivity.scaleFactor;

        // 画像表示動作
        ImageView imageView = new ImageView(getActivity());
        // The view is always created and tagged, even without a bitmap, so updateStampImage and
        // removeStampViews can find it later by "STAMP_" + index.
        imageView.setBackgroundColor(Color.TRANSPARENT);

        // スタンプ画像のタグを設定
        imageView.setTag("STAMP_" + String.valueOf(ac));

        // 取得終了していたらビットマップを設定
        if (bmp != null) {
            imageView.setImageBitmap(bmp);
        }

        // Frame Layoutの定義
        FrameLayout.LayoutParams imgParams =
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Margins are measured from the top-left of the stamp frame, so the table coordinates act
        // as absolute positions.
        imgParams.gravity = Gravity.TOP;

        // Table values are in layout units and are multiplied by magnification. For example, on a
        // 5×5 card stamp 7 lands in column 7 % 5 = 2 (columnX 285) and row 7 / 5 = 1 (rowY 229),
        // so leftMargin = 285 × magnification.
        imgParams.leftMargin = (int) (columnX[ac % columnsPerRow] * magnification);
        // topOffset is already in pixels, because it is derived from the screen width, so it is
        // added after the row value has been scaled.
        imgParams.topMargin = (int) (rowY[ac / columnsPerRow] * magnification + topOffset);

        // レイアウトの適用
        imageView.setLayoutParams(imgParams);

        // スタンプカード画像貼り付け
        stampFrame.addView(imageView);

        // メッセージ動作
        RootActivityImpl rootActivityImpl = (RootActivityImpl) rootActivity;
        // The entry's date text becomes the label that is shown over the stamp.
        StampCard.StampEntry stampEntry = rootActivityImpl.stampCard.getEntry(ac);
        TextView textView = new TextView(getActivity());

        //　スタンプカードタグを入力
        textView.setTag("STAMP_TEXT_" + String.valueOf(ac));

        // フォントの設定
        Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/MrDafoe-Regular.ttf");
        // The typeface is loaded from the assets for each stamp drawn.
        textView.setTypeface(font);
        // 文字色の設定
        textView.setTextColor(Color.rgb(63, 63, 63));
        // 文字サイズの設定
        textView.setTextSize(14);
        // 文字の設定
        textView.setText(stampEntry.getDateText());

        // The label is placed relative to the stamp bitmap's size: for example, a 100 px wide
        // bitmap with labelOffsetX 0.3 moves the label 30 px right of the stamp's left edge.
        if (bmp != null) {
            FrameLayout.LayoutParams frameParams =
                    new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
            frameParams.gravity = Gravity.TOP;

            frameParams.leftMargin = (int) (columnX[ac % columnsPerRow] * magnification) +
                    (int) (bmp.getWidth() * labelOffsetX);
            frameParams.topMargin = (int) (rowY[ac / columnsPerRow] * magnification) +
                    (int) (bmp.getHeight() * labelOffsetY) + (int) topOffset;

            // レイアウトの適用
            textView.setLayoutParams(frameParams);
        } else {
            // Without a bitmap the label's position cannot be computed yet, so it is added
            // invisible; updateStampImage positions it and shows it.
            textView.setVisibility(View.INVISIBLE);
        }

        // スタンプカード画像貼り付け
        stampFrame.addView(textView);

        // Only stamps drawn as new play the add animation; the others appear at once.
        if (isNew) {
            animateStamp(imageView, ac);
        }
    }

    /**
     * スタンプのアニメ描画
     *
     * @param iv_stamp イメージビュー
     * @param ac       スタンプの番号
     */
    private void animateStamp(ImageView iv_stamp, int ac) {
        // A fresh Animation is loaded for each call, so a listener set on it affects only this
        // stamp.
        Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.stamp_add_anim);
        // Only the card's last cell (index stampCount − 1) gets a listener, which logs
        // "complete_stamp" when its animation ends.
        if (ac == (stampCount - 1)) {
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    logEventDetail(tag, "complete_stamp");
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        }
        // The animation starts immediately on the given view.
        iv_stamp.startAnimation(animation);
    }

    /**
     * 非同期で取得したイメージ画像を設定
     *
     * @param bmp    Bitmap
     * @param dispNum 表示番号
     */
    private void updateStampImage(final Bitmap bmp, final String dispNum) {

        // UIスレッドを利用してイメージ画像を取得
        Handler uiThreadHandler = new Handler(Looper.getMainLooper());

        // The work is posted to the main looper so the view changes run on the UI thread, whatever
        // thread the image callback arrives on.
        uiThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                // マージンの指定
                float magnification = rootActivity.getLayoutRatio() * rootActivity.scaleFactor;

                // The local variable shadows the field with the same name, so the lines after it
                // use the cast RootActivityImpl.
                RootActivityImpl rootActivity = (RootActivityImpl) StampFragment.this.rootActivity;
                // The stamp count and the seen count are read when the posted task runs, not when
                // the image arrived.
                int ac = rootActivity.stampCard.getAuthorCount();
                int unread = rootActivity.memberInfo.getSeenStampCount();

                // The scan is bounded by both the number of stamps earned and the card's capacity,
                // so only cells that drawStamp could have created are touched.
                for (int i = 0; i < ac && i < stampCount; i++) {
                    String searchByBeacon = "beacon." + dispNum;
                    String currentCode = rootActivity.stampCard.getAuthor(i);
                    // QR stamps need their image id to form the "qr,<id>" key; other codes get -1,
                    // which cannot match any "qr," key that was actually requested.
                    int currentStampId = (currentCode.startsWith("qr") || currentCode.equals("QR"))
                            ? resolveStampId(currentCode, i) : -1;
                    // A stamp matches when its code equals "beacon.<key>", equals the key itself
                    // (as for "StampPlus"), or when its QR key equals it. For example, key "3"
                    // matches "beacon.3", and key "qr,12" matches every QR stamp resolving to
                    // image 12.
                    if (currentCode.equals(searchByBeacon) || currentCode.equals(dispNum) ||
                            new String("qr," + String.valueOf(currentStampId)).equals(dispNum)) {

                        // The grid is filled here as well, in case the callback arrives before it
                        // was set.
                        if (columnX == null || rowY == null)
                            initGrid();

                        int columnsPerRow = columnX.length;
                        // The view is found by the tag drawStamp gave it; the cast assumes that
                        // view exists in rootLayout.
                        ImageView imageView = (ImageView) rootLayout.findViewWithTag("STAMP_" + String.valueOf(i));

                        // 画像の設定
                        imageView.setImageBitmap(bmp);

                        // 新規スタンプならアニメーションを実行
                        if (i >= unread) {
                            // Stamps at or beyond the seen count are new to the member, so they
                            // animate when their image arrives.
                            animateStamp(imageView, i);
                        }

                        // Frame Layoutの定義
                        FrameLayout.LayoutParams imgParams =
                                new FrameLayout.LayoutParams(
                                        ViewGroup.LayoutParams.WRAP_CONTENT,
                                        ViewGroup.LayoutParams.WRAP_CONTENT);
                        // The layout params are rebuilt with the same position formula as
                        // drawStamp, so the cell position does not change.
                        imgParams.gravity = Gravity.TOP;

                        imgParams.leftMargin = (int) (columnX[i % columnsPerRow] * magnification);
                        imgParams.topMargin = (int) (rowY[i / columnsPerRow] * magnification + topOffset);

                        // レイアウトの適用
                        imageView.setLayoutParams(imgParams);
                        // invalidate asks for a redraw with the new bitmap and params.
                        imageView.invalidate();

                        // The label that drawStamp hid can now be positioned, because the bitmap's
                        // size is known.
                        TextView textView =
                                (TextView) rootLayout.findViewWithTag("STAMP_TEXT_" + String.valueOf(i));
                        FrameLayout.LayoutParams frameParams =
                                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                        ViewGroup.LayoutParams.WRAP_CONTENT);
                        frameParams.gravity = Gravity.TOP;

                        // As in drawStamp, the label is offset by a fraction of the bitmap width
                        // and height from the cell's corner, plus topOffset vertically.
                        frameParams.leftMargin = (int) (columnX[i % columnsPerRow] * magnification) +
                                (int) (bmp.getWidth() * labelOffsetX);
                        frameParams.topMargin = (int) (rowY[i / columnsPerRow] * magnification) +
                                (int) (bmp.getHeight() * labelOffsetY) + (int) topOffset;

                        // レイアウトの適用
                        textView.setLayoutParams(frameParams);
                        // The label is shown only now, after its position has been computed from
                        // the real bitmap.
                        textView.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

    /**
     * The member's frame name is the key that decides the card size.
     */
    private void initGrid() {
        RootActivityImpl rootActivity = (RootActivityImpl) this.rootActivity;
        setGridForSize(rootActivity.memberInfo.getFrameName());
    }

    /**
     * getSheetValue maps a frame name to a grid label such as "4×4"; each branch sets the cell
     * count, stamp scale, label offsets and column/row tables in layout units. A label that
     * matches no branch leaves all these fields as they were, including null tables on a first
     * call.
     */
    private void setGridForSize(String sizeSetting) {
        RootActivityImpl rootActivity = (RootActivityImpl) this.rootActivity;
        String line = rootActivity.stampCard.getSheetValue(sizeSetting);
        // A null or empty label, or "5×5", uses the default 5×5 layout at the end; the labels use
        // the multiplication sign × and must match exactly.
        if (line != null && !line.isEmpty() && !line.equals("") && !line.equals("5×5")) {
            if (line.equals("3×2")) {
                // 3×2のラインを選択時の描画
                stampCount = 6;
                stampScale = 1;
                labelOffsetX = 0.65;
                labelOffsetY = 0.9;
                // Three columns and two rows hold the six cells: index 4 gives column 4 % 3 = 1
                // and row 4 / 3 = 1.
                double[] column3daq = {56, 250, 440};
                columnX = column3daq;
                double[] row3daq = {145, 335};
                rowY = row3daq;

            } else if (line.equals("3×3")) {
                // 3×3のラインを選択時の描画
                stampCount = 9;
                stampScale = 0.8f;
                stampSpacing = 16;
                labelOffsetX = 0.65;
                labelOffsetY = 0.85;
                double[] column3daq = {73, 262, 450};
                columnX = column3daq;
                double[] row3daq = {135, 273, 410};
                rowY = row3daq;

            } else if (line.equals("4×4")) {
                // 4×4のラインを選択時の描画
                stampCount = 16;
                stampScale = 0.65f;
                labelOffsetX = 0.45;
                labelOffsetY = 0.85;
                // Four columns and four rows hold sixteen cells, at stamp scale 0.65.
                double[] column4daq = {60, 202, 342, 485};
                columnX = column4daq;
                double[] row4daq = {137, 259, 380, 505};
                rowY = row4daq;

            } else if (line.equals("5×2")) {
                // 5×2のラインを選択時の描画
                stampCount = 10;
                // The tables hold four columns and three rows, so the ten stamps fill rows of
                // four: index 9 lands in column 9 % 4 = 1, row 9 / 4 = 2.
                stampScale = 0.75;
                labelOffsetX = 0.45;
                labelOffsetY = 0.85;
                double[] column5daq = {52, 194, 334, 477};
                columnX = column5daq;
                double[] row5daq = {142, 282, 422};
                rowY = row5daq;

            } else if (line.equals("5×8")) {
                // 5×8のラインを選択時の描画
                stampCount = 40;
                // Forty cells use the five 5×5 columns and eight rows, so index 39 lands in column
                // 4, row 7.
                labelOffsetX = 0.3;
                labelOffsetY = 0.75;
                stampScale = 0.5;
                double[] column5daq = {58, 170, 285, 397, 508};
                columnX = column5daq;
                double[] row8daq = {135, 229, 320, 412, 505, 596, 688, 780};
                rowY = row8daq;

            } else if (line.equals("5×6")) {
                // 5×6のラインを選択時の描画
                stampCount = 30;
                // Thirty cells use five columns and six rows, with the same small-stamp scale and
                // label offsets as 5×5.
                labelOffsetX = 0.3;
                labelOffsetY = 0.75;
                stampScale = 0.5;
                double[] column5daq = {58, 170, 285, 397, 508};
                columnX = column5daq;
                double[] row6daq = {135, 229, 320, 412, 505, 596};
                rowY = row6daq;

            } else if (line.equals("5×10")) {
                // 5×10のラインを選択時の描画
                stampCount = 50;
                // Fifty cells need ten row entries; index 49 lands in column 4, row 9, at rowY
                // 964.
                labelOffsetX = 0.3;
                labelOffsetY = 0.75;
                stampScale = 0.5;
                double[] column5daq = {58, 170, 285, 397, 508};
                columnX = column5daq;
                double[] row10daq = {135, 229, 320, 412, 505, 596, 688, 780, 872, 964};
                rowY = row10daq;

            } else if (line.equals("4×3＋1")) {
                // 4×3+1のラインを選択時の描画
                stampCount = 13;
                // Thirteen cells reuse the 4×4 tables, so the last stamp, index 12, sits alone in
                // column 0 of row 3.
                stampScale = 0.65f;
                labelOffsetX = 0.45;
                labelOffsetY = 0.85;
                double[] column4daq = {60, 202, 342, 485};
                columnX = column4daq;
                double[] row4daq = {137, 259, 380, 505};
                rowY = row4daq;
            }
        } else {
            // 5×5のラインを選択時の描画
            stampCount = 25;
            // The default layout is five by five: twenty-five cells at stamp scale 0.5.
            labelOffsetX = 0.3;
            labelOffsetY = 0.75;
            stampScale = 0.5;
            double[] column5daq = {58, 170, 285, 397, 508};
            columnX = column5daq;
            double[] row5daq = {135, 229, 320, 412, 505};
            rowY = row5daq;
        }
    }

    /**
     * Returns the stamp id of the beacon whose number equals the integer after the first dot in
     * the code, or -1 when there is no dot or no beacon has that number. For example, "beacon.3"
     * looks up beacon number 3.
     */
    private int getStampCountForCode(String code) {
        if (code.indexOf(".") == -1) {
            return -1;
        }
        String[] parts = code.split("\\.");
        // The text after the first dot must be an integer, or Integer.valueOf throws.
        int beaconDisp = Integer.valueOf(parts[1]);
        RootActivityImpl root = (RootActivityImpl) rootActivity;
        List<BeaconStore.BeaconEntry> beacons = root.beaconData.getBeacons();
        for (BeaconStore.BeaconEntry e : beacons) {
            if (e.getNumber() == beaconDisp) {
                return e.getStamp().getId();
            }
        }
        return -1;
    }

    /**
     * Every header view is built inside one try block that only prints exceptions, so a failure
     * partway through leaves the views after it unbuilt and their fields null.
     */
    private void buildHeaderViews() {
        try {
            // The activity is taken from getActivity() here rather than from the field set in
            // onCreate.
            RootActivityImpl rootActivity = (RootActivityImpl) getActivity();

            // ScrollViewの取得
            ScrollView scrollView = (ScrollView) rootLayout.findViewById(R.id.scrollView1);
            FrameLayout stampFrame = (FrameLayout) scrollView.findViewById(R.id.stamp_frame);

            // 会員番号画像（ヘッダ部分）
            currentFrame = rootActivity.memberInfo.getFrameName();
            
            // 彩りフレーム指定
            String frame = rootActivity.memberInfo.getFrameName();
            // currentFrame keeps the raw frame name, which may be null; refreshStampsForFrame and
            // isCurrentFrame compare against it, and only the drawable lookup below falls back to
            // "regular".
            if (frame == null || frame.isEmpty() || frame.length() == 0) {
                frame = "regular";
            }
            int headerResId = rootActivity.stampCard.getCardDrawable(frame);
            Bitmap headerBmp = BitmapFactory.decodeResource(resources, headerResId);

            // The header is scaled by scaleFactor alone, not by stampScale.
            if (rootActivity.scaleFactor != 1) {
                headerBmp = BitmapUtils.resize(headerBmp,
                        headerBmp.getWidth() * rootActivity.scaleFactor,
                        headerBmp.getHeight() * rootActivity.scaleFactor);
            }
            // The scaled header height is the base that the counter and explanation positions are
            // computed from.
            float headerHeight = headerBmp.getHeight();
            float magnification = rootActivity.getLayoutRatio() * rootActivity.scaleFactor;
            // 会員番号背景画像
            if (headerImage == null) {
                // The header ImageView is reused when it already exists, so its field survives
                // calls.
                headerImage = new ImageView(getActivity());
            }
            headerImage.setImageBitmap(headerBmp);
            FrameLayout.LayoutParams headerParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            headerParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            // The header's top margin is 2.5% of the screen width.
            headerParams.topMargin = (int) (rootActivity.getScreenWidth() * 0.025);
            headerImage.setLayoutParams(headerParams);
            stampFrame.addView(headerImage);

            // 会員番号テキスト
            TextView memberText = new TextView(getActivity());
            // The member number is zero-padded to seven digits: 1234 becomes "0001234".
            memberText.setText(String.format("%1$07d", rootActivity.memberInfo.getMemberNumber()));
            memberText.setTextColor(Color.BLACK);
            memberText.setTextSize(16 * rootActivity.scaleFactor);
            FrameLayout.LayoutParams memberParams =
                    new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            memberParams.gravity = Gravity.TOP;
            // The member number sits at (466, 36) in layout units, scaled by magnification.
            memberParams.leftMargin = (int) (magnification * 466.0);
            memberParams.topMargin = (int) (magnification * 36.0);
            // マージン適用
            memberText.setLayoutParams(memberParams);
            stampFrame.addView(memberText);

            // スタンプカウント背景画像
            counterFrame = new FrameLayout(getActivity());
            // The counter frame is rebuilt on every call and is stored in the field that
            // applyFrame later reuses.
            counterFrame.setBackgroundResource(R.drawable.frame_border_stamp_black);

            // The counter's height is 8.8% of the screen width.
            FrameLayout.LayoutParams counterFrameParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, (int) (rootActivity.getScreenWidth() * 0.088));
            counterFrameParams.gravity = Gravity.TOP | Gravity.RIGHT;
            counterFrameParams.rightMargin = (int) (rootActivity.getScreenWidth() * 0.025);
            // The counter sits below the header, with a gap of 3% of the screen width.
            counterFrameParams.topMargin = (int) (headerHeight + (rootActivity.getScreenWidth() * 0.03));

            counterFrame.setLayoutParams(counterFrameParams);

            // スタンプカウント表示部分
            int stampCount = Integer.parseInt(rootActivity.quantityResult.getQuantity());

            // 「スタンプ数」文字列設定
            FrameLayout.LayoutParams titleParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.FILL_PARENT);
            titleParams.gravity = Gravity.LEFT;
            titleParams.leftMargin = (int) (rootActivity.getScreenWidth() * 0.03);
            // The title's right margin grows with the number of digits in the count so the number
            // fits beside it: under 10 uses 8.5% of the screen width, 10–99 uses 10.5%, and larger
            // counts use 14%. The local stampCount shadows the field, and a non-numeric quantity
            // makes parseInt throw into the outer catch.
            if (stampCount < 10) {
                titleParams.rightMargin = (int) (rootActivity.getScreenWidth() * 0.085);
            } else if (stampCount >= 10 && stampCount < 100) {
                titleParams.rightMargin = (int) (rootActivity.getScreenWidth() * 0.105);
            } else {
                titleParams.rightMargin = (int) (rootActivity.getScreenWidth() * 0.14);
            }

            TextView stampCountTitle = new TextView(getActivity());
            stampCountTitle.setText(R.string.stamp_count_text);
            stampCountTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            stampCountTitle.setTypeface(Typeface.DEFAULT_BOLD);
            stampCountTitle.setTextColor(Color.rgb(255, 255, 255));
            stampCountTitle.setGravity(Gravity.CENTER);
            stampCountTitle.setLayoutParams(titleParams);
            counterFrame.addView(stampCountTitle);

            // スタンプカウント数設定
            FrameLayout.LayoutParams countParams =
                    new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.FILL_PARENT);
            // The count is right-aligned inside the counter frame, with the title to its left.
            countParams.gravity = Gravity.RIGHT;
            countParams.rightMargin = (int) (rootActivity.getScreenWidth() * 0.03);

            countText = new TextView(getActivity());
            countText.setText(rootActivity.quantityResult.getQuantity());
            countText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 21);
            countText.setTypeface(Typeface.DEFAULT_BOLD);
            countText.setTextColor(Color.rgb(255, 255, 255));
            countText.setGravity(Gravity.CENTER);

            // マージン適用
            countText.setLayoutParams(countParams);

            // Both texts go into the counter frame before it is added to the stamp frame.
            counterFrame.addView(countText);

            // ヘッダービューに設定
            stampFrame.addView(counterFrame);

            // 説明レイアウト
            FrameLayout.LayoutParams explainParams =
                    new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
            explainParams.gravity = Gravity.TOP;
            // The explanation block starts below the header, 14% of the screen width further down.
            explainParams.topMargin = (int) headerHeight + (int)(rootActivity.getScreenWidth() * 0.14);

            explainLayout = new LinearLayout(getActivity());
            explainLayout.setOrientation(LinearLayout.VERTICAL);
            explainLayout.setLayoutParams(explainParams);

            // QRコード読み取りボタン
            if (rootActivity.appSettings.isQrStampOn()) {
                // QRコードボタン設定
                qrButton = new ImageButton(getActivity());
                qrButton.setImageResource(R.drawable.qrcode_reader_btn);
                qrButton.setBackground(null);
                qrButton.setScaleType(ImageButton.ScaleType.CENTER_INSIDE);
                // The QR button's click handler only logs a "move_qrcode" event.
                qrButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        logger.logTagged(tag, "move_qrcode", null);
                    }
                });
                LinearLayout.LayoutParams qrParams =
                        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                qrParams.gravity = Gravity.CENTER_HORIZONTAL;
                qrParams.leftMargin = (int)(rootActivity.scaleFactor * 30);
                qrParams.rightMargin = (int)(rootActivity.scaleFactor * 30);

                // ボタンの適用
                qrButton.setLayoutParams(qrParams);
                explainLayout.addView(qrButton);
            }            

            // 説明画面切り替え
            Bitmap explainBitmap = null;
            // The rank-up settings flag chooses which example image is shown.
            if (rootActivity.appSettings.isRankupStampOn()) {
                explainBitmap = BitmapFactory.decodeResource(resources, R.drawable.stamp_example_rankup);
            } else {
                explainBitmap = BitmapFactory.decodeResource(resources, R.drawable.stamp_example);
            }

            // The example image is scaled only by scaleFactor, like the header.
            if (rootActivity.scaleFactor != 1) {
                explainBitmap = BitmapUtils.resize(explainBitmap,
                        explainBitmap.getWidth() * rootActivity.scaleFactor,
                        explainBitmap.getHeight() * rootActivity.scaleFactor);
            }
            exampleImage = new ImageView(getActivity());
            exampleImage.setImageBitmap(explainBitmap);
            LinearLayout.LayoutParams exampleParams =
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            exampleParams.gravity = Gravity.CENTER_HORIZONTAL;
            // QRボタン無しの場合は上側となりが無いため、マージンを入れる
            if (!rootActivity.appSettings.isQrStampOn()) {
                // Without the QR button nothing sits above the example image, so a top margin is
                // added.
                exampleParams.topMargin = (int)(rootActivity.scaleFactor * 25);
            }
            exampleImage.setLayoutParams(exampleParams);
            explainLayout.addView(exampleImage);

            // The padding of the explanation text is 3.6% of the screen width.
            double roundSize = rootActivity.getScreenWidth() * 0.036;
            int paddingSize = (int) roundSize;

            if (explainText == null) {
                explainText = new TextView(getActivity());
            }
            // The explanation TextView is reused when it already exists; its text comes from the
            // sheet for the member's frame.
            explainText.setBackgroundResource(R.drawable.stamp_explain);
            explainText.setText(rootActivity.stampCard.getSheetExplain(rootActivity.memberInfo.getFrameName()));
            explainText.setTextColor(Color.RED);
            explainText.setTextSize(16 * rootActivity.scaleFactor);
            explainText.setPadding(paddingSize, paddingSize, paddingSize, paddingSize);

            // The explanation is 90.1% of the screen width wide.
            LinearLayout.LayoutParams explainTextParams =
                    new LinearLayout.LayoutParams(
                            (int) (rootActivity.getScreenWidth() * 0.901),
                            ViewGroup.LayoutParams.WRAP_CONTENT);
            explainTextParams.gravity = Gravity.CENTER_HORIZONTAL;

            explainTextParams.leftMargin = (int)(rootActivity.scaleFactor * 30);
            explainTextParams.rightMargin = (int)(rootActivity.scaleFactor * 30);

            // The bottom margin of 130 layout units leaves room below the explanation inside the
            // scroll frame.
            explainTextParams.bottomMargin = (int)(magnification * 130);
            explainText.setLayoutParams(explainTextParams);
            explainLayout.addView(explainText);

            // The explanation block is added after the header views, in the same stamp frame.
            stampFrame.addView(explainLayout);

            // 彩りフレーム指定
            if (currentFrame == null || currentFrame.length() == 0) {
                // topOffset is 0 for a missing, empty or "regular" frame and 9.05% of the screen
                // width for any other frame, so drawStamp must run after this point to place
                // stamps correctly.
                topOffset = 0;
            } else if (currentFrame.equals("regular")) {
                topOffset = 0;
            } else if (currentFrame.equals("bronze") || currentFrame.equals("gold")) {
                topOffset = (int) (rootActivity.getScreenWidth() * 0.0905);
            } else {
                topOffset = (int) (rootActivity.getScreenWidth() * 0.0905);
            }
        } catch (Exception e) {
            // The exception is only printed; the fragment carries on with whatever views were
            // built.
            e.printStackTrace();
        }
    }

    /**
     * Initialisation is attempted only while sdkInitialized is false; only the success callback
     * sets it, so a failed attempt is retried on the next call.
     */
    private void initEchoSdk() {
        // エコーSDKの初期化
        if (!sdkInitialized) {
            RootActivityImpl root = (RootActivityImpl) rootActivity;
            // The code from the app settings is passed to the touch-stamp SDK together with the
            // listener.
            com.echo.touch.StampConfig.init(getActivity(), root.appSettings.getNecCode(), false, false, new com.echo.touch.StampConfig.InitListener() {
                @Override
                public void onSuccess(String code, String message) {
                    sdkInitialized = true;
                }
                @Override
                public void onFailure(String code, String message) {
                    // A failure shows a short toast with the SDK's code and message.
                    Toast.makeText(
                            getActivity(), "Failed EchosSDK Initialization!\n[" + code + "] " + message,
                            Toast.LENGTH_SHORT).show();
                }
            }, 3000L);
        }
    }

    @Override
    public void onImageLoaded(Bitmap bmp, String dispNum) {
        // The "maintenance" key is not a stamp: a warning is logged and nothing is drawn.
        if (dispNum.equals("maintenance")) {
            rootActivity.logWarning(tag, "maintenance", (Object) null);
            return;
        } else if (bmp == null) {
            // A missing bitmap becomes the normal stamp drawable and is not cached, so a later
            // draw with an empty cache asks again only if no request key is pending.
            bmp = BitmapFactory.decodeResource(resources, R.drawable.stamp_normal);
        } else {
            // Keys that already name a cache entry ("StampPlus", "qr,…", "QR…") are saved as they
            // are; beacon keys arrive as bare numbers and are prefixed.
            if (dispNum.equals("StampPlus") || dispNum.startsWith("qr,") || dispNum.startsWith("QR")) {
                FileCache.saveBitmap(getActivity(), dispNum, bmp);
            } else {
                // For example, key "3" is cached as "beacon.3", the same code drawStamp looks up.
                FileCache.saveBitmap(getActivity(), "beacon." + dispNum, bmp);
            }           
            
        }

        // イメージ画像のサイズ指定
        if (rootActivity.scaleFactor != 1 || stampScale != 1) {
            // The cached copy stays at the downloaded size; only the bitmap passed on for display
            // is resized with the drawStamp formula.
            Bitmap defaultBmp = BitmapFactory.decodeResource(resources, R.drawable.stamp_normal);
            bmp = BitmapUtils.resize(bmp,
                    defaultBmp.getWidth() * rootActivity.scaleFactor * stampScale,
                    defaultBmp.getHeight() * rootActivity.scaleFactor * stampScale);
        }
        // 非同期で通信完了したBitmapを渡す
        updateStampImage(bmp, dispNum);
    }

    @Override
    public void onResult(String errorCode, boolean isMatching) {
        // ダイアログ取得
        String firstHead = getActivity().getString(R.string.dialog_error_title);
        // The default dialog is an error; it is replaced below when the stamp view is not yet
        // authorised.
        String secondHead = getActivity().getString(R.string.dialog_necstamp_authorize_error);
        String button = getActivity().getString(R.string.dialog_button_ok);

        //SDK準備中なら
        if (!authorized) {
            // Before authorisation every result only shows an "initialising" notice and is not
            // processed.
            firstHead = getActivity().getString(R.string.dialog_confirm_title);
            secondHead = getActivity().getString(R.string.dialog_necstamp_initializing);
            rootActivity.showAlert(firstHead, secondHead, button);
            return;
        }


        // "A001", "A002" and any code other than "0000" all show the same error dialog.
        if (errorCode.equals("A001")) {
            rootActivity.showAlert(firstHead, secondHead, button);
        } else if (errorCode.equals("A002")) {
            rootActivity.showAlert(firstHead, secondHead, button);
        } else if (errorCode.equals("0000")) {
            //ロガーに送信
            Bundle param = new Bundle();
            // Code "0000" only logs an event carrying the matching flag under "RESULT".
            param.putBoolean("RESULT", isMatching);
            logEventWith(tag, "nec_stamp_add", param);
        } else {
            rootActivity.showAlert(firstHead, secondHead, button);
        }
    }

    /**
     * スタンプ描画
     *
     * @param removeOld 先頭から全てのスタンプを描画するかどうか
     */
    public void refreshStamps(boolean removeOld) {
        // スタンプカードの描画
        String frame = null;
        // A missing or empty frame name is treated as "regular".
        if (((RootActivityImpl) rootActivity).memberInfo.getFrameName() == null ||
                ((RootActivityImpl) rootActivity).memberInfo.getFrameName().length() == 0) {
            frame = "regular";
        } else {
            frame = ((RootActivityImpl) rootActivity).memberInfo.getFrameName();
        }
        // The drawing itself is shared with callers that pass a frame explicitly.
        refreshStampsForFrame(removeOld, frame);
    }

    /**
     * スタンプ描画
     *
     * @param removeOld 先頭から全てのスタンプを描画するかどうか
     * @param frame     彩りフレーム
     */
    public void refreshStampsForFrame(boolean removeOld, String frame) {
        // currentFrame is set in buildHeaderViews, which run() calls; until then the header views
        // do not exist and run() draws the stamps itself. A frame change reapplies the grid and
        // header, and only then are the stamps drawn.
        if (currentFrame == null) {
            return;
        }
        // A changed frame re-grids and re-headers through applyFrame, which can change stampCount
        // before the loops below; with the same frame only the count text is refreshed.
        if (!currentFrame.equals(frame)) {
            currentFrame = frame;
            applyFrame(frame);
        } else {
            // スタンプ数表示
            countText.setText(((RootActivityImpl) rootActivity).quantityResult.getQuantity());
        }

        // スタンプカードの描画
        RootActivityImpl rootActivity = (RootActivityImpl) this.rootActivity;
        // スタンプ数
        int ac = rootActivity.stampCard.getAuthorCount();
        // 未読
        int unread = rootActivity.memberInfo.getSeenStampCount();

        // Without removeOld only stamps from the seen count upward are drawn; with it every earned
        // stamp is drawn from index 0. Both loops stop at the card's capacity and draw with
        // animation.
        if (!removeOld) {
            for (int i = unread; i < ac; i++) {
                if (i >= stampCount) {
                    break;
                }

                drawStamp(i, true);
            }
        } else {
            for (int i = 0; i < ac; i++) {
                if (i >= stampCount) {
                    break;
                }

                drawStamp(i, true);
            }
        }
        // The event is logged whenever some earned stamps are still unseen.
        if (ac != unread) {
            logEventDetail(tag, "unread_stamp_update");
        }
    }

    /**
     * 現在設定中フレームを比較
     */
    public boolean isCurrentFrame() {
        // Returns false if either the stored or the member's frame name is null or empty, and true
        // only when both are set and equal.
        if (currentFrame == null || currentFrame.length() == 0 ||
            ((RootActivityImpl) rootActivity).memberInfo.getFrameName() == null ||
            ((RootActivityImpl) rootActivity).memberInfo.getFrameName().length() == 0 ) {
            return false;
        } else 
        if (currentFrame.equals(((RootActivityImpl) rootActivity).memberInfo.getFrameName())) {
            return true;
        }

        return false;
    }

    /**
     * Allows or stops stamping on the touch-stamp view (the activity stops it while a timed
     * stamp lock runs).
     */
    public void setStampEnabled(boolean enabled) {
        if (necStampView != null) necStampView.setInputStamp(enabled);
    }

    public void removeStampViews() {
        ScrollView scrollView = (ScrollView) rootLayout.findViewById(R.id.scrollView1);
        FrameLayout stampFrame = (FrameLayout) scrollView.findViewById(R.id.stamp_frame);
        // The loop uses the current stampCount, so it must run before a grid change lowers it;
        // run() removes the old views before calling applyFrame.
        for (int i = 0; i < stampCount; i++) {
            ImageView deleteView =
                    (ImageView) rootLayout.findViewWithTag("STAMP_" + String.valueOf(i));
            TextView deleteText =
                    (TextView) rootLayout.findViewWithTag("STAMP_TEXT_" + String.valueOf(i));
            // The label is removed only together with its stamp image.
            if (deleteView != null) {
                stampFrame.removeView(deleteView);
                stampFrame.removeView(deleteText);
            }
        }
    }

    /**
     * Re-grids for the frame and updates the existing header, counter and explanation views, so
     * buildHeaderViews must have created them first.
     */
    public void applyFrame(String frame) {
        // 用紙サイズに応じた横、縦の表示数
        setGridForSize(frame);

        // 彩りフレームの画像
        RootActivityImpl root = (RootActivityImpl) rootActivity;
        // The header drawable is looked up by the frame passed in, with no fallback to "regular".
        int headerResId = root.stampCard.getCardDrawable(frame);
        Bitmap headerBmp = BitmapFactory.decodeResource(resources, headerResId);

        if (rootActivity.scaleFactor != 1) {
            headerBmp = BitmapUtils.resize(headerBmp,
                    headerBmp.getWidth() * rootActivity.scaleFactor,
                    headerBmp.getHeight() * rootActivity.scaleFactor);
        }
        // The new header height moves the counter and the explanation block.
        float headerHeight = headerBmp.getHeight();
        float headerWidth = rootActivity.getLayoutRatio() * rootActivity.scaleFactor;
        float magnification = rootActivity.scaleFactor;

        headerImage.setImageBitmap(headerBmp);

        // The counter's top margin is recomputed from the new header height.
        FrameLayout.LayoutParams counterFrameParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        counterFrameParams.gravity = Gravity.TOP | Gravity.RIGHT;
        counterFrameParams.rightMargin = (int) (rootActivity.getScreenWidth() * 0.025);
        counterFrameParams.topMargin = (int) (headerHeight + (rootActivity.getScreenWidth() * 0.03));
        counterFrame.setLayoutParams(counterFrameParams);

        // スタンプ数表示
        countText.setText(((RootActivityImpl) rootActivity).quantityResult.getQuantity());

        // スタンプ説明表示
        explainText.setText(((RootActivityImpl) rootActivity).stampCard.getSheetExplain(frame));

        // The explanation block is placed again below the header, at 90.1% of the screen width.
        FrameLayout.LayoutParams explainTextParams = new FrameLayout.LayoutParams(
                (int) (rootActivity.getScreenWidth() * 0.901),
                ViewGroup.LayoutParams.WRAP_CONTENT);
        explainTextParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;

        explainTextParams.topMargin = (int) headerHeight + (int) (rootActivity.getScreenWidth() * 0.14);
        explainLayout.setLayoutParams(explainTextParams);

        // 彩りフレーム指定
        if (frame == null || frame.length() == 0) {
            // topOffset follows the same rule as buildHeaderViews, so stamps drawn afterwards use
            // the new frame's offset.
            topOffset = 0;
        } else if (frame.equals("regular")) {
            topOffset = 0;
        } else if (frame.equals("bronze") || frame.equals("gold")) {
            topOffset = (int) (rootActivity.getScreenWidth() * 0.0905);
        } else {
            topOffset = (int) (rootActivity.getScreenWidth() * 0.0905);
        }
    }

    @Override
    public void onStateChanged(boolean isAuthorized) {
        // The stored state decides whether onResult processes results or only shows the
        // initialising notice.
        authorized = isAuthorized;
        if (!authorized) {
            String title = getActivity().getString(R.string.dialog_necstamp_init_error);
            String message = getActivity().getString(R.string.dialog_necstamp_authorize_error);
            String button = getActivity().getString(R.string.dialog_button_ok);
            rootActivity.showAlert(title, message, button);
        }
    }

    // ----------ApplicationLifeサイクル----------

    /**
     * フラグメント生成イベント
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The tag is used by every logging call in this fragment.
        tag = "StampFragment";
        rootActivity = (RootActivityImpl) getActivity();
        resources = getActivity().getResources();

        // The loader's results come back through onImageLoaded, because the fragment registers
        // itself as the callback.
        stampClient = new ImageLoader(getActivity());
        // 画像読み込みスタンプ画像取得用コールバックの設定
        stampClient.setCallback(this);

        // The progress indicator stays up until the delayed task in run() hides it.
        rootActivity.setProgressVisible(true);
    }

    /**
     * ビュー生成
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated layout is kept in a field across view re-creation; on reuse it is detached
        // from its old parent, since a view can have only one parent. Each call, first or not,
        // starts a new delayed drawing thread.
        if (rootLayout != null) {
            // 既に生成済みのビューを処理
            ViewGroup existingParent = (ViewGroup) rootLayout.getParent();
            if (existingParent != null) {
                existingParent.removeView(rootLayout);
            }
        } else {
            // The layout is inflated without a parent, and the fragment adds it to the container
            // through its return value.
            rootLayout = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_stamp, null);
            rootLayout.setBackgroundResource(R.drawable.base_wood_bg);

            // initGrid runs before any drawing so that stampCount and the tables are ready for
            // run().
            initGrid();

            // NECスタンプの認証処理
            necStampView = (NECStampView) rootLayout.findViewById(R.id.necView);
            RootActivityImpl root = (RootActivityImpl) rootActivity;
            // Stamp input on the touch-stamp view is enabled only when the settings flag is on.
            necStampView.setInputStamp(root.appSettings.isNecFlag());

            if (root.appSettings.isNecFlag()) {
                // The default display's metrics are passed to the touch-stamp view.
                DisplayMetrics outMetrics = new DisplayMetrics();
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
                com.echo.touch.TouchStampView touchStampView = necStampView;
                touchStampView.setDisplayMetrics(outMetrics);
                necStampView.setForwardTouch(false);
                touchStampView.setCenterEnabled(true);
                necStampView.setLockSecond(false);
                // start returns the initial authorisation state; onStateChanged updates it later.
                authorized = necStampView.start(getActivity(), this);
            }
        }

        // 遅延描画用スレッド開始
        new Thread(this).start();

        return rootLayout;
    }

    /**
     * フラグメントの終了イベント
     */
    @Override
    public void onPause() {
        // The SDK shutdown is called only while sdkInitialized is still false; the flag is not
        // changed here.
        if (!sdkInitialized) {
            com.echo.touch.StampConfig.shutdown();
        }

        super.onPause();

        // The activity is told that the stamp screen is no longer in front.
        if (rootActivity != null) {
            ((RootActivityImpl) rootActivity).stampScreenActive = false;
        }
    }

    /**
     * フラグメントの再開処理
     */
    @Override
    public void onResume() {
        super.onResume();

        if (rootActivity != null) {
            // A pending call flag in the activity is cleared whenever this screen resumes.
            rootActivity.clearCallPending();

            rootActivity.stampScreenActive = true;

            rootActivity.currentDrawerSlot = 2;

            // The header bar's left and right modes and click listeners are set for this screen.
            if (rootActivity.headerBar != null) {
                rootActivity.headerBar.setLeftMode(0);
                rootActivity.headerBar.setLeftClickListener(0);
                rootActivity.headerBar.setRightMode(2);
                rootActivity.headerBar.setRightClickListener(2);
            }

            if (rootActivity.footerBar != null) {
                rootActivity.footerBar.updateMenu();
                rootActivity.setMainVisible(true);
            }

            // On API 23 and later, READ_PHONE_STATE must be granted before the SDK is initialised;
            // while it is missing, a request is made instead and the SDK is left uninitialised.
            if (((RootActivityImpl) rootActivity).appSettings.isNecFlag()) {
                // Android6.0以降の場合
                if (Integer.valueOf(Build.VERSION.SDK_INT) >= 23){
                    String[] permissions = new String[] {Manifest.permission.READ_PHONE_STATE};
                    if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                        //許可が必要か確認する
                        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_PHONE_STATE) ||
                                !permissionRequested) {
                            // The flag limits the request to once per start unless the platform
                            // says a rationale should be shown; 1002 is the request code.
                            permissionRequested = true;
                            ActivityCompat.requestPermissions(
                                    getActivity(),
                                    permissions,
                                    1002);
                        }
                    } else {
                        initEchoSdk();
                    }
                } else {
                    // Below API 23 the permission is granted at install time, so the SDK is
                    // initialised directly.
                    initEchoSdk();
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Clearing the flag lets each new start ask for the permission once more.
        permissionRequested = false;
    }

    // ----------遅延実行処理----------

    /**
     * 遅延実行処理
     */
    @Override
    public void run() {
        // The delay runs on the background thread, and all view work is then posted to the main
        // looper; any exception, including an interrupted sleep, is only printed.
        try {
            Thread.sleep(400);

            Handler handler = null;
            handler = new Handler(Looper.getMainLooper());
            // UIスレッドでUIを操作する
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // On the first pass the header views are built; on a reused layout a changed
                    // frame removes the old stamps under the old grid and re-applies the frame,
                    // and an unchanged frame only refreshes the explanation.
                    if (explainText == null || headerImage == null) {
                        buildHeaderViews();
                    } else {
                        if (isCurrentFrame() == false) {
                            // currentFrame is updated before removeStampViews runs, but stampCount
                            // still holds the old grid until applyFrame is called.
                            currentFrame = ((RootActivityImpl) rootActivity).memberInfo.getFrameName();
                            removeStampViews();
                            applyFrame(((RootActivityImpl) rootActivity).memberInfo.getFrameName());
                        } else {
                            explainText.setText(((RootActivityImpl) rootActivity).stampCard.getSheetExplain(
                                    ((RootActivityImpl) rootActivity).memberInfo.getFrameName()));
                        }

                        // スタンプ数表示
                        countText.setText(((RootActivityImpl) rootActivity).quantityResult.getQuantity());
                    }

                    // スタンプカードのローディングを終了
                    rootActivity.setProgressVisible(false);

                    // The screen is tracked only while the fragment is still attached to an
                    // activity.
                    if (getActivity() != null &&
                            getActivity().getString(R.string.ga_stamp) != null) {
                        // Google Analyticsへの送信
                        rootActivity.trackScreen(getActivity().getString(R.string.ga_stamp));
                    }

                    // スタンプカードの描画
                    RootActivityImpl rootActivity = (RootActivityImpl) StampFragment.this.rootActivity;

                    // スタンプ数
                    int ac = rootActivity.stampCard.getAuthorCount();
                    // 未読
                    int unread = rootActivity.memberInfo.getSeenStampCount();

                    // Only stamps without an existing view are drawn, so a reused layout keeps its
                    // drawn stamps without duplicating them. For example, with 3 seen, 5 earned
                    // and 25 cells, indices 0–2 appear at once and 3–4 animate.
                    for (int i = 0; i < ac; i++) {
                        ImageView imageView = (ImageView) rootLayout.findViewWithTag("STAMP_" + String.valueOf(i));
                        if (imageView == null) {
                            // スタンプ数に達している場合は終了
                            if (i >= stampCount) {
                                break;
                            }
                            // 新しいスタンプと最後のスタンプはアニメーションする
                            if (i == (stampCount - 1) || i >= unread) {
                                drawStamp(i, true);
                            } else {
                                drawStamp(i, false);
                            }
                        }
                    }
                    // The unseen-stamp event is logged whenever the earned count differs from the
                    // seen count.
                    if (ac != unread) {
                        logEventDetail(tag, "unread_stamp_update");
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
