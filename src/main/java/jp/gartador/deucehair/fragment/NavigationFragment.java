package jp.gartador.deucehair.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import jp.gartador.deucehair.R;
import jp.gartador.deucehair.RootActivityImpl;
import jp.gartador.deucehair.common.base.LoggingFragment;
import jp.gartador.deucehair.data.UserSession;

/**
 * The header bar that RootActivityImpl puts into R.id.header. Each screen sets the look (mode) and
 * the action (click listener number) of the left and right buttons in its onResume; a tap sends
 * navigation_left / navigation_right with that number to logWarning, whose NavigationFragment
 * branch toggles the drawer, goes back, or opens the member card, timeline or top screen.
 */
public class NavigationFragment extends LoggingFragment {

	// Left modes: 0 menu (drawer), 1 and 2 back. Right modes: 0 member card, 1 timeline, 2 top,
	// 3 add a timeline image. Any other mode hides the button.
	private static final int[] LEFT_IMAGES = {R.drawable.header_menu, R.drawable.header_back, R.drawable.header_back};
	private static final int[] RIGHT_IMAGES = {R.drawable.header_card, R.drawable.header_timeline, R.drawable.header_home, R.drawable.header_camera};

	View rootView;
	ImageButton leftButton;
	ImageButton rightButton;
	TextView badgeText;

	int leftMode = 0;
	int rightMode = 2;
	int leftAction = 0;
	int rightAction = 2;

	public void setRootActivity(RootActivityImpl activity) {
		setLogger(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.tag = "NavigationFragment";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_navigation, container, false);
		leftButton = (ImageButton) rootView.findViewById(R.id.navigation_left);
		rightButton = (ImageButton) rootView.findViewById(R.id.navigation_right);
		badgeText = (TextView) rootView.findViewById(R.id.navigation_badge);
		leftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				logger.logWarning(tag, "navigation_left", Integer.valueOf(leftAction));
			}
		});
		rightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				logger.logWarning(tag, "navigation_right", Integer.valueOf(rightAction));
			}
		});
		applyModes();
		return rootView;
	}

	public void setLeftMode(int mode) {
		leftMode = mode;
		applyModes();
	}

	public void setLeftClickListener(int action) {
		leftAction = action;
	}

	public void setRightMode(int mode) {
		rightMode = mode;
		applyModes();
	}

	public void setRightClickListener(int action) {
		rightAction = action;
	}

	private void applyModes() {
		if (rootView == null) {
			return;
		}
		applyMode(leftButton, LEFT_IMAGES, leftMode);
		applyMode(rightButton, RIGHT_IMAGES, rightMode);
		updateBadge();
	}

	private void applyMode(ImageButton button, int[] images, int mode) {
		if (mode >= 0 && mode < images.length) {
			button.setImageResource(images[mode]);
			button.setVisibility(View.VISIBLE);
		} else {
			button.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Shows on the menu button the unread news, coupons and timeline entries that the drawer rows
	 * count; nothing for a guest without a user id or when the left button is not the menu.
	 */
	public void updateBadge() {
		if (badgeText == null) {
			return;
		}
		int count = 0;
		UserSession user = RootActivityImpl.memberInfo;
		if (leftMode == 0 && user != null && user.getUserId() != null && !user.getUserId().equals("")) {
			if (user.getUnreadNews() != null) count += user.getUnreadNews().size();
			if (user.getUnreadCoupons() != null) count += user.getUnreadCoupons().size();
			if (user.getUnreadTimelines() != null) count += user.getUnreadTimelines().size();
		}
		badgeText.setText(String.valueOf(count));
		badgeText.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
	}
}
