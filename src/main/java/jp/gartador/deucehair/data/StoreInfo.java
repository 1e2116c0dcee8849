/*
 * Holds one shop's fields as received in string form. The ID and rank are converted to int, and
 * the enabled and flag values become true only for "1"; the text fields start as "" so their
 * getters return "" until set.
 */
package jp.gartador.deucehair.data;

/**
 * 店舗
 */
public class StoreInfo {

    // ID
    private int number;
    // タイトル
    private String title = "";
    // 前出し
    private String subtitle = "";
    // 店舗説明
    private String description = "";
    // 住所
    private String address = "";
    // 電話
    private String phone = "";
    // 順位
    private int rank;
    //　表示
    private boolean enabled = false;
    //　メモ
    private String memo = "";
    // "1" で true
    private boolean flag = false;

    public int getNumber() {
        return number;
    }

    /**
     * Integer.valueOf throws NumberFormatException on null, empty or non-numeric text such as
     * "12a", and number then keeps its old value. Leading zeros are accepted, so "007" becomes 7.
     */
    public void setNumber(String number) {
        this.number = Integer.valueOf(number);
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getAddress() {
        return address;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getPhone() {
        return phone;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public int getRank() {
        return rank;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    /**
     * Uses the same conversion as setNumber: "3" gives 3, and unparsable text throws while rank
     * stays unchanged.
     */
    public void setRank(String rank) {
        this.rank = Integer.valueOf(rank);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getMemo() {
        return memo;
    }

    /**
     * Only exactly "1" enables the shop. "0", "true" and " 1" all disable it, and null throws
     * NullPointerException from equals.
     */
    public void setEnabled(String enabled) {
        if(enabled.equals("1")) {
            this.enabled = true;
        } else {
            this.enabled = false;
        }
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public boolean isFlag() {
        return flag;
    }

    /**
     * Follows the same rule as setEnabled: only "1" gives true, and null throws.
     */
    public void setFlag(String flag) {
        if(flag.equals("1")) {
            this.flag = true;
        } else {
            this.flag = false;
        }
    }

}
