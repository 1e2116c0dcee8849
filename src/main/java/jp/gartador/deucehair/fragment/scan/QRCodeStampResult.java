/*
 * Collects the values of one stamp response: each onValue call records whether result was OK, maps
 * result_code to a ResultCode, or fills one field of a QrStamp from the elements under qr_stamp.
 * Callers read the outcome through getResultCode and getStamp once the values have been delivered.
 * A value that fails to parse leaves its field as it was, because each onValue call catches its
 * own exception.
 */
package jp.gartador.deucehair.fragment.scan;

import android.util.Log;

import java.util.Date;
import java.util.Locale;

import jp.gartador.deucehair.common.method.BitmapUtils;
import jp.gartador.deucehair.data.AppConfig2;

public class QRCodeStampResult extends
        AppConfig2 {

    private String logTag = "QRCodeResult";

    /**
     * NONE means no result_code value has been received; SUCCESS covers every code other than 1, 2
     * or 3.
     */
    public enum ResultCode {
        NONE,
        SUCCESS,
        NOT_EXIST,
        ALREADY_USED,
        EXPIRED
    }

    private boolean resultOk = false;
    private ResultCode resultCode = ResultCode.NONE;

    /**
     * Created up front, so getStamp never returns null; fields the response lacks keep whatever
     * QrStamp holds by default.
     */
    private QrStamp stamp = new QrStamp();

    public QRCodeStampResult() {
    }
    @Override
    protected void onResource (String tag) {
    }

    public ResultCode getResultCode() {
        return resultCode;
    }
    public QrStamp getStamp() {
        return stamp;
    }

    /**
     * Stores one parsed value.
     * @param attrName name of the enclosing element
     * @param attValue name of the element
     * @param charCont text of the element
     */
    @Override
    protected void onValue (String attrName,
                               String attValue,
                               String charCont) {
            // The element name is used as the log tag.
            Log.d(attValue, attrName + ":" + charCont);
        try {
            // result and result_code are matched by element name alone, whatever their enclosing
            // element.
            if(attValue.equals("result")) {
                if(charCont.equals("OK"))   resultOk = true;
                else                resultOk = false;
            }
            else if(attValue.equals("result_code")) {
                // Example: "2" gives ALREADY_USED, while "0", an empty text or any other value
                // gives SUCCESS.
                if(charCont.equals("1"))        resultCode = ResultCode.NOT_EXIST;
                else if(charCont.equals("2"))   resultCode = ResultCode.ALREADY_USED;
                else if(charCont.equals("3"))   resultCode = ResultCode.EXPIRED;
                else                            resultCode = ResultCode.SUCCESS;
            }
            else if(attrName.equals("root"))  {
                // Other elements directly under root are ignored.
                ;
            }
            else if(attrName.equals("qr_stamp")) {

                if (attValue.equals("id")) {
                    // Numeric fields go through Integer.valueOf, so a non-numeric or empty text
                    // throws NumberFormatException, which is caught below; the setter is skipped
                    // and the stamp keeps its previous value.
                    stamp.setId(Integer.valueOf(charCont).intValue());
                } else if (attValue.equals("apps_id")) {
                    stamp.setAppsId(Integer.valueOf(charCont).intValue());
                } else if (attValue.equals("title")) {
                    stamp.setTitle(charCont);
                } else if (attValue.equals("quantity")) {
                    stamp.setQuantity(charCont);
                } else if (attValue.equals("onetime_flag")) {
                    // Only "1" counts as true; any other text, including "true", gives false.
                    if (charCont.equals("1"))   stamp.setOnetimeFlag(true);
                    else                        stamp.setOnetimeFlag(false);
                } else if (attValue.equals("expiration_date_from")) {
                    // The date pattern follows the default locale string: one containing "ja",
                    // such as ja_JP, or exactly zh_TW reads year-month-day; one containing "th" or
                    // "vi" reads day-month-year; any other, such as en_US, reads month-day-year.
                    // The same rule is used for expiration_date_to, and with a time part for
                    // created and modified.
                    if (Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW"))
                        stamp.setExpirationFrom(BitmapUtils.parseDate(charCont, "yyyy-MM-dd"));
                    else if (Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi"))
                        stamp.setExpirationFrom(BitmapUtils.parseDate(charCont, "dd-MM-yyyy"));
                    else
                        stamp.setExpirationFrom(BitmapUtils.parseDate(charCont, "MM-dd-yyyy"));
                } else if (attValue.equals("expiration_date_to")) {
                    if (Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW"))
                        stamp.setExpirationTo(BitmapUtils.parseDate(charCont, "yyyy-MM-dd"));
                    else if (Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi"))
                        stamp.setExpirationTo(BitmapUtils.parseDate(charCont, "dd-MM-yyyy"));
                    else
                        stamp.setExpirationTo(BitmapUtils.parseDate(charCont, "MM-dd-yyyy"));
                } else if (attValue.equals("image_id")) {
                    stamp.setImageId(Integer.valueOf(charCont).intValue());
                } else if (attValue.equals("enabled")) {
                    // As with onetime_flag, only "1" enables the stamp.
                    if (charCont.equals("1")) stamp.setEnabled(true);
                    else stamp.setEnabled(false);
                } else if (attValue.equals("created")) {
                    if (Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW"))
                        stamp.setCreated(BitmapUtils.parseDate(charCont, "yyyy-MM-dd HH:mm:ss"));
                    else if (Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi"))
                        stamp.setCreated(BitmapUtils.parseDate(charCont, "dd-MM-yyyy HH:mm:ss"));
                    else
                        stamp.setCreated(BitmapUtils.parseDate(charCont, "MM-dd-yyyy HH:mm:ss"));
                } else if (attValue.equals("modified")) {
                    if (Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW"))
                        stamp.setModified(BitmapUtils.parseDate(charCont, "yyyy-MM-dd HH:mm:ss"));
                    else if (Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi"))
                        stamp.setModified(BitmapUtils.parseDate(charCont, "dd-MM-yyyy HH:mm:ss"));
                    else
                        stamp.setModified(BitmapUtils.parseDate(charCont, "MM-dd-yyyy HH:mm:ss"));
                } else if (attValue.equals("expiration_date_from_year")) {
                    // The split year, month and day parts are stored as text, without parsing.
                    stamp.setExpirationFromYear(charCont);
                } else if (attValue.equals("expiration_date_from_month")) {
                    stamp.setExpirationFromMonth(charCont);
                } else if (attValue.equals("expiration_date_from_day")) {
                    stamp.setExpirationFromDay(charCont);
                } else if (attValue.equals("expiration_date_to_year")) {
                    stamp.setExpirationToYear(charCont);
                } else if (attValue.equals("expiration_date_to_month")) {
                    stamp.setExpirationToMonth(charCont);
                } else if (attValue.equals("expiration_date_to_day")) {
                    stamp.setExpirationToDay(charCont);
                }
            }
        }
        catch(Exception e) {
            // A failure affects only this one value; later onValue calls still run and fill their
            // own fields.
            e.printStackTrace();
        }
    }
}
