/*
 * Builds a full-screen point-card dialog showing a background image scaled to the screen, a Code
 * 128 barcode of an app-settings prefix plus the zero-padded member number, the same digits as
 * text, and a close button. onCreate builds the Dialog, sets its window flags, inflates the
 * layout, raises the activity's dialog-showing flag, then calls buildDialogContent to add the
 * views. onCreateDialog only returns that prebuilt Dialog, so it depends on onCreate having run.
 * The flag goes back to 0 through the close button or onCancel. createBarcodeBitmap does the
 * encoding with ZXing, and chooseEncoding picks a charset name.
 */
package jp.gartador.deucehair.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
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
import java.util.Map;

import jp.gartador.deucehair.R;
import jp.gartador.deucehair.RootActivityImpl;
import jp.gartador.deucehair.common.method.BitmapUtils;

/**
 * ポイントダイアログ
 */
public class PointDialogFragment extends DialogFragment {

	// アクティビティ
	private RootActivityImpl activity;
	/**
	 * Created in onCreate and returned as-is by onCreateDialog; the click listener dismisses it.
	 */
	private Dialog dialog; // ダイアログ
	Resources resources;

	int screenWidth;		// 画面幅
	private FrameLayout pointDialogLayout;
	int pendingCount = 0;

	/**
	 * バーコードの生成
	 *
	 * @param $text : バーコード値
	 * @param $format : バーコードのフォーマット
	 * @param $width : バーコードの幅
	 * @param $height : バーコードの高さ
	 *
	 * @return バーコード画像データ
	 */
	private Bitmap createBarcodeBitmap(
			String $text,
			BarcodeFormat $format,
			int $width,
			int $height
	) throws WriterException {
		// A null result is not an error for the caller: buildDialogContent then gives the barcode
		// view a zero size.
		if ( $text == null ) {
			return null; // テキスト無し
		}

		String characterSet = chooseEncoding( $text );
		Map<EncodeHintType, Object> hints = null;
		if ( characterSet != null ) {
			hints = new EnumMap<EncodeHintType, Object>( EncodeHintType.class );
			hints.put( EncodeHintType.CHARACTER_SET, characterSet );
		}

		MultiFormatWriter writer = new MultiFormatWriter();
		BitMatrix byteMatrix = null;
		try {
			// Only IllegalArgumentException is turned into null here; a WriterException propagates
			// to the caller, which catches it.
			byteMatrix = writer.encode( $text, $format, $width, $height );
		} catch ( IllegalArgumentException $e ) {
			return null; // エンコード不可
		}

		int width = byteMatrix.getWidth();
		int height = byteMatrix.getHeight();
		// Pixels are packed row by row, so module (x, y) lands at index y * width + x; e.g. width
		// 300, (5, 2) is index 605. Set modules become black, the rest white.
		int[] pixels = new int[width * height];
		for ( int y = 0; y < height; y++ ) {
			int offset = y * width;
			for ( int x = 0; x < width; x++ ) {
				pixels[offset + x] = byteMatrix.get( x, y ) ? Color.BLACK : Color.WHITE;
			}
		}
		Bitmap barcodeBitmap = Bitmap.createBitmap( width, height, Bitmap.Config.ARGB_8888 );
		// Stride equals width because the rows were packed with no padding.
		barcodeBitmap.setPixels( pixels, 0, width, 0, 0, width, height );

		return barcodeBitmap;
	}

	/**
	 * エンコード確認
	 *
	 * @param $contents : 対象のテキスト
	 *
	 * @return エンコード形式名
	 */
	private static String chooseEncoding(
			CharSequence $contents
	) {
		String encoding = null;
		boolean isMultibyte = false;
		// Stops at the first character above 0xFF, beyond single-byte range; "ABC" or an empty
		// string yields null, while any kanji yields "UTF-8".
		for ( int i = 0; i < $contents.length(); i++ ) {
			if ( $contents.charAt( i ) > 0xFF ) {
				isMultibyte = true;
				break;
			}
		}
		if ( isMultibyte ) {
			encoding = "UTF-8";
		}
		return encoding;
	}

	/**
	 * フラグメントのインスタンス作成
	 */
	public static PointDialogFragment newInstance() {
		// No arguments bundle is set; everything the dialog needs is read from the activity and
		// static settings in onCreate.
		PointDialogFragment f = new PointDialogFragment();

		return f;
	}

	/**
	 * ポイントダイアログの内容
	 */
	private void buildDialogContent() {

		// ポイントダイアログ
		pointDialogLayout = (FrameLayout)dialog.findViewById( R.id.point_dialog_fragment );

		// ポイントダイアログ背景
		ScrollView sv = (ScrollView)dialog.findViewById( R.id.scrollView1 );
		FrameLayout pointPopupFrame = (FrameLayout)sv.findViewById( R.id.layout_dialog_frame );
		RelativeLayout popupBaseLayout = new RelativeLayout( getActivity() );
		popupBaseLayout.setLayoutParams(new RelativeLayout.LayoutParams(
				(int)activity.getScreenWidth(),
				(int)activity.getScreenHeight()));

		// Alpha 204 of 255 makes a white overlay about 80 percent opaque, sized to the full screen
		// behind the popup.
		popupBaseLayout.setBackgroundColor(Color.argb(204, 255, 255, 255)); // 背景指定
		pointPopupFrame.addView( popupBaseLayout );

		// ポイントポップアップ枠
		FrameLayout pointPopup = new FrameLayout( getContext() );
		FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,	// 幅
				FrameLayout.LayoutParams.WRAP_CONTENT );	// 高さ
		fl.gravity = Gravity.CENTER;
		pointPopup.setLayoutParams( fl );

		// ポイントライセンスの背景
		Bitmap image_point = BitmapFactory
				.decodeResource( resources, R.drawable.point_popup );

		// 論理幅ごとのポップアップ画像の基準幅
		int imageWidth = (int)activity.getScreenWidth(); // 画像の幅
		// Exact float comparison picks a reference width; any other screen width keeps imageWidth
		// equal to it, so scale is 1 and no resize happens. E.g. 1440 gives 1440 / 1240 ≈ 1.161,
		// 480 gives 480 / 540 ≈ 0.889, 768 gives 1.
		if ( activity.getScreenWidth() == 480.0F )
		{
			imageWidth = 540;
		} else if ( activity.getScreenWidth() == 768.0F )
		{
			imageWidth = 768;
		} else if ( activity.getScreenWidth() == 1440.0F )
		{
			imageWidth = 1240;
		}

		float scale = activity.getScreenWidth() / (float)imageWidth;
		if ( scale != 1 ) {
			// The scaled size is also divided by the display density (getScaleY), because
			// decodeResource returns a bitmap already scaled to the device density.
			image_point = BitmapUtils.resizeBitmap(
					image_point,
					image_point.getWidth() * scale / activity.getScaleY(),
					image_point.getHeight() * scale / activity.getScaleY() );
		}

		ImageView pointImage = new ImageView( getActivity() ); // レイアウトにImageViewを置く
		fl = new FrameLayout.LayoutParams(
				image_point.getWidth(),	// 幅
				image_point.getHeight() );	// 高さ

		// 15dp is converted to pixels for the current density, e.g. density 3.0 gives 45px; top,
		// left and right margins all use this value.
		int margin = (int)TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 15, getResources()
						.getDisplayMetrics() );
		fl.topMargin = margin;
		int margin2 = (int)TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 15, getResources()
						.getDisplayMetrics() );
		fl.leftMargin = margin2;
		int margin3 = (int)TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 15, getResources()
						.getDisplayMetrics() );
		fl.rightMargin = margin3;
		pointImage.setLayoutParams( fl );
		pointImage.setImageBitmap( image_point );
		pointPopup.addView( pointImage );

		// ポイントバーコード生成
		String pointBarcode = String.format( "%1$07d", RootActivityImpl.memberInfo.getMemberNumber() );
		pointBarcode = RootActivityImpl.appSettings.getPointNumber() + pointBarcode;
		Bitmap bitmap = null;
		ImageView PointImage = new ImageView( getActivity() );
		try {
			// Barcode is 60 percent wide and 18 percent high relative to screen width; e.g. 1080
			// gives 648 by 194 pixels after truncation.
			bitmap = createBarcodeBitmap(
					pointBarcode, BarcodeFormat.CODE_128,	// Code 128
					(int)(activity.getScreenWidth() * 0.6), // 幅
					(int)(activity.getScreenWidth() * 0.18) ); // 高さ

			PointImage.setImageBitmap( bitmap );
		} catch ( WriterException $e ) {
			$e.printStackTrace();
		}

		// bitmap is null if createBarcodeBitmap returned null or threw WriterException, and
		// the barcode view then gets a zero size.
		fl = new FrameLayout.LayoutParams( bitmap != null ? bitmap.getWidth() : 0, // 幅
				bitmap != null ? bitmap.getHeight() : 0 ); // 高さ
		fl.gravity = Gravity.CENTER; // 中央寄せ
		// Offsets scale with screen width: barcode at 10 percent, number text at 23 percent, e.g.
		// 108 and 248 pixels on a 1080-wide screen.
		fl.topMargin = (int)(activity.getScreenWidth() * 0.1); // 位置
		PointImage.setLayoutParams( fl );
		pointPopup.addView( PointImage );

		// ポイントコード数字
		TextView barCodeNumber = new TextView( getActivity() );
		barCodeNumber.setTextColor( Color.parseColor( "#000000" ) ); // 文字色
		barCodeNumber.setText( pointBarcode );

		fl = new FrameLayout.LayoutParams( FrameLayout.LayoutParams.WRAP_CONTENT, // 幅
				FrameLayout.LayoutParams.WRAP_CONTENT ); // 高さ
		fl.gravity = Gravity.CENTER; // 中央寄せ
		fl.topMargin = (int)(activity.getScreenWidth() * 0.23); // 文字位置
		barCodeNumber.setLayoutParams( fl );
		pointPopup.addView( barCodeNumber );

		Bitmap image_close = BitmapFactory
				.decodeResource( resources, R.drawable.pop_close );
		// The close icon uses the activity's scaleFactor directly, unlike the background image,
		// which uses the width ratio divided by getScaleY.
		if ( activity.scaleFactor != 1 ) {
			image_close = BitmapUtils
					.resizeBitmap(
							image_close,
							image_close.getWidth() * activity.scaleFactor,
							image_close.getHeight() * activity.scaleFactor );
		}
		ImageView viewCloseButton = new ImageView( getActivity() );
		viewCloseButton.setImageBitmap( image_close );
		fl = new FrameLayout.LayoutParams(
				image_close.getWidth(), // 幅
				image_close.getHeight() ); // 高さ
		// With no vertical gravity given, the button sits in the top-right corner of the popup
		// frame.
		fl.gravity = Gravity.RIGHT; // 右寄せ
		viewCloseButton.setLayoutParams( fl );
		viewCloseButton.setOnClickListener( new View.OnClickListener() {

			@Override
			public void onClick(
					View $v
			) {
				// The dialog-showing flag is reset to 0 here and in onCancel, matching the 1 set in onCreate.
				dialog.dismiss();
				activity.setDialogShowing( 0 );
			}
		} );
		pointPopup.addView( viewCloseButton );

		// Added after the overlay, so the popup is drawn on top of it.
		pointPopupFrame.addView( pointPopup );
	}

	@Override
	public void onCreate(
			Bundle $savedInstanceState
	) {
		super.onCreate( $savedInstanceState );
		activity = (RootActivityImpl)getActivity(); // アクティビティの取得
		resources = getActivity().getResources();

		//ダイアログの枠を作成
		dialog = new Dialog(
				getActivity(), // アクティビティのコンテキスト
				android.R.style.Theme_Black_NoTitleBar_Fullscreen ); // Fullscreen

		// requestFeature must run before setContentView below, or Android throws an
		// AndroidRuntimeException.
		dialog.getWindow().requestFeature( Window.FEATURE_NO_TITLE ); // タイトルを表示させない
		dialog.getWindow()
				.setFlags(
						WindowManager.LayoutParams.FLAG_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN ); // ステータスバーを消す
		// ロック画面上での表示・画面点灯・画面常時点灯
		dialog.getWindow()
				.addFlags(
						WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
								| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
								| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
								| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD );
		// A fully transparent background leaves only the inflated layout visible.
		dialog.getWindow().setBackgroundDrawable(
				new ColorDrawable( 0 ) );
		// Must precede buildDialogContent, whose findViewById calls need this layout already
		// inflated.
		dialog.setContentView( R.layout.dialog_point_layout );

		// 画面サイズを取得する
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		screenWidth = metrics.widthPixels;

		// ダイアログ表示中フラグを立てる
		activity.setDialogShowing( 1 );

		// ダイアログ表示準備
		buildDialogContent();
	}

	@Override
	public void onCancel(
			DialogInterface $dialog
	) {
		super.onCancel( $dialog );
		// Covers back-press or outside-touch cancel; dismiss from the close button does not reach
		// onCancel, so that path resets the flag itself.
		activity.setDialogShowing( 0 );
	}

	@Override
	public Dialog onCreateDialog(
			Bundle $savedInstanceState
	) {
		// Hands back the Dialog built in onCreate instead of creating a new one; it is null if
		// onCreate has not run.
		return dialog;
	}

}
