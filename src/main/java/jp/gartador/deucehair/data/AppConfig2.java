/*
 * Holds app-wide settings read from XML. onResource appends an empty TopImage or QrStamp for a
 * top_images or qr_stamps element, and onValue either sets a root-level field or fills the item
 * appended last, so each item's values must come after its onResource call. After parsing,
 * sortTopImages orders the top images by numeric sort order and updateQrStamp patches one QR stamp
 * found by id. reset empties both item lists before a new parse. Getters return the stored fields,
 * and for the two lists the live objects rather than copies.
 */
package jp.gartador.deucehair.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import jp.gartador.deucehair.common.method.BitmapUtils;
import jp.gartador.deucehair.xml.XmlEventHandler;

public class AppConfig2 extends XmlEventHandler {
    public String dataTag = "AppData";

    /**
     * String settings start as empty strings, so before any parse their getters return empty text
     * rather than null.
     */
    private String appName = "";
    private boolean reserveFlag;
    private String reserveUrl = "";
    private String reserveTel = "";
    private boolean couponFlag;
    private String introductionUrl = "";
    /** Community site URL; pages under it get the member id like the reserve site. */
    private String communityUrl = "";
    private boolean usersPropertyOn = false;
    private boolean usersPropertyRequire = false;
    private String usersPropertyParam1Name = "";
    private String usersPropertyParam2Name = "";
    /**
     * Stays null until a users_property_param1_values value containing a comma is parsed, so
     * callers of the getter must allow for null; param2 below works the same way.
     */
    private ArrayList<String> usersPropertyParam1Values = null;
    private ArrayList<String> usersPropertyParam2Values = null;
    private boolean bizPaletteStoreOn = false;
    private boolean paymentOn = false;
    private String paymentUrl = "";
    private String paymentClientId = "";
    private String paymentClientSecret = "";
    private String pointNumber = "";
    private boolean favoriteShopFlag = false;
    private boolean favoriteShopCategoryFlag = false;
    private boolean introductionFlag = false;
    private boolean ibeaconFlag = false;
    private int ibeaconStamps = 0;
    private String themeId = "";
    private String button1Id = "";
    private String button2Id = "";
    private boolean qrStampOn;
    private boolean rankupStampOn = false;
    private boolean necFlag = false;
    private boolean beaconStampFlag = false;
    private String necCode = "";
    private String necStamps = "";
    private int necStampImage = 0;
    private boolean menuPhoneFlag = false;
    private boolean introduceCoupon = false;
    /** Member screen on a white (light) ground instead of the red one. */
    private boolean lightBackground = false;

    /**
     * Filled by onResource and onValue; sortTopImages reorders this same list in place and reset
     * replaces it.
     */
    private ArrayList<TopImage> topImages = new ArrayList<TopImage>();
    /**
     * Public and mutable; onResource appends to it and updateQrStamp edits entries in place.
     */
    public ArrayList<QrStamp> qrStamps = new ArrayList<>();

    /**
     * Fixed choice list with two entries; final only fixes the reference, so callers can still
     * change the list's contents.
     */
    public final ArrayList<String> genders =
    new ArrayList<String>(Arrays.asList("男性", "女性"));

    /**
     * Seven fixed choices; like genders, the reference is final but the contents are not.
     */
    public final ArrayList<String> ages =
    new ArrayList<String>(Arrays.asList("10代", "20代", "30代", "40代", "50代", "60代", "70代"));

    /**
     * Orders topImages in place by ascending numeric sortOrder. Lists of zero or one item are left
     * untouched, so their sortOrder is never parsed. With two or more, every image must carry a
     * sortOrder string that Integer.valueOf accepts, or the comparison throws
     * NumberFormatException out of Collections.sort.
     */
    public void sortTopImages(){
        if (topImages.size() > 1) {
            TopImageComparator comparator = new TopImageComparator
                (topImages);
            Collections.sort(topImages, comparator);
        }
    }

    /**
     * Clears each old list before replacing it, so a list a caller got earlier from getTopImages
     * or getQrStamps becomes empty too. Root-level settings are not reset; they keep their values
     * until a later onValue overwrites them.
     */
    public void reset() {
        if(topImages!=null){
            topImages.clear();
            topImages = null;
        }
        topImages = new ArrayList<TopImage>();

        if(qrStamps!=null){
            qrStamps.clear();
            qrStamps = null;
        }
        qrStamps = new ArrayList<QrStamp>();
    }

    /** TOP画像リスト表示順による比較クラス */
    /*
     * Comparatorインタフェースを実装してTOP画像リストを画面上に表示する順番デ並び替えるクラス
     */
    class TopImageComparator implements Comparator {

        ArrayList<TopImage> topImages;

        public TopImageComparator(ArrayList<TopImage> topImages) {
            this.topImages = topImages;
        }

        /** TOP画像ソート順による比較メソッド */
        /*
         * 第1引数で指定されたTOP画像のソート順が、第2引数で指定されたTOP画像のソート順より若い時は負の整数を
         * 大きい時は正の整数を 同値の場合は「0」を戻す
         * @param topImage1：TOP画像クラス
         * @param topImage2：TOP画像クラス
         * @return ソート順による比較結果
         */
        public int compareSortOrder(TopImage topImage1, TopImage topImage2) {
            // Equals sortOrder1 minus sortOrder2 once both strings are parsed. For "3" and "5" it
            // is -(5 - 3) = -2, so the image with order 3 sorts first. Equal orders give 0, and
            // because Collections.sort is stable those images keep their parse order.
            int cal = -(Integer.valueOf(topImage2.sortOrder) - Integer.valueOf(topImage1.sortOrder));

            return cal;

        }

        @Override
        public int compare(Object o1, Object o2) {

            // The raw Comparator passes Objects; anything other than a TopImage makes the cast
            // throw ClassCastException.
            return compareSortOrder((TopImage)o1, (TopImage)o2);
        }
    }

    /**
     * One top image entry. Its fields start null or 0 and are set only by onValue through the
     * private setters, so outside code can read them but not change them. sortOrder has no getter
     * and is read only by the comparator.
     */
    public class TopImage {
        private int imageId;
        private String content;
        private String target;
        private String targetUrl;
        /**
         * Kept as text and parsed to int again on every comparison in TopImageComparator.
         */
        private String sortOrder;

        public TopImage(){

        }

        private void setImageId(int imageId) {
            this.imageId = imageId;
        }

        private void setContent(String content) {
            this.content = content;
        }

        private void setTarget(String target) {
            this.target = target;
        }

        private void setTargetUrl(String targetUrl) {
            this.targetUrl = targetUrl;
        }

        private void setSortOrder(String sortOrder) {
            this.sortOrder = sortOrder;
        }

        public String getTarget() {
            return target;
        }

        public int getImageId() {
            return imageId;
        }

        public String getContent() {
            return content;
        }

        public String getTargetUrl() {
            return targetUrl;
        }
    }

    public ArrayList<TopImage> getTopImages() {
        return topImages;
    }

    public boolean isRankupStampOn() {
        return rankupStampOn;
    }

    public boolean isMenuPhoneFlag() {
        return menuPhoneFlag;
    }

    public boolean isNecFlag() {
        return necFlag;
    }

    public boolean isBeaconStampFlag() {
        return beaconStampFlag;
    }

    public String getNecCode() {
        return necCode;
    }

    public String getNecStamps() {
        return necStamps;
    }

    public int getNecStampImage() {
        return necStampImage;
    }

    public boolean isQrStampOn() {
        return qrStampOn;
    }

    // QRスタンプ情報
    public class QrStamp {
        private int id; // ID
        private int appsId; // アプリケーションID
        private String title; // タイトル
        private String quantity; // quantity
        private boolean onetimeFlag; // ワンタイムフラグ
        private Date expirationFrom; // 有効期限（FROM）
        private Date expirationTo; // 有効期限（TO）
        private int imageId; // 画像ID
        private Date created; // 作成日
        private Date modified; // 更新日
        private String expirationFromYear; // 有効期限（YEAR）
        private String expirationFromMonth; // 有効期限（MONTH）
        private String expirationFromDay; // 有効期限（DAY）
        private String expirationToYear; // 有効期限（YEAR）
        private String expirationToMonth; // 有効期限（MONTH）
        private String expirationToDay; // 有効期限（DAY）
        private boolean enabled; // 有効フラグ

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        /**
         * Stores a copy of the given Date, so later changes to the caller's object do not reach
         * this stamp. A null argument throws NullPointerException at getTime; the other Date
         * setters behave the same way.
         */
        public void setExpirationFrom(Date expirationFrom) {
            this.expirationFrom = new Date(expirationFrom.getTime());
        }

        public void setOnetimeFlag(boolean onetimeFlag) {
            this.onetimeFlag = onetimeFlag;
        }

        public int getImageId() {
            return imageId;
        }

        public void setAppsId(int appsId) {
            this.appsId = appsId;
        }

        public void setQuantity(String quantity) {
            this.quantity = quantity;
        }

        public void setExpirationTo(Date expirationTo) {
            this.expirationTo = new Date(expirationTo.getTime());
        }

        public void setImageId(int imageId) {
            this.imageId = imageId;
        }

        public void setExpirationFromYear(String expirationFromYear) {
            this.expirationFromYear = expirationFromYear;
        }

        public void setCreated(Date created) {
            this.created = new Date(created.getTime());
        }

        public void setExpirationFromMonth(String expirationFromMonth) {
            this.expirationFromMonth = expirationFromMonth;
        }

        public void setModified(Date modified) {
            this.modified = new Date(modified.getTime());
        }

        public void setExpirationFromDay(String expirationFromDay) {
            this.expirationFromDay = expirationFromDay;
        }

        public void setExpirationToYear(String expirationToYear) {
            this.expirationToYear = expirationToYear;
        }

        public void setExpirationToMonth(String expirationToMonth) {
            this.expirationToMonth = expirationToMonth;
        }

        public void setExpirationToDay(String expirationToDay) {
            this.expirationToDay = expirationToDay;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }
    }

    /**
     * Returns the live list: changes made by onValue and updateQrStamp show through it, and reset
     * empties it.
     */
    public ArrayList<QrStamp> getQrStamps() {
        return qrStamps;
    }

    public boolean isIntroduceCoupon() {
        return introduceCoupon;
    }

    public boolean isLightBackground() {
        return lightBackground;
    }

    /**
     * Routes one parsed value by its enclosing element. Root values set the flat settings fields,
     * while top_images and qr_stamps values fill the item onResource appended last. Any exception
     * while converting a value, such as Integer.valueOf on non-numeric text, is caught at the
     * bottom and printed, and the target field keeps its earlier value.
     */
    @Override
    protected void onValue(String currentElement, String tag, String text) {
        try {
            if(currentElement.equals("root")){
                if(tag.equals("app_name")){
                    appName = text;
                }else if(tag.equals("coupon")){
                    // Any integer other than 0 turns the coupon flag on, so "2" counts as true.
                    // Non-numeric text throws, is caught below, and the previous value stays.
                    couponFlag = Integer.valueOf(text)!=0?true:false;
                }else if(tag.equals("reserve")){
                    // Same numeric rule as coupon.
                    reserveFlag = Integer.valueOf(text)!=0?true:false;
                }else if(tag.equals("reserve_url")){
                    reserveUrl = text;
                }else if(tag.equals("reserve_tel")){
                    reserveTel = text;
                }else if(tag.equals("introduction_url")){
                    introductionUrl = text;
                }else if(tag.equals("community_url")){
                    communityUrl = text;
                }else if(tag.equals("users_property_on")){
                    // Only the exact text "0" turns this off; any other text, such as "2" or
                    // "false", turns it on. This is the reverse of the "1"-only rule used by most
                    // flags below.
                    if(text.equals("0")){
                        usersPropertyOn = false;
                    }else{
                        usersPropertyOn = true;
                    }
                }else if(tag.equals("users_property_require")){
                    // Only the exact text "1" turns this on; everything else, "true" included,
                    // turns it off. The other flags tested against "1" below follow the same rule.
                    if(text.equals("1")){
                        usersPropertyRequire = true;
                    }else{
                        usersPropertyRequire = false;
                    }
                }else if(tag.equals("users_property_param1_name")){
                    usersPropertyParam1Name = text;
                }else if(tag.equals("users_property_param2_name")){
                    usersPropertyParam2Name = text;
                }else if(tag.equals("users_property_param1_values")){
                    // Only text holding at least one comma is split; a single value such as "A"
                    // leaves the list as it was, which is null at first. String.split drops
                    // trailing empty parts, so "A,B," gives [A, B], while "A,,B" keeps an empty
                    // middle entry. Spaces are kept, so "A, B" yields "A" and " B".
                    if(text.contains(",")){
                        String[] ary = text.split(",");
                        usersPropertyParam1Values = new ArrayList<String>(Arrays.asList(ary));
                    }
                }else if(tag.equals("users_property_param2_values")){
                    // Same comma rule as param1_values.
                    if(text.contains(",")){
                        String[] ary = text.split(",");
                        usersPropertyParam2Values = new ArrayList<String>(Arrays.asList(ary));
                    }
                }else if (tag.equals("payment_on")) {
                    if (text.equals("1")) {
                        paymentOn = true;
                    } else {
                        paymentOn = false;
                    }
                } else if (tag.equals("payment_url")) {
                    paymentUrl = text;
                }else if (tag.equals("payment_client_id")) {
                    paymentClientId = text;
                }else if (tag.equals("payment_client_secret")) {
                    paymentClientSecret = text;
                } else if (tag.equals("favorite_shop_flag")) {
                    if (text.equals("1")) {
                        favoriteShopFlag = true;
                    } else {
                        favoriteShopFlag = false;
                    }
                } else if (tag.equals("favorite_shop_category_flag")) {
                    if (text.equals("1")) {
                        favoriteShopCategoryFlag = true;
                    } else {
                        favoriteShopCategoryFlag = false;
                    }
                } else if (tag.equals("introduction")) {
                    if (text.equals("1")) {
                        introductionFlag = true;
                    } else {
                        introductionFlag = false;
                    }
                } else if (tag.equals("ibeacon_flag")) {
                    if (text.equals("1")) {
                        ibeaconFlag = true;
                    } else {
                        ibeaconFlag = false;
                    }
                } else if (tag.equals("theme_id")) {
                    themeId = text;
                } else if (tag.equals("button_id1")) {
                    button1Id = text;
                } else if (tag.equals("button_id2")) {
                    button2Id = text;
                } else if (tag.equals("ibeacon_stamps")) {
                    // Parsed as an int; non-numeric text is caught below and the previous count, 0
                    // at first, stays.
                    ibeaconStamps = Integer.valueOf(text);
                } else if(tag.equals("rankup_stamp_on")) {
                    if (text.equals("1")) {
                        rankupStampOn = true;
                    } else {
                        rankupStampOn = false;
                    }
                } else if (tag.equals("biz_palette_store_on")) {
                    if (text.equals("1")) {
                        bizPaletteStoreOn = true;
                    } else {
                        bizPaletteStoreOn = false;
                    }
                } else if (tag.equals("point_number")) {
                    pointNumber = text;
                } else if (tag.equals("nec_flag")) {
                    if (text.equals("1")) {
                        necFlag = true;
                    } else {
                        necFlag = false;
                    }
                } else if (tag.equals("beacon_stamp")) {
                    if (text.equals("1")) {
                        beaconStampFlag = true;
                    } else {
                        beaconStampFlag = false;
                    }
                } else if (tag.equals("nec_code")) {
                    necCode = text;
                } else if (tag.equals("nec_stamp_image")) {
                    // Same int parsing and fallback as ibeacon_stamps.
                    necStampImage = Integer.valueOf(text);
                } else if (tag.equals("nec_stamps")) {
                    necStamps = text;
                } else if(tag.equals("qr_stamp_on")) {
                    if (text.equals("1")) {
                        qrStampOn = true;
                    } else {
                        qrStampOn = false;
                    }
                } else if (tag.equals("menu_phone_flag")) {
                    if (text.equals("1")) {
                        menuPhoneFlag = true;
                    } else {
                        menuPhoneFlag = false;
                    }
                } else if (tag.equals("introduce_coupon")) {
                    if (text.equals("1")) {
                        introduceCoupon = true;
                    } else {
                        introduceCoupon = false;
                    }
                } else if (tag.equals("light_background")) {
                    // Same "1"-only rule, written as a single comparison.
                    lightBackground = text.equals("1");
                }

            }else if(currentElement.equals("top_images")) {
                // Values can only land on an item that onResource has already created; if none
                // exists yet, the value is dropped.
                if(topImages.size() <= 0) return;
                // Always fills the most recently appended image, so each item's values must arrive
                // after its own onResource call and before the next one.
                TopImage topImage = topImages.get(topImages.size() - 1);
                if (tag.equals("image_id")) {
                    // A non-integer image_id throws and is caught below, leaving imageId at 0.
                    topImage.setImageId(Integer.valueOf(text));
                } else if (tag.equals("content")) {
                    topImage.setContent(text);
                } else if (tag.equals("target")) {
                    topImage.setTarget(text);
                } else if (tag.equals("target_url")) {
                    topImage.setTargetUrl(text);
                } else if (tag.equals("sort_order")) {
                    // Stored as raw text; whether it parses as an int is checked only when
                    // sortTopImages compares images.
                    topImage.setSortOrder(text);
                }
            }else if(currentElement.equals("qr_stamps")) {
                // Same rule as top_images: values are dropped while no stamp exists, and otherwise
                // go to the stamp appended last.
                if(qrStamps.size() <= 0) return;
                QrStamp qrStamp = qrStamps.get(qrStamps.size() - 1);
                if (tag.equals("id")) {
                    qrStamp.setId(Integer.valueOf(text));
                } else if (tag.equals("apps_id")) {
                    qrStamp.setAppsId(Integer.valueOf(text));
                } else if (tag.equals("title")) {
                    qrStamp.setTitle(text);
                } else if (tag.equals("quantity")) {
                    qrStamp.setQuantity(text);
                } else if (tag.equals("onetime_flag")) {
                    if (text.equals("1")) {
                        qrStamp.setOnetimeFlag(true);
                    } else {
                        qrStamp.setOnetimeFlag(false);
                    }
                }
                else if (tag.equals("expiration_date_from")) {
                    String dateFormat;

                    // Picks the pattern from the default locale string on every call. A string
                    // containing "ja", or exactly "zh_TW", uses year-month-day; one containing
                    // "th" or "vi" uses day-month-year; any other, such as "en_US", uses
                    // month-day-year. The same text is therefore read differently depending on the
                    // device locale.
                    if (Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW")) {
                        dateFormat = "yyyy-MM-dd";
                    }
                    else if (Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi")) {
                        dateFormat = "dd-MM-yyyy";
                    }
                    else {
                        dateFormat = "MM-dd-yyyy";
                    }

                    Date date = BitmapUtils.parseDate(text, dateFormat);
                    // Assigned directly instead of through setExpirationFrom, which would copy its
                    // argument via getTime; whatever parseDate returns is stored without a copy.
                    qrStamp.expirationFrom = date;
                }

                else if (tag.equals("expiration_date_to")) {
                    String dateFormat;
                    // Same locale rule as expiration_date_from.
                    if (Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW")) {
                        dateFormat = "yyyy-MM-dd";
                    }
                    else if (Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi")) {
                        dateFormat = "dd-MM-yyyy";
                    }
                    else {
                        dateFormat = "MM-dd-yyyy";
                    }

                    Date date = BitmapUtils.parseDate(text, dateFormat);
                    qrStamp.expirationTo = date;
                }

                else if (tag.equals("image_id")) {
                    qrStamp.setImageId(Integer.valueOf(text));
                } else if (tag.equals("enabled")) {
                    if (text.equals("1")) {
                        // Set on the field directly; only "1" enables the stamp.
                        qrStamp.enabled = true;
                    } else {
                        qrStamp.enabled = false;
                    }
                } else if (tag.equals("created")) {
                    String dateFormat;
                    // Same locale choice as the expiration dates, with hours, minutes and seconds
                    // added to each pattern.
                    if (Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW")) {
                        dateFormat = "yyyy-MM-dd HH:mm:ss";
                    }
                    else if (Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi")) {
                        dateFormat = "dd-MM-yyyy HH:mm:ss";
                    }
                    else {
                        dateFormat = "MM-dd-yyyy HH:mm:ss";
                    }

                    Date date = BitmapUtils.parseDate(text, dateFormat);
                    qrStamp.created = date;
                } else if (tag.equals("modified")) {
                    String dateFormat;
                    // Same patterns as created.
                    if (Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW")) {
                        dateFormat = "yyyy-MM-dd HH:mm:ss";
                    }
                    else if (Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi")) {
                        dateFormat = "dd-MM-yyyy HH:mm:ss";
                    }
                    else {
                        dateFormat = "MM-dd-yyyy HH:mm:ss";
                    }

                    Date date = BitmapUtils.parseDate(text, dateFormat);

                    qrStamp.modified = date;
                } else if (tag.equals("expiration_date_from_year")) {
                    // The split year, month and day parts are stored as separate strings, apart
                    // from the parsed expirationFrom and expirationTo Dates; nothing here keeps
                    // the two in step.
                    qrStamp.setExpirationFromYear(text);
                } else if (tag.equals("expiration_date_from_month")) {
                    qrStamp.setExpirationFromMonth(text);
                } else if (tag.equals("expiration_date_from_day")) {
                    qrStamp.setExpirationFromDay(text);
                } else if (tag.equals("expiration_date_to_year")) {
                    qrStamp.setExpirationToYear(text);
                } else if (tag.equals("expiration_date_to_month")) {
                    qrStamp.setExpirationToMonth(text);
                } else if (tag.equals("expiration_date_to_day")) {
                    qrStamp.setExpirationToDay(text);
                }
            }
        }catch (Exception e) {
            // Printing is the only handling: the bad value is skipped and no exception leaves
            // onValue.
            e.printStackTrace();
        }
    }

    /**
     * Appends an empty TopImage for a top_images element or an empty QrStamp for a qr_stamps
     * element; later onValue calls fill the one appended last. Each call adds a new item, and any
     * other element name adds nothing.
     */
    @Override
    protected void onResource(String currentElement) {
        if(currentElement.equals("top_images")) {
            topImages.add(new TopImage());
        }  else if (currentElement.equals("qr_stamps")) {
            qrStamps.add(new QrStamp());
        }
    }

    public String getAppName() {
        return appName;
    }

    public boolean isReserve() {
        return reserveFlag;
    }

    public String getReserveUrl() {
        return reserveUrl;
    }

    public String getReserveTel() {
        return reserveTel;
    }

    public String getIntroductionUrl() {
        return introductionUrl;
    }

    public String getCommunityUrl() {
        return communityUrl;
    }

    public boolean isUsersPropertyOn() {
        return usersPropertyOn;
    }

    public boolean isUsersPropertyRequire() {
        return usersPropertyRequire;
    }

    public String getUsersPropertyParam1Name() {
        return usersPropertyParam1Name;
    }

    public String getUsersPropertyParam2Name() {
        return usersPropertyParam2Name;
    }

    /**
     * Null until a comma-separated value has been parsed.
     */
    public ArrayList<String> getUsersPropertyParam1Values() {
        return usersPropertyParam1Values;
    }

    public ArrayList<String> getUsersPropertyParam2Values() {
        return usersPropertyParam2Values;
    }

    public boolean isPaymentOn() {
        return paymentOn;
    }

    public String getPaymentUrl() {
        return paymentUrl;
    }

    public String getPaymentClientId() {
        return paymentClientId;
    }

    public String getPaymentClientSecret() {
        return paymentClientSecret;
    }

    /**
     * Reports false whenever usersPropertyOn is off, whatever favorite_shop_flag said; only with
     * users properties on does favoriteShopFlag decide the result.
     */
    public boolean isFavoriteShop() {
        if(!usersPropertyOn) {
            return false;
        }
        return favoriteShopFlag;
    }

    /**
     * Returns favoriteShopCategoryFlag as parsed; unlike isFavoriteShop, it does not look at
     * usersPropertyOn.
     */
    public boolean isFavoriteShopCategory() {
        if(!favoriteShopCategoryFlag) {
            return false;
        }
        return favoriteShopCategoryFlag;
    }

    public String getPointNumber() {
        return pointNumber;
    }

    public boolean isIntroduction() {
        return introductionFlag;
    }

    public boolean isIbeaconFlag() {
        return ibeaconFlag;
    }

    public int getIbeaconStamps() {
        return ibeaconStamps;
    }

    public String getThemeId() {
        return themeId;
    }

    public String getButton1Id() {
        return button1Id;
    }

    public boolean isBizPaletteStoreOn() {
        return bizPaletteStoreOn;
    }

    public String getButton2Id() {
        return button2Id;
    }

    /**
     * 同じIDのQRスタンプのタイトル・数量・画像IDを更新する
     */
    public void updateQrStamp(QrStamp qrStamp) {
        // Scans in list order and changes only the first stored stamp whose id matches; if none
        // matches, nothing changes. The stored stamp's dates, flags and other fields stay as they
        // were. For example, with stored ids [3, 7], an update with id 7 touches only the second
        // entry.
        for(int i=0 ; i<qrStamps.size() ; i++) {
            // IDが一致する場合
            if(qrStamp.id == qrStamps.get(i).id) {
                qrStamps.get(i).title = qrStamp.title;
                qrStamps.get(i).quantity = qrStamp.quantity;
                qrStamps.get(i).imageId = qrStamp.imageId;
                break;
            }
        }

        return;
    }
}
