/*
 * Holds the app's settings as one JSONObject, parsed from the text that
 * CryptoHelper.loadDefaultData returns when initialize first runs. Each getter goes to a named
 * top-level section (APP_CUSTOMIZE, API, BEACON, GOOGLE, APPEND_URL, TWITTER or APP_BASE) and
 * reads one key from it. The lookup happens on every call, with no caching, so a later loadConfig
 * takes effect at once. A missing section, a missing key or a value that cannot be read as the
 * asked type raises JSONException. Each getter catches it and returns a fixed fallback: an empty
 * string, false, 0, a set number, or null for three APP_BASE strings. Callers must run initialize
 * before getInstance, which returns null until then.
 */
package jp.gartador.deucehair.data;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import jp.gartador.deucehair.common.method.CryptoHelper;

public class AppConfig {
    /**
     * The one shared object. It stays null until initialize runs, and getInstance hands it out
     * without any check.
     */
    private static AppConfig instance;
    /**
     * The parsed settings tree that every getter reads. Only loadConfig writes it, either with a
     * fresh parse or, when the first parse fails, with an empty object.
     */
    private JSONObject config;

    /**
     * Returns null before initialize has run, so calling a getter on the result at that point
     * throws NullPointerException.
     */
    public static AppConfig getInstance() {
        return instance;
    }

    /**
     * Only the first call builds and loads the object. Later calls change nothing, even with
     * another Context, so reloading the settings needs a direct call to the public loadConfig.
     */
    public static void initialize(Context context) {
        if (instance == null) {
            instance = new AppConfig();
            instance.loadConfig(context);
        }
    }

    /**
     * This shows the pattern every getter follows. With {"APP_CUSTOMIZE":{"h2s_theme":"dark"}} it
     * returns "dark". If APP_CUSTOMIZE is absent or h2s_theme is missing, the JSONException is
     * caught and "" comes back, so callers cannot tell an empty setting from an absent one.
     */
    public String getH2sTheme() {
        try {
            return config.getJSONObject("APP_CUSTOMIZE").getString("h2s_theme");
        } catch (JSONException e) {
            return "";
        }
    }

    /**
     * Boolean flags fall back to false, so a missing flag reads the same as one explicitly set to
     * false.
     */
    public boolean isW2s() {
        try {
            return config.getJSONObject("APP_CUSTOMIZE").getBoolean("w2s");
        } catch (JSONException e) {
            return false;
        }
    }

    public String getW2sTheme() {
        try {
            return config.getJSONObject("APP_CUSTOMIZE").getString("w2s_theme");
        } catch (JSONException e) {
            return "";
        }
    }

    public boolean isS2n() {
        try {
            return config.getJSONObject("APP_CUSTOMIZE").getBoolean("s2n");
        } catch (JSONException e) {
            return false;
        }
    }

    public boolean isS2c() {
        try {
            return config.getJSONObject("APP_CUSTOMIZE").getBoolean("s2c");
        } catch (JSONException e) {
            return false;
        }
    }

    public boolean isN2w() {
        try {
            return config.getJSONObject("APP_CUSTOMIZE").getBoolean("n2w");
        } catch (JSONException e) {
            return false;
        }
    }

    /**
     * The flag from isN2w and this address are read independently. A config with n2w true but no
     * n2w_address yields true here and "".
     */
    public String getN2wAddress() {
        try {
            return config.getJSONObject("APP_CUSTOMIZE").getString("n2w_address");
        } catch (JSONException e) {
            return "";
        }
    }

    public boolean isN2s() {
        try {
            return config.getJSONObject("APP_CUSTOMIZE").getBoolean("n2s");
        } catch (JSONException e) {
            return false;
        }
    }

    public boolean isS2me() {
        try {
            return config.getJSONObject("APP_CUSTOMIZE").getBoolean("s2me");
        } catch (JSONException e) {
            return false;
        }
    }

    public boolean isI2c() {
        try {
            return config.getJSONObject("APP_CUSTOMIZE").getBoolean("i2c");
        } catch (JSONException e) {
            return false;
        }
    }

    /**
     * This is read with getString, so a number stored as a JSON number rather than text is still
     * returned in its text form instead of failing.
     */
    public String getI2cNumber() {
        try {
            return config.getJSONObject("APP_CUSTOMIZE").getString("i2c_number");
        } catch (JSONException e) {
            return "";
        }
    }

    public boolean isC2w() {
        try {
            return config.getJSONObject("APP_CUSTOMIZE").getBoolean("c2w");
        } catch (JSONException e) {
            return false;
        }
    }

    public String getC2wAddress() {
        try {
            return config.getJSONObject("APP_CUSTOMIZE").getString("c2w_address");
        } catch (JSONException e) {
            return "";
        }
    }

    public boolean isM2w() {
        try {
            return config.getJSONObject("APP_CUSTOMIZE").getBoolean("m2w");
        } catch (JSONException e) {
            return false;
        }
    }

    public String getM2wTheme() {
        try {
            return config.getJSONObject("APP_CUSTOMIZE").getString("m2w_theme");
        } catch (JSONException e) {
            return "";
        }
    }

    public String getM2wAddress() {
        try {
            return config.getJSONObject("APP_CUSTOMIZE").getString("m2w_address");
        } catch (JSONException e) {
            return "";
        }
    }

    public boolean isSlideOn() {
        try {
            return config.getJSONObject("APP_CUSTOMIZE").getBoolean("slide_on");
        } catch (JSONException e) {
            return false;
        }
    }

    /**
     * Unlike the APP_CUSTOMIZE shop IDs, the fallback here is 5000 rather than 0. A config without
     * time_slide_on therefore gives 5000. The key read is time_slide_on.
     */
    public int getSlideTime() {
        try {
            return config.getJSONObject("APP_CUSTOMIZE").getInt("time_slide_on");
        } catch (JSONException e) {
            return 5000;
        }
    }

    public boolean isIntroduceVisible() {
        try {
            return config.getJSONObject("APP_CUSTOMIZE").getBoolean("introduce_visible");
        } catch (JSONException e) {
            return false;
        }
    }

    public boolean isMultiShop() {
        try {
            return config.getJSONObject("APP_CUSTOMIZE").getBoolean("shơw_multi_shop");
        } catch (JSONException e) {
            return false;
        }
    }

    /**
     * The eight shop URL getters all read APP_CUSTOMIZE and give "" when the key is absent. They
     * are this one through getChikushinoUrl, plus getMusashimurayamaUrl and getNagoyaKitaUrl
     * further down.
     */
    public String getSapporoUrl() {
        try {
            return config.getJSONObject("APP_CUSTOMIZE").getString("sapporo_url");
        } catch (JSONException e) {
            return "";
        }
    }

    public String getEbinaUrl() {
        try {
            return config.getJSONObject("APP_CUSTOMIZE").getString("ebina_url");
        } catch (JSONException e) {
            return "";
        }
    }

    public String getInzaiUrl() {
        try {
            return config.getJSONObject("APP_CUSTOMIZE").getString("inzai_url");
        } catch (JSONException e) {
            return "";
        }
    }

    public String getInageUrl() {
        try {
            return config.getJSONObject("APP_CUSTOMIZE").getString("inage_url");
        } catch (JSONException e) {
            return "";
        }
    }

    public String getFukuokaUrl() {
        try {
            return config.getJSONObject("APP_CUSTOMIZE").getString("fukuoka_url");
        } catch (JSONException e) {
            return "";
        }
    }

    public String getChikushinoUrl() {
        try {
            return config.getJSONObject("APP_CUSTOMIZE").getString("chikushino_url");
        } catch (JSONException e) {
            return "";
        }
    }

    /**
     * The API getters start here. Each returns the raw string under its key in the API section,
     * with "" as fallback. None combines its value with base_url from getBaseUrl, so the stored
     * value reaches the caller unchanged.
     */
    public String getFirstbootRegistUrl() {
        try {
            return config.getJSONObject("API").getString("firstboot_regist_url");
        } catch (JSONException e) {
            return "";
        }
    }

    public String getPushNoticeUrl() {
        try {
            return config.getJSONObject("API").getString("push_notice_url");
        } catch (JSONException e) {
            return "";
        }
    }

    public String getBasisRequest() {
        try {
            return config.getJSONObject("API").getString("basis_request");
        } catch (JSONException e) {
            return "";
        }
    }

    public String getAppsRequest() {
        try {
            return config.getJSONObject("API").getString("apps_request");
        } catch (JSONException e) {
            return "";
        }
    }

    public String getUserRequest() {
        try {
            return config.getJSONObject("API").getString("user_request");
        } catch (JSONException e) {
            return "";
        }
    }

    public String getUserCheckRequest() {
        try {
            return config.getJSONObject("API").getString("user_check_request");
        } catch (JSONException e) {
            return "";
        }
    }

    public String getUserUpdateRequest() {
        try {
            return config.getJSONObject("API").getString("user_update_request");
        } catch (JSONException e) {
            return "";
        }
    }

    public String getUserInviteRequest() {
        try {
            return config.getJSONObject("API").getString("user_invite_request");
        } catch (JSONException e) {
            return "";
        }
    }

    public String getImageRegist() {
        try {
            return config.getJSONObject("API").getString("image_regist");
        } catch (JSONException e) {
            return "";
        }
    }

    public String getImageRequest() {
        try {
            return config.getJSONObject("API").getString("image_request");
        } catch (JSONException e) {
            return "";
        }
    }

    public String getStampRequest() {
        try {
            return config.getJSONObject("API").getString("stamp_request");
        } catch (JSONException e) {
            return "";
        }
    }

    public String getStampUseRequest() {
        try {
            return config.getJSONObject("API").getString("stamp_use_request");
        } catch (JSONException e) {
            return "";
        }
    }

    public String getStampAddRequest() {
        try {
            return config.getJSONObject("API").getString("stamp_add_request");
        } catch (JSONException e) {
            return "";
        }
    }

    public String getStampCouponRequest() {
        try {
            return config.getJSONObject("API").getString("stamp_coupon_request");
        } catch (JSONException e) {
            return "";
        }
    }

    /**
     * Like every API getter, a missing API section makes this and all its siblings return ""
     * together, since each call fails at the same getJSONObject("API") step.
     */
    public String getReserveRequest() {
        try {
            return config.getJSONObject("API").getString("reserve_request");
        } catch (JSONException e) {
            return "";
        }
    }

    public String getReserveAddRequest() {
        try {
            return config.getJSONObject("API").getString("reserve_add_request");
        } catch (JSONException e) {
            return "";
        }
    }

    public String getTimelineRequest() {
        try {
            return config.getJSONObject("API").getString("timeline_request");
        } catch (JSONException e) {
            return "";
        }
    }

    public String getTimelineAddRequest() {
        try {
            return config.getJSONObject("API").getString("timeline_add_request");
        } catch (JSONException e) {
            return "";
        }
    }

    public String getNewsRequest() {
        try {
            return config.getJSONObject("API").getString("news_request");
        } catch (JSONException e) {
            return "";
        }
    }

    public String getNewsFirstRequest() {
        try {
            return config.getJSONObject("API").getString("news_first_request");
        } catch (JSONException e) {
            return "";
        }
    }

    public String getNewsReadRequest() {
        try {
            return config.getJSONObject("API").getString("news_read_request");
        } catch (JSONException e) {
            return "";
        }
    }

    public String getMenuRequest() {
        try {
            return config.getJSONObject("API").getString("menu_request");
        } catch (JSONException e) {
            return "";
        }
    }

    public String getCouponRequest() {
        try {
            return config.getJSONObject("API").getString("coupon_request");
        } catch (JSONException e) {
            return "";
        }
    }

    public String getCouponAddRequest() {
        try {
            return config.getJSONObject("API").getString("coupon_add_request");
        } catch (JSONException e) {
            return "";
        }
    }

    public String getCouponUseRequest() {
        try {
            return config.getJSONObject("API").getString("coupon_use_request");
        } catch (JSONException e) {
            return "";
        }
    }

    public String getCouponScratchRequest() {
        try {
            return config.getJSONObject("API").getString("coupon_scratch_request");
        } catch (JSONException e) {
            return "";
        }
    }

    /**
     * These two shop URLs read APP_CUSTOMIZE like the earlier ones, even though they sit among the
     * API getters. Where a method appears in the class does not change which section it reads.
     */
    public String getMusashimurayamaUrl() {
        try {
            return config.getJSONObject("APP_CUSTOMIZE").getString("musashimurayama_url");
        } catch (JSONException e) {
            return "";
        }
    }

    public String getNagoyaKitaUrl() {
        try {
            return config.getJSONObject("APP_CUSTOMIZE").getString("nagoya_kita_url");
        } catch (JSONException e) {
            return "";
        }
    }

    /**
     * Shop IDs fall back to 0. A caller that compares this against a real ID from another source
     * will get no match when the key is missing. getInt also throws, and so yields 0, when the
     * stored value cannot be read as a number.
     */
    public int getSapporoShopId() {
        try {
            return config.getJSONObject("APP_CUSTOMIZE").getInt("sapporo_shop_id");
        } catch (JSONException e) {
            return 0;
        }
    }

    public int getEbinaShopId() {
        try {
            return config.getJSONObject("APP_CUSTOMIZE").getInt("ebina_shop_id");
        } catch (JSONException e) {
            return 0;
        }
    }

    public int getInzaiShopId() {
        try {
            return config.getJSONObject("APP_CUSTOMIZE").getInt("inzai_shop_id");
        } catch (JSONException e) {
            return 0;
        }
    }

    public int getInageShopId() {
        try {
            return config.getJSONObject("APP_CUSTOMIZE").getInt("inage_shop_id");
        } catch (JSONException e) {
            return 0;
        }
    }

    public int getFukuokaShopId() {
        try {
            return config.getJSONObject("APP_CUSTOMIZE").getInt("fukuoka_shop_id");
        } catch (JSONException e) {
            return 0;
        }
    }

    public int getChikushinoShopId() {
        try {
            return config.getJSONObject("APP_CUSTOMIZE").getInt("chikushino_shop_id");
        } catch (JSONException e) {
            return 0;
        }
    }

    public int getMusashimurayamaShopId() {
        try {
            return config.getJSONObject("APP_CUSTOMIZE").getInt("musashimurayama_shop_id");
        } catch (JSONException e) {
            return 0;
        }
    }

    public int getNagoyaKitaShopId() {
        try {
            return config.getJSONObject("APP_CUSTOMIZE").getInt("nagoya_kita_shop_id");
        } catch (JSONException e) {
            return 0;
        }
    }

    /**
     * Reads the BEACON section. The two beacon defaults are returned as strings, while the stamp
     * interval, immediate, near and far values below are ints.
     */
    public String getBeaconAdDefault() {
        try {
            return config.getJSONObject("BEACON").getString("beacon_ad_deafult");
        } catch (JSONException e) {
            return "";
        }
    }

    public String getBeaconStampDefault() {
        try {
            return config.getJSONObject("BEACON").getString("beacon_stamp_deafult");
        } catch (JSONException e) {
            return "";
        }
    }

    /**
     * This value is a string, unlike the int from getBeaconStampInterval. A caller that needs a
     * number has to parse it and must handle the "" fallback.
     */
    public String getBeaconAdInterval() {
        try {
            return config.getJSONObject("BEACON").getString("beacon_ad_interval");
        } catch (JSONException e) {
            return "";
        }
    }

    /**
     * Falls back to 10 when BEACON or beacon_stamp_interval is missing.
     */
    public int getBeaconStampInterval() {
        try {
            return config.getJSONObject("BEACON").getInt("beacon_stamp_interval");
        } catch (JSONException e) {
            return 10;
        }
    }

    /**
     * The fallbacks differ per key. With an empty config, getBeaconImmediate, getBeaconNear and
     * getBeaconFar return 0, 40 and 80.
     */
    public int getBeaconImmediate() {
        try {
            return config.getJSONObject("BEACON").getInt("beacon_immediate");
        } catch (JSONException e) {
            return 0;
        }
    }

    public int getBeaconNear() {
        try {
            return config.getJSONObject("BEACON").getInt("beacon_near");
        } catch (JSONException e) {
            return 40;
        }
    }

    public int getBeaconFar() {
        try {
            return config.getJSONObject("BEACON").getInt("beacon_far");
        } catch (JSONException e) {
            return 80;
        }
    }

    public String getMapKey() {
        try {
            return config.getJSONObject("GOOGLE").getString("map_key");
        } catch (JSONException e) {
            return "";
        }
    }

    /**
     * The return type is a boxed Boolean, but both paths produce a primitive boolean that is
     * autoboxed. The result is therefore never null and can be unboxed directly.
     */
    public Boolean getAnalyticsOpt() {
        try {
            return config.getJSONObject("GOOGLE").getBoolean("ANALITICS_OPT");
        } catch (JSONException e) {
            return false;
        }
    }

    public String getAnalytics() {
        try {
            return config.getJSONObject("GOOGLE").getString("ANALITICS");
        } catch (JSONException e) {
            return "";
        }
    }

    public String getGoogleMap() {
        try {
            return config.getJSONObject("GOOGLE").getString("google_map");
        } catch (JSONException e) {
            return "";
        }
    }

    /**
     * This is the only getter that reads the APPEND_URL section.
     */
    public String getSmartReserveUrl() {
        try {
            return config.getJSONObject("APPEND_URL").getString("smart_reserve_url");
        } catch (JSONException e) {
            return "";
        }
    }

    /**
     * JSONObject key lookup is case-sensitive. The TWITTER section must use the upper-case KEY and
     * SECRET, because key or Key would not be found and "" would come back.
     */
    public String getTwitterKey() {
        try {
            return config.getJSONObject("TWITTER").getString("KEY");
        } catch (JSONException e) {
            return "";
        }
    }

    public String getTwitterSecret() {
        try {
            return config.getJSONObject("TWITTER").getString("SECRET");
        } catch (JSONException e) {
            return "";
        }
    }

    /**
     * The base URL is read like any other API entry. An empty result means either that no API
     * section exists or that base_url is missing from it.
     */
    public String getBaseUrl() {
        try {
            return config.getJSONObject("API").getString("base_url");
        } catch (JSONException e) {
            return "";
        }
    }

    public String getUserRegistUrl() {
        try {
            return config.getJSONObject("API").getString("user_regist_url");
        } catch (JSONException e) {
            return "";
        }
    }

    /**
     * getUserId, getUserPass and getPrefKey fall back to null instead of "", so their callers must
     * null-check the result. getPalletAppId in the same APP_BASE section still gives "".
     */
    public String getUserId() {
        try {
            return config.getJSONObject("APP_BASE").getString("user_id");
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * If the text does not parse, the JSONException is swallowed and config keeps its earlier
     * value. On the first load it becomes an empty object, so every getter returns its fallback.
     */
    public void loadConfig(Context context) {
        try {
            // The string from CryptoHelper.loadDefaultData is parsed as it is. No decoding or
            // transformation happens in this class.
            String decryptedJson = CryptoHelper.loadDefaultData(context);

            // A reload swaps in the whole new tree. Any key left out of the new text makes its
            // getter return its fallback from then on, even if the old tree had a value.
            config = new JSONObject(decryptedJson);

        } catch (JSONException e) {
            // The null check keeps the last good tree on a failed reload. It also makes sure a
            // JSONException on the very first load still leaves config non-null, so the getters
            // reach their catch blocks instead of hitting a null field.
            if (config == null) {
                config = new JSONObject();
            }
        }
    }

    /**
     * The favourite, beacon, QR and stamp-quantity entries below follow the same API pattern: a
     * raw string under the key, with "" when it is absent.
     */
    public String getFavoriteRequest() {
        try {
            return config.getJSONObject("API").getString("favorite_request");
        } catch (JSONException e) {
            return "";
        }
    }

    public String getFavoriteRegistRequest() {
        try {
            return config.getJSONObject("API").getString("favorite_regist_request");
        } catch (JSONException e) {
            return "";
        }
    }

    public String getFavoriteDeleteRequest() {
        try {
            return config.getJSONObject("API").getString("favorite_delete_request");
        } catch (JSONException e) {
            return "";
        }
    }

    public String getBeaconRequest() {
        try {
            return config.getJSONObject("API").getString("beacon_request");
        } catch (JSONException e) {
            return "";
        }
    }

    public String getBeaconAdRequest() {
        try {
            return config.getJSONObject("API").getString("beacon_ad_request");
        } catch (JSONException e) {
            return "";
        }
    }

    public String getQrcodeCheck() {
        try {
            return config.getJSONObject("API").getString("qrcode_check");
        } catch (JSONException e) {
            return "";
        }
    }

    public String getBeaconNoticeRequest() {
        try {
            return config.getJSONObject("API").getString("beacon_notice_request");
        } catch (JSONException e) {
            return "";
        }
    }

    /**
     * This is read with getString, so a numeric JSON value comes back as its text, for example 5
     * as "5". The caller must parse it if it needs a number.
     */
    public String getStampQuantity() {
        try {
            return config.getJSONObject("API").getString("stamp_quantity");
        } catch (JSONException e) {
            return "";
        }
    }

    /**
     * Falls back to null like getUserId, so a caller that passes the result into string methods
     * without checking it will throw.
     */
    public String getUserPass() {
        try {
            return config.getJSONObject("APP_BASE").getString("user_pass");
        } catch (JSONException e) {
            return null;
        }
    }

    public String getPrefKey() {
        try {
            return config.getJSONObject("APP_BASE").getString("pref_key");
        } catch (JSONException e) {
            return null;
        }
    }

    public String getPalletAppId() {
        try {
            return config.getJSONObject("APP_BASE").getString("pallet_app_id");
        } catch (JSONException e) {
            return "";
        }
    }

    /**
     * The four APP_BASE booleans are wake_browze, rule, privacy and inquiry. Each defaults to
     * false, so a config with no APP_BASE section reads false for all of them.
     */
    public boolean isWakeBrowze() {
        try {
            return config.getJSONObject("APP_BASE").getBoolean("wake_browze");
        } catch (JSONException e) {
            return false;
        }
    }

    public boolean isRule() {
        try {
            return config.getJSONObject("APP_BASE").getBoolean("rule");
        } catch (JSONException e) {
            return false;
        }
    }

    public boolean isPrivacy() {
        try {
            return config.getJSONObject("APP_BASE").getBoolean("privacy");
        } catch (JSONException e) {
            return false;
        }
    }

    public boolean isInquiry() {
        try {
            return config.getJSONObject("APP_BASE").getBoolean("inquiry");
        } catch (JSONException e) {
            return false;
        }
    }

    /**
     * From here the class returns to APP_CUSTOMIZE flag, theme and address groups. Each part is
     * read separately, so isH2m can be true while getH2mTheme and getH2mAddress both return "".
     */
    public boolean isH2m() {
        try {
            return config.getJSONObject("APP_CUSTOMIZE").getBoolean("h2m");
        } catch (JSONException e) {
            return false;
        }
    }

    public String getH2mTheme() {
        try {
            return config.getJSONObject("APP_CUSTOMIZE").getString("h2m_theme");
        } catch (JSONException e) {
            return "";
        }
    }

    public String getH2mAddress() {
        try {
            return config.getJSONObject("APP_CUSTOMIZE").getString("h2m_address");
        } catch (JSONException e) {
            return "";
        }
    }

    public boolean isS2w() {
        try {
            return config.getJSONObject("APP_CUSTOMIZE").getBoolean("s2w");
        } catch (JSONException e) {
            return false;
        }
    }

    public String getS2wAddress() {
        try {
            return config.getJSONObject("APP_CUSTOMIZE").getString("s2w_address");
        } catch (JSONException e) {
            return "";
        }
    }

    public boolean isH2w() {
        try {
            return config.getJSONObject("APP_CUSTOMIZE").getBoolean("h2w");
        } catch (JSONException e) {
            return false;
        }
    }

    public String getH2wAddress() {
        try {
            return config.getJSONObject("APP_CUSTOMIZE").getString("h2w_address");
        } catch (JSONException e) {
            return "";
        }
    }

    /**
     * isH2me and getH2meTheme read separate keys. Setting h2me does not make h2me_theme required,
     * and a missing theme simply gives "".
     */
    public boolean isH2me() {
        try {
            return config.getJSONObject("APP_CUSTOMIZE").getBoolean("h2me");
        } catch (JSONException e) {
            return false;
        }
    }

    public String getH2meTheme() {
        try {
            return config.getJSONObject("APP_CUSTOMIZE").getString("h2me_theme");
        } catch (JSONException e) {
            return "";
        }
    }

    /**
     * isI2w, getI2wTheme and getI2wAddress form one group. Each has its own key and its own
     * fallback, false or "".
     */
    public boolean isI2w() {
        try {
            return config.getJSONObject("APP_CUSTOMIZE").getBoolean("i2w");
        } catch (JSONException e) {
            return false;
        }
    }

    public String getI2wTheme() {
        try {
            return config.getJSONObject("APP_CUSTOMIZE").getString("i2w_theme");
        } catch (JSONException e) {
            return "";
        }
    }

    public String getI2wAddress() {
        try {
            return config.getJSONObject("APP_CUSTOMIZE").getString("i2w_address");
        } catch (JSONException e) {
            return "";
        }
    }

    /**
     * Reads the meaca key. This flag has no matching theme or address getter, and it falls back to
     * false.
     */
    public boolean isMeaca() {
        try {
            return config.getJSONObject("APP_CUSTOMIZE").getBoolean("meaca");
        } catch (JSONException e) {
            return false;
        }
    }

    /**
     * The s2m group follows the same three-part shape as the h2m and i2w groups above, each key
     * read on its own.
     */
    public boolean isS2m() {
        try {
            return config.getJSONObject("APP_CUSTOMIZE").getBoolean("s2m");
        } catch (JSONException e) {
            return false;
        }
    }

    public String getS2mTheme() {
        try {
            return config.getJSONObject("APP_CUSTOMIZE").getString("s2m_theme");
        } catch (JSONException e) {
            return "";
        }
    }

    public String getS2mAddress() {
        try {
            return config.getJSONObject("APP_CUSTOMIZE").getString("s2m_address");
        } catch (JSONException e) {
            return "";
        }
    }

    /**
     * This flag pairs with getH2sTheme near the top of the class. Both read APP_CUSTOMIZE, with
     * the flag falling back to false and the theme to "".
     */
    public boolean isH2s() {
        try {
            return config.getJSONObject("APP_CUSTOMIZE").getBoolean("h2s");
        } catch (JSONException e) {
            return false;
        }
    }
}
