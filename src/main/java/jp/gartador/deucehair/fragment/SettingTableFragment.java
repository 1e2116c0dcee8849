/*
 * Builds a scrollable settings table that shows either a FAQ list or a how-to list, chosen by the
 * SETTING_ID argument read in onCreate: 0 gives the FAQ and any other value gives the how-to list.
 * onCreateView inflates the root layout once and starts a thread whose only job is to post the
 * build onto the main looper, so the build runs on the UI thread after the view has been returned.
 * The build places the header image first, because its height becomes the top margin of the cell
 * list, then adds the section label and the section's SettingCell rows, chained with BELOW rules.
 * Title rows toggle the visibility of the row tagged one higher and flip their arrow, and the
 * progress indicator shown in onCreate is hidden when the build ends.
 */
package jp.gartador.deucehair.fragment;

import android.content.Context;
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
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import jp.gartador.deucehair.R;
import jp.gartador.deucehair.RootActivityImpl;
import jp.gartador.deucehair.common.base.LoggingFragment;
import jp.gartador.deucehair.common.method.BitmapUtils;

// 設定テーブル画面 Fragment
public class SettingTableFragment extends LoggingFragment implements Runnable
{
	/**
	 * Inflated once in onCreateView and reused on later calls; onDestroy empties and nulls it, and
	 * the posted build checks for null so it does nothing after destruction.
	 */
	RelativeLayout rootLayout;
	/**
	 * Host activity, cast in onCreate; its scaleFactor, getLayoutRatio and getScreenWidth set
	 * every size in this class, and onResume configures its header and footer bars.
	 */
	RootActivityImpl activity;
	
	/**
	 * Set in onCreate before any build runs; the section switch statements fall back to their
	 * inline text only when this is still null.
	 */
	Resources resources;
	
	boolean initialized = false;
	
	// 設定画面ID（0:よくある質問 それ以外:使い方）
	int settingId = 0;
	
	// ヘッダー画像高さ
	int headerHeight = 0;
	
	/** Fragment初期生成 **/
    public void onCreate(Bundle savedInstanceState)
    {
        // Requires a non-null arguments Bundle; if the SETTING_ID key is missing, getInt returns 0
        // and the FAQ list is built.
        super.onCreate(savedInstanceState);
        
        // Fragment名設定
        tag = "SettingTableFragment";
        
        // 設定画面ID
        settingId = getArguments().getInt("SETTING_ID");
        
        // 初期化
        activity = (RootActivityImpl)getActivity();
        resources = getActivity().getResources();
        // Shown here and hidden only at the end of the posted build in run, so it stays visible
        // until the rows are in place.
        activity.setProgressVisible(true);
    }
    
	/** Viewを作成して返却する **/
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// RootViewが既に存在する場合（親Viewが存在する場合）は親ViewからRemoveしてRootViewを返却する
		if(rootLayout != null)
		{
			// When onCreateView runs again while rootLayout is kept, the layout still has its
			// previous parent; it is detached first because Android refuses to add a view that
			// already has a parent.
			ViewGroup parent = (ViewGroup)rootLayout.getParent();
			if(parent != null)
				parent.removeView(rootLayout);
			
			// Returning here skips the build, so the header and rows are created only once for
			// each rootLayout.
			return rootLayout;
		}
		
		// RootView作成
		if(rootLayout == null)
		{
			// Inflated with a null root, so the container applies the root's layout params when it
			// adds the view; the thread started below only hands run's UI work to the main looper.
			rootLayout = (RelativeLayout)getActivity().getLayoutInflater().inflate(R.layout.fragment_setting_table, null);
			
			// 背景設定
			rootLayout.setBackgroundColor(Color.parseColor("#f3f0ea"));
			
			// 生成処理開始
			new Thread(this).start();
		}
		
		return rootLayout;
	}
		
	/** 終了時に呼び出すメソッド。Viewの関連付けを解除する **/
    @Override
    public void onDestroy()
    {
    	// ViewとFragmentの関連付け解除
    	if(rootLayout != null)
    	{
    		// Removing the children and dropping the reference makes the posted build in run see
    		// null and return if it runs after destruction.
    		rootLayout.removeAllViews();
    		rootLayout = null;
    	}
    	
        super.onDestroy();
    }
    
	/** 画面復帰時の処理 **/
	@Override
	public void onResume()
	{	
		super.onResume();
		
		if(activity != null)
		{
			// Pending-call state is cleared on every resume, whether or not the bars exist.
			activity.clearCallPending();
			
			// フッタアイコン表示処理
			if(activity.headerBar != null)
			{
				// The left and right header buttons each get a mode and a click listener set with
				// the same value.
				activity.headerBar.setLeftMode(1);
				activity.headerBar.setLeftClickListener(1);
				
				activity.headerBar.setRightMode(2);
				activity.headerBar.setRightClickListener(2);
			}
			
			// ヘッダアイコン表示処理
			if(activity.footerBar != null)
			{
				// The footer tab is selected whenever the footer bar exists, and the pending state
				// is cleared again after that selection.
				activity.footerBar.selectTab(4);
				
				activity.clearCallPending();
			}
		}
	}
	
	/** 生成処理用スレッド Runnable 実装 **/
	public void run()
	{
		// 生成時の処理をUIスレッドで実行する
		try
		{
			// メインスレッドのHandlerを取得
			Handler handler = new Handler(Looper.getMainLooper());
			// UIスレッド内で処理する
			handler.post(
				new Runnable()
				{
					// UIスレッド用 Runnable 実装
					public void run()
					{
						// 画面が既に破棄されている場合は何もしない
						if(rootLayout == null || getActivity() == null)
							return;
						
						// ヘッダ画像配置処理
						addHeaderImage();
						
						// The header is placed first because addHeaderImage stores headerHeight,
						// which both section builders use as the list's top margin; settingId 0
						// selects the FAQ and any other value selects the how-to list.
						if(settingId == 0)
						{
							// よくある質問の配置処理
							addFaqSection();
						}
						else
						{
							// 使い方の配置処理
							addHowtoSection();
						}
						
						// Loading非表示
						activity.setProgressVisible(false);
					}
				}
			);
		}
		catch(Exception e)
		{
			// Only exceptions raised while creating the Handler or posting are caught here; an
			// exception inside the posted Runnable happens later on the main thread, outside this
			// block.
			e.printStackTrace();
		}
	}
	
	/** ヘッダー画像配置処理 **/
	private void addHeaderImage()
	{
		// 親ViewのScrollViewを取得
		ScrollView scrollView = (ScrollView)rootLayout.findViewById(R.id.scrollView1);
		// ScrollView内の設定リストFrameLayoutを取得
		FrameLayout settingLayout = (FrameLayout)scrollView.findViewById(R.id.setting_table_frame);
		
		// ヘッダー画像を取得
		Bitmap headerImage = BitmapFactory.decodeResource(resources, R.drawable.setting_table_header_img);
		
		// 倍率が1以外の場合はリサイズ
		if(activity.scaleFactor != 1)
			headerImage = BitmapUtils.resize(headerImage,
				(headerImage.getWidth() * activity.scaleFactor), (headerImage.getHeight() * activity.scaleFactor));
		
		// ヘッダー画像を配置
		ImageView headerView = new ImageView(getActivity());
		// The bitmap has already been resized when scaleFactor is not 1, with both sides
		// multiplied; for example, a 640x200 image with factor 1.5 is requested at 960x300.
		headerView.setImageBitmap(headerImage);
		// The height after any resize is kept in headerHeight and becomes the list's top margin,
		// so this must run before either section builder.
		rootLayout.addView(headerView);
		
		// ヘッダー画像の高さを保持（セル位置調整用）
		headerHeight = headerImage.getHeight();
	}
	
	/** よくある質問の配置処理 **/
	private void addFaqSection()
	{
		// 親ViewのScrollViewを取得
		ScrollView scrollView = (ScrollView)rootLayout.findViewById(R.id.scrollView1);
		// ScrollView内の設定リストFrameLayoutを取得
		FrameLayout settingLayout = (FrameLayout)scrollView.findViewById(R.id.setting_table_frame);
		
		// レイアウト用の倍率取得
		float scale = activity.getLayoutRatio() * activity.scaleFactor;
		
		// よくある質問テキストラベルの配置処理
		// ヘッダ画像下に配置する
		int labelMargin = BitmapUtils.dpToPx(getActivity(), 80);
		// よくある質問テキストラベル作成
		String faqStr = resources.getString(R.string.setting_table_faq);
		// The label goes on rootLayout with an 80dp top margin and a left margin of 22 × scale,
		// where scale is layout ratio times scaleFactor; for example, 1.0 × 1.5 gives 33 px.
		TextView faqLabel = new TextView(getActivity());
		faqLabel.setTextColor(Color.parseColor("#41413f"));
		faqLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
		faqLabel.setTypeface(null, Typeface.BOLD);
		faqLabel.setText(faqStr);
		
		RelativeLayout.LayoutParams labelParam = 
			new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        labelParam.topMargin = labelMargin;
		labelParam.leftMargin = (int)(22 * scale);
        faqLabel.setLayoutParams(labelParam);
		rootLayout.addView(faqLabel);		
		
		// 設定リスト配置
		// セルを並べるRelativeLayoutを作成
		RelativeLayout cellLayout = new RelativeLayout(getActivity());

		// 設定リスト配置処理(data input)
		for(int i = 0; i < 18; i++)
		{
			// Row IDs run from 1 to 18, so row i gets ID i+1 and its BELOW rule on ID i places it
			// under the previous row; for example, i=3 (ID 4) sits under ID 3. The IDs are also
			// set as tags so click handlers can find the next row with findViewWithTag.
			SettingCell settingCell = new SettingCell(getActivity());
			// UI部品にIDを設定(IDを参照して、前の部品とRelativeLayoutを定義)
			int cellID = i + 1;
			settingCell.setId(cellID);// セルIDをIDとして設定
			settingCell.setTag(cellID);// セルIDをタグとして設定
			
			// LayoutParamsを作成
			RelativeLayout.LayoutParams param = 
				new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			// 前のセルがある場合は前のセルの下に設定
			if(i > 0)
				param.addRule(RelativeLayout.BELOW, i);
			// LayoutParams設定
			settingCell.setLayoutParams(param);			

			// Cellビルド
			String str = "";
			// Each even index holds a question title and the following odd index holds its answer;
			// the pairing matters because buildCell and the visibility code below tell titles from
			// answers only by parity.
			switch(i)
			{
				// 推奨動作環境
				case 0: str = (resources != null)?
						 resources.getString(R.string.faq_spec_title): 
						"推奨環境を教えて下さい。"; 
						break;
						
				case 1: str = (resources != null)? 
						 resources.getString(R.string.faq_spec_text): 
						"推奨環境は以下になります。\n・iOS6以上\n・Android OS 2.3以上";
						break;

				// クーポン種類
				case 2: str = (resources != null)? 
						 resources.getString(R.string.faq_coupon_kind_title): 
						"クーポンの種類を教えて下さい。"; 
						break;
						
				case 3: str = (resources != null)? 
						 resources.getString(R.string.faq_coupon_kind_text): 
						"お店から発行されるクーポンと、スタンプが満了した際に発行されるクーポン、お誕生日の月に発行されるクーポンがあります。";
						break;

				// クーポン使い方
				case 4: str = (resources != null)?
						 resources.getString(R.string.faq_coupon_used_title): 
						"クーポンの使い方を教えて下さい。"; 
						break;
						
				case 5: str = (resources != null)? 
						 resources.getString(R.string.faq_coupon_used_text): 
						"有効期限内にお店の係員までご提示下さい。有効期限付きクーポンは、期限が過ぎますとリストから削除されます。";
						break;
					
				// クーポン誤って利用
				case 6: str = (resources != null)? 
						 resources.getString(R.string.faq_coupon_reversion_title):
						"誤ってクーポンを利用するにしてしまいましたが、再発行をすることはできますか？";
						break;
						
				case 7: str = (resources != null)? 
						 resources.getString(R.string.faq_coupon_reversion_text): 
						"ご自身で「利用する」にしますと、使用済みとなりクーポンは削除されます。その後の再発行はできませんでの、ご注意ください。";
						break;

				// スタンプはどうやってもらえるか
				case 8: str = (resources != null)? 
						 resources.getString(R.string.faq_stamp_get_title):
						"スタンプはどうやってもらえるのですか？";
						break;
						
				case 9: str = (resources != null)? 
						 resources.getString(R.string.faq_stamp_get_text): 
						"お会計時にスタンプは付与されますが、詳しくはお店係員までお尋ね下さい。\nその他、アプリのインストール時にスタンプをプレゼント致しました。また、お友達にご紹介しアプリをインストールして頂けますと、スタンプをプレゼント致します。";
						break;

				// スタンプ条件コンプリート
				case 10: str = (resources != null)? 
						 resources.getString(R.string.faq_stamp_complete_title):
						"スタンプが貯まるとどうなるのですか？";
						break;
						
				case 11: str = (resources != null)? 
						 resources.getString(R.string.faq_stamp_complete_text): 
						"お得なクーポンをプレゼント致します。";
						break;

				// 来店履歴からお問合せ
				case 12: str = (resources != null)? 
						 resources.getString(R.string.faq_history_title):
						"来店履歴のタイムラインからお店にお問合せは出来るのですか？";
						break;
						
				case 13: str = (resources != null)? 
						 resources.getString(R.string.faq_history_text): 
						"来店履歴は、来店時のサービス内容を記録する事ができます。\nお店からのお礼やお知らせなどのメッセージが届きますが、お店へのメッセージを送信する機能はございません。";
						break;

				// 次回来店予定を登録するとどうなるのですか？
				case 14: str = (resources != null)? 
						 resources.getString(R.string.faq_reserve_title):
						"次回来店予定を登録するとどうなるのですか？";
						break;
						
				case 15: str = (resources != null)? 
						 resources.getString(R.string.faq_reserve_text): 
						"予約日の前日に、プッシュ通知にてお知らせ致します。";
						break;
						
				// お友達にどうやって紹介するのですか？
				case 16: str = (resources != null)? 
						 resources.getString(R.string.faq_introduce_title):
						"お友達にどうやって紹介するのですか？";
						break;
						
				case 17: str = (resources != null)? 
						 resources.getString(R.string.faq_introduce_text): 
						"「お友達に紹介」ボタンをタップすると、LINE、Tiwitter、Facebookで紹介することができる画面が表示されます。";
						break;						
			}
			
			// セルビルド
			FrameLayout cell = settingCell.buildCell(i, str);
			// セルを親レイアウトに配置
			cellLayout.addView(cell);
			
			// 奇数インデックスのセルは詳細文章なので、初期状態は非表示
			if(i % 2 != 0)
			{
				// セルを非表示にする
				settingCell.setVisibility(View.GONE);
			}
			else
			{
				// クリックイベント追加
				settingCell.setOnClickListener(
						new View.OnClickListener()
						{
							// セルID(クリックイベントで利用）
							final int cellId = cellID;
							
							// Tapping the title with ID n toggles the row tagged n+1, its answer;
							// for example, the title at i=4 (ID 5) shows or hides i=5 (ID 6). The
							// tag is a boxed Integer, which findViewWithTag matches with equals.
							@Override
							public void onClick(View view)
							{
								// 選択されたCellを取得
								SettingCell selectedCell = (SettingCell)view;
								// 次のCell（詳細）を取得
								SettingCell detailCell = (SettingCell)cellLayout.findViewWithTag(cellId + 1);
								// 詳細セルが取得出来ない場合は何もしない
								if(detailCell == null)return;
								
								// Showing the answer calls setExpanded(false), which loads the
								// down arrow; hiding it calls setExpanded(true), which restores
								// the up arrow the row was built with.
								if(detailCell.getVisibility() == View.GONE)
								{
									// 詳細セルが非表示の場合は表示状態に変更する
									// 選択されたCellの矢印を下に設定	
									selectedCell.setExpanded(false);
									detailCell.setVisibility(View.VISIBLE);
								}
								else
								{
									// 詳細セルが表示の場合は非表示状態に変更する
									// 選択されたCellの矢印を上に設定	
									selectedCell.setExpanded(true);
									detailCell.setVisibility(View.GONE);
								}
							}
						}
				);
			}
		}

		// セルを並べたRelativeLayoutをトップとボトムの分だけ調整してScrollViewに配置
		FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);	
		// セル位置調整(ヘッダ画像下からの位置）
		param.topMargin = headerHeight;
		// 下マージン
		param.bottomMargin = (int)(150 * scale);
		// The list fills the frame inside the scroll view, offset by headerHeight at the top, with
		// 150 × scale of margin below; for example, scale 1.5 gives 225 px.
		cellLayout.setLayoutParams(param);
        
		// 背景設定
		cellLayout.setBackgroundColor(Color.BLACK);
		
		// ScrollView内の設定リストFrameLayoutに追加
		settingLayout.addView(cellLayout);
	}
	
	/** 使い方の配置処理 **/
	private void addHowtoSection()
	{
		// 親ViewのScrollViewを取得
		ScrollView scrollView = (ScrollView)rootLayout.findViewById(R.id.scrollView1);
		// ScrollView内の設定リストFrameLayoutを取得
		FrameLayout settingLayout = (FrameLayout)scrollView.findViewById(R.id.setting_table_frame);
		
		// レイアウト用の倍率取得
		float scale = activity.getLayoutRatio() * activity.scaleFactor;
		
		// 使い方ラベルの配置処理
		// ヘッダ画像下に配置する
		int labelMargin = BitmapUtils.dpToPx(getActivity(), 80);
		// 使い方ラベル作成
		String howtoStr = resources.getString(R.string.setting_table_howto);
		// Placed like the FAQ label, except that its width wraps its text instead of matching the
		// parent.
		TextView howtoLabel = new TextView(getActivity());
		howtoLabel.setTextColor(Color.parseColor("#41413f"));
		howtoLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
		howtoLabel.setTypeface(null, Typeface.BOLD);
		howtoLabel.setText(howtoStr);
		
		RelativeLayout.LayoutParams labelParam = 
			new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        labelParam.topMargin = labelMargin;
		labelParam.leftMargin = (int)(22 * scale);
        howtoLabel.setLayoutParams(labelParam);
		rootLayout.addView(howtoLabel);

		// 設定リスト配置
		// セルを並べるRelativeLayoutを作成
		RelativeLayout cellLayout = new RelativeLayout(getActivity());

		// 設定リスト配置処理(data input)
		for(int i = 0; i < 17; i++)
		{
			// Seventeen rows with IDs 1 to 17 are chained as in the FAQ list, but each row's role
			// comes from the flags set in the switch rather than from parity, because the title at
			// i=6 is followed by two detail rows.
			SettingCell settingCell = new SettingCell(getActivity());
			// UI部品にIDを設定(IDを参照して、前の部品とRelativeLayoutを定義)
			int cellID = i + 1;
			settingCell.setId(cellID);// セルIDをIDとして設定
			settingCell.setTag(cellID);// セルIDをタグとして設定
			
			// LayoutParamsを作成
			RelativeLayout.LayoutParams param = 
				new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			// 前のセルがある場合は前のセルの下に設定
			if(i > 0)
				param.addRule(RelativeLayout.BELOW, i);
			// LayoutParams設定
			settingCell.setLayoutParams(param);			

			// Cellビルド
			String str = "";
			// isHideCell marks rows that start hidden; isDetailCell marks rows that get the
			// logging click handler instead. Cases 7 and 8 (IDs 8 and 9) set both flags.
			boolean isHideCell = false;
			boolean isDetailCell = false;
			
			switch(i)
			{
				// クーポン
				case 0: str = (resources != null)?
						 resources.getString(R.string.howto_coupon_title): 
						"クーポン"; 
						break;
						
				case 1: str = (resources != null)? 
						 resources.getString(R.string.howto_coupon_text): 
						"お店で使えるお得なクーポンが配信されます。"; 
						isHideCell = true; 
						break;
				
				// ニュース
				case 2: str = (resources != null)?
						 resources.getString(R.string.howto_news_title): 
						"ニュース"; 
						break;

				case 3: str = (resources != null)? 
						 resources.getString(R.string.howto_news_text): 
						"お店からのお知らせが配信されます。セールなどのタイムリーな情報など、確認出来ます。"; 
						isHideCell = true; 
						break;

				// メニュー
				case 4: str = (resources != null)?
						 resources.getString(R.string.howto_menu_title): 
						"メニュー"; 
						break;

				case 5: str = (resources != null)? 
						 resources.getString(R.string.howto_menu_text): 
						"お店の商品やサービスなどを確認出来ます。"; 
						isHideCell = true; 
						break;
				
				// 来店履歴
				case 6: str = (resources != null)?
						 resources.getString(R.string.howto_history_title): 
						"来店履歴"; 
						break;

				case 7: str = (resources != null)? 
						 resources.getString(R.string.howto_history_reserve_text): 
						"次回来店予定とは"; 
						isDetailCell = true;
						isHideCell = true; 
						break;
						
				case 8: str = (resources != null)? 
						 resources.getString(R.string.howto_history_timeline_text): 
						"タイムラインとは"; 
						isDetailCell = true;
						isHideCell = true; 
						break;
				
				// お友達に紹介
				case 9: str = (resources != null)?
						 resources.getString(R.string.howto_introduce_title): 
						"お友達に紹介"; 
						break;

				case 10: str = (resources != null)? 
						 resources.getString(R.string.howto_introduce_text): 
						"お友達にご紹介してスタンプをGET!\nお友達がこのアプリをインストールして、あなたの紹介番号を入力した時点でスタンプをプレゼント！\n※スタンププレゼントは、お一人10人までとなります。";
						isHideCell = true; 
						break;

				// スタンプ
				case 11: str = (resources != null)?
						 resources.getString(R.string.howto_stamp_title): 
						"スタンプ"; 
						break;

				case 12: str = (resources != null)? 
						 resources.getString(R.string.howto_stamp_text): 
						"スタンプを貯めてお得なクーポンをGETしよう!クーポンは、来店時に係員までご提示下さい。"; 
						isHideCell = true; 
						break;

				// 設定
				case 13: str = (resources != null)?
						 resources.getString(R.string.howto_setting_title): 
						"設定"; 
						break;

				case 14: str = (resources != null)? 
						 resources.getString(R.string.howto_setting_text): 
						"誕生日を登録することで、誕生日の月に素敵なクーポンをプレゼント!\nその他、通知設定やよくある質 問、アプリの使い方などがご確認頂けます。"; 
						isHideCell = true; 
						break;

				// アクセス
				case 15: str = (resources != null)?
						 resources.getString(R.string.howto_access_title): 
						"アクセス"; 
						break;

				case 16: str = (resources != null)? 
						 resources.getString(R.string.howto_access_text): 
						"店舗の住所や電話番号などの店舗情報を確認出来ます。"; 
						isHideCell = true; 
						break;
			}
			
			// セルビルド
			FrameLayout cell = settingCell.buildCellByState(isHideCell, str, isDetailCell);
			// セルを親レイアウトに配置
			cellLayout.addView(cell);
			
			// 詳細文章のセルは初期状態は非表示
			if(isHideCell)
			{
				// セルを非表示にする
				settingCell.setVisibility(View.GONE);
			}
			else if(!isDetailCell)
			{
				// クリックイベント追加
				settingCell.setOnClickListener(
						new View.OnClickListener()
						{
							// セルID(クリックイベントで利用）
							final int cellId = cellID;
							
							// Toggles the row tagged cellId+1 like the FAQ handler; for ID 7 (i=6)
							// it also toggles tag 9, so both detail rows under that title open and
							// close together.
							@Override
							public void onClick(View view)
							{
								// 選択されたCellを取得
								SettingCell selectedCell = (SettingCell)view;
								// 次のCell（詳細）を取得
								SettingCell detailCell = (SettingCell)cellLayout.findViewWithTag(cellId + 1);
								// 詳細セルが取得出来ない場合は何もしない
								if(detailCell == null)return;

								if(detailCell.getVisibility() == View.GONE)
								{
									// 詳細セルが非表示の場合は表示状態に変更する
									// 選択されたCellの矢印を下に設定	
									selectedCell.setExpanded(false);
									detailCell.setVisibility(View.VISIBLE);
								}
								else
								{
									// 詳細セルが表示の場合は非表示状態に変更する
									// 選択されたCellの矢印を上に設定	
									selectedCell.setExpanded(true);
									detailCell.setVisibility(View.GONE);
								}
								
								// 来店履歴セル（tag 7）の場合は2つ目の詳細セルも切り替える
								if(cellId == 7)
								{
									// 2つ先のCell（詳細）を取得
									SettingCell detailCell_2 = (SettingCell)cellLayout.findViewWithTag(cellId + 2);
									
									// Tag 9 is the row at i=8; it and tag 8 both start GONE and
									// flip on the same tap, so their visibility stays matched.
									if(detailCell_2.getVisibility() == View.GONE)
									{
										// 詳細セルが非表示の場合は表示状態に変更する
										detailCell_2.setVisibility(View.VISIBLE);
									}
									else
									{
										// 詳細セルが表示の場合は非表示状態に変更する
										detailCell_2.setVisibility(View.GONE);
									}
								}
							}
						}
				);
			}

			// Detail rows reach this point already hidden; they were skipped by the else-if above,
			// so this is their only listener.
			if(isDetailCell)
			{
				// タップ時に次の画面に遷移させる
				// クリックイベント追加
				settingCell.setOnClickListener(
					new View.OnClickListener()
					{
						// セルID(クリックイベントで利用）
						final int cellId = cellID;
						
						@Override
						public void onClick(View view)
						{
							// Tag 8 (i=7) logs SETTING_ID 0 and tag 9 (i=8) logs 1, both under the
							// "move_setting_detail" event through the inherited logger.
							Bundle bundle = new Bundle();
							// tag 8（次回来店予定）の場合は0を設定 そうでない場合は1を設定
							bundle.putInt("SETTING_ID", (cellId == 8)? 0: 1);
							logger.logTagged(tag, "move_setting_detail", bundle);
						}
					}
				);
			}
		}

		// セルを並べたRelativeLayoutをトップとボトムの分だけ調整してScrollViewに配置
		FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);	
		// セル位置調整(ヘッダ画像下からの位置）
		param.topMargin = headerHeight;
		// 下マージン
		param.bottomMargin = (int)(150 * scale);
		cellLayout.setLayoutParams(param);
        
		// 背景設定
		cellLayout.setBackgroundColor(Color.BLACK);
		
		// ScrollView内の設定リストFrameLayoutに追加
		settingLayout.addView(cellLayout);
	}
	
	// 設定Cellクラス
	private class SettingCell extends FrameLayout
	{
		/**
		 * A FrameLayout row holding a text label, an optional icon and an optional arrow; the
		 * arrowView field keeps the arrow so setExpanded can swap its image later.
		 */
		public SettingCell(Context context)
		{
			super(context);
		}
		
		// 矢印ImageViewメンバ変数
		ImageView arrowView;
		
		// Cellビルドメソッド
		private FrameLayout buildCell(int cellIndex, String labelText)
		{
			// レイアウト用の倍率
			float scale = activity.getLayoutRatio() * activity.scaleFactor;

			// よくある質問の詳細文章の場合のみアイコンを設置
			if((settingId == 0) && (cellIndex % 2 != 0))
			{
				// アイコン読み込み
				Bitmap iconImage = BitmapFactory.decodeResource(resources, R.drawable.setting_table_faq_icon);
				// 倍率が1以外の場合はリサイズ
				if(activity.scaleFactor != 1)
					iconImage = BitmapUtils.resize(iconImage, (iconImage.getWidth() * activity.scaleFactor), (iconImage.getHeight() * activity.scaleFactor));

				// imageviewにアイコン画像を設定
				ImageView imageView = new ImageView(getActivity());
				// In the FAQ list, odd indexes are answers; they get the icon 35 × scale from the
				// left and 20 × scale from the top, sized to the possibly resized bitmap.
				imageView.setScaleType(ImageView.ScaleType.CENTER);
				imageView.setImageBitmap(iconImage);
				
				FrameLayout.LayoutParams param = 
						new FrameLayout.LayoutParams(iconImage.getWidth(), iconImage.getHeight());
				// アイコン位置調整（セルの上から）
				param.topMargin = (int)(20 * scale);
				param.leftMargin = (int)(35 * scale);
				// LayoutParams設定
				imageView.setLayoutParams(param);	
				// 子ViewをFrameLayoutに配置
				addView(imageView);					
			}
			
			// ラベルの設定
			TextView labelView = new TextView(getActivity());
			// The label height wraps its text; only the width and left margin change between the
			// branches below.
			int labelHeight = LayoutParams.WRAP_CONTENT;
			
			labelView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
			labelView.setTypeface(null, Typeface.BOLD);
			labelView.setLineSpacing(1.2f, 1.2f);
			labelView.setTextColor(Color.parseColor("#5b5b5a"));
			labelView.setText(labelText);
			
			FrameLayout.LayoutParams labelParam;				
			// 詳細セルの場合はテキストの量が多いのでテキストビュー幅をセット
			if((settingId == 0) && (cellIndex % 2 != 0))
			{
				// FAQ answers take 73% of the screen width after a 90 × scale indent, which leaves
				// the icon to their left; for example, a 1080 px screen gives 788 px.
				labelParam = new FrameLayout.LayoutParams((int)(activity.getScreenWidth() * 0.73), labelHeight);
				labelParam.leftMargin = (int)(90 * scale);
			}
			else if((settingId == 1) && (cellIndex % 2 != 0))
			{
				labelParam = new FrameLayout.LayoutParams((int)(activity.getScreenWidth() * 0.73), labelHeight);
				labelParam = new FrameLayout.LayoutParams((int)(activity.getScreenWidth() * 0.85), labelHeight);
				// With settingId 1, odd indexes (types 1 and 21 from buildCellByState) end with
				// 85% width and a 50 × scale indent.
				labelParam.leftMargin = (int)(50 * scale);
			}
			else
			{
				// Every other case, including all even-index titles, uses 83% width and a 30 ×
				// scale indent.
				labelParam = new FrameLayout.LayoutParams((int)(activity.getScreenWidth() * 0.83), labelHeight);
				labelParam.leftMargin = (int)(30 * scale);
			}
			
			// 上下マージンと縦方向中央揃え
			labelParam.topMargin = (int)(20 * scale);
			// The label is centred vertically, with 20 × scale above and below it inside the row.
			labelParam.gravity = Gravity.CENTER_VERTICAL;
			labelParam.bottomMargin = (int)(20 * scale);

			addView(labelView, labelParam);
			
			// 矢印を作成
			// 矢印のアイコン画像読み込み
			Bitmap arrowImage = BitmapFactory.decodeResource(resources, R.drawable.setting_table_up_arrow);
			// 倍率が1以外の場合はリサイズ
			if(activity.scaleFactor != 1)
				arrowImage = BitmapUtils.resize(arrowImage, (arrowImage.getWidth() * activity.scaleFactor), (arrowImage.getHeight() * activity.scaleFactor));

			// imageviewにアイコン画像を設定
			arrowView = new ImageView(getActivity());
			// An arrow view is made for every row, but odd rows other than 21 return before it is
			// added.
			arrowView.setScaleType(ImageView.ScaleType.CENTER);
			arrowView.setImageBitmap(arrowImage);
			
			FrameLayout.LayoutParams arrowParam = null;
			// Type 21 comes only from buildCellByState for detail rows; because 21 is odd, it must
			// be tested before the parity branch or it would become a plain white text row with no
			// arrow.
			if(cellIndex == 21)
			{	
				// 背景設定
				setBackgroundResource(R.drawable.setting_table_history_cell);
				
				Bitmap arrowImage_2 = BitmapFactory.decodeResource(resources, R.drawable.setting_table_howto_arrow);
				// 倍率が1以外の場合はリサイズ
				if(activity.scaleFactor != 1)
					arrowImage_2 = BitmapUtils.resize(arrowImage_2, (arrowImage_2.getWidth() * activity.scaleFactor), (arrowImage_2.getHeight() * activity.scaleFactor));
				// imageviewにアイコン画像を設定
				arrowView.setImageBitmap(arrowImage_2);
				
				arrowParam =
			 			new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);	
			}
			else if(cellIndex % 2 != 0)
			{
				// 詳細文Cellの背景は白
				setBackgroundColor(Color.WHITE);
				
				// ラベルテキストの色を変更
				labelView.setTextColor(Color.parseColor("#c86b67"));
				
				// 矢印は配置しない
				return this;
			}
			else
			{
				// 設定一覧Cellの背景
				setBackgroundResource(R.drawable.setting_table_question_cell);
			
				// Title rows use the question-cell background and keep the up arrow loaded above,
				// which setExpanded later swaps.
				arrowParam = 
					new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);				
			}
			
			//　矢印を右端中央に表示	
			arrowParam.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
			// The arrow sits at the right edge, centred vertically, 25 × scale in from the edge;
			// the method returns the row itself, and callers add it to the list.
			arrowParam.rightMargin = (int)(25 * scale);
			addView(arrowView, arrowParam);
			return this;
		}
		
		// 使い方Cellのビルド
		private FrameLayout buildCellByState(boolean isHideCell, String labelText, boolean isDetailCell)
		{
			// 詳細遷移セルは21、詳細文章セルは1、それ以外は0としてビルドする
			int type = 0;
			// Maps the how-to flags onto buildCell's index: detail rows become 21, hidden text
			// rows 1 and titles 0, so buildCell's parity and 21 checks choose their look;
			// isDetailCell takes priority when both flags are set.
			if(isDetailCell)
			{
				type = 21;
			}
			else if(isHideCell)
			{
				type = 1;
			}
			return buildCell(type, labelText);
		}
		
		// 矢印の切替
		private void setExpanded(boolean collapsed)
		{
			// true selects the up arrow and false the down arrow; the bitmap is scaled the same
			// way as in buildCell, so the arrow keeps its size when swapped.
			int arrowImageID =
		 			collapsed ? R.drawable.setting_table_up_arrow : R.drawable.setting_table_down_arrow;

			// 矢印画像を切替
			Bitmap arrowImage = BitmapFactory.decodeResource(resources, arrowImageID);
			// 倍率が1以外の場合はリサイズ
			if(activity.scaleFactor != 1)
				arrowImage = BitmapUtils.resize(arrowImage, (arrowImage.getWidth() * activity.scaleFactor), (arrowImage.getHeight() * activity.scaleFactor));
			// arrowView is the view made by this row's buildCell, so only rows whose build added
			// an arrow show the change.
			arrowView.setImageBitmap(arrowImage);
			arrowView.invalidate();
		}
		
	}
}
