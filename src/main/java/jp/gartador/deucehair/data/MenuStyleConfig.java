package jp.gartador.deucehair.data;

import android.content.Context;
import android.graphics.Color;

import jp.gartador.deucehair.R;
import jp.gartador.deucehair.data.style.ButtonStyle;
import jp.gartador.deucehair.data.style.ButtonWidth;

/**
 * The app's skin: the drawer menu slots (icon, pressed icon, label for slots 0 to 10: top, member
 * card, stamp, history, news, menu, introduce, access, web, coupon, setting), the drawer colours,
 * and the look of the top screen's five buttons. applyNotification picks the skin by the theme
 * name from the server and relabels the buttons that the launch flags send elsewhere.
 */
public class MenuStyleConfig {

    // Launch flag bits, as packed by the APPS_REQUEST handler
    private static final long HISTORY_TO_MAIL = 1;
    private static final long STAMP_TO_WEB = 2;
    private static final long HISTORY_TO_WEB = 4;
    private static final long HISTORY_TO_MENU = 8;
    private static final long INTRODUCE_TO_WEB = 16;
    private static final long STAMP_TO_MAIL = 32;
    private static final long HISTORY_TO_CHOICE = 64;
    private static final long MENU_TO_WEB = 256;
    private static final long STAMP_TO_NEWS = 512;
    private static final long STAMP_TO_COUPON = 1024;
    private static final long COUPON_TO_WEB = 2048;
    private static final long STAMP_TO_MENU = 4096;
    private static final long NEWS_TO_WEB = 8192;
    private static final long INTRODUCE_TO_CALL = 16384;
    private static final long NEWS_TO_STAMP = 32768;

    // ドロワーメニュー
    public int menuItemIcon0, menuItemIcon1, menuItemIcon2, menuItemIcon3, menuItemIcon4, menuItemIcon5,
            menuItemIcon6, menuItemIcon7, menuItemIcon8, menuItemIcon9, menuItemIcon10;
    public int menuItemPressed0, menuItemPressed1, menuItemPressed2, menuItemPressed3, menuItemPressed4,
            menuItemPressed5, menuItemPressed6, menuItemPressed7, menuItemPressed8, menuItemPressed9,
            menuItemPressed10;
    public String menuItemLabel0, menuItemLabel1, menuItemLabel2, menuItemLabel3, menuItemLabel4,
            menuItemLabel5, menuItemLabel6, menuItemLabel7, menuItemLabel8, menuItemLabel9, menuItemLabel10;
    public int searchIcon, searchPressed;
    public String searchLabel;
    /** Drawer text, background and divider colours (0 = none); drawer image (0 = none). */
    public int textColor, backgroundColor, dividerColor, backgroundResId;
    public boolean hideShadow;

    // トップ画面
    public int pageControlSelectedColor, pageControlColor;
    public int buttonBorderColor, buttonTextColor;
    public int stampButtonColor, historyButtonColor, newsButtonColor, webButtonColor, introduceButtonColor;
    public int backgroundImage, backgroundTileImage, buttonAreaBackground;
    public int stampButtonImage, historyButtonImage, newsButtonImage, webButtonImage, introduceButtonImage;
    public int stampIcon, historyIcon, newsIcon, webIcon, introduceIcon;
    public ButtonStyle buttonStyle;
    public ButtonWidth buttonWidth;
    /** Rates of the screen width; sizes in pixels once setScreenSize ran. */
    public float buttonAreaHeightRate, buttonCornerRadius, buttonBorderWidth;
    public float topIconOffsetRate, bottomIconOffsetRate, bottomButtonTopMargin;
    public float topButtonWidthExtra, bottomButtonWidthExtra;
    /** Button sizes on the 640-wide design. */
    public float topButtonWidth, bottomButtonWidth, topButtonHeight, bottomButtonHeight;
    public String stampButtonText, historyButtonText, newsButtonText, webButtonText, introduceButtonText;

    private float screenWidth = 640.0f;
    private float screenHeight = 1136.0f;
    // design sizes on a 640-wide screen, turned into pixels by applySizes
    private float cornerRadiusUnits;
    private float borderWidthUnits;
    private float bottomTopMarginUnits;

    public MenuStyleConfig() {
        applyNotification(null, "", "", "", 0);
    }

    /**
     * Keeps the screen size in pixels; corner radius, border width and margins follow it.
     */
    public void setScreenSize(float width, float height) {
        if (width > 0) {
            screenWidth = width;
        }
        if (height > 0) {
            screenHeight = height;
        }
        applySizes();
    }

    private void applySizes() {
        float rate = screenWidth / 640.0f;
        buttonCornerRadius = cornerRadiusUnits * rate;
        buttonBorderWidth = borderWidthUnits * rate;
        bottomButtonTopMargin = bottomTopMarginUnits * rate;
    }

    /**
     * Applies the skin named theme ("pink", "blue", "green", "black", "wood"; anything else is the
     * standard white skin), labels the history-place button after btn1 and the web button after
     * btn2 ("Payment", "Reserve" or the name itself), and relabels every button whose launch flag
     * in flags sends it to another screen.
     */
    public void applyNotification(Context context, String theme, String btn1, String btn2, long flags) {
        String name = theme != null ? theme.trim().toLowerCase() : "";
        applySkin(name);
        applySizes();

        menuItemIcon0 = R.drawable.menu_icon_top;
        menuItemLabel0 = "トップ";
        menuItemIcon1 = R.drawable.menu_icon_member;
        menuItemLabel1 = "会員証";
        menuItemIcon2 = R.drawable.menu_icon_stamp;
        menuItemLabel2 = "スタンプ";
        menuItemIcon3 = R.drawable.menu_icon_history;
        menuItemLabel3 = "履歴";
        menuItemIcon4 = R.drawable.menu_icon_news;
        menuItemLabel4 = "お知らせ";
        menuItemIcon5 = R.drawable.menu_icon_menu;
        menuItemLabel5 = "メニュー";
        menuItemIcon6 = R.drawable.menu_icon_introduce;
        menuItemLabel6 = "紹介";
        menuItemIcon7 = R.drawable.menu_icon_access;
        menuItemLabel7 = "アクセス";
        menuItemIcon8 = R.drawable.menu_icon_web;
        menuItemLabel8 = "WEB";
        menuItemIcon9 = R.drawable.menu_icon_coupon;
        menuItemLabel9 = "クーポン";
        menuItemIcon10 = R.drawable.menu_icon_setting;
        menuItemLabel10 = "設定";
        searchIcon = R.drawable.menu_icon_search;
        searchLabel = "店舗を探す";

        // 履歴の位置のボタン (btn1)
        if ("Mail".equals(btn1) || (flags & HISTORY_TO_MAIL) != 0) {
            menuItemIcon3 = R.drawable.menu_icon_mail;
            menuItemLabel3 = "メール";
        } else if ("Twitter".equals(btn1)) {
            menuItemIcon3 = R.drawable.menu_icon_web;
            menuItemLabel3 = "Twitter";
        } else if ((flags & HISTORY_TO_WEB) != 0) {
            menuItemIcon3 = R.drawable.menu_icon_web;
            menuItemLabel3 = "WEB";
        } else if ("Menu".equals(btn1) || (flags & HISTORY_TO_MENU) != 0) {
            menuItemIcon3 = R.drawable.menu_icon_menu;
            menuItemLabel3 = "メニュー";
        } else if ("Event".equals(btn1) || (flags & HISTORY_TO_CHOICE) != 0) {
            menuItemIcon3 = R.drawable.menu_icon_search;
            menuItemLabel3 = "イベント";
        }
        // Webボタン (btn2)
        if ("Payment".equals(btn2)) {
            menuItemLabel8 = "お支払い";
        } else if ("Reserve".equals(btn2)) {
            menuItemLabel8 = "予約";
        } else if (btn2 != null && btn2.length() > 0) {
            menuItemLabel8 = btn2;
        }
        // スタンプ (same priority as move_stamp)
        if ((flags & STAMP_TO_WEB) != 0) {
            menuItemIcon2 = R.drawable.menu_icon_web;
            menuItemLabel2 = "WEB";
        } else if ((flags & STAMP_TO_MAIL) != 0) {
            menuItemIcon2 = R.drawable.menu_icon_mail;
            menuItemLabel2 = "メール";
        } else if ((flags & STAMP_TO_NEWS) != 0) {
            menuItemIcon2 = R.drawable.menu_icon_news;
            menuItemLabel2 = "お知らせ";
        } else if ((flags & STAMP_TO_COUPON) != 0) {
            menuItemIcon2 = R.drawable.menu_icon_coupon;
            menuItemLabel2 = "クーポン";
        } else if ((flags & STAMP_TO_MENU) != 0) {
            menuItemIcon2 = R.drawable.menu_icon_menu;
            menuItemLabel2 = "メニュー";
        }
        if ((flags & NEWS_TO_WEB) != 0) {
            menuItemIcon4 = R.drawable.menu_icon_web;
            menuItemLabel4 = "WEB";
        } else if ((flags & NEWS_TO_STAMP) != 0) {
            menuItemIcon4 = R.drawable.menu_icon_stamp;
            menuItemLabel4 = "スタンプ";
        }
        if ((flags & MENU_TO_WEB) != 0) {
            menuItemIcon5 = R.drawable.menu_icon_web;
            menuItemLabel5 = "WEB";
        }
        if ((flags & INTRODUCE_TO_WEB) != 0) {
            menuItemIcon6 = R.drawable.menu_icon_web;
            menuItemLabel6 = "WEB";
        } else if ((flags & INTRODUCE_TO_CALL) != 0) {
            menuItemIcon6 = R.drawable.menu_icon_call;
            menuItemLabel6 = "電話";
        }
        if ((flags & COUPON_TO_WEB) != 0) {
            menuItemIcon9 = R.drawable.menu_icon_web;
            menuItemLabel9 = "WEB";
        }

        // The pressed look comes from the button's pressed colours; the icon stays the same.
        menuItemPressed0 = menuItemIcon0;
        menuItemPressed1 = menuItemIcon1;
        menuItemPressed2 = menuItemIcon2;
        menuItemPressed3 = menuItemIcon3;
        menuItemPressed4 = menuItemIcon4;
        menuItemPressed5 = menuItemIcon5;
        menuItemPressed6 = menuItemIcon6;
        menuItemPressed7 = menuItemIcon7;
        menuItemPressed8 = menuItemIcon8;
        menuItemPressed9 = menuItemIcon9;
        menuItemPressed10 = menuItemIcon10;
        searchPressed = searchIcon;

        // The top screen's buttons sit where the drawer's stamp, history, news, web and introduce
        // slots do, so they take those icons and labels.
        stampIcon = menuItemIcon2;
        stampButtonText = menuItemLabel2;
        historyIcon = menuItemIcon3;
        historyButtonText = menuItemLabel3;
        newsIcon = menuItemIcon4;
        newsButtonText = menuItemLabel4;
        webIcon = menuItemIcon8;
        webButtonText = menuItemLabel8;
        introduceIcon = menuItemIcon6;
        introduceButtonText = menuItemLabel6;
    }

    /** Colours, button style and sizes of the named skin. */
    private void applySkin(String name) {
        // 標準 (white)
        // backgroundColor colours both the drawer (and its pressed rows, whose text turns white)
        // and the top screen.
        int base = Color.rgb(0x42, 0x42, 0x42);
        textColor = Color.rgb(0xCC, 0xCC, 0xCC);
        backgroundResId = 0;
        hideShadow = false;
        buttonTextColor = Color.WHITE;
        buttonBorderColor = Color.WHITE;
        backgroundImage = 0;
        backgroundTileImage = 0;
        buttonAreaBackground = 0;
        stampButtonColor = Color.rgb(0xE5, 0x73, 0x73);
        historyButtonColor = Color.rgb(0x64, 0xB5, 0xF6);
        newsButtonColor = Color.rgb(0x81, 0xC7, 0x84);
        webButtonColor = Color.rgb(0xFF, 0xB7, 0x4D);
        introduceButtonColor = Color.rgb(0xBA, 0x68, 0xC8);
        buttonStyle = ButtonStyle.USE_COLOR_NO_SHADOW;
        buttonWidth = ButtonWidth.COLOR_WIDTH;

        if (name.equals("pink")) {
            base = Color.rgb(0xAD, 0x14, 0x57);
            stampButtonColor = Color.rgb(0xEC, 0x40, 0x7A);
            historyButtonColor = Color.rgb(0xF0, 0x62, 0x92);
            newsButtonColor = Color.rgb(0xF4, 0x8F, 0xB1);
            webButtonColor = Color.rgb(0xF4, 0x8F, 0xB1);
            introduceButtonColor = Color.rgb(0xF4, 0x8F, 0xB1);
        } else if (name.equals("blue")) {
            base = Color.rgb(0x0D, 0x47, 0xA1);
            stampButtonColor = Color.rgb(0x19, 0x76, 0xD2);
            historyButtonColor = Color.rgb(0x1E, 0x88, 0xE5);
            newsButtonColor = Color.rgb(0x42, 0xA5, 0xF5);
            webButtonColor = Color.rgb(0x42, 0xA5, 0xF5);
            introduceButtonColor = Color.rgb(0x42, 0xA5, 0xF5);
        } else if (name.equals("green")) {
            base = Color.rgb(0x1B, 0x5E, 0x20);
            stampButtonColor = Color.rgb(0x38, 0x8E, 0x3C);
            historyButtonColor = Color.rgb(0x43, 0xA0, 0x47);
            newsButtonColor = Color.rgb(0x66, 0xBB, 0x6A);
            webButtonColor = Color.rgb(0x66, 0xBB, 0x6A);
            introduceButtonColor = Color.rgb(0x66, 0xBB, 0x6A);
        } else if (name.equals("black")) {
            base = Color.BLACK;
            buttonStyle = ButtonStyle.CLEAR_COLOR;
            hideShadow = true;
        } else if (name.equals("wood")) {
            // no colour: the wood tile backs the top screen and the drawer
            base = 0;
            backgroundTileImage = R.drawable.base_wood_bg;
            backgroundResId = R.drawable.base_wood_bg;
            stampButtonColor = Color.rgb(0x79, 0x55, 0x48);
            historyButtonColor = Color.rgb(0x79, 0x55, 0x48);
            newsButtonColor = Color.rgb(0x8D, 0x6E, 0x63);
            webButtonColor = Color.rgb(0x8D, 0x6E, 0x63);
            introduceButtonColor = Color.rgb(0x8D, 0x6E, 0x63);
            buttonStyle = ButtonStyle.USE_COLOR_NO_BORDER;
            buttonWidth = ButtonWidth.FULL_WIDTH;
        }
        backgroundColor = base;
        dividerColor = Color.argb(0x80, 0xFF, 0xFF, 0xFF);
        pageControlSelectedColor = base != 0 ? base : Color.rgb(0x4E, 0x34, 0x2E);
        pageControlColor = Color.LTGRAY;

        // button images are not used by these skins
        stampButtonImage = 0;
        historyButtonImage = 0;
        newsButtonImage = 0;
        webButtonImage = 0;
        introduceButtonImage = 0;

        buttonAreaHeightRate = 0.6f;
        topIconOffsetRate = 0.0f;
        bottomIconOffsetRate = 0.0f;
        topButtonWidthExtra = 0.0f;
        bottomButtonWidthExtra = 0.0f;
        topButtonWidth = 300.0f;
        topButtonHeight = 200.0f;
        bottomButtonWidth = 196.0f;
        bottomButtonHeight = 166.0f;
        cornerRadiusUnits = 12.0f;
        borderWidthUnits = 3.0f;
        bottomTopMarginUnits = 4.0f;
    }
}
