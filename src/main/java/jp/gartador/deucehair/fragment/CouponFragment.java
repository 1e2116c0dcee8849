/*
 * Shows the coupons held in RootActivityImpl.couponData as a paged table, four per page, with a
 * page label and back and next buttons at the bottom. onCreateView inflates the root view once and
 * starts this class as a thread. That thread waits 400 ms, then posts setupLayout and populateRows
 * to the main thread. setupLayout must run first, because populateRows and updateControls use the
 * table, label and buttons it creates. The back and next buttons change pageIndex and then rebuild
 * both the rows and the controls. Each row is a CouponItemView that picks a category icon, works
 * out a remaining-days label, and adds a detail column with validity dates.
 */
package jp.gartador.deucehair.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import jp.gartador.deucehair.R;
import jp.gartador.deucehair.RootActivityImpl;
import jp.gartador.deucehair.prefs.ServerClock;
import jp.gartador.deucehair.common.base.LoggingFragment;
import jp.gartador.deucehair.common.method.BitmapUtils;
import jp.gartador.deucehair.common.method.LinkClickHandler;
import jp.gartador.deucehair.data.CouponData;
import jp.gartador.deucehair.network.loader.ImageLoader;

/**
 * Runnable is used for the delayed build thread started from onCreateView. LinkClickListener only
 * logs the URL of a tapped link.
 */
public class CouponFragment extends LoggingFragment implements Runnable, LinkClickHandler.LinkClickListener {

    /**
     * Host activity, cast in onCreate. It supplies scaleFactor, screen width, layout ratio, and
     * the header and footer bars used throughout.
     */
    RootActivityImpl activity;
    Resources resources;
    TextView pageInfo;
    ImageButton prevButton;
    ImageButton nextButton;
    TableLayout couponTable;

    /**
     * Rewritten by every buildRow call, so it only describes the row being built.
     */
    boolean hasBirthCoupon;
    /**
     * Fragment-wide field that each row with a remaining-days label overwrites with its own
     * computed offset.
     */
    long clockOffset;
    private final int unsetMarkerA = -1;
    private final int unsetMarkerB = -1;
    /**
     * Zero-based page number; page n shows entries 4n to 4n+3.
     */
    int pageIndex = 0;
    /**
     * Root view kept across onCreateView calls and cleared in onDestroy. The posted build task
     * checks it for null.
     */
    RelativeLayout contentView;

    /**
     * Every row gets -1 (MATCH_PARENT) for both width and height.
     */
    private TableLayout.LayoutParams createRowParams(int width, int height) {
        return new TableLayout.LayoutParams(-1, -1);
    }

    /**
     * Builds the fixed chrome: an empty table inside the scroll view's frame, a footer image, the
     * back button, the page label and the next button. The last four are added directly to the
     * RelativeLayout root.
     */
    private void setupLayout() {
        ScrollView scrollView = (ScrollView) contentView.findViewById(R.id.scrollView1);
        FrameLayout frame = (FrameLayout) scrollView.findViewById(R.id.news_frame);
        // Combined factor used for the page label's bottom margin, e.g. ratio 1.0 and scaleFactor
        // 1.5 give 1.5, so the margin becomes 45 px.
        float scale = activity.getLayoutRatio() * activity.scaleFactor;

        couponTable = new TableLayout(getActivity());

        int firstMark = this.pageIndex * 4 + 1;
        int lastMark = this.pageIndex * 4 + 4;
        int totalCount = RootActivityImpl.couponData.getEntries().size();

        if (lastMark > totalCount) {
            lastMark = totalCount;
        }

        Bitmap footerBackground = BitmapFactory.decodeResource(resources, R.drawable.news_footer_bg);

        // Bitmaps are rescaled only when scaleFactor is not 1. For example, at 1.5 a 100x40 image
        // becomes 150x60.
        if (activity.scaleFactor != 1.0f) {
            footerBackground = BitmapUtils.scale(footerBackground, footerBackground.getWidth() * activity.scaleFactor, footerBackground.getHeight() * activity.scaleFactor);
        }

        FrameLayout.LayoutParams tableParam =
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // Reserves space equal to the footer image height below the table, so the last row can
        // scroll clear of the footer pinned to the bottom of the root.
        tableParam.bottomMargin = footerBackground.getHeight();
        couponTable.setLayoutParams(tableParam);
        frame.addView(couponTable);

        ImageView footer = new ImageView(getActivity());
        footer.setImageBitmap(footerBackground);
        RelativeLayout.LayoutParams footerParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        footerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        footer.setLayoutParams(footerParams);
        contentView.addView(footer);

        Bitmap leftArrowIcon =
                BitmapFactory.decodeResource(resources, R.drawable.news_controll_back);
        if (activity.scaleFactor != 1.0f) {
            leftArrowIcon = BitmapUtils.scale(leftArrowIcon,
                    leftArrowIcon.getWidth() * activity.scaleFactor,
                    leftArrowIcon.getHeight() * activity.scaleFactor);
        }
        this.prevButton = new ImageButton(getActivity());

        // setBackground exists only from API 16; older devices need setBackgroundDrawable.
        // Clearing the background leaves just the arrow bitmap visible.
        if (Build.VERSION.SDK_INT < 16) {
            this.prevButton.setBackgroundDrawable(null);
        } else {
            this.prevButton.setBackground(null);
        }
        this.prevButton.setImageBitmap(leftArrowIcon);
        this.prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goPrevPage();
            }
        });

        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        p.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        p.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        prevButton.setLayoutParams(p);

        contentView.addView(prevButton);

        pageInfo = new TextView(getActivity());

        if (Build.VERSION.SDK_INT < 16) {
            this.pageInfo.setBackgroundDrawable(null);
        } else {
            this.pageInfo.setBackground(null);
        }
        pageInfo.setTextColor(Color.BLACK);
        // The single-argument setTextSize takes scaled pixels. The int cast truncates, so
        // scaleFactor 1.5 gives 22 rather than 22.5.
        pageInfo.setTextSize((int) (15 * activity.scaleFactor));
        pageInfo.setGravity(Gravity.CENTER);
        // Placeholder text; updateControls replaces it at the end of setupLayout.
        pageInfo.setText("text");

        RelativeLayout.LayoutParams pageInfoParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        pageInfoParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        pageInfoParams.setMargins(0, 0, 0, (int) (scale * 30));
        pageInfo.setLayoutParams(pageInfoParams);

        contentView.addView(pageInfo);

        Bitmap rightArrowIcon =
                BitmapFactory.decodeResource(resources, R.drawable.news_controll_next_disabled);
        if (activity.scaleFactor != 1.0f) {
            rightArrowIcon = BitmapUtils.scale(rightArrowIcon,
                    rightArrowIcon.getWidth() * activity.scaleFactor,
                    rightArrowIcon.getHeight() * activity.scaleFactor);
        }
        this.nextButton = new ImageButton(getActivity());

        if (Build.VERSION.SDK_INT < 16) {
            this.nextButton.setBackgroundDrawable(null);
        } else {
            this.nextButton.setBackground(null);
        }
        this.nextButton.setImageBitmap(rightArrowIcon);
        this.nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goNextPage();
            }
        });

        RelativeLayout.LayoutParams nextParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        nextParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        nextParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        this.nextButton.setLayoutParams(nextParams);

        contentView.addView(this.nextButton);

        // Sets the real label text and button states for page 0.
        updateControls();
    }

    /**
     * Recomputes the 1-based range shown on the current page, clamped to the entry count. With 10
     * entries on page 2: first 9, last 12, clamped to 10. With no entries: last 0, and first is
     * pulled down to 0.
     */
    private void updateControls() {
        int firstMark = this.pageIndex * 4 + 1;
        int lastMark = this.pageIndex * 4 + 4;
        int totalCount = RootActivityImpl.couponData.getEntries().size();

        if (lastMark > totalCount) {
            lastMark = totalCount;
        }

        if (firstMark > lastMark) {
            firstMark = lastMark;
        }

        StringBuilder infoText = new StringBuilder();

        // Unit strings placed on either side of the total count in the label.
        String markerBefore = resources.getString(R.string.table_unit_before);
        String markerAfter = resources.getString(R.string.table_unit_after);

        // Label layout: first number, a separator character, last number, then the total wrapped
        // in bracket characters with the unit strings around it.
        infoText.append(String.valueOf(firstMark));
        infoText.append("\uff5e");
        infoText.append(String.valueOf(lastMark));

        infoText.append("\uff08");
        infoText.append(markerBefore);
        infoText.append(String.valueOf(totalCount));
        infoText.append(markerAfter);
        infoText.append("\uff09");

        pageInfo.setText(infoText.toString());

        int resId;

        // Back is disabled only on page 0. The icon is re-decoded on every call so it matches the
        // enabled state.
        if (this.pageIndex == 0) {
            resId = R.drawable.news_controll_back_disabled;
            this.prevButton.setEnabled(false);
        } else {
            resId = R.drawable.news_controll_back;
            this.prevButton.setEnabled(true);
        }

        Bitmap icon = BitmapFactory.decodeResource(resources, resId);
        if (activity.scaleFactor != 1.0f) {
            icon = BitmapUtils.scale(icon,
                    icon.getWidth() * activity.scaleFactor,
                    icon.getHeight() * activity.scaleFactor);
        }

        this.prevButton.setImageBitmap(icon);

        // Next is disabled when the page reaches the last entry. With 10 entries, page 1 ends at 8
        // (enabled) and page 2 ends at 10 (disabled); with 0 entries, 0 equals 0, so it is
        // disabled too.
        if (lastMark == totalCount) {
            resId = R.drawable.news_controll_next_disabled;
            this.nextButton.setEnabled(false);
        } else {
            resId = R.drawable.news_controll_next;
            this.nextButton.setEnabled(true);
        }
        icon = BitmapFactory.decodeResource(resources, resId);

        if (activity.scaleFactor != 1.0f) {
            icon = BitmapUtils.scale(icon,
                    icon.getWidth() * activity.scaleFactor,
                    icon.getHeight() * activity.scaleFactor);
        }

        this.nextButton.setImageBitmap(icon);
    }

    /**
     * Never goes below page 0, but it still rebuilds the rows and controls even when the page did
     * not change.
     */
    private void goPrevPage() {
        if (this.pageIndex > 0) {
            this.pageIndex--;
        }
        populateRows();

        updateControls();
    }
    /**
     * Advances only when the next page has at least one entry. The next page's first 1-based
     * position is firstMark + 4. With 8 entries on page 1 that is 9 > 8, so the method returns
     * without rebuilding.
     */
    private void goNextPage() {
        int firstMark = this.pageIndex * 4 + 1;
        int totalCount = RootActivityImpl.couponData.getEntries().size();

        if (firstMark + 4 > totalCount) {
            return;
        }
        if (firstMark < totalCount) {
            this.pageIndex++;
        }

        populateRows();

        updateControls();
    }


    /**
     * Clears the table and adds one row per entry on the current page. These are 0-based indices
     * from pageIndex * 4 up to, but not including, the computed loopCount.
     */
    private void populateRows() {
        this.couponTable.removeAllViews();

        // Asks the VM to reclaim the removed rows and their bitmaps; the call is only a hint.
        System.gc();

        // Four coupons are shown per page.
        int firstMark = this.pageIndex * 4 + 1;
        // Same clamping as updateControls, so the rows and the label always describe the same
        // range.
        int lastMark = this.pageIndex * 4 + 4;
        int totalCount = RootActivityImpl.couponData.getEntries().size();

        if (lastMark > totalCount) {
            lastMark = totalCount;
        }

        if (firstMark > lastMark) {
            firstMark = lastMark;
        }

        // Turns the clamped range into an end index. With 10 entries on page 2: 10 - 9 + 1 = 2,
        // plus 8 gives 10, so the loop runs i = 8 and 9. With no entries first and last are 0,
        // loopCount stays 0, and no row is added.
        int loopCount = firstMark != 0 ? lastMark - firstMark + 1 : lastMark - firstMark;
        if (lastMark == firstMark && firstMark != 0) {
            loopCount = 1;
        }

        loopCount = this.pageIndex * 4 + loopCount;

        for (int i = firstMark - 1; i < loopCount; i++) {
            // Skips the start index of -1 that occurs when firstMark was clamped to 0.
            if (i < 0) {
                continue;
            }
            // A fresh row view, with its own ImageLoader, is built for every entry on every
            // rebuild.
            CouponItemView rowView = new CouponItemView(getActivity());

            this.couponTable.addView(rowView.buildRow(i),
                    createRowParams(TableLayout.LayoutParams.MATCH_PARENT,
                            TableLayout.LayoutParams.MATCH_PARENT));
        }

        this.couponTable.invalidate();
    }

    /**
     * Table row for one coupon entry. It has a square frame with the category icon and a
     * remaining-days label, then a detail column. As ImageLoader's callback it can replace the
     * icon with a loaded image.
     */
    private class CouponItemView extends TableRow implements ImageLoader.ImageCallback {

        ImageLoader downloader;
        ImageView thumbnail;
        /**
         * The user-level entry at the row's index.
         */
        CouponData.CouponEntry coupon;
        /**
         * The coupon definition behind the entry, found in buildRow.
         */
        CouponData.Coupon store = null;

        public CouponItemView(Context context) {
            super(context);
            this.downloader = new ImageLoader(getActivity());
            this.downloader.setCallback(this);
        }

        /**
         * Uses the entry's own coupon definition, or else searches couponData's coupon list for
         * one whose id equals the entry's coupon id. If none is found, the row is returned with no
         * children and shows as a blank row.
         */
        private TableRow buildRow(int index) {
            this.coupon = RootActivityImpl.couponData.getEntries().get(index);
            this.store = coupon.getCoupon();
            if (this.store == null) {
                for (CouponData.Coupon iStore : RootActivityImpl.couponData.getCoupons()) {
                    if (iStore.getId() == this.coupon.getCouponsId()) {
                        store = iStore;
                        break;
                    }
                }
            }
            if (this.store == null) {
                return this;
            }
            // 10 dp in pixels, e.g. 20 px at density 2. It is used for outer margins, and half of
            // it for inner margins.
            int padding =
                    (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getActivity()
                            .getResources().getDisplayMetrics());

            Bitmap icon = null;
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, getActivity()
                    .getResources().getDisplayMetrics());


            // Side of the square icon frame: 28.1% of screen width, e.g. 303 px on a 1080 px
            // screen.
            int width =
                    (int) (activity.getScreenWidth() * 0.281);
            FrameLayout frame = new FrameLayout(getActivity());

            this.thumbnail = new ImageView(getActivity());
            this.thumbnail.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

            hasBirthCoupon = false;
            boolean dateWeek;
            int resId = 0;
            // Chooses the icon and dateWeek from the category. When dateWeek is true, the dates
            // come from the user's entry (reserve date and expiry); when false, they come from the
            // definition's expiry start and end. A promotion shows the scratch icon until it is
            // scratched. A non-normal category not listed here keeps resId 0 and gets no icon.
            if (this.store.getCategory() != CouponData.CouponCategory.COUPON_NORMAL) {
                if (this.store.getCategory() == CouponData.CouponCategory.COUPON_BIRTH) {
                    // This sets a fragment-wide flag that is reset for each row, so only birth
                    // coupon rows take the month-start branch below.
                    hasBirthCoupon = true;
                    resId = R.drawable.coupon_icon_present;
                    dateWeek = true;
                } else if (this.store.getCategory() == CouponData.CouponCategory.COUPON_PROMOTION) {
                    if (!coupon.isScratched()) {
                        resId = R.drawable.coupon_icon_scratch;
                    } else {
                        resId = R.drawable.coupon_icon_product;
                    }
                    dateWeek = false;
                } else if (this.store.getCategory() == CouponData.CouponCategory.COUPON_STAMP) {
                    resId = R.drawable.coupon_icon_complete;
                    dateWeek = true;
                } else if (this.store.getCategory() == CouponData.CouponCategory.COUPON_INSTALL) {
                    resId = R.drawable.coupon_icon_install;
                    dateWeek = true;
                } else if (this.store.getCategory() == CouponData.CouponCategory.COUPON_INTRODUCE) {
                    resId = R.drawable.coupon_listicon_friends;
                    dateWeek = true;
                } else {
                    dateWeek = false;
                }
            } else {
                resId = R.drawable.coupon_icon_normal;
                dateWeek = false;
            }

            // A bitmap is decoded only when a category icon was chosen.
            if (resId != 0) {
                icon = BitmapFactory.decodeResource(resources, resId);
                if (activity.scaleFactor != 1.0f) {
                    icon = BitmapUtils.scale(icon,
                            icon.getWidth() * activity.scaleFactor,
                            icon.getHeight() * activity.scaleFactor);
                }
                this.thumbnail.setImageBitmap(icon);
                int s = icon.getWidth();
            }
            frame.addView(this.thumbnail);

            String markerBefore;
            String markerAfter;

            // The entry's own notion of now, used for the started and expired checks below.
            Date now = coupon.getCurrentTime();
            long limitDate;
            long startDate;

            // Entry-based dates apply only when the entry has an expiry end. Without one, both
            // start and limit stay 0, which yields the not-yet-started text.
            if (dateWeek) {
                if (coupon.getExpiryEnd() != null) {
                    // startDate becomes now once the reserve date has passed; 0 marks a coupon
                    // that has not started yet.
                    long compareTime = coupon.getReserveDate().getTime();
                    coupon.getExpiryEnd().getTime();
                    if (compareTime < now.getTime()) {
                        startDate = now.getTime();
                    } else {
                        startDate = 0;
                    }
                    // For a birth coupon still before its expiry end, the start becomes 00:00:00
                    // on day 1 of the current month in the device's default time zone. Here
                    // compareTime becomes the expiry start instead of the reserve date.
                    if (hasBirthCoupon) {
                        final Calendar cal = Calendar.getInstance();
                        compareTime = coupon.getExpiryStart().getTime();
                        if (coupon.getExpiryEnd().getTime() > now.getTime()) {
                            cal.set(Calendar.DATE, 1);
                            cal.set(Calendar.HOUR_OF_DAY, 0);
                            cal.set(Calendar.MINUTE, 0);
                            cal.set(Calendar.SECOND, 0);
                            startDate = cal.getTime().getTime();
                        }
                    }

                    if (coupon.getExpiryEnd() != null) {
                        limitDate = coupon.getExpiryEnd().getTime();
                        // An end equal to compareTime (the reserve date, or the expiry start for
                        // birth coupons) is treated as having no limit.
                        if (limitDate == compareTime) {
                            limitDate = 0;
                        }
                    } else {
                        limitDate = 0;
                    }
                } else {
                    startDate = 0;
                    limitDate = 0;
                }
            } else {
                // Definition-based dates follow the same rule: start becomes now once the
                // definition's start has passed, otherwise 0. The limit is the definition's end,
                // or 0 when there is none.
                startDate = this.store.getExpiryStart().getTime();
                if (startDate < now.getTime()) {
                    startDate = now.getTime();
                } else {
                    startDate = 0;
                }

                if (this.store.getExpiryEnd() != null) {
                    limitDate = this.store.getExpiryEnd().getTime();
                } else {
                    limitDate = 0;
                }
            }

            String limit;
            String number;
            long days;

            // There are three outcomes: not started (start 0), a day count (a limit exists), or
            // the no-limit text.
            if (startDate == 0) {
                limit = resources.getString(R.string.coupon_limit_before);
            } else if (limitDate != 0) {
                markerBefore = resources.getString(R.string.term_unit_before);
                markerAfter = resources.getString(R.string.term_unit_after);

                Date currentTime = coupon.getCurrentTime();

                // Shifts the device clock by the gap between ServerClock's value and the entry's
                // time. Example: entry time 1,000,000 ms and server value 1,060,000 give an
                // elapsed of 60,000. A local time of 5,000,000 then gives an offset of 4,940,000.
                long serverTime = ServerClock.getInstance(activity.getApplicationContext()).getTimeApp();
                long elapsed = serverTime - currentTime.getTime();
                long localTime = new Date().getTime();
                clockOffset = localTime - elapsed;
                // Whole days left, truncated toward zero. A limit 302,400,000 ms (3.5 days) past
                // the offset shows 3.
                days = (limitDate - clockOffset) / 1000 / 86400;

                number = String.valueOf((int) days);
                limit = markerBefore + number + markerAfter;
            } else {
                limit = resources.getString(R.string.coupon_limit_without);
            }

            TextView check = new TextView(getActivity());
            check.setGravity(Gravity.CENTER_HORIZONTAL);
            check.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            check.setTextColor(Color.parseColor("#686866"));
            check.setText(limit);

            FrameLayout.LayoutParams checkParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            // Places the label over the lower 70% mark of the icon; the friends icon uses 64%
            // instead.
            checkParams.topMargin = (int) (icon.getHeight() * 0.70);
            if (this.store.getCategory() == CouponData.CouponCategory.COUPON_INTRODUCE) {
                checkParams.topMargin = (int) (icon.getHeight() * 0.64);
            }
            check.setLayoutParams(checkParams);

            frame.addView(check);

            LinearLayout detail = buildDetail(index);

            int margin = padding / 2;
            // The icon frame is a square of the computed width. The detail column takes 64% of the
            // screen width, e.g. 691 px at 1080.
            LayoutParams frameParams = new LayoutParams(width, width);
            frameParams.setMargins(padding, padding, margin, padding);
            addView(frame, frameParams);

            LayoutParams layoutParam =
                    new LayoutParams(
                            (int) (activity.getScreenWidth() * 0.64),
                            LayoutParams.MATCH_PARENT);
            layoutParam.setMargins(margin, margin, padding, margin);
            addView(detail, layoutParam);

            // Colour alternates by absolute entry index, so the stripes continue across pages.
            // Page 1 starts at index 4, which is white.
            setBackgroundResource((index % 2) == 0 ? R.drawable.news_list_bg_white
                    : R.drawable.news_list_bg_gray);

            // The click handler only logs the coupon id under the fragment's tag.
            setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle params = new Bundle();
                    params.putInt("COUPON_ID", coupon.getId());
                    logger.logTagged(tag, "move_coupon_detail", params);
                }
            });
            return this;
        }

        /**
         * Builds the right-hand column: a bold title trimmed to three lines, the validity period,
         * and a bottom frame holding the "more" text with an arrow at its bottom-right.
         */
        private LinearLayout buildDetail(int index) {
            int padding =
                    (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getActivity()
                            .getResources().getDisplayMetrics());

            float scale = activity.getLayoutRatio() * activity.scaleFactor;

            LinearLayout layout = new LinearLayout(getActivity());
            layout.setOrientation(LinearLayout.VERTICAL);

            Bitmap icon =
                    BitmapFactory.decodeResource(resources, R.drawable.news_list_bg_white);
            if (activity.scaleFactor != 1.0f) {
                icon = BitmapUtils.scale(icon,
                        icon.getWidth() * activity.scaleFactor,
                        icon.getHeight() * activity.scaleFactor);
            }

            TextView title = new TextView(getActivity());
            // Unit 1 is TypedValue.COMPLEX_UNIT_DIP, so this is 14 dp.
            title.setTextSize(1, 14);
            title.setTypeface(null, Typeface.BOLD);
            title.setEllipsize(TextUtils.TruncateAt.END);
            title.setTextColor(Color.parseColor("#646464"));
            // Line count is known only after layout, so trimming to three lines waits for the
            // first global layout. The listener removes itself so it runs once.
            title.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            ViewTreeObserver obs = title.getViewTreeObserver();
                            obs.removeGlobalOnLayoutListener(this);

                            BitmapUtils.ellipsizeLines(title, 3, TextUtils.TruncateAt.END);
                        }
                    });

            title.setText(this.store.getTitle());
            // These params are never set on the title; only their top margin is reused for the
            // validity text.
            LinearLayout.LayoutParams paramTitle =
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT);

            paramTitle.topMargin = (int) (scale * 10);

            layout.addView(title);
            title.invalidate();

            TextView limit = new TextView(getActivity());
            limit.setTextSize((int) (11 * activity.scaleFactor));
            limit.setEllipsize(TextUtils.TruncateAt.END);
            limit.setTextColor(Color.parseColor("#9b9b9b"));
            limit.setMaxLines(2);

            String startText = "";
            String endText;
            try {
                // These are the same four categories that set dateWeek in buildRow, so the dates
                // shown here come from the same source as the remaining-days label.
                if (store.getCategory() != CouponData.CouponCategory.COUPON_BIRTH
                        && store.getCategory() != CouponData.CouponCategory.COUPON_STAMP
                        && store.getCategory() != CouponData.CouponCategory.COUPON_INSTALL
                        && store.getCategory() != CouponData.CouponCategory.COUPON_INTRODUCE) {
                    // Date pattern with resource unit strings placed between year, month, day,
                    // hour and minute.
                    String strFormat = "yyyy" + resources.getString(R.string.date_year) + "MM"
                            + resources.getString(R.string.date_month) + "dd"
                            + resources.getString(R.string.date_day) + "HH"
                            + resources.getString(R.string.date_hour) + "mm"
                            + resources.getString(R.string.date_minute);

                    SimpleDateFormat dateFormat = new SimpleDateFormat(strFormat);


                    startText = dateFormat.format(this.store.getExpiryStart());
                    if (this.store.getExpiryEnd() != null) {
                        endText = dateFormat.format(this.store.getExpiryEnd());
                    } else {
                        endText = "";
                    }
                } else {
                    String strFormat = "yyyy" + resources.getString(R.string.date_year) + "MM"
                            + resources.getString(R.string.date_month) + "dd"
                            + resources.getString(R.string.date_day) + "HH"
                            + resources.getString(R.string.date_hour) + "mm"
                            + resources.getString(R.string.date_minute);

                    SimpleDateFormat dateFormat = new SimpleDateFormat(strFormat);

                    startText = dateFormat.format(coupon.getReserveDate());
                    // The end is shown only when it exists and differs from the reserve date.
                    if (coupon.getExpiryEnd() != null
                            && coupon.getReserveDate().compareTo(coupon.getExpiryEnd()) != 0) {
                        endText = dateFormat.format(coupon.getExpiryEnd());
                    } else {
                        endText = "";
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                endText = "";
            }

            // The range text is set when an end date exists. With a start only, the label shows
            // the start alone.
            if (!endText.isEmpty() && !endText.equals("")) {
                limit.setText(resources.getString(R.string.coupon_limit_start) + ":"
                        + startText + "\n"
                        + resources.getString(R.string.coupon_limit_end) + ":"
                        + endText);
            } else if (!startText.isEmpty() && !startText.equals("")) {
                limit.setText(resources.getString(R.string.coupon_limit_start) + ":" + startText);
            }

            // The validity text is 67% of screen width and capped at two lines with an end
            // ellipsis.
            LinearLayout.LayoutParams paramTime =
                    new LinearLayout.LayoutParams(
                            (int) (activity.getScreenWidth() * 0.67),
                            LinearLayout.LayoutParams.WRAP_CONTENT);


            paramTime.topMargin = paramTitle.topMargin;
            limit.setLayoutParams(paramTime);

            layout.addView(limit);

            // Full-height frame at 62% of screen width, so the "more" text and the arrow sit at
            // its bottom-right.
            FrameLayout frame = new FrameLayout(getActivity());
            LinearLayout.LayoutParams frameParams =
                    new LinearLayout.LayoutParams(
                            (int) (activity.getScreenWidth() * 0.62),
                            LinearLayout.LayoutParams.MATCH_PARENT);
            frame.setLayoutParams(frameParams);

            TextView more = new TextView(getActivity());

            more.setTextColor(Color.parseColor("#fa3c3e"));
            more.setGravity(Gravity.BOTTOM | Gravity.RIGHT);
            more.setText(resources.getString(R.string.coupon_page_move));
            FrameLayout.LayoutParams paramMore = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);

            paramMore.gravity = Gravity.BOTTOM | Gravity.RIGHT;
            paramMore.bottomMargin = (int) (activity.getScreenWidth() * 0.01);
            // The right margin of scale * 20 plus 1% of screen width keeps the text to the left of
            // the arrow that shares the corner.
            paramMore.rightMargin =
                    (int) (scale * 20 + activity.getScreenWidth() * 0.01);

            more.setLayoutParams(paramMore);

            frame.addView(more);

            layout.addView(frame);

            Bitmap arrow =
                    BitmapFactory.decodeResource(
                            resources, R.drawable.coupon_list_icon_arrow);
            if (activity.scaleFactor != 1.0f) {
                arrow = BitmapUtils.scale(arrow,
                        arrow.getWidth() * activity.scaleFactor,
                        arrow.getHeight() * activity.scaleFactor);
            }

            ImageView imageArrow = new ImageView(getActivity());
            imageArrow.setImageBitmap(arrow);

            int width = arrow.getWidth();
            int height = arrow.getHeight();
            // The arrow is sized exactly to its possibly scaled bitmap and anchored at
            // bottom-right with half the padding below it.
            FrameLayout.LayoutParams paramArrow =
                    new FrameLayout.LayoutParams(width, height);

            paramArrow.gravity = Gravity.BOTTOM | Gravity.RIGHT;

            paramArrow.bottomMargin = padding / 2;

            paramArrow.rightMargin = (int) (activity.getScreenWidth() * 0.01);

            imageArrow.setLayoutParams(paramArrow);
            frame.addView(imageArrow);

            return layout;
        }

        /**
         * Replaces the category icon with a downloaded image. When scaleFactor is not 1, the image
         * is forced to a square of 175 * scaleFactor, e.g. 262 px at 1.5.
         */
        @Override
        public void onImageLoaded(Bitmap image, String url) {
            if (activity.scaleFactor != 1.0f) {
                image = BitmapUtils.scale(
                        image,
                        (int) (activity.scaleFactor * 175),
                        (int) (activity.scaleFactor * 175));
            }

            this.thumbnail.setImageBitmap(image);
        }
    }

    /**
     * Logs the tapped URL under "move_web" with ACCESS set to "1"; nothing else happens here.
     */
    @Override
    public void onLinkClicked(TextView textView, Uri uri) {
        Bundle params = new Bundle();

        params.putString("MOVE_URL", uri.toString());
        params.putString("ACCESS", "1");
        logger.logTagged(tag, "move_web", params);
    }

    /**
     * Sets the logging tag, caches the activity and its resources, and shows the progress
     * indicator. The posted build task in run hides it again.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tag = "CouponFragment";
        activity = (RootActivityImpl) getActivity();

        resources = getActivity().getResources();

        activity.setProgressVisible(true);
    }

    /**
     * Reuses the retained root view if there is one. It is first detached from its old parent,
     * because a view can have only one parent. Otherwise the layout is inflated and the delayed
     * build thread is started.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (this.contentView != null) {
            ViewGroup parent = (ViewGroup) this.contentView.getParent();

            if (parent != null) {
                parent.removeView(this.contentView);
            }
            return this.contentView;
        }

        // The view is built whenever no content view exists yet, including after state restore.
        if (this.contentView == null) {
            this.contentView =
                    (RelativeLayout) getActivity().getLayoutInflater().inflate(
                            R.layout.fragment_news, null);
            this.contentView.setBackgroundColor(Color.WHITE);

            // Only the delay runs on this thread; all view work is posted back to the main looper
            // in run.
            new Thread(this).start();
        }

        return contentView;
    }

    /**
     * Drops the root view so a later creation rebuilds everything, and so a build still waiting in
     * run sees null and returns.
     */
    @Override
    public void onDestroy() {
        if (this.contentView != null) {
            this.contentView.removeAllViews();
            this.contentView = null;
        }

        super.onDestroy();
    }

    /**
     * Puts the activity's header, footer, drawer slot and main-view visibility into this screen's
     * state each time it resumes. Rows are rebuilt only if the table already has rows, which skips
     * the first resume before the delayed build.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (this.activity != null) {
            this.activity.clearCallPending();
            this.activity.currentDrawerSlot = 9;

            if (this.activity.headerBar != null) {
                this.activity.headerBar.setLeftMode(0);
                this.activity.headerBar.setLeftClickListener(0);
                this.activity.headerBar.setRightMode(2);
                this.activity.headerBar.setRightClickListener(2);
            }
            if (this.activity.footerBar != null) {
                this.activity.footerBar.selectTab(0);
                this.activity.footerBar.selectTab(1);
                this.activity.setMainVisible(false);
            }
            if (this.couponTable != null && this.couponTable.getChildCount() != 0) {
                populateRows();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Sleeps 400 ms off the main thread, then posts the build to the main looper, since views can
     * be touched only there. The posted task does nothing if the view was destroyed or the
     * fragment detached during the delay. An interrupt prints its stack trace and skips the build.
     */
    @Override
    public void run() {
        try {
            Thread.sleep(400);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (contentView == null || getActivity() == null) {
                        return;
                    }
                    setupLayout();

                    populateRows();

                    activity.setProgressVisible(false);
                    activity.trackScreen(getActivity().getString(R.string.ga_coupon));
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
