/*
 * Checks that MaintenanceData turns maintenance on for maintenance_flg 1 with its text, and off
 * again when a later parse gives 0.
 */
package jp.gartador.deucehair.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MaintenanceDataTest {

    @Test
    public void onlyFlagOneTurnsMaintenanceOn() throws Exception {
        MaintenanceData data = new MaintenanceData();
        data.parse("<root><maintenance_flg>1</maintenance_flg><maintenance_text>closed</maintenance_text></root>");
        assertTrue(data.isMaintenance());
        assertEquals("closed", data.getText());

        data.parse("<root><maintenance_flg>0</maintenance_flg></root>");
        assertFalse(data.isMaintenance());
    }
}
