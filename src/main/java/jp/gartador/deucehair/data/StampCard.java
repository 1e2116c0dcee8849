/*
 * Builds stamp card data from XmlEventHandler callbacks: onResource appends a StampEntry, and
 * onValue fills the newest entry, records author names and stores the regular layout plus each
 * rank's count, explanation and sheet layout. The rank names bronze, silver, gold and platinum
 * pick rank data in updateCellCount, getSheetValue, getCardDrawable and getSheetExplain, and any
 * other name falls back to the regular layout or explanation. Parsing a stamp value also resets
 * cellCount to the regular layout. setListMode and reset empty authors and entries, while
 * clearSheetValues empties only the rank data, so the two kinds of state are cleared separately.
 */
package jp.gartador.deucehair.data;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import jp.gartador.deucehair.R;
import jp.gartador.deucehair.common.method.BitmapUtils;
import jp.gartador.deucehair.xml.XmlEventHandler;

/**
 * スタンプ台紙のデータクラス
 */
public class StampCard extends XmlEventHandler {
    // スタンプデータリスト名称
    private String dataName = "StampData";
    // スタンプ台紙選択時のセル数
    private String cellCount;
    // リスト要素単位でデータを生成するかどうか
    private boolean listMode = false;
    /**
     * One name per author value in parse order, kept apart from entries, so getAuthor indexes this
     * list and its size can exceed the entry count when an author arrives before any entry exists.
     */
    private ArrayList<String> authors = new ArrayList<>();
    // 一覧表示用データリスト
    private ArrayList<StampEntry> entries = new ArrayList<>();
    // スタンプカードXMLのデータ群
    private HashMap<String, String> sheetValues = new HashMap<>();
    // 通常スタンプ台紙のレイアウト（例: 5×5）
    private String stampName;
    // スタンプ台紙選択時の説明文
    private String stampExplain = "";

    /** スタンプ台紙選択時のセル数を通常に戻す */
    private void selectRegular() {
        updateCellCount("REGULAR");
    }

    /**
     * スタンプの設置者を返する
     * @param index - 指定データ番号
     * @return スタンプの設置者文字列
     */
    public String getAuthor(int index) {
        return authors.get(index);
    }
    
    /** リストモードを解除し、データリストをリセットする */
    public void reset(){
        setListMode(false);
    }

    /**
     * XmlEventHandler（親）からのイベント(要素レベル)
     */
    @Override
    protected void onResource(String localName) {
        // In list mode only list elements start an entry; in normal mode every element-level event
        // adds one, so entries can hold entries that receive no values.
        if (listMode){
            // スタンプ一覧専用
            if (!localName.equals("list")){
                return;
            }
            entries.add(new StampEntry());
        } else {
            // 通常：スタンプ情報リスト
            entries.add(new StampEntry());
        }
    }

    /**
     * XmlEventHandler（親）からのイベント(値レベル)
     */
    @Override
    protected void onValue(String parentName,String localName,String value){
        // Entry-specific values always go to the most recently added entry; with no entry yet they
        // are dropped, except that author names still reach authors.
        StampEntry entry = null;
        if (entries.size() > 0) {
            entry = entries.get(entries.size() - 1);
        }
        if(localName.equals("author")){
            authors.add(value);
            if (entry != null) {
                entry.author = value;
            }
        } else if (localName.equals("qr_stamps_id")) {
            if (entry != null) {
                // Integer.valueOf throws NumberFormatException on non-numeric text, and nothing
                // here catches it, so it leaves onValue.
                entry.stampId = Integer.valueOf(value);
            }
        } else if(localName.equals("created")){
            if (entry != null) {
                // The created text is parsed as year-month-day hour:minute:second and shown as
                // month/day only; if parseDate yields null, dateText stays null.
                Date reserveDate = BitmapUtils.parseDate(value, "yyyy-MM-dd HH:mm:ss");
                if (reserveDate != null){
                    SimpleDateFormat sdf = new SimpleDateFormat("MM/dd");
                    entry.dateText = sdf.format(reserveDate);
                }
            }
        } else if (localName.equals("stamp")) {
            // stampName must be stored before selectRegular runs, because updateCellCount reads it
            // when the name is not a rank.
            this.stampName = value;
            selectRegular();
        } else if (localName.equals("stamp_explain")) {
            this.stampExplain = value;
        } else if (localName.equals("stamp_bronze")) {
            // Rank values are stored under fixed keys such as BRONZE_SHEET, which updateCellCount,
            // getSheetValue, getCardDrawable and getSheetExplain read back; the element names are
            // matched exactly as written.
            this.sheetValues.put("BRONZE_COUNT", value);
        } else if (localName.equals("stamp_bronze_explain")) {
            this.sheetValues.put("BRONZE_EXPLAIN", value);
        } else if (localName.equals("stamp_bronze_seet")) {
            this.sheetValues.put("BRONZE_SHEET", value);
        } else if (localName.equals("stamp_silver")) {
            this.sheetValues.put("SILVER_COUNT", value);
        } else if (localName.equals("stamp_silver_explain")) {
            this.sheetValues.put("SILVER_EXPLAIN", value);
        } else if (localName.equals("stamp_silver_seet")) {
            this.sheetValues.put("SILVER_SHEET", value);
        } else if (localName.equals("stamp_gold")) {
            this.sheetValues.put("GOLD_COUNT", value);
        } else if (localName.equals("stamp_gold_explain")) {
            this.sheetValues.put("GOLD_EXPLAIN", value);
        } else if (localName.equals("stamp_gold_seet")) {
            this.sheetValues.put("GOLD_SHEET", value);
        } else if (localName.equals("stamp_platinum")) {
            this.sheetValues.put("PLATINUM_COUNT", value);
        } else if (localName.equals("stamp_platinum_explain")) {
            this.sheetValues.put("PLATINUM_EXPLAIN", value);
        } else if (localName.equals("stamp_platinum_seet")) {
            this.sheetValues.put("PLATINUM_SHEET", value);
        }
    }

    /**
     * リストモードを設定し、データリストを初期化する
     * @param value : true(リストモード) / false(通常モード)
     */
    public void setListMode(boolean value){
        // Both lists are cleared and then replaced with new ones, so a mode switch always starts
        // with no authors and no entries; sheetValues and the stamp fields are left as they are.
        listMode = value;
        // 現在のデータをクリア
        if (authors.size() != 0) {
            authors.clear();
        }
        authors = new ArrayList<>();
        if (entries.size() != 0) {
            entries.clear();
        }
        entries = new ArrayList<>();
    }
    
    public StampEntry getEntry(int index){
        return entries.get(index);
    }

    /**
     * Inner per-stamp record whose fields are set only by onValue; dateText stays null until a
     * created value parses, author starts empty and stampId starts at 0.
     */
    public class StampEntry{
        private String dateText;
        private String author = "";
        private int stampId = 0;
        public int getStampId(){
            return stampId;
        }
        public String getDateText(){
            return dateText;
        }
    }
    /**
     * スタンプ台紙データをクリアする
     */
    public void clearSheetValues() {
        // Afterwards the map is empty, so rank lookups return null: updateCellCount then yields 25
        // for that rank, getSheetValue and getSheetExplain return null, and getCardDrawable uses
        // the plain 5×5 art for that rank.
        if (sheetValues != null) {
            sheetValues.clear();
            sheetValues = null;
        }
        sheetValues = new HashMap<>();
    }

    /** スタンプ台紙選択時のセル数を取得する */
    public String getCellCount() {
        return cellCount;
    }

    /**
     * スタンプ台紙選択時のセル数を設定する
     * @param name 種別（bronze/silver/gold/platinum 以外は通常）
     */
    public void updateCellCount(String name) {
        // Starts from the regular layout and swaps in the rank's sheet layout when name is a rank;
        // a rank with no stored layout gives null here rather than the regular layout.
        String selectedValue = stampName;
        if (name.equals("bronze")){
            selectedValue = sheetValues.get("BRONZE_SHEET");
        } else if (name.equals("silver")) {
            selectedValue = sheetValues.get("SILVER_SHEET");
        } else if (name.equals("gold")) {
            selectedValue = sheetValues.get("GOLD_SHEET");
        } else if (name.equals("platinum")) {
            selectedValue = sheetValues.get("PLATINUM_SHEET");
        }
        // A missing, empty or 5×5 layout means 25 cells; each other count is columns times rows,
        // e.g. silver with SILVER_SHEET "5×2" gives "10".
        if (selectedValue == null || selectedValue.equals("") || selectedValue.equals("5×5")) {
            this.cellCount = "25";
        } else if (selectedValue.equals("3×2")) {
            this.cellCount = "6";
        } else if (selectedValue.equals("3×3")) {
            this.cellCount = "9";
        } else if (selectedValue.equals("4×4")) {
            this.cellCount = "16";
        } else if (selectedValue.equals("5×2")) {
            this.cellCount = "10";
        } else if (selectedValue.equals("5×8")) {
            this.cellCount = "40";
        } else if (selectedValue.equals("5×6")) {
            this.cellCount = "30";
        } else if (selectedValue.equals("5×10")) {
            this.cellCount = "50";
        } else if (selectedValue.equals("4×3＋1")) {
            // The full-width plus form counts 4×3 cells plus one, giving 13; a layout string
            // matching none of these leaves cellCount at its previous value.
            this.cellCount = "13";
        }
    }

    /** スタンプの設置者の人数を返す */
    public int getAuthorCount() {
        // Counts author values parsed since the last list reset, which may differ from the number
        // of entries.
        return this.authors.size();
    }

    /** スタンプ台紙のレイアウト値を取得する
     * @param mode 種別（bronze/silver/gold/platinum 以外は通常）
     * */
    public String getSheetValue(String mode) {
        // Returns the raw layout string, for example "3×3"; for a rank with no stored layout it
        // returns null, and for non-rank modes it returns stampName, which is null until a stamp
        // value is parsed.
        String name = stampName;
        if (mode.equals("bronze")) {
            name = sheetValues.get("BRONZE_SHEET");
        } else if (mode.equals("silver")) {
            name = sheetValues.get("SILVER_SHEET");
        } else if (mode.equals("gold")) {
            name = sheetValues.get("GOLD_SHEET");
        } else if (mode.equals("platinum")) {
            name = sheetValues.get("PLATINUM_SHEET");
        }
        return name;
    }

    /**
     * スタンプ台紙の背景描画リソースを取得する
     * @param mode スタンプカードの状態
     * @return 背景描画リソース
     */
    public int getCardDrawable(String mode) {
        // Null or empty modes become regular, so the equals calls below never run on null and the
        // untinted art is chosen.
        if (mode == null || mode.isEmpty() || mode.length() == 0) {
            mode = "regular";
        }
        String selectedValue = stampName;
        if (mode.equals("bronze")) {
            selectedValue = sheetValues.get("BRONZE_SHEET");
        } else if (mode.equals("silver")) {
            selectedValue = sheetValues.get("SILVER_SHEET");
        } else if (mode.equals("gold")) {
            selectedValue = sheetValues.get("GOLD_SHEET");
        } else if (mode.equals("platinum")) {
            selectedValue = sheetValues.get("PLATINUM_SHEET");
        }
        // The drawable is picked first by layout, then by rank: gold with layout "3×3" returns
        // stamp_cardbase3_3_gold, and a non-rank mode returns stamp_cardbase3_3.
        if (selectedValue != null && !selectedValue.isEmpty()) {
            if (selectedValue.equals("3×2")) {
                if (mode.equals("bronze")) {
                    return R.drawable.stamp_cardbase3_2_bronze;
                } else if (mode.equals("silver")) {
                    return R.drawable.stamp_cardbase3_2_silver;
                } else if (mode.equals("gold")) {
                    return R.drawable.stamp_cardbase3_2_gold;
                } else if (mode.equals("platinum")) {
                    return R.drawable.stamp_cardbase3_2_platinum;
                }
                return R.drawable.stamp_cardbase3_2;
            } else if (selectedValue.equals("3×3")) {
                if (mode.equals("bronze")) {
                    return R.drawable.stamp_cardbase3_3_bronze;
                } else if (mode.equals("silver")) {
                    return R.drawable.stamp_cardbase3_3_silver;
                } else if (mode.equals("gold")) {
                    return R.drawable.stamp_cardbase3_3_gold;
                } else if (mode.equals("platinum")) {
                    return R.drawable.stamp_cardbase3_3_platinum;
                }
                return R.drawable.stamp_cardbase3_3;
            } else if (selectedValue.equals("4×4")) {
                if (mode.equals("bronze")) {
                    return R.drawable.stamp_cardbase4_4_bronze;
                } else if (mode.equals("silver")) {
                    return R.drawable.stamp_cardbase4_4_silver;
                } else if (mode.equals("gold")) {
                    return R.drawable.stamp_cardbase4_4_gold;
                } else if (mode.equals("platinum")) {
                    return R.drawable.stamp_cardbase4_4_platinum;
                }
                return R.drawable.stamp_cardbase4_4;
            } else if (selectedValue.equals("5×2")) {
                if (mode.equals("bronze")) {
                    return R.drawable.stamp_cardbase5_2_bronze;
                } else if (mode.equals("silver")) {
                    return R.drawable.stamp_cardbase5_2_silver;
                } else if (mode.equals("gold")) {
                    return R.drawable.stamp_cardbase5_2_gold;
                } else if (mode.equals("platinum")) {
                    return R.drawable.stamp_cardbase5_2_platinum;
                }
                return R.drawable.stamp_cardbase5_2;
            } else if (selectedValue.equals("5×5")) {
                if (mode.equals("bronze")) {
                    return R.drawable.stamp_cardbase5_5_bronze;
                } else if (mode.equals("silver")) {
                    return R.drawable.stamp_cardbase5_5_silver;
                } else if (mode.equals("gold")) {
                    return R.drawable.stamp_cardbase5_5_gold;
                } else if (mode.equals("platinum")) {
                    return R.drawable.stamp_cardbase5_5_platinum;
                }
                return R.drawable.stamp_cardbase5_5;
            } else if (selectedValue.equals("5×8")) {
                if (mode.equals("bronze")) {
                    return R.drawable.stamp_cardbase5_8_bronze;
                } else if (mode.equals("silver")) {
                    return R.drawable.stamp_cardbase5_8_silver;
                } else if (mode.equals("gold")) {
                    return R.drawable.stamp_cardbase5_8_gold;
                } else if (mode.equals("platinum")) {
                    return R.drawable.stamp_cardbase5_8_platinum;
                }
                return R.drawable.stamp_cardbase5_8;
            } else if (selectedValue.equals("5×6")) {
                if (mode.equals("bronze")) {
                    return R.drawable.stamp_cardbase5_6_bronze;
                } else if (mode.equals("silver")) {
                    return R.drawable.stamp_cardbase5_6_silver;
                } else if (mode.equals("gold")) {
                    return R.drawable.stamp_cardbase5_6_gold;
                } else if (mode.equals("platinum")) {
                    return R.drawable.stamp_cardbase5_6_platinum;
                }
                return R.drawable.stamp_cardbase5_6;
            } else if (selectedValue.equals("5×10")) {
                if (mode.equals("bronze")) {
                    return R.drawable.stamp_cardbase5_10_bronze;
                } else if (mode.equals("silver")) {
                    return R.drawable.stamp_cardbase5_10_silver;
                } else if (mode.equals("gold")) {
                    return R.drawable.stamp_cardbase5_10_gold;
                } else if (mode.equals("platinum")) {
                    return R.drawable.stamp_cardbase5_10_platinum;
                }
                return R.drawable.stamp_cardbase5_10;
            } else if (selectedValue.equals("4×3＋1")) {
                // This layout has one drawable, which every mode shares.
                return R.drawable.stamp_cardbase4_4_3;
            } else {
                // An unrecognised layout string falls back to the 5×5 art for the requested rank.
                if (mode.equals("bronze")) {
                    return R.drawable.stamp_cardbase5_5_bronze;
                } else if (mode.equals("silver")) {
                    return R.drawable.stamp_cardbase5_5_silver;
                } else if (mode.equals("gold")) {
                    return R.drawable.stamp_cardbase5_5_gold;
                } else if (mode.equals("platinum")) {
                    return R.drawable.stamp_cardbase5_5_platinum;
                }
                return R.drawable.stamp_cardbase5_5;
            }
        } else {
            // With no layout at all, the 5×5 art for the rank is used, matching updateCellCount's
            // 25-cell default.
            if (mode.equals("bronze")) {
                return R.drawable.stamp_cardbase5_5_bronze;
            } else if (mode.equals("silver")) {
                return R.drawable.stamp_cardbase5_5_silver;
            } else if (mode.equals("gold")) {
                return R.drawable.stamp_cardbase5_5_gold;
            } else if (mode.equals("platinum")) {
                return R.drawable.stamp_cardbase5_5_platinum;
            }
            return R.drawable.stamp_cardbase5_5;
        }
    }

    /** スタンプ台紙選択時の説明文を取得する */
    public String getSheetExplain(String mode) {
        // Rank modes return that rank's stored explanation, or null if none was parsed; any other
        // mode returns stampExplain, which starts as an empty string.
        if (mode.equals("bronze")) {
            return sheetValues.get("BRONZE_EXPLAIN");
        } else if (mode.equals("silver")) {
            return sheetValues.get("SILVER_EXPLAIN");
        } else if (mode.equals("gold")) {
            return sheetValues.get("GOLD_EXPLAIN");
        } else if (mode.equals("platinum")) {
            return sheetValues.get("PLATINUM_EXPLAIN");
        }
        return stampExplain;
    }
}
