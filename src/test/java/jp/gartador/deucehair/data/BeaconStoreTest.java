/*
 * Checks that a beacon list parsed by BeaconStore and written to its file reads back through
 * BeaconText: presence, remaining uses, whether the beacon is active today, and the type code for
 * each resource's type.
 */
package jp.gartador.deucehair.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import jp.gartador.deucehair.beacon.BeaconText;
import jp.gartador.deucehair.beacon.model.BeaconRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BeaconStoreTest {

    private static final String STAMP_UUID = "B9407F30-F5F8-466E-AFF9-25556B57FE6D";
    private static final String AD_UUID = "E2C56DB5-DFFB-48D2-B060-D0F5A71096E0";

    @Test
    public void beaconReplyIsWrittenAsBeaconTextReadsIt() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // AppConfig is initialized before the store is built or the file is written.
        AppConfig.initialize(context);
        BeaconStore store = new BeaconStore();
        store.parse("<root><resource><id>3</id><uuid>" + STAMP_UUID + "</uuid><number>1</number><count>5</count>"
                + "<day_of_week>127</day_of_week><start_time>00:00</start_time><end_time>23:59</end_time>"
                + "<type>stamp</type><flag>0</flag><message>Welcome</message></resource>"
                + "<resource><id>4</id><uuid>" + AD_UUID + "</uuid><number>2</number><count>0</count>"
                + "<day_of_week>0</day_of_week><start_time>00:00</start_time><end_time>23:59</end_time>"
                + "<type>ad</type><flag>0</flag><message>Sale</message></resource></root>");
        assertEquals(2, store.getBeacons().size());
        // The file is written and then loaded through BeaconText, so the test covers the format
        // both sides agree on.
        store.writeBeaconFile(context);

        BeaconText.loadBeaconFile(context);
        BeaconRecord stamp = new BeaconRecord(STAMP_UUID, "1", "1", -59);
        BeaconRecord ad = new BeaconRecord(AD_UUID, "1", "2", -59);
        assertTrue(BeaconText.containsBeacon(context, stamp));
        assertTrue(BeaconText.hasRemaining(context, stamp));
        assertTrue(BeaconText.isActiveToday(context, stamp));
        // The type "stamp" reads back as 2 and "ad" as 3.
        assertEquals(2, BeaconText.getBeaconType(context, stamp));
        // no uses left today and no weekday set
        assertFalse(BeaconText.hasRemaining(context, ad));
        assertFalse(BeaconText.isActiveToday(context, ad));
        assertEquals(3, BeaconText.getBeaconType(context, ad));
    }
}
