/*
 * Builds a list of shop records from parser callbacks, keyed on the name "shops". A "shops"
 * resource appends an empty ShopInfo, and values for element "shops" fill the last appended record
 * by attribute name. After parsing, copyFromLastShop can pull the last record's fields into the
 * container itself, and reverseShops flips the list order. Both work on whatever the list holds at
 * call time.
 */
package jp.gartador.deucehair.data;

import java.util.ArrayList;
import java.util.ListIterator;

import jp.gartador.deucehair.xml.XmlEventHandler;

public class ShopInfo extends XmlEventHandler {

    private String dataName = "ShopInfoData";
    private boolean ready = false;

    // 店舗情報
    private int id = 0;
    /**
     * Kept as the raw text from category_id, so a non-numeric value is stored without error,
     * unlike the numeric id.
     */
    private String categoryId   = "";
    private String shopName = "";
    private String explain = "";
    private String zip  = "";
    private String address = "";
    private String tel = "";
    private String openHours = "";
    private String holiday = "";
    private String url = "";
    private String email = "";
    private String lineId = "";
    private String twitterUrl = "";
    private String facebookUrl = "";
    private String blogUrl = "";
    private String imageId = "";
    private String topImageLink = "";
    private float latitude = 0;
    private float longitude = 0;

    // 各種店舗
    private ArrayList<ShopInfo> shops = new ArrayList<ShopInfo>();

    /**
     * Clears the old list before swapping in a new one, so any list reference handed out earlier
     * is emptied as well.
     */
    public void clearShops() {

        if (this.shops != null) {
            if (this.shops.size() != 0) {
                this.shops.clear();
            }
        }
        this.shops   = new ArrayList<ShopInfo>();
    }


    @Override
    protected void onResource(String resName) {

        // Only the resource name "shops" starts a new record; other names are ignored.
        if (resName.equals("shops")) {
            // shopsを追加
            shops.add(new ShopInfo());
        }
    }

    @Override
    protected void onValue(String eleName, String atrName, String value) {

        if (eleName.equals("shops")) {

            // With no record to write into, the value is dropped.
            if (shops.size() <= 0) {
                // 1件目のスタート以前の時は、何もしない。
                return;
            }

            // 最後のshopインスタンスポインタを取得
            ShopInfo shop = shops.get(shops.size() - 1);

            // Integer.valueOf throws NumberFormatException on a non-numeric id, as Float.valueOf
            // does for latitude and longitude below; neither is caught here.
            if (atrName.equals("id")) {
                shop.id = Integer.valueOf(value);
            } else if (atrName.equals("category_id")) {
                shop.categoryId = value;
            } else if (atrName.equals("shop_name")) {
                shop.shopName = value;
            } else if (atrName.equals("shop_url")) {
                shop.url = value;
            } else if (atrName.equals("shop_zip")) {
                shop.zip = value;
            } else if (atrName.equals("shop_email")) {
                shop.email = value;
            } else if (atrName.equals("shop_address")) {
                shop.address = value;
            } else if (atrName.equals("shop_tel")) {
                shop.tel = value;
            } else if (atrName.equals("shop_open_hours")) {
                shop.openHours = value;
            } else if (atrName.equals("shop_holiday")) {
                shop.holiday = value;
            } else if (atrName.equals("shop_blog_url")) {
                shop.blogUrl = value;
            } else if (atrName.equals("shop_line_id")) {
                shop.lineId = value;
            } else if (atrName.equals("shop_twitter_url")) {
                shop.twitterUrl = value;
            } else if (atrName.equals("shop_facebook_url")) {
                shop.facebookUrl = value;
            } else if (atrName.equals("shop_explain")) {
                shop.explain = value;
            } else if (atrName.equals("latitude")) {
                shop.latitude = Float.valueOf(value);
            } else if (atrName.equals("longitude")) {
                shop.longitude = Float.valueOf(value);
            } else if (atrName.equals("image_id")) {
                // The image key here is "image_id", while ShopCategory reads "shop_image_id".
                shop.imageId = value;
            } else if (atrName.equals("top_image_link")) {
                // Stored exactly as received; no scheme is added here, unlike in ShopCategory.
                shop.topImageLink = value;
            }
        }
    }

    /**
     * Requires at least one record: on an empty list shops.get(-1) throws
     * IndexOutOfBoundsException. Copies every shop field of the last record into this instance
     * except categoryId, which keeps this instance's own value.
     */
    public void copyFromLastShop() {
        // 最後のShopから値を取得する（カテゴリIDは除く）。
        ShopInfo beforeShop = shops.get(shops.size() - 1);

        this.id = beforeShop.id;
        this.shopName = beforeShop.shopName;
        this.explain = beforeShop.explain;
        this.zip = beforeShop.zip;
        this.address = beforeShop.address;
        this.tel = beforeShop.tel;
        this.openHours = beforeShop.openHours;
        this.holiday = beforeShop.holiday;
        this.url = beforeShop.url;
        this.email = beforeShop.email;
        this.lineId = beforeShop.lineId;
        this.twitterUrl = beforeShop.twitterUrl;
        this.facebookUrl = beforeShop.facebookUrl;
        this.blogUrl = beforeShop.blogUrl;
        this.imageId = beforeShop.imageId;
        this.topImageLink = beforeShop.topImageLink;
        this.latitude = beforeShop.latitude;
        this.longitude = beforeShop.longitude;
    }

    /**
     * No work happens when an element closes.
     */
    @Override
    protected void onEndElement(String arg0) {

    }

    public void reverseShops() {

        // Lists with fewer than two records are left as they are.
        if (shops.size() < 2) {
            return;
        }

        // shopsを逆順に並べ替える
        ArrayList<ShopInfo> rShops = new ArrayList<ShopInfo>();
        int cnt = shops.size();
        // The iterator starts past the last element and walks backwards, so [A, B, C] becomes [C,
        // B, A] in the new list.
        ListIterator li = shops.listIterator(cnt);
        while(li.hasPrevious()){
            rShops.add((ShopInfo) li.previous());
        }
        // The old list object is cleared, so a reference obtained earlier from getShops ends up
        // empty, not reversed; only a later getShops call sees the new order.
        shops.clear();
        shops = null;
        shops = rShops;
    }

    public int getId() {
        return id;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public String getShopName() {
        return shopName;
    }

    public String getExplain() {
        return explain;
    }

    public String getZip() {
        return zip;
    }

    public String getAddress() {
        return address;
    }

    public String getTel() {
        return tel;
    }

    public String getOpenHours() {
        return openHours;
    }

    public String getHoliday() {
        return holiday;
    }

    public String getUrl() {
        return url;
    }

    public String getEmail() { return email; }

    public String getLineId() { return lineId; }

    public String getTwitterUrl() { return twitterUrl; }

    public String getFacebookUrl() { return facebookUrl; }

    public String getBlogUrl() {
        return blogUrl;
    }

    public String getImageId() {
        return imageId;
    }

    public String getTopImageLink() {
        return topImageLink;
    }

    public float getLatitude() {
        return latitude;
    }

    public float getLongitude() {
        return longitude;
    }

    /**
     * Returns the live list object. clearShops and reverseShops empty it and install a new one, so
     * callers must fetch it again afterwards.
     */
    public ArrayList<ShopInfo> getShops() {
        return shops;
    }

}
