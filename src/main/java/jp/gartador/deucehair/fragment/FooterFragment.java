package jp.gartador.deucehair.fragment;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import jp.gartador.deucehair.R;
import jp.gartador.deucehair.RootActivityImpl;
import jp.gartador.deucehair.common.base.LoggingFragment;
import jp.gartador.deucehair.data.MenuStyleConfig;
import jp.gartador.deucehair.data.UserSession;

/**
 * The footer bar that RootActivityImpl puts into R.id.footer: four tabs (1 coupon, 2 access,
 * 3 menu, 4 setting) that send their move_* action to logTagged under the sender
 * "FooterFragment". Icons and labels are the drawer's menu slots 9, 7, 5 and 10 of the theme;
 * a slot without an icon hides its tab. The coupon tab carries the unread coupon badge.
 */
public class FooterFragment extends LoggingFragment {

	private static final String[] ACTIONS = {"move_coupon", "move_access", "move_menu_category", "move_setting"};
	private static final int[] BUTTON_IDS = {R.id.footer_coupon, R.id.footer_access, R.id.footer_menu, R.id.footer_setting};

	View rootView;
	Button[] buttons = new Button[4];
	TextView badgeText;

	boolean footerVisible = true;
	int selectedTab = 0;

	public void setRootActivity(RootActivityImpl activity) {
		setLogger(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.tag = "FooterFragment";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_footer, container, false);
		badgeText = (TextView) rootView.findViewById(R.id.footer_badge);
		for (int i = 0; i < 4; i++) {
			final int tab = i + 1;
			buttons[i] = (Button) rootView.findViewById(BUTTON_IDS[i]);
			buttons[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					selectTab(tab);
					logger.logTagged(tag, ACTIONS[tab - 1], null);
				}
			});
		}
		updateMenu();
		setFooterVisible(footerVisible);
		return rootView;
	}

	/**
	 * Called by RootActivityImpl.setMainVisible before it shows or hides this fragment.
	 */
	public void setFooterVisible(boolean visible) {
		footerVisible = visible;
		if (rootView != null) {
			rootView.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Marks tab 1 to 4 as the current screen; any other number clears the selection.
	 */
	public void selectTab(int tab) {
		selectedTab = tab;
		for (int i = 0; i < 4; i++) {
			if (buttons[i] != null) {
				buttons[i].setSelected(i + 1 == tab);
			}
		}
	}

	/**
	 * Applies the theme's icons and labels to the tabs, then the selection and the badge.
	 */
	public void updateMenu() {
		if (rootView == null) {
			return;
		}
		MenuStyleConfig style = RootActivityImpl.theme;
		setupTab(buttons[0], style.menuItemIcon9, style.menuItemPressed9, style.menuItemLabel9);
		setupTab(buttons[1], style.menuItemIcon7, style.menuItemPressed7, style.menuItemLabel7);
		setupTab(buttons[2], style.menuItemIcon5, style.menuItemPressed5, style.menuItemLabel5);
		setupTab(buttons[3], style.menuItemIcon10, style.menuItemPressed10, style.menuItemLabel10);
		selectTab(selectedTab);
		updateBadge();
	}

	private void setupTab(Button button, int icon, int pressed, String label) {
		if (icon <= 0) {
			button.setVisibility(View.GONE);
			return;
		}
		Resources res = rootView.getResources();
		StateListDrawable states = new StateListDrawable();
		Drawable normal = res.getDrawable(icon);
		Drawable active = pressed > 0 ? res.getDrawable(pressed) : normal;
		states.addState(new int[]{android.R.attr.state_pressed}, active);
		states.addState(new int[]{android.R.attr.state_selected}, active);
		states.addState(new int[]{}, normal);
		// Icons are drawn 24 dp square, whatever the size of the theme's bitmaps.
		int size = (int) (24 * res.getDisplayMetrics().density);
		states.setBounds(0, 0, size, size);
		button.setCompoundDrawables(null, states, null, null);
		button.setText(label);
		button.setVisibility(View.VISIBLE);
	}

	/**
	 * Shows the unread coupon count on the coupon tab, as the drawer's coupon row does.
	 */
	public void updateBadge() {
		if (badgeText == null) {
			return;
		}
		int count = 0;
		UserSession user = RootActivityImpl.memberInfo;
		if (user != null && user.getUserId() != null && !user.getUserId().equals("") && user.getUnreadCoupons() != null) {
			count = user.getUnreadCoupons().size();
		}
		badgeText.setText(String.valueOf(count));
		badgeText.setVisibility(count > 0 && buttons[0].getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);
	}
}
