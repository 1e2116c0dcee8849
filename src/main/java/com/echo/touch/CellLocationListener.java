/*
 * Phone-state listener that stores each reported cell location in StampConfig, then passes the
 * event on to the base class.
 */
package com.echo.touch;

import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;

final class CellLocationListener extends PhoneStateListener {
    @Override
    final public void onCellLocationChanged(CellLocation location)
    {
    	StampConfig.setCellLocation(location);
        super.onCellLocationChanged(location);
    }
}
