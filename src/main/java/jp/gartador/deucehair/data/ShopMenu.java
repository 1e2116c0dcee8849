/*
 * Groups menu entries under named selector roots from parser callbacks. Values for element "root"
 * set the current root's id, name and sort order and append its id and image id to parallel lists.
 * The end of a "root" element commits the id-to-name and id-to-sort-order mappings and clears the
 * current state. A "menu" resource appends a MenuItem to the list stored under the current root
 * name, and "menu" values fill that last item. Readers go from an index in rootIds to the root id,
 * then its name, then its menu list.
 */
package jp.gartador.deucehair.data;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import jp.gartador.deucehair.xml.XmlEventHandler;

public class ShopMenu extends XmlEventHandler {

    private String dataName = "ShopMenuDataList";

    // セレクタ（root）用配列
    private ArrayList<Integer> rootIds = new ArrayList<Integer>();
    /**
     * Filled from root image_id values independently of rootIds, so the two lists line up by index
     * only when every root supplies both an id and an image_id.
     */
    private ArrayList<Integer> rootImageIds = new ArrayList<Integer>();

    // ソート順設定
    private HashMap<Integer, Integer> orderByRoot = new HashMap<Integer, Integer>();
    /**
     * Rebuilt by sortRoots with keys ordered by their sort values; reset leaves an empty map in
     * natural key order.
     */
    private TreeMap<Integer, Integer> sortedOrder = new TreeMap<Integer, Integer>();

    // セレクタ名称を格納
    private HashMap<Integer, String> rootNames = new HashMap<Integer, String>();
    
    // セレクタに所属するメニューを格納
    // keyはroot name.
    private HashMap<String, ArrayList<MenuItem>> menusByRoot = new HashMap<String, ArrayList<MenuItem>>();

    private int currentRootId = -1;
    private int currentSortOrder = -1;
    private String currentRootName = null;

    // セレクタ名称を取得
    // index: rootIdsのインデックス。
    public String getRootName(int index) {
        
        // An index past the end yields ""; a negative index still reaches rootIds.get and throws
        // IndexOutOfBoundsException.
        if ( this.rootIds.size() <= index ) {
            return "";
        }
        // rootIdが取得可能
        int rtId = this.rootIds.get(index);

        // Gives null when no name was committed for this id, as when the root's end element has
        // not been seen yet.
        return this.rootNames.get(rtId);
    }

    public void reset() {

        if (this.menusByRoot != null) {

            Iterator<String> itr =  this.menusByRoot.keySet().iterator();

            while (itr.hasNext()) {

                // Each list is cleared before the map is dropped, so lists returned earlier by
                // getMenus are emptied too.
                ArrayList<MenuItem> menuItems = this.menusByRoot.get(itr.next());
                if (menuItems != null) {
                    if (menuItems.size() != 0) {
                        menuItems.clear();
                    }
                }
            }

            this.menusByRoot.clear();
            this.menusByRoot = null;
        }

        this.menusByRoot   = new HashMap<String, ArrayList<MenuItem>>();
        if (orderByRoot != null) {
            orderByRoot.clear();
            orderByRoot = null;
        }
        orderByRoot = new HashMap<Integer, Integer>();

        if (sortedOrder != null) {
            sortedOrder.clear();
            sortedOrder = null;
        }
        sortedOrder = new TreeMap<Integer, Integer>();

        if (this.rootNames != null) {
            this.rootNames.clear();
            this.rootNames = null;
        }

        rootNames = new HashMap<Integer, String>();

        if (this.rootIds != null) {
            this.rootIds.clear();
            this.rootIds = null;
        }
        rootIds = new ArrayList<Integer>();

        if (this.rootImageIds != null) {
            this.rootImageIds.clear();
            this.rootImageIds = null;
        }
        rootImageIds = new ArrayList<Integer>();
    }


    @Override
    protected void onResource(String resName) {

        // Menu items attach to whatever root name is current. If none is set, currentRootName is
        // null and the list is stored under the null key, which HashMap permits.
        if (resName.equals("menu")) {

            if (this.menusByRoot.containsKey(this.currentRootName) == false) {
                // セレクタが見つからなければ追加
                this.menusByRoot.put(this.currentRootName, new ArrayList<MenuItem>());
            }
            // menusByRootを追加
            this.menusByRoot.get(this.currentRootName).add(new MenuItem());
        }

    }

    @Override
    protected void onValue(String eleName, String atrName, String value) {
        // Any exception, such as NumberFormatException from a bad number, is printed and
        // swallowed, so that attribute is skipped and later values are still processed.
        try {
            if (eleName.equals("root")) {
                if (atrName.equals("id")) {
                    // The id is appended here at once, while rootNames receives it only at the end
                    // element, so a root that never ends still occupies an index in rootIds.
                    this.currentRootId = Integer.valueOf(value);
                    this.rootIds.add(Integer.valueOf(value));
                } else if (atrName.equals("name")) {
                    this.currentRootName = value;
                    if (menusByRoot == null) {
                        menusByRoot = new HashMap<String, ArrayList<MenuItem>>();
                    }
                    this.menusByRoot.put(this.currentRootName, new ArrayList<MenuItem>());
                } else if (atrName.equals("sort_order")) {
                    this.currentSortOrder = Integer.valueOf(value);
                } else if (atrName.equals("image_id")) {
                    this.rootImageIds.add(Integer.valueOf(value));
                }
            } else if (eleName.equals("menu")) {

                // If no list exists for the current name, menuItems is null and the size call
                // throws NullPointerException, which the catch below prints.
                ArrayList<MenuItem> menuItems = this.menusByRoot.get(this.currentRootName);

                if (menuItems.size() == 0) {
                    // 1件目のスタート以前の時は、何もしない。
                    return;
                }

                // 最後のメニューポインタを取得
                MenuItem mnuItem = menuItems.get(menuItems.size() - 1);

                if (atrName.equals("id")) {
                    mnuItem.menuId = Integer.valueOf(value);
                } else if (atrName.equals("image_id")) {
                    mnuItem.imageId = Integer.valueOf(value);
                } else if (atrName.equals("content")) {
                    mnuItem.content = value;
                } else if (atrName.equals("sub_comment")) {
                    mnuItem.subComment = value;
                } else if (atrName.equals("detail_image_id")) {
                    // Any detail attribute, even an empty one, marks the item as having detail.
                    mnuItem.detailImageId = Integer.valueOf(value);
                    mnuItem.hasDetail = true;
                } else if (atrName.equals("detail_title")) {
                    mnuItem.detailTitle = value;
                    mnuItem.hasDetail = true;
                } else if (atrName.equals("detail_content")) {
                    mnuItem.detailContent = value;
                    mnuItem.hasDetail = true;
                } else if (atrName.equals("detail_sub_comment")) {
                    mnuItem.detailSubComment = value;
                    mnuItem.hasDetail = true;
                } else if (atrName.equals("phone_numbers")) {
                    mnuItem.phoneNumbers = value;
                } else if (atrName.equals("shop_names")) {
                    mnuItem.shopNames = value;
                } else if (atrName.equals("sort_order")) {
                    mnuItem.sortOrder = value;
                } else if (atrName.equals("delete_flag")) {
                    // Only the exact text "0" clears the flag; any other value, including an empty
                    // one, marks the item deleted.
                    if (value.equals("0")) {
                        mnuItem.deleteFlag = false;
                    } else {
                        mnuItem.deleteFlag = true;
                    }
                } else if (atrName.equals("target")) {
                    mnuItem.target = value;
                } else if (atrName.equals("target_url")) {
                    mnuItem.targetUrl = value;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public ArrayList<Integer> getRootIds() {
        return rootIds;
    }

    /**
     * Resolves index to root id to name to list and returns the stored list itself, so a caller's
     * edits change the parsed data. An out-of-range index gets a new empty list that is not
     * stored, and a root without a committed name yields null.
     */
    public ArrayList<MenuItem> getMenus(int index) {

        if ( this.rootIds.size() <= index ) {
            return new ArrayList<MenuItem>();
        }
        // rootIdが取得可能
        int rtId = this.rootIds.get(index);
        String rootName = rootNames.get(rtId);
        return menusByRoot.get(rootName);
    }


    /**
     * An inner class, so each instance is tied to a ShopMenu; the outer onValue writes its private
     * fields directly, which Java allows between enclosing and nested classes.
     */
    public class MenuItem {
        private int menuId = -1;
        private int imageId = 0;
        private String content = "";
        private String subComment = "";

        private boolean hasDetail = false;
        private int detailImageId = 0;
        private String detailTitle = "";
        private String detailContent = "";
        private String detailSubComment = "";

        private String sortOrder;
        private boolean deleteFlag;
        private String target = "";
        private String targetUrl = "";
        private String phoneNumbers = "";
        private String shopNames = "";

        public int getMenuId() { return menuId; }
        public int getImageId() { return imageId; }
        public String getContent() { return content; }
        public String getSubComment() { return subComment; }

        public boolean getHasDetail() { 
        	return hasDetail; 
        }
        
        
        public int getDetailImageId() { return detailImageId; }
        public String getDetailTitle() { return detailTitle; }
        public String getDetailContent() { return detailContent; }
        public String getDetailSubComment() { return detailSubComment; }
        public String getTarget() { return target; }
        public String getTargetUrl() { return targetUrl; }
        public String getPhoneNumbers() { return phoneNumbers; }
        public String getShopNames() { return shopNames; }
    }

    @Override
    protected void onEndElement(String eleName) {
        if (eleName.equals("root")) {
            // A root that ended without an id value is not committed, and its name and sort order
            // carry over into the next root's state.
            if (this.currentRootId != -1) {
                this.orderByRoot.put(this.currentRootId, this.currentSortOrder);
                this.rootNames.put(this.currentRootId, this.currentRootName);
                this.currentRootId = -1;
                this.currentSortOrder = -1;
                this.currentRootName = null;
            }
        }
    }

    /**
     * Orders root ids by their mapped sort values and never returns 0: for equal values the first
     * argument goes after the second, so ids sharing a sort value stay distinct keys. A key
     * missing from the base map unboxes null and throws NullPointerException.
     */
    private class ValueComparator implements Comparator {

        Map<Integer, Integer> baseMap;

        public ValueComparator(Map<Integer, Integer> baseMap) {
            this.baseMap = baseMap;
        }

        public int compareValues (Integer a, Integer b) {
            // With orderByRoot {5=2, 7=1}, comparing 5 with 7 checks 2 >= 1 and returns 1, so root
            // 7 sorts before root 5.
            if (this.baseMap.get(a) >= this.baseMap.get(b)) {
                return 1;
            } else {
                return -1;
            }
        }

        @Override
        public int compare(Object a, Object b) {
            return compareValues((Integer)a, (Integer)b);
        }

    }

    public ArrayList<Integer> getRootImageIds() {
        return rootImageIds;
    }

    /**
     * Leaves rootIds and orderByRoot untouched; the ordered result is held only in sortedOrder,
     * replacing whatever it held.
     */
    public void sortRoots() {
        ValueComparator vc = new ValueComparator(orderByRoot);
        sortedOrder = new TreeMap<Integer, Integer>(vc);
        sortedOrder.putAll(orderByRoot);
    }



}
