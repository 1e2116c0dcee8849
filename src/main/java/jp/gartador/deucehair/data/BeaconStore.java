/*
 * Collects beacon entries from XML parse callbacks: each onResource named "root" opens a new
 * entry, and onValue fills the latest entry from tag values. writeBeaconFile then turns the
 * entries into beacon.dat lines. It carries over remaining counts from the current file when that
 * file's date line is still valid. Call resetBeacons before a new parse, since entries otherwise
 * accumulate across parses.
 */
package jp.gartador.deucehair.data;

import android.content.Context;
import android.util.Base64;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import jp.gartador.deucehair.beacon.BeaconText;
import jp.gartador.deucehair.common.method.CryptoHelper;
import jp.gartador.deucehair.common.storage.file.FileCache;
import jp.gartador.deucehair.xml.XmlEventHandler;

/**
 * The shop's beacons from the BEACON_REQUEST reply, one &lt;resource&gt; per beacon under &lt;root&gt;
 * (their fields as the tags name them). writeBeaconFile stores them in files/beacon.dat, the file
 * that beacon.BeaconText checks while scanning.
 */
public class BeaconStore extends XmlEventHandler {

    /**
     * resetBeacons replaces this list rather than clearing it, so a list got earlier from
     * getBeacons keeps its old entries.
     */
    private ArrayList<BeaconEntry> beacons = new ArrayList<>();

    /** The stamp a beacon gives. */
    public static class Stamp {
        private int id;

        public int getId() {
            return id;
        }
    }

    /** One beacon: its UUID, display number, usage rule, message, ad and stamp. */
    public static class BeaconEntry {
        private int id;
        private String uuid = "";
        private int number;
        private int count;
        /**
         * Written as is into beacon.dat, and 127 has all seven low bits set.
         */
        private int dayOfWeek = 127;
        private String startTime = "00:00";
        private String endTime = "23:59";
        private String type = "";
        private String flag = "0";
        private String message = "";
        /**
         * Display fields of the beacon's ad, filled from the ad tags in onValue.
         */
        private StoreInfo ad = new StoreInfo();
        private Stamp stamp = new Stamp();

        public int getId() {
            return id;
        }

        public String getUuid() {
            return uuid;
        }

        /** The number that stamp authors "beacon.&lt;number&gt;" refer to. */
        public int getNumber() {
            return number;
        }

        public StoreInfo getAd() {
            return ad;
        }

        public Stamp getStamp() {
            return stamp;
        }
    }

    public void resetBeacons() {
        beacons = new ArrayList<>();
    }

    public List<BeaconEntry> getBeacons() {
        // Returns the live list, so parsing after this call changes what the caller sees.
        return beacons;
    }

    public List<BeaconEntry> getList() {
        return getBeacons();
    }

    @Override
    protected void onResource(String name) {
        // Values arriving before the first such call are ignored by onValue's size check.
        if (name.equals("root")) {
            beacons.add(new BeaconEntry());
        }
    }

    @Override
    protected void onValue(String parent, String tag, String value) {
        // Only tags whose parent is root are read, and unknown tags are ignored.
        if (!parent.equals("root") || beacons.size() == 0 || tag == null || value == null) {
            return;
        }
        BeaconEntry e = beacons.get(beacons.size() - 1);
        // Most fields are trimmed, but message, title, content and link_title keep the raw value
        // with its surrounding whitespace.
        String text = value.trim();
        if (tag.equals("id")) {
            // A non-numeric id becomes 0 here, while the ad number keeps the trimmed text.
            e.id = toInt(text);
            e.ad.setNumber(text);
        } else if (tag.equals("uuid")) {
            e.uuid = text;
        } else if (tag.equals("number")) {
            e.number = toInt(text);
        } else if (tag.equals("count")) {
            e.count = toInt(text);
        } else if (tag.equals("day_of_week")) {
            e.dayOfWeek = toInt(text);
        } else if (tag.equals("start_time")) {
            e.startTime = text;
        } else if (tag.equals("end_time")) {
            e.endTime = text;
        } else if (tag.equals("type")) {
            e.type = text;
        } else if (tag.equals("flag")) {
            e.flag = text;
        } else if (tag.equals("message")) {
            e.message = value;
        } else if (tag.equals("stamp_id")) {
            e.stamp.id = toInt(text);
        } else if (tag.equals("title")) {
            e.ad.setSubtitle(value);
        } else if (tag.equals("content")) {
            e.ad.setDescription(value);
        } else if (tag.equals("link_title")) {
            // as in DialogAdData: address holds the link title, phone the URL, rank the image id
            e.ad.setAddress(value);
        } else if (tag.equals("link_url")) {
            e.ad.setPhone(text);
        } else if (tag.equals("image_files_id")) {
            e.ad.setRank(text);
        }
    }

    /**
     * Empty or non-numeric text gives 0 rather than failing the parse.
     */
    private static int toInt(String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Writes beacon.dat: a yyyy/MM/dd date line, then per beacon "uuid,total,remaining,
     * dayOfWeek bits,HH:mm start,HH:mm end,type,flag,Base64 of the encrypted message". While the
     * file's date is today, the remaining counts already in it are kept; otherwise they restart at
     * the total.
     */
    public void writeBeaconFile(Context context) {
        String nl = System.getProperty("line.separator");
        String date = new SimpleDateFormat("yyyy/MM/dd").format(new Date());
        HashMap<String, String> remaining = new HashMap<>();
        // A null or empty load means there is no earlier file, and the remaining counts then start
        // from each beacon's count.
        String old = FileCache.loadText(context, "beacon.dat");
        if (old != null && old.length() > 0) {
            String[] lines = old.split(nl);
            // A still-valid date line keeps that date and each uuid's third field, the remaining
            // count; for example, "U1,5,3,..." maps U1 to 3.
            if (!BeaconText.isExpiredDate(lines[0])) {
                date = lines[0];
                for (int i = 1; i < lines.length; i++) {
                    String[] param = lines[i].split(",");
                    if (param.length >= 3) {
                        remaining.put(param[0], param[2]);
                    }
                }
            }
        }
        StringBuilder sb = new StringBuilder(date).append(nl);
        for (BeaconEntry e : beacons) {
            // Entries without a uuid are left out, since the uuid is the key of the remaining
            // counts.
            if (e.uuid.length() == 0) {
                continue;
            }
            // Example: with U1 mapped to 3 and a count of 5, U1 is written as "U1,5,3,", and after
            // the date expires it becomes "U1,5,5,".
            String left = remaining.containsKey(e.uuid) ? remaining.get(e.uuid) : String.valueOf(e.count);
            // Base64 with NO_WRAP yields no commas or line breaks, so the message field cannot
            // split the comma-separated record or its line.
            String extra = Base64.encodeToString(CryptoHelper.encrypt(context, e.message).getBytes(), Base64.NO_WRAP);
            sb.append(e.uuid).append(',')
                    .append(e.count).append(',')
                    .append(left).append(',')
                    .append(e.dayOfWeek).append(',')
                    .append(e.startTime).append(',')
                    .append(e.endTime).append(',')
                    .append(e.type).append(',')
                    .append(e.flag).append(',')
                    .append(extra).append(nl);
        }
        FileCache.saveText(context, "beacon.dat", sb.toString());
    }
}
