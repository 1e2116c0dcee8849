/*
 * Decides whether a set of touch points forms a valid stamp. It converts pixel coordinates to
 * millimetres and checks the smallest and largest distances between pairs of points. It rejects
 * the stamp when pointerCount is above the slot count, when fewer than two points are compared,
 * when any pair is closer than 8.42 mm, or when any pair is farther apart than about 54.91 mm.
 */
package com.echo.touch;

import java.util.ArrayList;

public class StampValidator {
	
	protected static boolean isValidStamp(ArrayList<TouchStampView.TouchPoint>stamp, int pointerCount, float xdpi, float ydpi) {
		
		if(pointerCount > StampConfig.POINTER_SLOTS)
			return false;
		
		ArrayList<Float> touchXs = new ArrayList<Float>();
		ArrayList<Float> touchYs = new ArrayList<Float>();
		ArrayList<Float> touchSizes = new ArrayList<Float>();
		
		for (TouchStampView.TouchPoint valueGroup : stamp) {
			touchXs.add(valueGroup.touchX);
			touchYs.add(valueGroup.touchY);
			touchSizes.add(valueGroup.touchSize);
		}
				
		int _xCount = touchXs.size();
		int _yCount = touchYs.size();
		
		DebugLog.log("Size : " + pointerCount + " / xSize : " + _xCount + " / ySize : " + _yCount);
		
		// The number of points compared is pointerCount, or the smaller of the x and y list sizes
		// once pointerCount reaches either of them. E.g. pointerCount 5 with 5 stored points gives
		// 5; pointerCount 5 with 3 points gives 3.
		int validCount = pointerCount ;
		if(pointerCount >= _xCount || pointerCount >= _yCount)
			validCount = _xCount > _yCount ? _yCount : _xCount;
		
		int _stampCount = validCount ;
		if(_stampCount <= 1) {
			return false;
		}

		// There is one slot for each unordered pair, so n points give n(n-1)/2 distances; e.g. 5
		// points give 10.
		float res[] = new float[_stampCount * (_stampCount - 1) / 2];
		int resIdx = 0;
		
		for (int i = 0; i < _stampCount - 1; ++i) {
			for (int j = i + 1; j < _stampCount; ++j) {
				
				// Pixels divided by dots per inch give inches, and inches times 25.4 give
				// millimetres; e.g. 160 px at 320 dpi is 12.7 mm.
				float dx = (touchXs.get(i) / xdpi * 25.4f) - (touchXs.get(j) / xdpi * 25.4f);
				float dy = (touchYs.get(i) / ydpi * 25.4f) - (touchYs.get(j) / ydpi * 25.4f);
				
				res[resIdx] = (float)Math.sqrt(dx*dx + dy*dy);
												
				DebugLog.log("Compare " + res[resIdx] + " -- " + i + " : " + touchXs.get(i) + "," + touchYs.get(i) + " " + j + " : " + touchXs.get(j) + "," + touchYs.get(j));
				resIdx += 1;
				
			}
		}
		
		// only the min / max distances count
		float maxVal = res[0];
		float minVal = res[0];
			
		for (int i = 1; i < resIdx; ++i) {
			if (res[i] > maxVal) {
				maxVal = res[i];
			}
			if (res[i] < minVal) {
				minVal = res[i];
			}
		}
		String reason = "";
				
		// minimum touch distance check (mm)
		float minRes = 8.42f;
		if (minVal < minRes) {
			reason = "Min False -- Min : " + minVal + " < MinLimit : 8.42";
			DebugLog.log(reason);
			return false;
		}
		
		// maximum touch distance check (mm)
		float maxRes = (float)(Math.sqrt(2738.0) + 2.58);
		if (maxVal > maxRes) {
			reason = "Max False -- Max : " + maxVal + " > MaxLimit : " + maxRes;
			DebugLog.log(reason);
			return false;
		}
				
		return true;
	}
}
