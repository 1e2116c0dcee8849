/*
 * Collects the result and quantity texts found directly under the root element through the onValue
 * callback; getQuantity returns the quantity, or an empty string if none was parsed.
 */
package jp.gartador.deucehair.data;

import jp.gartador.deucehair.xml.XmlEventHandler;

public class QuantityResult extends XmlEventHandler {
    public String result = "";
    public String quantity = "";

    /**
     * 残数量を取得する
     * @return - 成功：残数量 / 失敗：空文字
     */
    public String getQuantity(){
        return quantity;
    }
    /**
     * XmlEventHandler（親）からのイベント(値レベル)
     */
    @Override
    protected void onValue(String parentName, String localName, String value){
        // Any exception raised here, such as from a null name, is swallowed, so a bad value leaves
        // both fields unchanged instead of stopping the parse.
        try {
            if (!parentName.equals("root")) {
                return;
            }
            if (localName.equals("result")) {
                this.result = value;
            } else if (localName.equals("quantity")) {
                quantity = value;
            }
        }catch(Exception e){
        }
    }
}
