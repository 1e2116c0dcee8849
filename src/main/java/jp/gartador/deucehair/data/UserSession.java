package jp.gartador.deucehair.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.gartador.deucehair.xml.XmlEventHandler;

/**
 * The member record, parsed from the USER_REQUEST / USER_REGIST replies
 * (&lt;root&gt;&lt;id/&gt;&lt;USER_NAME/&gt;...&lt;/root&gt;, the USER_UPDATE keys as tags). It also keeps the
 * member's unread news, coupon and timeline ids, worked out from the lists the server sends and
 * written back through the UNREAD_* parameters.
 */
public class UserSession extends XmlEventHandler {

    private static final String CODE_CHARS = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";

    private Context context;

    private String userId = "";
    private String userName = "";
    private String birthday = "";
    private int userImageId = 0;
    private String gender = "";
    private String age = "";
    private String propertyParam1 = "";
    private String propertyParam2 = "";
    private String transferCode = "";
    private String memberNumber = "";
    private String cardNumber = "";
    private boolean pushMessageOn = false;
    private String pushDeviceId = "";
    private String stampRank = "";
    private boolean notice = false;
    private int seenStampCount = 0;

    /** Unread news ids (null once all are marked read on the news list). */
    public ArrayList<Integer> unreadList = new ArrayList<>();
    /** How many news items the unread news list already accounts for. */
    public int addNum = 0;
    private ArrayList<Integer> unreadCoupons = new ArrayList<>();
    private int couponAddNum = 0;
    private ArrayList<Integer> unreadTimelines = new ArrayList<>();
    private int timelineAddNum = 0;

    /** The push token of this device (not part of the server record). */
    private String extraParam = "";
    /** The birthday coupon entry id found last, -1 for none. */
    private int cacheVersion = -1;

    public UserSession(Context context) {
        this.context = context;
        userId = loadUserId();
    }

    private SharedPreferences getPreferences() {
        AppConfig config = AppConfig.getInstance();
        if (context == null || config == null) {
            return null;
        }
        return context.getSharedPreferences(config.getPrefKey() + "_" + config.getPalletAppId(), Context.MODE_PRIVATE);
    }

    private String loadUserId() {
        SharedPreferences preferences = getPreferences();
        return preferences != null ? preferences.getString("USERS_ID", "") : "";
    }

    /**
     * Empties the record. The user id falls back to the one saved on this device.
     */
    public void clear() {
        userId = loadUserId();
        userName = "";
        birthday = "";
        userImageId = 0;
        gender = "";
        age = "";
        propertyParam1 = "";
        propertyParam2 = "";
        transferCode = "";
        memberNumber = "";
        cardNumber = "";
        pushMessageOn = false;
        pushDeviceId = "";
        stampRank = "";
        notice = false;
        seenStampCount = 0;
        unreadList = new ArrayList<>();
        addNum = 0;
        unreadCoupons = new ArrayList<>();
        couponAddNum = 0;
        unreadTimelines = new ArrayList<>();
        timelineAddNum = 0;
    }

    @Override
    protected void onValue(String parentTag, String tag, String value) {
        // Only the record's own fields, the direct children of <root>
        if (tag == null || value == null || !"root".equals(parentTag)) {
            return;
        }
        String text = value.trim();
        if (tag.equals("id")) {
            if (text.length() == 0) {
                return;
            }
            // A first registration keeps the new id on this device, as an account move does.
            if (loadUserId().equals("")) {
                SharedPreferences preferences = getPreferences();
                if (preferences != null) {
                    preferences.edit().putString("USERS_ID", text).commit();
                }
            }
            userId = text;
        } else if (tag.equals("USER_NAME")) {
            userName = text;
        } else if (tag.equals("USER_BIRTHDAY")) {
            birthday = text;
        } else if (tag.equals("USER_IMAGE_ID")) {
            userImageId = toInt(text, 0);
        } else if (tag.equals("gender")) {
            gender = text;
        } else if (tag.equals("age")) {
            age = text;
        } else if (tag.equals("property_param1")) {
            propertyParam1 = text;
        } else if (tag.equals("property_param2")) {
            propertyParam2 = text;
        } else if (tag.equals("TRANSFER_CODE")) {
            transferCode = text;
        } else if (tag.equals("USER_NUMBER")) {
            memberNumber = text;
        } else if (tag.equals("membership_number") || tag.equals("card_number")) {
            cardNumber = text;
        } else if (tag.equals("push_message_on_flag")) {
            pushMessageOn = text.equals("1");
        } else if (tag.equals("push_device_id_fcm")) {
            pushDeviceId = text;
        } else if (tag.equals("stamp_rank")) {
            stampRank = text;
        } else if (tag.equals("notice_flag")) {
            notice = text.equals("1");
        } else if (tag.equals("UNREAD_NEWS_LIST")) {
            unreadList = toIdList(text);
        } else if (tag.equals("UNREAD_NEWS_ADDNUM")) {
            addNum = toInt(text, 0);
        } else if (tag.equals("UNREAD_COUPON_LIST")) {
            unreadCoupons = toIdList(text);
        } else if (tag.equals("UNREAD_COUPON_ADDNUM")) {
            couponAddNum = toInt(text, 0);
        } else if (tag.equals("UNREAD_TIMELINE_LIST")) {
            unreadTimelines = toIdList(text);
        } else if (tag.equals("UNREAD_TIMELINE_ADDNUM")) {
            timelineAddNum = toInt(text, 0);
        } else if (tag.equals("UNREAD_STAMP_ADDNUM")) {
            seenStampCount = toInt(text, 0);
        }
    }

    private static int toInt(String text, int fallback) {
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** "3,5,8" to [3, 5, 8]; blanks and non-numbers are skipped. */
    private static ArrayList<Integer> toIdList(String text) {
        ArrayList<Integer> ids = new ArrayList<>();
        for (String part : text.split(",")) {
            String p = part.trim();
            if (p.length() > 0) {
                try {
                    ids.add(Integer.valueOf(p));
                } catch (NumberFormatException e) {
                }
            }
        }
        return ids;
    }

    private static String joinIds(List<Integer> ids) {
        StringBuilder sb = new StringBuilder();
        if (ids != null) {
            for (Integer id : ids) {
                if (sb.length() > 0) {
                    sb.append(",");
                }
                sb.append(id);
            }
        }
        return sb.toString();
    }

    /**
     * Adds the newest ids beyond the count already accounted for to the unread list and returns
     * the new count. An empty list (not fetched yet) changes nothing.
     */
    private static int applyIds(ArrayList<Integer> unread, int accounted, List<Integer> ids) {
        int count = ids.size();
        if (count == 0) {
            return accounted;
        }
        if (count > accounted && unread != null) {
            ArrayList<Integer> sorted = new ArrayList<>(ids);
            Collections.sort(sorted, Collections.reverseOrder());
            for (int i = 0; i < count - accounted; i++) {
                if (!unread.contains(sorted.get(i))) {
                    unread.add(sorted.get(i));
                }
            }
        }
        return count;
    }

    /** Marks the news items that came since the last count as unread. */
    public void applyCouponList(ShopNews news) {
        if (news == null || news.getItems() == null) {
            return;
        }
        ArrayList<Integer> ids = new ArrayList<>();
        for (ShopNews.NewsItem item : news.getItems()) {
            ids.add(item.getNewsId());
        }
        addNum = applyIds(unreadList, addNum, ids);
    }

    /** Marks the coupon entries that came since the last count as unread. */
    public void applyNewsList(CouponData coupons) {
        if (coupons == null || coupons.getEntries() == null) {
            return;
        }
        ArrayList<Integer> ids = new ArrayList<>();
        for (CouponData.CouponEntry entry : coupons.getEntries()) {
            ids.add(entry.getId());
        }
        couponAddNum = applyIds(unreadCoupons, couponAddNum, ids);
    }

    /** Marks the timeline items that came since the last count as unread. */
    public void applyTimelineList(TimelineData timeline) {
        if (timeline == null || timeline.getItems() == null) {
            return;
        }
        ArrayList<Integer> ids = new ArrayList<>();
        for (TimelineData.TimelineItem item : timeline.getItems()) {
            ids.add(item.getId());
        }
        timelineAddNum = applyIds(unreadTimelines, timelineAddNum, ids);
    }

    /**
     * Marks the news item read and returns the USER_UPDATE parameters that store the rest,
     * e.g. "UNREAD_NEWS_LIST=3,8&UNREAD_NEWS_ADDNUM=10".
     */
    public String buildNewsReadParams(int newsId) {
        if (unreadList != null) {
            unreadList.remove(Integer.valueOf(newsId));
        }
        return "UNREAD_NEWS_LIST=" + joinIds(unreadList) + "&UNREAD_NEWS_ADDNUM=" + addNum;
    }

    /** As buildNewsReadParams, for a coupon entry. */
    public String buildCouponReadParams(int couponId) {
        if (unreadCoupons != null) {
            unreadCoupons.remove(Integer.valueOf(couponId));
        }
        return "UNREAD_COUPON_LIST=" + joinIds(unreadCoupons) + "&UNREAD_COUPON_ADDNUM=" + couponAddNum;
    }

    /** True when the news item is unread. */
    public boolean isUnread(int newsId) {
        return unreadList != null && unreadList.contains(newsId);
    }

    /** True when the coupon entry is unread. */
    public boolean isUnreadCoupon(int couponId) {
        return unreadCoupons != null && unreadCoupons.contains(couponId);
    }

    public ArrayList<Integer> getUnreadNews() {
        return unreadList;
    }

    public ArrayList<Integer> getUnreadCoupons() {
        return unreadCoupons;
    }

    public ArrayList<Integer> getUnreadTimelines() {
        return unreadTimelines;
    }

    public int getUnreadNewsAddNum() {
        return addNum;
    }

    public int getUnreadTimelineAddNum() {
        return timelineAddNum;
    }

    /** The stamp count the member has seen (UNREAD_STAMP_ADDNUM). */
    public int getSeenStampCount() {
        return seenStampCount;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /** Draws a new random 6-character transfer code (letters and digits). */
    public void refreshTransferCode() {
        SecureRandom random = new SecureRandom();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            sb.append(CODE_CHARS.charAt(random.nextInt(CODE_CHARS.length())));
        }
        transferCode = sb.toString();
    }

    public String getTransferCode() {
        return transferCode;
    }

    public String getExtraParam() {
        return extraParam;
    }

    public void setExtraParam(String token) {
        this.extraParam = token != null ? token : "";
    }

    /** The push token the server holds for this member. */
    public String getPushDeviceId() {
        return pushDeviceId;
    }

    /** The app's version name, reported as APP_VERSION. */
    public String getCachePath() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public int getCacheVersion() {
        return cacheVersion;
    }

    /** Stores the birthday coupon entry id and returns it. */
    public int updateCacheVersion(int id) {
        cacheVersion = id;
        return cacheVersion;
    }

    public boolean hasNotice() {
        return notice;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getAge() {
        return age;
    }

    public void setAge(String age) {
        this.age = age;
    }

    public String getPropertyParam1() {
        return propertyParam1;
    }

    public void setPropertyParam1(String value) {
        this.propertyParam1 = value;
    }

    public String getPropertyParam2() {
        return propertyParam2;
    }

    public void setPropertyParam2(String value) {
        this.propertyParam2 = value;
    }

    /** The saved first attribute (gender). */
    public String getAttr1Saved() {
        return gender;
    }

    /** The saved second attribute (age). */
    public String getAttr2Saved() {
        return age;
    }

    /** The saved third attribute (property 1). */
    public String getAttr3Saved() {
        return propertyParam1;
    }

    /** The saved fourth attribute (property 2). */
    public String getAttr4Saved() {
        return propertyParam2;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String name) {
        this.userName = name;
    }

    public String getName() {
        return getUserName();
    }

    public void setName(String name) {
        setUserName(name);
    }

    public int getUserImageId() {
        return userImageId;
    }

    public void setUserImageId(int id) {
        this.userImageId = id;
    }

    public boolean isPushMessageOn() {
        return pushMessageOn;
    }

    public void setPushMessageOn(boolean on) {
        this.pushMessageOn = on;
    }

    public String getStampRank() {
        return stampRank;
    }

    public void setStampRank(String rank) {
        this.stampRank = rank != null ? rank : "";
    }

    /** The stamp sheet follows the stamp rank. */
    public String getFrameName() {
        return stampRank;
    }

    public String getRank() {
        return stampRank;
    }

    public String getRankName() {
        return stampRank;
    }

    /** The member number (USER_NUMBER) as text. */
    public String getMemberCode() {
        return memberNumber;
    }

    /** The member number (USER_NUMBER), 0 when unset. */
    public int getMemberNumber() {
        return toInt(memberNumber, 0);
    }

    public int getMemberNo() {
        return getMemberNumber();
    }

    public int getMemberId() {
        return getMemberNumber();
    }

    /** The shop card number (membership_number). */
    public String getMembershipNumber() {
        return cardNumber;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public void setCardNumber(String number) {
        this.cardNumber = number != null ? number : "";
    }

    public String getSavedCardNumber() {
        return cardNumber;
    }

    /** The card number, shown as the member card's second barcode. */
    public String getSecondaryId() {
        return cardNumber;
    }
}
