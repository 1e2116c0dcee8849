/*
 * A frame layout that watches every touch passing through it and records the finger positions of
 * multi-touch presses. When the gesture ends, it checks those positions and submits them as a
 * stamp. dispatchTouchEvent logs each event and lets logTouch track which pointer counts were
 * held. At or above getCenterCount pointers it stores full snapshots in stamps; below that it
 * keeps one latest snapshot in singleStamps. On up or cancel, submitStamp validates with
 * StampValidator, fills params and calls the overridable onSubmit and onStatus hooks, and every
 * one of its paths ends with reset.
 */
package com.echo.touch;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.lorbevik.net.NetworkUtils;

import java.util.ArrayList;
import java.util.Calendar;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class TouchStampView extends FrameLayout {
	private Context context;

	private DisplayMetrics displayMetrics;

	/**
	 * When false, dispatchTouchEvent hands each event straight to the base class without logging
	 * or collecting it.
	 */
	private boolean inputStamp = true;

	/**
	 * When set, an accepted stamp with at least getCenterCount pointers opens a StampDialog
	 * centred on the first snapshot.
	 */
	private boolean centerEnabled = false;
	private StampDialog stampDialog = null;

	/**
	 * When false, pointer down, pointer up and multi-pointer move events below the center count
	 * are consumed instead of reaching child views.
	 */
	private boolean forwardTouch = false;
	/**
	 * When set, a two-pointer gesture that produced no full snapshots is dropped at submission
	 * without validation or recording.
	 */
	private boolean lockSecond = false;

	// Variables related to pointer measurement

	private long lastEventTime = 0;
	/**
	 * Time since ACTION_DOWN at the previous non-move event; logTouch compares it with the current
	 * interval to measure the gap between the two events.
	 */
	private int lastInterval = 0;
	private int lastPointerCount = 0;
	/**
	 * Starts at 5, so the first count checked after the first phase differs from it unless exactly
	 * five pointers are down.
	 */
	private int prevPointerCount = 5;
	/**
	 * True from ACTION_DOWN until the first pointer-up. While it is set, logTouch marks the count
	 * from the previous non-move event rather than the current count.
	 */
	private boolean firstDown = true;
	/**
	 * The first pointer count above one that is marked during the first phase. When the count
	 * later drops below it, reorderPoints runs and this value falls to the current count.
	 */
	private int maxPointers = 0;

	public interface OnStampListener {
		public void onStamp();
	}

	/**
	 * Indexed by pointer count. logTouch marks a count when a non-move event comes more than
	 * MIN_GAP after the previous one. submitStamp rejects the gesture when slot 0 is not active in
	 * StampConfig and an active slot was never marked here.
	 */
	private boolean[] pointerSeen = new boolean[StampConfig.POINTER_SLOTS];

	// Variables related to pointer measurement - END

	private int stampCount = 0;
	/**
	 * Holds one list per qualifying event. Each list has exactly POINTER_SLOTS points in parent
	 * coordinates, with (-1,-1,-1) filling the slots beyond the active pointers.
	 */
	private ArrayList<ArrayList<TouchPoint>> stamps = new ArrayList<ArrayList<TouchPoint>>();
	/**
	 * Holds the newest snapshot of a gesture that stayed below the center count, with only the
	 * active pointers in it.
	 */
	private ArrayList<TouchPoint> singleStamps = new ArrayList<TouchPoint>();

	/**
	 * Rebuilt on each accepted full stamp: device model, display metrics, then p_xN, p_yN and s_N
	 * for N from 1 to 5.
	 */
	public ArrayList<NameValuePair> params = null;

	private long lastStampTime = 0;

	protected class StampParams {
		public String xValues;
		public String yValues;
		public String sizeValues;

		public StampParams(String xValues, String yValues, String sizeValues) {
			this.xValues = xValues;
			this.yValues = yValues;
			this.sizeValues = sizeValues;
		}
	}

	/**
	 * Positions are the event coordinates plus getLeft and getTop, so they are in the parent's
	 * coordinate space.
	 */
	protected class TouchPoint {
		public float touchX;
		public float touchY;
		public float touchSize;

		public TouchPoint(float touchX, float touchY, float touchSize) {
			this.touchX = touchX;
			this.touchY = touchY;
			this.touchSize = touchSize;
		}
	}

	/**
	 * Compact text trace of the current gesture. logTouch empties it on ACTION_DOWN, and it only
	 * grows once a second pointer has gone down.
	 */
	protected String eventLog = null;

	public static String actionName(MotionEvent ev) {
		String action = "";
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			action = "Down";
			break;
		case MotionEvent.ACTION_UP:
			action = "Up";
			break;
		case MotionEvent.ACTION_MOVE:
			action = "Move";
			break;
		case MotionEvent.ACTION_CANCEL:
			action = "Cancel";
			break;
		case MotionEvent.ACTION_OUTSIDE:
			action = "Outside";
			break;

		case 5:// MotionEvent.ACTION_POINTER_DOWN:
			action = "Pointer Down";
			break;

		case 6:// MotionEvent.ACTION_POINTER_UP:
			action = "Pointer Up";
			break;

		default:
			// Pointer down and pointer up events carry the pointer index in the high bits of the
			// action. The raw action equals 5 or 6 only for index 0, so other indexes are matched
			// here through the masked action.
			int apiAction = ev.getActionMasked();
			switch (apiAction) { // for compatible api levels
			case 5:// MotionEvent.ACTION_POINTER_DOWN:
				action = "Pointer Down";
				break;
			case 6:// MotionEvent.ACTION_POINTER_UP:
				action = "Pointer Up";
				break;

			}
		}
		return action;
	}

	protected TouchStampView(Context context) {
		super(context);
		init(context);
	}

	protected TouchStampView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	protected TouchStampView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		// In the layout editor no state is set up. Otherwise params exists and the collected state
		// is cleared before the first touch arrives.
		if (isInEditMode()) {
			return;
		}
		this.context = context;

		params = new ArrayList<NameValuePair>();

		reset();
	}

	/**
	 * Called on up or cancel. It returns true when the event should be consumed. It returns false
	 * only when too few pointers were held, the network is unavailable or StampConfig is disabled,
	 * which lets the event reach the base class.
	 */
	private boolean submitStamp(int releasePointerCount) {
		if (stampCount < StampConfig.getMinPointers()) {
			reset();
			return false;
		}

		if (NetworkUtils.isNetworkAvailable(this.context) == false) {
			this.onStatus("S003",
					StampConfig.getInstance().getMessage("S003"));

			reset();
			return false;
		}

		if (StampConfig.isEnabled() == false) {
			String errorCode = "B002";
			if (StampConfig.isFullMode() == false)
				errorCode = "B001";

			this.onStatus(errorCode,
					StampConfig.getInstance().getMessage(errorCode));

			reset();
			return false;
		}

		// A positive override in StampConfig replaces the density the display reports, and only
		// the resulting values are passed to validation.
		float xdpi = displayMetrics.xdpi;
		if (StampConfig.getXdpiOverride() > 0) {
			xdpi = StampConfig.getXdpiOverride();
		}

		float ydpi = displayMetrics.ydpi;
		if (StampConfig.getYdpiOverride() > 0) {
			ydpi = StampConfig.getYdpiOverride();
		}

		// Full snapshots exist only if getCenterCount pointers were down at some event; without
		// them, the single-snapshot branch below is used.
		if (stamps.size() > 0) {
			boolean isValidStamp = StampValidator.isValidStamp(
					stamps.get(stamps.size() - 1), stampCount, xdpi, ydpi);
			if (isValidStamp == false) {
				DebugLog.log("echosdk", "checkStamp return false [xdpi : " + xdpi + " ydpi : " + ydpi + "]");
				StampConfig.getInstance().record(context, stampCount, false,
						"2");

				reset();

				// A rejected stamp still returns true, so the up event is consumed.
				return true;

			} else {
				if (params == null)
					params = new ArrayList<NameValuePair>();

				params.clear();

				params.add(new BasicNameValuePair("modlNm", Build.MODEL));

				// These are the display's own densities, not the overrides used for validation.
				if (this.displayMetrics != null) {
					params.add(new BasicNameValuePair("dpi", String
							.valueOf(this.displayMetrics.densityDpi)));
					params.add(new BasicNameValuePair("density", String
							.valueOf(this.displayMetrics.density)));
					params.add(new BasicNameValuePair("xdpi", String
							.valueOf(this.displayMetrics.xdpi)));
					params.add(new BasicNameValuePair("ydpi", String
							.valueOf(this.displayMetrics.ydpi)));
					params.add(new BasicNameValuePair("hpic", String
							.valueOf(this.displayMetrics.heightPixels)));
					params.add(new BasicNameValuePair("wpic", String
							.valueOf(this.displayMetrics.widthPixels)));
				}

				boolean catched = stampCount >= StampConfig.POINTER_SLOTS ? true
						: false;

				// prune stamps with unused pointer slots before submit

				if (catched) {
					// The loop runs backwards so that removing an entry does not shift the ones
					// still to be visited. Any snapshot holding a -1 placeholder is dropped, which
					// leaves only snapshots with every slot filled.
					for (int stack = this.stamps.size() - 1; stack >= 0; stack--) {
						ArrayList<TouchPoint> stamp = this.stamps.get(stack);
						boolean remove = false;
						for (int i = 0; i < stamp.size(); i++) {
							if (stamp.get(i).touchX < 0) {
								remove = true;
								break;
							}
						}
						if (remove) {
							this.stamps.remove(stack);
						}
					}
				}

				// Pointer slots 0 to 4 are read from the snapshots, giving p_x1 to p_x5, p_y1 to
				// p_y5 and s_1 to s_5.
				for (int i = 0; i < 5; i++) {
					StampParams stampParams = this.getStampStrings(i, 0);
					params.add(new BasicNameValuePair("p_x" + (i + 1),
							stampParams.xValues));
					params.add(new BasicNameValuePair("p_y" + (i + 1),
							stampParams.yValues));
					params.add(new BasicNameValuePair("s_" + (i + 1),stampParams.sizeValues));
				}

				long currTime = Calendar.getInstance().getTimeInMillis();

				// When slot 0 is not active in StampConfig, each other active slot must have been
				// marked in pointerSeen during this gesture; otherwise the gesture ends with S001.
				if (StampConfig.isPointerActive(0) == false) {
					for (int i = 1; i < StampConfig.POINTER_SLOTS; i++) {
						if (StampConfig.isPointerActive(i)) {
							if (pointerSeen[i] == false) {
								DebugLog.log("FINTERING : " + i + " -- "
										+ pointerSeen[i]);
								this.onStatus("S001",
										StampConfig.getInstance().getMessage(
												"S001"));
								reset();
								return true;
							}
						}
					}
				}

				// Two accepted stamps less than 1000 ms apart cause the second to be rejected with
				// S002. Clearing lastStampTime means the next stamp is not timed against either of
				// them; e.g. stamps at 0, 600 and 900 ms give accept, reject, accept.
				if (lastStampTime != 0 && currTime - lastStampTime < 1000) {
					StampConfig.getInstance().record(context, stampCount,
							false, "1");

					this.onStatus("S002",
							StampConfig.getInstance().getMessage(
									"S002"));

					reset();

					lastStampTime = 0;
					return true;
				}
				lastStampTime = currTime;

				if (centerEnabled
						&& StampConfig.getCenterCount() <= stampCount) {
					TouchPoint centerPoint = computeCenter();
					stampDialog = new StampDialog(context, new Point2f(
							centerPoint.touchX, centerPoint.touchY));
					stampDialog.playStamp();
				}
				onSubmit();
				// Makes later up or cancel events in this gesture return true without submitting
				// again, until the next ACTION_DOWN.
				stampDone = true;

				StampConfig.getInstance().record(context, stampCount, false,
						"1");
				reset();
			}
		} else {
			if (lockSecond && stampCount == 2) {
				reset();
				return true;
			}

			boolean isValidStamp = StampValidator.isValidStamp(
					this.singleStamps, stampCount, xdpi, ydpi);

			if (isValidStamp == false) {
				this.singleStamps.clear();
				StampConfig.getInstance().record(context, stampCount, false,
						"2");
				reset();
				return true;
			}

			// Reaching the stamp limit is reported with S001, but the gesture is still recorded as
			// accepted.
			if (stampCount >= StampConfig.getStampLimit()) {
				this.onStatus("S001",
						StampConfig.getInstance().getMessage(
								"S001"));
			}
			StampConfig.getInstance().record(context, stampCount, false,
					"1");
			reset();
		}
		return true;
	}

	/**
	 * Averages the first snapshot's points whose coordinates are both positive, which skips the -1
	 * placeholders; e.g. (100,200) and (300,400) give (200,300). With no such point, count stays
	 * at 1 and the result is (0,0).
	 */
	private TouchPoint computeCenter() {
		TouchPoint centerPoint = new TouchPoint(0.0f, 0.0f, 0.0f);
		ArrayList<TouchPoint> dummy = stamps.get(0);
		int count = 0;

		for (TouchPoint single : dummy) {
			if (single.touchX > 0 && single.touchY > 0) {
				centerPoint.touchX += (float) single.touchX;
				centerPoint.touchY += (float) single.touchY;
				DebugLog.log("Center Point Add : " + single.touchX + ","
						+ single.touchY);
				count++;
			}
		}

		if (count == 0)
			count = 1;

		centerPoint.touchX = centerPoint.touchX / (float) count;
		centerPoint.touchY = centerPoint.touchY / (float) count;
		DebugLog.log("Center Point : " + centerPoint.touchX + ","
				+ centerPoint.touchY);

		return centerPoint;
	}

	/**
	 * Called for every event before collection. It appends to eventLog and, on non-move events,
	 * marks pointerSeen and may trigger reorderPoints.
	 */
	private void logTouch(MotionEvent ev) {
		int activePointerCount = ev.getPointerCount();
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			lastEventTime = ev.getEventTime();
			lastPointerCount = 0;
			firstDown = true;
			lastInterval = 0;
			prevPointerCount = 5;
			eventLog = ""; // reset
		}

		// Nothing is appended until the first ACTION_POINTER_DOWN; once eventLog is non-empty,
		// every event adds an entry.
		if (!eventLog.equals("") || ev.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) { // Wait until
																	// first
																	// multi
																	// touch
			String evCode = "";
			int timeInterval = (int) (ev.getEventTime() - lastEventTime);
			int encodedInterval = timeInterval;

			if (ev.getAction() == MotionEvent.ACTION_MOVE) {
				evCode = "M";
			} else if (ev.getAction() == MotionEvent.ACTION_UP
					|| ev.getActionMasked() == MotionEvent.ACTION_POINTER_UP) { // MotionEvent.ACTION_POINTER_UP
				evCode = "U";
			} else {
				evCode = "D";
			}

			// Each entry is the pointer count, '+', the interval since ACTION_DOWN padded to three
			// digits, a '+code,x,y' part per pointer, and '^'; e.g. two pointers moving 45 ms in
			// give 2+045+M,10.0,20.0+M,30.0,40.0^.
			eventLog += activePointerCount
					+ "+"
					+ String.format("%03d", encodedInterval);
			for (int i = 0; i < activePointerCount; i++) {

				eventLog += "+" + evCode + "," + (ev.getX(i) + getLeft()) + ","
						+ (ev.getY(i) + getTop());
			}
			eventLog += "^";
		}

		if (ev.getAction() != MotionEvent.ACTION_MOVE) {
			int timeInterval = (int) (ev.getEventTime() - lastEventTime);

			// A pointer count counts as held only when the time since the previous non-move event
			// is greater than MIN_GAP.
			if (timeInterval > lastInterval + StampConfig.MIN_GAP) {
				if (firstDown) {
					// In the first phase the count marked is the one from the previous non-move
					// event, which is the count held through the gap.
					if (lastPointerCount < StampConfig.POINTER_SLOTS) {
						pointerSeen[lastPointerCount] = true;
					}

					if (maxPointers == 0 && lastPointerCount > 1) {
						maxPointers = lastPointerCount;
					}
				} else {
					// Active pointer count has changed since the last non-move event
					if (prevPointerCount != activePointerCount) {
						if (activePointerCount < StampConfig.POINTER_SLOTS) {
							pointerSeen[activePointerCount] = true;
						}

						// When fewer pointers remain than the first-phase maximum, the stored
						// snapshots are reordered to match the pointers still down.
						if (maxPointers > activePointerCount) {
							reorderPoints(ev);
							maxPointers = activePointerCount;
						}

						prevPointerCount = activePointerCount;
					}
				}
			}

			lastInterval = timeInterval;
			lastPointerCount = activePointerCount;

			// The first pointer-up ends the first phase; after it, changes in the current count
			// are tracked instead.
			if (firstDown
					&& (ev.getActionMasked() == MotionEvent.ACTION_POINTER_UP))
				firstDown = false;
		}
	}

	/**
	 * Clears snapshots, the count, maxPointers and the pointerSeen flags. singleStamps,
	 * lastStampTime and eventLog are left as they are.
	 */
	private void reset() {
		stamps.clear();
		stampCount = 0;
		maxPointers = 0;
		for (int i = 0; i < StampConfig.POINTER_SLOTS; i++) {
			pointerSeen[i] = false;
		}
	}

	/**
	 * Takes the first snapshot with at most five entries whose fifth slot is filled. Each current
	 * pointer is matched to its nearest slot there by Manhattan distance. Every such snapshot is
	 * then rebuilt with the matched slots first, in pointer order, followed by the unmatched slots
	 * in ascending order. If two pointers pick the same slot, that slot appears twice and the
	 * rebuilt snapshot grows by one.
	 */
	private void reorderPoints(MotionEvent ev) {

		int activePointerCount = ev.getPointerCount();
		int targetIndex = 0;
		// Find First Single Touch Points
		for (targetIndex = 0; targetIndex < stamps.size(); targetIndex++) {
			ArrayList<TouchPoint> stampElements = stamps.get(targetIndex);
			if (stampElements.size() > 5 || stampElements.get(4).touchX == -1) {
				continue;
			} else {
				break;
			}
		}

		// With no snapshot that qualifies, there is nothing to reorder.
		if (targetIndex == stamps.size())
			return;

		// Find Nearest Index
		int[] distIdx = new int[activePointerCount];
		ArrayList<TouchPoint> stampElements = stamps.get(targetIndex);

		for (int i = 0; i < activePointerCount; i++) {
			float curX = ev.getX(i);
			float curY = ev.getY(i);
			float minDist = 9999;
			int minIdx = -1;

			for (int j = 0; j < 5; j++) {
				TouchPoint stampElement = stampElements.get(j);

				float dist = Math.abs((curX - stampElement.touchX))
						+ Math.abs((curY - stampElement.touchY));

				if (dist < minDist) {
					minDist = dist;
					minIdx = j;
				}
			}
			distIdx[i] = minIdx;
		}

		// Find Unassigned Indices
		ArrayList<Integer> unassignedIdx = new ArrayList<Integer>();

		for (int i = 0; i < 5; i++) {
			unassignedIdx.add(Integer.valueOf(i));
		}

		for (int i = 0; i < activePointerCount; i++) {
			int sz = unassignedIdx.size();
			for (int k = 0; k < sz; k++) {
				if (distIdx[i] == unassignedIdx.get(k)) {
					unassignedIdx.remove(k);
					break;
				}
			}
		}

		// Concatenate Indices
		ArrayList<Integer> allIdx = new ArrayList<Integer>();

		for (int i = 0; i < activePointerCount; i++) {
			allIdx.add(Integer.valueOf(distIdx[i]));
		}

		for (int i = 0; i < unassignedIdx.size(); i++) {
			allIdx.add(unassignedIdx.get(i));
		}

		// Reorder Points
		for (int i = 0; i < stamps.size(); i++) {
			ArrayList<TouchPoint> stampElement = stamps.get(i);
			if (stampElement.size() > 5 || stampElement.get(4).touchX == -1) {
				continue;
			}

			ArrayList<TouchPoint> buffer = new ArrayList<TouchPoint>();
			for (int j = 0; j < allIdx.size(); j++) {
				buffer.add(stampElement.get(allIdx.get(j)));
			}

			// Replacing the entry at the same index keeps the loop position valid.
			stamps.remove(i);
			stamps.add(i, buffer);
		}
	}

	protected void onSubmit() {

	}
	protected void onEvent(String log) {
		
	}

	protected void onStatus(String code, String message) {

	}

	/**
	 * Joins one pointer slot's values from the first, second-to-last and last snapshots. With two
	 * snapshots it uses the first and last, and with one only the first. E.g. x values 10, 11, 12
	 * and 15 across four snapshots give "10.0,12.0,15.0".
	 */
	public StampParams getStampStrings(int pointerIndex, int releaseCount) {
		String xValues = "";
		String yValues = "";
		String sizeValues = "";

		if (stamps.size() >= 3) {
			xValues = String.valueOf(stamps.get(0).get(pointerIndex).touchX)
					+ ","
					+ String.valueOf(stamps.get(stamps.size() - 2).get(
							pointerIndex).touchX)
					+ ","
					+ String.valueOf(stamps.get(stamps.size() - 1).get(
							pointerIndex).touchX);
			yValues = String.valueOf(stamps.get(0).get(pointerIndex).touchY)
					+ ","
					+ String.valueOf(stamps.get(stamps.size() - 2).get(
							pointerIndex).touchY)
					+ ","
					+ String.valueOf(stamps.get(stamps.size() - 1).get(
							pointerIndex).touchY);
			sizeValues = String.valueOf(stamps.get(0).get(pointerIndex).touchSize)
					+ ","
					+ String.valueOf(stamps.get(stamps.size() - 2).get(
							pointerIndex).touchSize)
					+ ","
					+ String.valueOf(stamps.get(stamps.size() - 1).get(
							pointerIndex).touchSize);
		} else if (stamps.size() >= 2) {
			xValues = String.valueOf(stamps.get(0).get(pointerIndex).touchX)
					+ ","
					+ String.valueOf(stamps.get(stamps.size() - 1).get(
							pointerIndex).touchX);
			yValues = String.valueOf(stamps.get(0).get(pointerIndex).touchY)
					+ ","
					+ String.valueOf(stamps.get(stamps.size() - 1).get(
							pointerIndex).touchY);
			sizeValues = String.valueOf(stamps.get(0).get(pointerIndex).touchSize)
					+ ","
					+ String.valueOf(stamps.get(stamps.size() - 1).get(
							pointerIndex).touchSize);
		} else {
			xValues = String.valueOf(stamps.get(0).get(pointerIndex).touchX);
			yValues = String.valueOf(stamps.get(0).get(pointerIndex).touchY);
			sizeValues = String.valueOf(stamps.get(0).get(pointerIndex).touchSize);
		}

		return new StampParams(xValues, yValues, sizeValues);
	}

	private boolean stampDone = false;

	public void setDisplayMetrics(DisplayMetrics dm) {
		this.displayMetrics = dm;

	}

	/**
	 * Acts only while a StampDialog is open: it dismisses the dialog, calls the listener's onStamp
	 * when dismissal finishes, and drops the dialog reference. With no dialog open, the listener
	 * is ignored.
	 */
	public void setStampListener(OnStampListener listener) {
		if (stampDialog != null) {
			stampDialog.dismissWithCallback(new StampDialog.OnFinishListener() {

				@Override
				public void onFinish() {
					if (listener != null)
						listener.onStamp();
				}
			});
			stampDialog = null;
		}
	}

	public void setCenterEnabled(boolean enabled) {
		this.centerEnabled = enabled;
	}

	public void setForwardTouch(boolean enabled) {
		this.forwardTouch = enabled;
	}

	public void setLockSecond(boolean enabled) {
		this.lockSecond = enabled;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (inputStamp == false)
			return super.dispatchTouchEvent(ev);

		final int activePoints = ev.getPointerCount();

		String log ="e:[" + actionName(ev)
				+ "] Count:["
				+ activePoints
				+ "] T:["
				+ (ev.getEventTime() - lastEventTime) 
				+ "] ";

		for (int i = 0; i < activePoints; i++) {
			float x = ev.getX(i) + getLeft();
			float y = ev.getY(i) + getTop();

			log += " | " + String.format("%.0f,%.0f", x, y);
		}
		onEvent(log);
		DebugLog.log("echosdk", log + " \n");
		logTouch(ev);
		int lastPressure = 0;

		// Up or cancel submits once per gesture, and ACTION_DOWN re-arms submission.
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			// While StampConfig is disabled, move events are consumed before any snapshot is
			// stored.
			if (StampConfig.enabled == false) {
				return true;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:

			if (stampDone) {
				return true;
			}
			boolean ret = submitStamp(lastPressure);
			if (ret == true)
				return ret;
			break;
		case MotionEvent.ACTION_DOWN:
			stampDone = false;
			break;
		}

		// Once getCenterCount pointers are down, each event whose pointer count is not below the
		// peak so far adds a snapshot and is consumed. An event with fewer pointers than the peak
		// is consumed without storing; e.g. peak 4, now 3.
		if (activePoints >= StampConfig.getCenterCount()) {
			if (stampCount <= activePoints) {
				stampCount = activePoints;
			} else
				return true;

			ArrayList<TouchPoint> stamp = new ArrayList<TouchPoint>();

			stamps.add(stamp);

			for (int i = 0; i < StampConfig.POINTER_SLOTS; i++) {
				TouchPoint stampPoint;
				// Slots past the active pointers get -1 placeholders, so every snapshot has
				// POINTER_SLOTS entries.
				if (i > activePoints - 1)
					stampPoint = new TouchPoint(-1.0f, -1.0f, -1.0f);
				else {
					stampPoint = new TouchPoint(ev.getX(i) + getLeft(), ev.getY(i) + getTop(), ev.getSize(i));
				}

				stamp.add(stampPoint);
			}
			return true;

		} else {
			// Below the center count, only the newest event that reaches the minimum and the peak
			// is kept, replacing singleStamps.
			if (activePoints >= StampConfig.getMinPointers() && stampCount <= activePoints) {
				stampCount = activePoints;
				singleStamps.clear();
				for (int i = 0; i < activePoints; i++) {
					TouchPoint stampPoint;
					stampPoint = new TouchPoint(ev.getX(i) + getLeft(), ev.getY(i) + getTop(), ev.getSize(i));
					singleStamps.add(stampPoint);
				}
			}
			
			// consume multi-touch events unless touches are forwarded
			if (this.forwardTouch == false) {
				// 6: MotionEvent.ACTION_POINTER_UP, 5: MotionEvent.ACTION_POINTER_DOWN
				if (ev.getActionMasked() == MotionEvent.ACTION_POINTER_UP || ev.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN ||
						activePoints > 1 && ev.getAction() == MotionEvent.ACTION_MOVE)
					return true;
			}
		}

		TraceLog.trace("echosdk", "dispatchTouchEvent : 307");

		return super.dispatchTouchEvent(ev);
	}

	public boolean getInputStamp() {
		return inputStamp;
	}

	public void setInputStamp(boolean inputStamp) {
		this.inputStamp = inputStamp;
	}
}
