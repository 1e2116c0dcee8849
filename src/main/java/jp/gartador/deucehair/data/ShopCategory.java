/*
 * Collects shop records from parser callbacks into a list held by one container instance. A "shop"
 * resource appends a fresh ShopCategory to shops. Each later value for element "shop" is written
 * into the most recently appended record, picked by its attribute name. The container's own shop
 * fields are not filled by these callbacks. Values that arrive before the first "shop" resource
 * are dropped, and reset starts a new, empty list.
 */
package jp.gartador.deucehair.data;

import java.util.ArrayList;

import jp.gartador.deucehair.xml.XmlEventHandler;
import org.json.JSONException;
import org.json.JSONObject;

public class ShopCategory extends XmlEventHandler {


    private String dataName = "ShopCategoryData";
    private boolean ready = false;

    // ---------------------------------------------------------------------
    // 店舗情報
    // ---------------------------------------------------------------------
    private int shopId = 0;
    private String shopName = "";
    private int categoryId = 0;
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
    private double distance = 0.0;

    private boolean firstShopFlag = false;

    private String reservationUrl = "";
    private boolean reservationFlag = false;
    /**
     * Parsed from shop_extension; stays null when that value is empty or is not valid JSON.
     */
    private JSONObject extension = null;

    // 各種店舗
    private ArrayList<ShopCategory> shops = new ArrayList<ShopCategory>();

    /**
     * Clears the current list before replacing it, so a list obtained earlier from getShops is
     * emptied too instead of keeping the old records.
     */
    public void reset() {
        if (this.shops != null) {
            if (this.shops.size() != 0) {
                this.shops.clear();
            }
        }
        this.shops   = new ArrayList<ShopCategory>();
    }


    @Override
    protected void onResource(String resName) {

        // Only a resource named "shop" opens a record; any other resource name leaves the list
        // unchanged.
        if (resName.equals("shop")) {
            // shopsを追加
            shops.add(new ShopCategory());
        }
    }

    @Override
    protected void onValue(String eleName, String atrName, String value) {

        // Values for any other element name are ignored.
        if (eleName.equals("shop")) {

            if (shops.size() <= 0) {
                // 1件目のスタート以前の時は、何もしない。
                return;
            }

            // 最後のshopインスタンスポインタを取得
            ShopCategory shop = shops.get(shops.size() - 1);

            // Each attribute updates only the last record, so a shop's values must arrive after
            // its resource call and before the next one.
            if (atrName.equals("id")) {
                // Integer.valueOf throws NumberFormatException for non-numeric text, and nothing
                // here catches it, so the exception reaches whoever delivered the event;
                // category_id behaves the same.
                shop.shopId = Integer.valueOf(value);
            } else if (atrName.equals("shop_name")) {
                shop.shopName = value;
            } else if (atrName.equals("category_id")) {
                shop.categoryId = Integer.valueOf(value);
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
                // Float.valueOf likewise throws NumberFormatException on text that is not a
                // number, for both latitude and longitude.
                shop.latitude = Float.valueOf(value);
            } else if (atrName.equals("longitude")) {
                shop.longitude = Float.valueOf(value);
            } else if (atrName.equals("shop_image_id")) {
                shop.imageId = value;
            } else if (atrName.equals("top_image_link")) {
                shop.topImageLink = value;
                // スキームが無い場合はhttpsを付ける
                if (shop.topImageLink.contains("http")) {
                    shop.topImageLink = value;
                } else {
                    shop.topImageLink = "https://" + value;
                }

            } else if (atrName.equals("first_shop_flag")) {
                // Only the exact text "1" sets the flag; "0", "true" or an empty value all leave
                // it false, and the reservation flag below follows the same rule.
                shop.firstShopFlag = (value.equals("1")) ? true: false;
            } else if (atrName.equals("shop_reservation_url")) {
                shop.reservationUrl = value;
            } else if (atrName.equals("shop_reservation_flag")) {
                shop.reservationFlag = (value.equals("1")) ? true: false;
            } else if (atrName.equals("shop_extension")) {
                // An empty value is skipped. Text that fails to parse as JSON is swallowed by the
                // empty catch, leaving extension as it was, normally null.
                if (value!= null && value.length() > 0) {
                    try {
                        shop.extension = new JSONObject(value);
                    } catch (JSONException e) {
                    }
                }
            }
        }
    }

    /**
     * No step runs when an element closes; records are filled only through onValue.
     */
    @Override
    protected void onEndElement(String arg0) {

    }

    public int getShopId() {
        return shopId;
    }

    public String getShopName() {
        return shopName;
    }

    public int getCategoryId() {
        return categoryId;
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

    public float getLatitude() {
        return latitude;
    }

    public String getReservationUrl() { return reservationUrl; }

    public boolean isReservationFlag() { return reservationFlag; }

    public float getLongitude() {
        return longitude;
    }

    public double getDistance() {return distance;}

    /**
     * Returns the live list, not a copy, so callers see later appends and the clearing done by
     * reset.
     */
    public ArrayList<ShopCategory> getShops() {
        return shops;
    }

}
