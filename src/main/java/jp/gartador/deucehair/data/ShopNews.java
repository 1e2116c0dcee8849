/*
 * Builds a list of news items from parser callbacks, then narrows and orders it in separate steps.
 * Every resource call appends a new NewsItem, and values for element "root" fill the last one by
 * attribute name, turning reserve and created values into year, month, day and hour parts. Callers
 * then use filterByKeywords, moveFavorites, parseDates, keepStartedItems and sortItems. parseDates
 * must run before keepStartedItems and sortItems, which read startDate. moveFavorites splits items
 * into a second list, and among these steps only sortItems touches that list afterwards.
 */
package jp.gartador.deucehair.data;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.ListIterator;
import java.util.Set;

import jp.gartador.deucehair.xml.XmlEventHandler;
import jp.gartador.deucehair.common.method.BitmapUtils;

public class ShopNews extends XmlEventHandler {
    // ショップのお知らせを格納
    private String dataName = "ShopNewsDataList";
    /**
     * Becomes true once any item gives a reserve_date without "-", and is what lets
     * filterByKeywords run.
     */
    private boolean legacyReserveDates = false;

    // newsを格納
    private ArrayList<NewsItem> items = new ArrayList<NewsItem>();
    
    // Favoriteを格納
    private ArrayList<NewsItem> favoriteItems = new ArrayList<NewsItem>();
    
    // --------------------------------------------------------------------
    // Methods
    // ---------------------------------------------------------------------
    public void reset() {
        // Both lists are cleared before being replaced, so lists returned earlier by getItems or
        // getFavoriteItems are emptied too.
        if (this.items != null) {
            if (this.items.size() != 0) {
                this.items.clear();
            }
        }
        this.items   = new ArrayList<NewsItem>();

        if (this.favoriteItems != null && this.favoriteItems.size() != 0) {
            this.favoriteItems.clear();
        }
        this.favoriteItems = new ArrayList<NewsItem>();
    }

    @Override
    protected void onResource(String resName) {
        // The resource name is not checked here, so every resource reported starts a new item.
        this.items.add(new NewsItem());

    }

    @Override
    protected void onValue(String eleName, String atrName, String value) {
        //eleName：ドキュメントのタグ名
    	//atrName：属性名
    	//value：属性値

        if ( eleName.equals( "root")) {

            if (this.items.size() <= 0) {
                // 1件目のスタート以前の時は、何もしない。
                return;
            }

            // 最後のNewsItemポインタを取得
            NewsItem nwsItem = this.items.get(this.items.size() - 1);

            // Integer.valueOf throws NumberFormatException on non-numeric text for the id and all
            // image ids, and nothing here catches it.
            if (atrName.equals("id")) {
                nwsItem.newsId = Integer.valueOf(value);
            } else if (atrName.equals("title")) {
                nwsItem.title = value;
            } else if (atrName.equals("delete_flag")) {
                // Only "1" marks the item deleted; any other value clears the flag.
                if (value.equals("1")) {
                    nwsItem.deleted = true;
                } else {
                    nwsItem.deleted = false;
                }
            } else if (atrName.equals("image_id")) {
                nwsItem.imageId = Integer.valueOf(value);
            } else if (atrName.equals("image_id2")) {
                nwsItem.imageId2 = Integer.valueOf(value);
            } else if (atrName.equals("image_id3")) {
                nwsItem.imageId3 = Integer.valueOf(value);
            } else if (atrName.equals("image_id4")) {
                nwsItem.imageId4 = Integer.valueOf(value);
            } else if (atrName.equals("favorite_shops_id")) {
                // カンマ区切りの場合は複数のIDとして扱う
                if (value != null && value.contains(",")) {
                    // For example "3,8,3" becomes the set {"3", "8"}: duplicates collapse and
                    // pieces are not trimmed, so "3, 8" yields "3" and " 8". A value without a
                    // comma becomes a one-element set.
                    String[] favIds = value.split(",");
                    nwsItem.favoriteShopIds = new HashSet<String>(Arrays.asList(favIds));
                } else {
                    nwsItem.favoriteShopIds = new HashSet<String>();
                    nwsItem.favoriteShopIds.add(value);
                }
            } else if (atrName.equals("content")) {
                nwsItem.content = value;
            } else if (atrName.equals("gender")) {
                nwsItem.gender = value;
            } else if (atrName.equals("age")) {
                nwsItem.age = value;
            } else if (atrName.equals("users_property_param1")) {
                nwsItem.usersProperty1 = value;
            } else if (atrName.equals("users_property_param2")) {
                nwsItem.usersProperty2 = value;
            } else if (atrName.equals("reserve_year")) {
                nwsItem.reserveYear = value;
            } else if (atrName.equals("reserve_month")) {
                nwsItem.reserveMonth = value;
            } else if (atrName.equals("reserve_date")) {
                // 日時形式の場合は年・月・日・時に分ける
                if (value.contains("-")) {
                    // The all-zero datetime is skipped, leaving the date parts as they were.
                    if (!value.equals("0000-00-00 00:00:00")) {
                        Date reserve_datetime = BitmapUtils.parseDate(value, "yyyy-MM-dd HH:mm:ss");
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd/HH");
                        // The parsed time is reformatted as yyyy/MM/dd/HH and split at "/", giving
                        // zero-padded year, month, day and hour text with minutes and seconds
                        // dropped. These parts overwrite any reserve_year or reserve_month already
                        // set.
                        String fdd = sdf.format(reserve_datetime);
                        String[] sp = fdd.split("/");
                        nwsItem.reserveYear = sp[0];
                        nwsItem.reserveMonth = sp[1];
                        nwsItem.reserveDate = sp[2];
                        nwsItem.reserveHour = sp[3];
                    }
                } else {
                    // A value without "-" is taken as the day alone and switches on the keyword
                    // filter for the whole list.
                    legacyReserveDates = true;
                    nwsItem.reserveDate = value;
                }
            } else if (atrName.equals("reserve_hour")) {
                // Reserve hour defaults to "00", so the given hour replaces that default; a
                // parsed hour other than "00" is never overwritten.
                if (nwsItem.reserveHour == null || nwsItem.reserveHour.equals("") || nwsItem.reserveHour.equals("00")) {
                    nwsItem.reserveHour = value;
                }
            } else if (atrName.equals("created_year")) {
                // Created parts only fill in where no reserve part is set, so reserve values win.
                // A created part that arrives first is later overwritten by reserve_year,
                // reserve_month or reserve_date, which assign unconditionally.
                if (nwsItem.reserveYear == null || nwsItem.reserveYear.equals("")) {
                    nwsItem.reserveYear = value;
                }
            } else if (atrName.equals("created_month")) {
                if (nwsItem.reserveMonth == null || nwsItem.reserveMonth.equals("")) {
                    nwsItem.reserveMonth = value;
                }
            } else if (atrName.equals("created_date")) {
                if (nwsItem.reserveDate == null || nwsItem.reserveDate.equals("")) {
                    nwsItem.reserveDate = value;
                }
            } else if (atrName.equals("created")) {
                nwsItem.createdAt = value;
            } else if (atrName.equals("target")) {
                nwsItem.target = value;
            } else if (atrName.equals("target_url")) {
                nwsItem.targetUrl = value;
            }
        }
    }

    // --------------------------------------
    // ユーザー属性フィルター
    // --------------------------------------
    //
    // 保持アイテムのnewsから性別・年齢・ユーザー属性1/2でフィルターをかけます
    // 空でない項目が一つでもキーと異なるnewsは除外します。
    // 日時形式でない予約日付を受け取った場合のみ実行します。
    public void filterByKeywords(String[] keys) {
    	if (!legacyReserveDates) {
    		return;
    	}
        ArrayList<NewsItem> filteredItems = new ArrayList<NewsItem>();

        NewsItem newsHolder = null;
        ListIterator li = items.listIterator();
        boolean matched = true;
        while (li.hasNext()) {
            newsHolder = (NewsItem) li.next();
            
            matched = true;
            if ( 
            	   (newsHolder.gender.isEmpty() == false && !((newsHolder.gender).equals(keys[0])))
                || (newsHolder.age.isEmpty() == false && !((newsHolder.age).equals(keys[1])))
                || (newsHolder.usersProperty1.isEmpty() == false && !((newsHolder.usersProperty1).equals(keys[2])))
                || (newsHolder.usersProperty2.isEmpty() == false && !((newsHolder.usersProperty2).equals(keys[3])))
            ) {
            	matched = false;

            } else {
            	// 全てのキーに一致するものであれば追加する
            	matched = true;
            }

            if (matched == true) {
            	// 一致するnewsアイテムを追加
            	filteredItems.add( (NewsItem) newsHolder);
            }
        }
        
        // items is replaced by the filtered list after the old one is cleared, so a list obtained
        // from getItems before the call ends up empty.
        items.clear();
        items = filteredItems;
    }

    // ------------------------------------------
    // お気に入り店舗IDが設定されているものを
    // favoriteItemsへ移動させます
    // 
    // ■重要
    // 分けた後でも、保持順は同じ状態です
    // ------------------------------------
    public void moveFavorites() {

        ArrayList<NewsItem> newItems = new ArrayList<NewsItem>();

        NewsItem newsHolder = null;
        ListIterator li = items.listIterator();

        while (li.hasNext()) {
            newsHolder = (NewsItem) li.next();

            if (newsHolder.favoriteShopIds != null && newsHolder.favoriteShopIds.size() != 0) {
                // お気に入り店舗あり
                // お気に入りの配列へ追加（フラグはそのまま）
                favoriteItems.add( (NewsItem) newsHolder );
            } else {
                // お気に入り店舗なし
                // 保持配列にプッシュ
                newItems.add( (NewsItem) newsHolder );
            }
        }

        // 現配列を削除
        items.clear();
        // 新しいitems設定
        items = newItems;
    }
    
    // ------------------------------------------
    // 開始日時を過ぎたアイテムのみ残します
    // ------------------------------------------
    public void keepStartedItems() {

        ArrayList<NewsItem> newItems = new ArrayList<NewsItem>();

        NewsItem newsHolder = null;
        ListIterator li = items.listIterator();

        // 現在日時を取得
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        Date dateNow = cal.getTime();

        while (li.hasNext()) {
            newsHolder = (NewsItem) li.next();

            if (newsHolder.startDate != null && dateNow.getTime() >= newsHolder.startDate.getTime()) {
                // 開始日時経過済のnewsアイテムのみ
                newItems.add( (NewsItem) newsHolder );
            }
        }

        // 現配列を削除
        items.clear();
        // 新しいitems設定
        items = newItems;
    }    

    public ArrayList<NewsItem> getItems() { return items; }
    public ArrayList<NewsItem> getFavoriteItems() { return favoriteItems; }

    // 予約時間のパース
    public void parseDates() {

        NewsItem newsHolder = null;
        ListIterator li = items.listIterator();

        while (li.hasNext()) {
            newsHolder = (NewsItem) li.next();

            // 予約時間による日付フィルター設定
            if (newsHolder.reserveYear != null && newsHolder.reserveYear.equals("") == false
                && newsHolder.reserveMonth != null && newsHolder.reserveMonth.equals("") == false
                && newsHolder.reserveDate != null && newsHolder.reserveDate.equals("") == false
                        && newsHolder.reserveHour != null && newsHolder.reserveHour.equals("") == false) {

                String format = null;
                String dateStr = newsHolder.reserveYear
                        + "/" + newsHolder.reserveMonth
                        + "/" + newsHolder.reserveDate
                        + " " + newsHolder.reserveHour + ":00:00";

                if (dateStr != null && dateStr.equals("") == false) {
                    // 予約時間が入っている場合
                    format = "yyyy/MM/dd HH:mm:ss";

                } else if (newsHolder.createdAt != null && dateStr.equals("") == false) {
                    // 作成時間を利用する
                    dateStr = newsHolder.createdAt;
                    format = "yyyy-MM-dd HH:mm:ss";

                } else {
                    // どれも入っていない場合はスキップ
                    continue;
                }

                // 日付タイプ設定
                newsHolder.startDate = BitmapUtils.parseDate(dateStr, format);
            }

        }
    }

    // newsの時間比較・時間でソート
    class DateComparator implements Comparator {
        ArrayList<NewsItem> items;

        public DateComparator(ArrayList<NewsItem> items) {
            this.items = items;
        }
        public int compareByDate (NewsItem a, NewsItem b) {

            // With equal times and ids 3 and 9, b.newsId - a.newsId is 9 - 3 = 6, a positive
            // result, so the item with id 9 comes first.
            if (a.startDate.getTime() == b.startDate.getTime()) {
                // 同じ時間の場合はidの降順
                return (b.newsId - a.newsId);

            } else if (a.startDate.getTime() - b.startDate.getTime() < 0) {
                // 日付の新しい順（降順）
                return 1;
            } else {
                return -1;
            }
        }

        @Override
        public int compare(Object a, Object b) {
            return compareByDate((NewsItem)a, (NewsItem)b);
        }

    }

    // Event全体をソートしなおします。
    // 現在は日付順のみ対応
    public void sortItems() {

        //itemsを日付順でソート
        if (items.size() > 1) {
            DateComparator dc = new DateComparator(items);
            Collections.sort(items, dc);
        }
        //favoriteItemsを日付順でソート
        if (favoriteItems.size() > 1) {
            DateComparator dc2 = new DateComparator(favoriteItems);
            Collections.sort(favoriteItems, dc2);
        }
    }

    // --------------------------------------------------------------------
    // NewsItem
    // --------------------------------------------------------------------
    public class NewsItem {

        private int newsId;
        private int imageId;    
        private int imageId2;
        private int imageId3;
        private int imageId4;
        /**
         * Null until favorite_shops_id is seen; moveFavorites treats null and empty the same.
         */
        private Set<String> favoriteShopIds;

        private String target = "";
        private String targetUrl = "";

        private String title;
        private String content;

        private String reserveYear;
        private String reserveMonth;
        private String reserveDate;
        private String createdAt;

        /**
         * These four default to "", so filterByKeywords treats an item that never gives them as
         * matching any key.
         */
        private String gender = "";
        private String age = "";
        private String usersProperty1 = "";
        private String usersProperty2 = "";
        /**
         * Defaults to "00", so an item with no hour value still has all four parts once year,
         * month and day are set.
         */
        private String reserveHour = "00";

        // 削除済みフラグ
        private boolean deleted;

        // startDate: 予約時間、もしくは作成時間を変換して格納
        private Date startDate;
        

        // Getter
        public int getNewsId() {
            return newsId;
        }
        
        public boolean getDeleted() { return deleted; }
        
        public int getImageId() {
            return imageId;
        }
        public int getImageId2() {
            return imageId2;
        }
        public int getImageId3() {
            return imageId3;
        }
        public int getImageId4() {
            return imageId4;
        }
        public String getTitle() {
            return title;
        }
        public String getContent() {
            return content;
        }

        public String getTarget() {
            return target;
        }

        public String getTargetUrl() {
            return targetUrl;
        }

        public String getReserveYear() { return reserveYear; }

        public String getReserveMonth() { return reserveMonth; }

        public String getReserveDate() { return reserveDate; }

    }

}
