/*
 * Collects sync records from XML. onValue fills current-record fields from root values, and
 * onEndElement turns them into map and list entries, then clears id, user id, name and value. A
 * record with id, name and value becomes valuesById[id] = {name: value}. Maps, lists and the
 * version baseline persist across parse calls, so repeated parses accumulate, and with
 * replaceExisting on, a newer data version wipes what was collected.
 */
package jp.gartador.deucehair.data;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParserException;

import jp.gartador.deucehair.common.method.BitmapUtils;
import jp.gartador.deucehair.xml.XmlEventHandler;

public class SyncData extends XmlEventHandler {

    private String result = "";

    private HashMap<String, String> userIdMap = new HashMap<String, String>();
    private HashMap<String, HashMap<String, String>> valuesById = new HashMap<String, HashMap<String, String>>();
    private ArrayList<String> userIdList = new ArrayList<String>();
    private String id = "";
    private String userId = "";
    private String name = "";
    private String value = "";
    private Date created = null;
    private Date modified = null;
    private Date lastCreated = null;
    private Date lastModified = null;
    private String lastId;
    private boolean replaceExisting = false;

    public SyncData() {}

    public HashMap<String, HashMap<String, String>> getValuesById(){
        return valuesById;
    }

    @Override
    protected void onValue(String currentElement, String tag, String text) {
        try {
            if(currentElement.equals("root")){
                if (tag.equals("id")) {
                    id = text;
                } else if (tag.equals("users_id")) {
                    // Zero-pads the numeric user id to seven digits, so "42" becomes "0000042".
                    // Longer numbers such as 12345678 stay as they are, and non-numeric text is
                    // caught below.
                    userId = String.format("%1$07d", Integer.valueOf(text));
                } else if (tag.equals("name")) {
                    name = text;
                } else if (tag.equals("value")) {
                    value = text;
                } else if(tag.equals("result")){
                    // Any result element counts as success whatever its text; result ends up
                    // holding whichever of result and error came last.
                    result = "ok";
                }else if(tag.equals("created")){
                    created = BitmapUtils.parseDate(text, "yyyy-MM-dd HH:mm:ss");
                }else if(tag.equals("modified")){
                    modified = BitmapUtils.parseDate(text, "yyyy-MM-dd HH:mm:ss");
                }else if (tag.equals("error")) {
                    result = text;
                }
            }

        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * パースしたXMLデータを追加します。
     */
    public void parse(String xml, boolean replaceExisting) throws IOException, XmlPullParserException {

        // replaceExisting is set first, so it applies while this XML is parsed.
        this.replaceExisting = replaceExisting;

        super.parse(xml);
    }

    public HashMap<String,String> getUserIdMap() {
        return userIdMap;
    }

    @Override
    protected void onEndElement(String currentElement) {

        // A record missing id, name or value stays out of valuesById, though its id and user id
        // can still reach userIdMap below.
        if(!id.isEmpty() && !id.equals("") && !name.isEmpty() && !name.equals("") && !value.isEmpty() && !value.equals("") ) {
            HashMap<String, String> resValue = new HashMap<String, String>();
            // Each id maps to a one-entry map, so a later record with the same id replaces the
            // earlier name and value.
            resValue.put(name, value);

            boolean addValue = true;
            // 追加済みのデータがある場合、バージョンチェックして置き換える
            if(replaceExisting) {
                // lastCreated and lastModified are set from the first record seen with
                // replaceExisting on, and updated whenever a newer record replaces the stored values.
                if(lastCreated != null && created != null) {
                    boolean isSameCreated = false;
                    int createComp = created.compareTo(lastCreated); // 0:同時刻, 1:created が後, -1:lastCreated が後
                    if(createComp == 0) {
                        isSameCreated = true;
                    }
                    else {
                        // createdが30秒以内の同時刻
                        long createdTime = created.getTime() / 1000;
                        long lastCreatedTime = lastCreated.getTime() / 1000;
                        long diffTime = Math.abs(createdTime - lastCreatedTime);
                        if(diffTime <= 30) {
                            isSameCreated = true;
                        }
                    }
                    // For a matching created time: a later created wins and wipes all values
                    // stored so far. Otherwise modified decides: an equal modified is a duplicate
                    // and is skipped; a later one wins and wipes; an earlier one is skipped when
                    // created is earlier, but still added when created is exactly equal.
                    if(isSameCreated) {
                        if(createComp > 0) {
                            // createdが新しいほうを優先
                            valuesById.clear();
                            lastCreated = created;
                            lastModified = modified;
                        }
                        else {
                            int modifyComp = modified.compareTo(lastModified); // 0:同時刻, 1:modified が後, -1:lastModified が後
                            if(modifyComp == 0) {
                                // 重複扱い
                                addValue = false;
                            }
                            else if(modifyComp > 0) {
                                // modifiedが新しいほうを優先
                                valuesById.clear();
                                lastCreated = created;
                                lastModified = modified;
                            }
                            else {
                                if(createComp < 0) {
                                    // lastCreatedが新しいほうを優先
                                    addValue = false;
                                }
                            }
                        }
                    }
                }
                else if(lastCreated == null) {
                    lastCreated = created;
                    lastModified = modified;
                }
            }

            if(addValue) {
                valuesById.put(id, resValue);
            }
        }

        if(!id.isEmpty() && !id.equals("") && !userId.isEmpty() && !userId.equals("")) {
            userIdMap.put(id, userId);
        }

        // ユーザーID
        if(!userId.isEmpty() && !userId.equals("")) {
            // Every non-empty user id is appended, repeats included, in the order records end.
            userIdList.add(userId);
        }
        // 最後のId
        if(!id.isEmpty() && !id.equals("")) {
            lastId = id;
        }

        // created and modified are not cleared, so a record lacking them reuses the previous
        // record's times in the checks above.
        id = "";
        userId = "";
        name = "";
        value = "";
    }

    public String getLastId() {
        return lastId;
    }
    public String getResult() {return result;}

    public ArrayList<String> getUserIdList() {
        return userIdList;
    }
}
