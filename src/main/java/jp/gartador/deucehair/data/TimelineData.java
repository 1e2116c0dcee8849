/*
 * Holds timeline items parsed from XML: each root element event creates a TimelineItem that later
 * onValue calls fill, so a root event must come before its values. After parsing, removeHidden
 * drops items whose image1Id is -1, and sortItems adds one app-install item dated from the first
 * install time, then sorts with the install item first and the rest by reserve date ascending.
 * getItems exposes the working list, which clear and removeHidden replace with a new list.
 */
package jp.gartador.deucehair.data;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import jp.gartador.deucehair.R;
import jp.gartador.deucehair.common.method.BitmapUtils;
import jp.gartador.deucehair.xml.XmlEventHandler;

/**
 * タイムラインのデータクラス
 */
public class TimelineData extends XmlEventHandler {
    private Context mContext;
    private final String listName = "TimeLineDataList";
    // 一覧表示用データリスト
    private ArrayList<TimelineItem> items = new ArrayList<>();
    // XML解析中の現在のTimelineItem
    private TimelineItem currentItem;


    /** コンストラクタ */
    public TimelineData(Context context){
        mContext = context;
    }

    /**
     * An item whose content equals the install text counts as already present, so calling
     * sortItems more than once adds only one install item.
     */
    private void addInstallEntry() {
        String install = "";
        if (mContext != null){
            install = mContext.getResources().getString(R.string.timeline_install_txt);
        }
        boolean exists = false;
        for (TimelineItem item: items) {
            if (item.content.equals(install)) {
                exists = true;
                break;
            }
        }
        if (!exists) {
            // アプリインストール時を時系列に追加する
            PackageInfo packageInfo = null;
            try {
                // firstInstallTime from PackageInfo is in epoch milliseconds, which the Date
                // constructor below takes directly.
                packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            TimelineItem item = new TimelineItem();
            // The install item gets zero ids and images and the author user; an image1Id of 0 is
            // not -1, so removeHidden keeps it.
            item.id = 0;
            item.reserveDate = new Date(packageInfo.firstInstallTime);
            item.content = install;
            item.image1Id = 0;
            item.image2Id = 0;
            item.image3Id = 0;
            item.image4Id = 0;
            item.author = "user";
            items.add(item);
        }
    }


    /**
     * TimelineDataList データをクリアする
     */
    public void clear(){
        if (items != null && items.size() != 0){
            items.clear();
        }
        items = new ArrayList<>();
    }

    /**
     * XmlEventHandler（親）からのイベント(要素レベル)
     */
    @Override
    protected void onResource(String localName) {
        // Only root elements start a new item; currentItem points at it so that following values
        // fill that item.
        if (localName.equals("root")){
            items.add(new TimelineItem());
            currentItem = items.get(items.size()-1);
        }
    }

    /**
     * XmlEventHandler（親）からのイベント(値レベル)
     */
    @Override
    protected void onValue(String parentName,String localName,String value){
        // Values with a null name or text are ignored; every other value is written to
        // currentItem, which needs a prior root event.
        if (localName == null || value == null){
            return;
        }
        if (localName.equals("id")){
            // Numeric fields use Integer.valueOf, which throws NumberFormatException on
            // non-numeric text, and nothing here catches it.
            currentItem.id = Integer.valueOf(value);
        } else if (localName.equals("content")) {
            currentItem.content = value;
        } else if (localName.equals("author")) {
            currentItem.author = value;
        } else if (localName.equals("reserve_date")) {
            // Reserve dates carry only year-month-day, so items on the same day compare as equal
            // and keep their order.
            currentItem.reserveDate = BitmapUtils.parseDate(value, "yyyy-MM-dd");
        } else if (localName.equals("image1_id")) {
            currentItem.image1Id = Integer.valueOf(value);
        } else if (localName.equals("image2_id")) {
            currentItem.image2Id = Integer.valueOf(value);
        } else if (localName.equals("image3_id")) {
            currentItem.image3Id = Integer.valueOf(value);
        } else if (localName.equals("image4_id")) {
            currentItem.image4Id = Integer.valueOf(value);
        }
    }

    /**
     * image1_id が -1 のデータを除外する
     */
    public void removeHidden(){
        // Kept items are copied into a new list instead of being removed while iterating, which
        // would throw ConcurrentModificationException.
        ArrayList<TimelineItem> updateList = new ArrayList<>();
        for (TimelineItem item : items){
            // 追加しないデータ条件
            if (item.image1Id == -1){
                continue;
            }
            updateList.add(item);
        }
        items.clear();
        items = updateList;
    }

    /**
     * xml解析後の時系列項目群をソートする
     * 昇順：古い項目 -> 新しい項目
     * - アプリインストール項目をリストの先頭に配置する
     */
    public void sortItems(){
        if (items == null){
            items = new ArrayList<>();
        }

        // アプリインストール時を時系列に追加する
        addInstallEntry();

        // 予約日付の昇順にソートする
        if (items.size() > 1){
            TimelineComparator compare = new TimelineComparator(items);
            Collections.sort(items,compare);
        }
    }


    /**
     * Returns the live list, so caller changes affect this object; after clear or removeHidden, an
     * earlier reference points to the old list.
     */
    public ArrayList<TimelineItem> getItems(){
        return items;
    }

    /** タイムライン1項目のデータ構造 */
    public class TimelineItem{
        private int id;
        private String content;
        private Date reserveDate;
        private int image1Id;
        private int image2Id;
        private int image3Id;
        private int image4Id;
        private String author;
        public int getId(){
            return id;
        }
        public String getContent(){
            return content;
        }
        public Date getReserveDate(){
            return reserveDate;
        }
        public int getImage1Id(){
            return image1Id;
        }
        public int getImage2Id(){
            return image2Id;
        }
        public int getImage3Id(){
            return image3Id;
        }
        public int getImage4Id(){
            return image4Id;
        }
        public String getAuthor(){
            return author;
        }
    }

    // 予約日(reserveDate)の昇順にTimelineDataList(items)をソートする
    class TimelineComparator implements Comparator{
        ArrayList<TimelineItem> items;
        public TimelineComparator(ArrayList<TimelineItem> items){
            this.items = items;
        }
        // TimelineDataList(items) の比較メソッド
        public int compareItems(TimelineItem item1, TimelineItem item2) {
            // The install text is looked up again on every comparison and matches the text
            // addInstallEntry stores, or is empty when there is no context.
            String install = "";
            if (mContext != null){
                install = mContext.getResources().getString(R.string.timeline_install_txt);
            }
            // The install item always sorts first.
            boolean install1 = item1.content.equals(install);
            boolean install2 = item2.content.equals(install);
            if (install1 != install2){
                return install1 ? -1 : 1;
            }
            // Equal dates compare as equal, so the sort keeps their original order.
            long time1 = item1.reserveDate.getTime();
            long time2 = item2.reserveDate.getTime();
            return time1 < time2 ? -1 : (time1 == time2 ? 0 : 1);
        }

        /**
         * The raw Comparator receives Objects and casts them, so the list must hold only
         * TimelineItem instances.
         */
        @Override
        public int compare(Object o1, Object o2) {
            return compareItems((TimelineItem) o1, (TimelineItem) o2);
        }
    };
}
