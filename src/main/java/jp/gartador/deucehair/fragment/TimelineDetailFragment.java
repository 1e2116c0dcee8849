/*
 * Shows a screen of dated timeline entries in a GridView, each drawn as a date marker on the left
 * and either a speech balloon or a plain note with up to four photos on the right. onCreateView
 * inflates the layout once and starts a thread that runs this fragment's run(), which after a
 * pause posts to the main thread; there populateItems builds entry views and attaches a
 * TimelineAdapter. The adapter builds one TimelineItemView per new row with bindTimeline and
 * reuses it for recycled rows through the update methods, which reset dates, style, buttons and
 * photos. Photos load through ImageLoader, whose callback matches returned ids to the four photo
 * slots. State shared with RootActivityImpl covers the loading flag, the progress indicator, the
 * timeline data and the reload flag read in onResume.
 */
package jp.gartador.deucehair.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import jp.gartador.deucehair.R;
import jp.gartador.deucehair.RootActivityImpl;
import jp.gartador.deucehair.common.base.LoggingFragment;
import jp.gartador.deucehair.common.method.BitmapUtils;
import jp.gartador.deucehair.data.TimelineData.TimelineItem;
import jp.gartador.deucehair.network.loader.ImageLoader;

/**
 * Implements Runnable so onCreateView and onResume can hand this fragment to a plain Thread; run()
 * itself only schedules view work on the main looper.
 */
public class TimelineDetailFragment extends LoggingFragment implements Runnable {
  /**
   * Kept across onCreateView calls so the built tree survives view recreation; set to null in
   * onDestroy, which also makes a pending populate step bail out.
   */
  RelativeLayout rootView;
  RootActivityImpl activity;
  Resources resources;
  /**
   * Per-entry views built by populateItems; the adapter reads its size as the row count, so it
   * must be non-null while the grid is shown. onDestroy sets it to null.
   */
  private List<TimelineItemView> items = new ArrayList<TimelineItemView>();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    tag = "TimelineDetailFragment";
    // Assumes the host is a RootActivityImpl, otherwise the cast throws ClassCastException; the
    // reference is cached for the background and adapter code.
    activity = (RootActivityImpl)getActivity();
    resources = getActivity().getResources();
    // Only a fresh create turns on the loading state; the posted step in run() turns it off once
    // the list is built or the view is gone.
    if (savedInstanceState == null) {
      activity.isLoading = true;
      activity.setProgressVisible(true);
      // With no unread timelines (null or empty list) the warning below is skipped; the loading
      // state stays on either way.
      if(activity.memberInfo.getUnreadTimelines()==null || activity.memberInfo.getUnreadTimelines().size()==0){
        return;
      }
      logger.logWarning(this.tag,"update_unread_timeline",null);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // A kept tree is detached from its previous parent before being returned, because a View can
    // have only one parent and adding it again would throw IllegalStateException.
    if(this.rootView != null){
        ViewGroup parent = (ViewGroup)this.rootView.getParent();
        if(parent != null){
            parent.removeView(this.rootView);
        }
        return this.rootView;
    }
    // The tree is built and filled whenever no view is kept, on a fresh create and on a restore.
    if (rootView == null) {
      this.rootView = (RelativeLayout)getActivity().getLayoutInflater().inflate(R.layout.fragment_timeline_detail, null);
      this.rootView.setBackgroundResource(R.drawable.timeline_detail_bg);


      // Population is deferred to run(); until it finishes the grid has no adapter.
      Thread thread = new Thread(this);
      thread.start();
    }
    return rootView;
  }

  @Override
  public void onDestroy() {
    if (items!=null) {
      items.clear();
      items = null;
    }
    // Removing children and dropping the reference lets a still-pending step in run() see rootView
    // == null and only clear the progress indicator.
    if (rootView!=null) {
      rootView.removeAllViews();
      rootView = null;
    }
    super.onDestroy();
  }

  @Override
  public void onResume() {
    super.onResume();
    // A reload request from the activity repeats the same deferred populate; the flag is cleared
    // at once so the next resume does not start another one.
    if (activity != null && activity.needsTimelineReload) {
      Thread thread = new Thread(this);
      thread.start();
      activity.needsTimelineReload = false;
    }
    if (activity!=null) {
      activity.clearCallPending();
      if (activity.headerBar!=null) {
        activity.headerBar.setLeftMode(1);
        activity.headerBar.setLeftClickListener(1);
        activity.headerBar.setRightMode(2);
        activity.headerBar.setRightClickListener(2);
      }
      // setMainVisible(false) sits inside this check, so it runs only when a footer bar exists.
      if(activity.footerBar!=null){
        activity.footerBar.selectTab(0);
        activity.setMainVisible(false);
      }
    }
    // The divider line is placed again on every resume because positionLine reads the activity's
    // current ratio and scale.
    if (rootView != null && activity != null) {
      ImageView line = (ImageView)rootView.findViewById(R.id.lineImage);
      positionLine(line);
      line.setVisibility(View.VISIBLE);
    }
  }

  /*
   * For background thread. To call UI related code on UI thread
   */
  public void run() {
    try {
      // Waits 400 ms off the main thread; an interrupt lands in the catch below and skips
      // populating, leaving the loading state on.
      Thread.sleep(400);
      // Views may only be touched on the main thread, so the view work is posted to a Handler on
      // the main looper.
      Handler uiHandler = new Handler(Looper.getMainLooper());
      uiHandler.post(new Runnable() {
        public void run() {
          // The fragment may have been destroyed or detached during the wait; then only the
          // loading state is cleared, and only if an activity reference exists.
          if (rootView == null || getActivity() == null) {
            if (activity != null) {
              activity.isLoading = false;
              activity.setProgressVisible(false);
            }
            return;
          }
          // The grid is filled before the line is shown and the progress indicator hidden, and the
          // screen is reported to trackScreen only on this path.
          populateItems();
          ImageView line = (ImageView)rootView.findViewById(R.id.lineImage);
          positionLine(line);
          line.setVisibility(View.VISIBLE);
          activity.isLoading = false;
          activity.setProgressVisible(false);
          activity.trackScreen(getActivity().getString(R.string.ga_timeline));
        }
      });
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void populateItems() {
    GridView gridview = (GridView)rootView.findViewById(R.id.gridView1);

    // setBackground exists only from API 16, so older versions use setBackgroundDrawable to clear
    // the grid's background.
    if (Integer.valueOf(Build.VERSION.SDK_INT) < 16) {
      gridview.setBackgroundDrawable(null);
    } else {
      gridview.setBackground(null);
    }

    // prevReserveDate and isPrevMine carry state from one entry to the next in list order.
    Date prevReserveDate = null;
    boolean isPrevMine = false;

    if (items!=null && items.size()>0) {
      items.clear();
    }
    // A fresh list replaces the old one; the adapter reads the field, so it sees this list after
    // the assignment.
    items = new ArrayList<TimelineItemView>();
    for (TimelineItem timeline : activity.timelineData.getItems()) {
      TimelineItemView item = new TimelineItemView(getActivity());
      FrameLayout layout = new FrameLayout(getActivity());
      boolean isDifferentDate = false;
      // The first entry always starts a new day; each later one compares calendar days with the
      // entry before it.
      if (prevReserveDate==null) {
        isDifferentDate = true;
      } else {
        isDifferentDate = isDifferentDay(prevReserveDate,timeline.getReserveDate());
      }
      prevReserveDate = timeline.getReserveDate();

      // isPrevMine becomes true after the first entry and never resets, so the first entry always
      // goes through bindTimelineWithFlags with isMine false (circle, line and how-to button).
      // Later entries whose author equals "user" get a plain note, any other author a balloon
      // without those extras. E.g. authors [A, user, B] bind as flags(false), flag, flags(true).
      if (isPrevMine && timeline.getAuthor().equals("user")) {
        item.bindTimelineWithFlag(timeline,isDifferentDate);
      } else {
        item.bindTimelineWithFlags(timeline,isPrevMine,isDifferentDate);
        isPrevMine = true;
      }

      items.add(item);
    }

    // Setting a new adapter on each run replaces the previous one, so a reload redraws all rows.
    gridview.setAdapter(new TimelineAdapter(getActivity(),R.layout.grid_layout, items));
  }

  /**
   * Compares calendar days, not instants: both dates are formatted as yyyy/MM/dd in the default
   * time zone, so a morning and an evening time on the same day give equal strings and false. A
   * new SimpleDateFormat per call means no formatter instance is shared between threads.
   */
  private boolean isDifferentDay(Date prevReserveDate, Date reserveDate) {
    SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd");
    String prev_str = df.format(prevReserveDate);
    String current_str = df.format(reserveDate);
    return !prev_str.equals(current_str);
  }

  /**
   * The left margin scales a 96 px base by layout ratio times scale factor; e.g. ratio 1.5 and
   * scale 1.0 give 144 px. The cast requires the view's parent to be a RelativeLayout.
   */
  public void positionLine(ImageView view) {
    float baseRatio = activity.getLayoutRatio()*activity.scaleFactor;
    RelativeLayout.LayoutParams lp2 = (RelativeLayout.LayoutParams)view.getLayoutParams();
    lp2.leftMargin = (int)( 96 * baseRatio);
    view.setLayoutParams(lp2);
  }

  /**
   * Stored in each row view's tag so a recycled row reuses its frame and bound TimelineItemView
   * instead of building them again.
   */
  class TimelineViewHolder {
    FrameLayout frame;
    TimelineItemView item;
  }

  class TimelineAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private int layout;

    /**
     * The objects list is not stored; the count comes from the outer items field, and rows are
     * drawn from activity.timelineData by position, so both should hold the same number of
     * entries.
     */
    public TimelineAdapter(Context context, int layout, List<TimelineItemView> objects) {
      inflater =  (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      this.layout = layout;
    }

    public int getCount() {
      return items.size();
    }

    /**
     * No item or stable id is exposed; getView looks entries up by position itself.
     */
    public Object getItem(int position) {
      return null;
    }

    public long getItemId(int position) {
      return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
      View view = convertView;
      try {
        TimelineViewHolder holder;
        // Positions past the end of timelineData return convertView unchanged, which may be null.
        if (position>=activity.timelineData.getItems().size()) {
          return view;
        }
        TimelineItemView item = items.get(position);
        TimelineItem timeline = activity.timelineData.getItems().get(position);

        // A new row inflates timeline_layout and builds a full TimelineItemView with bindTimeline;
        // its contentFrame and commentLayout are moved into the row's frame, so those two views
        // belong to this row from now on.
        if (view == null) {
          view = inflater.inflate(R.layout.timeline_layout, null);
          holder = new TimelineViewHolder();
          holder.frame = (FrameLayout)view.findViewById(R.id.timeline_frame);

          holder.item = new TimelineItemView(getActivity());
          holder.item.bindTimeline(timeline);
          holder.frame.addView(holder.item.contentFrame);
          holder.frame.addView(holder.item.commentLayout);

          view.setTag(holder);
        }
        else {
          holder = (TimelineViewHolder)view.getTag();
        }
        // Neighbor flags are recomputed on every call because a recycled row may have shown any
        // other position. Position 0 starts a new day and counts as following no entry; every
        // later position counts as following one and compares days with position-1.
        boolean isDifferentDate = false;
        Date prevReserveDate = null;
        boolean isPrevMine = false;
        if (position>0) {
          prevReserveDate = activity.timelineData.getItems().get(position-1).getReserveDate();
        }
        if (position==0) {
          isDifferentDate = true;
        } else {
          prevReserveDate = activity.timelineData.getItems().get(position-1).getReserveDate();
          isDifferentDate = isDifferentDay(prevReserveDate,timeline.getReserveDate());
          isPrevMine = true;
        }
        // Date markers are updated first, then the body style, then the photos;
        // updateCommentLayout is chosen for user rows after position 0, updateBalloon for all
        // others.
        holder.item.updateDateAndLine(timeline,isDifferentDate,isPrevMine);
        if (isPrevMine && timeline.getAuthor().equals("user")) {
          holder.item.updateCommentLayout(timeline,isDifferentDate);
        } else {
          holder.item.updateBalloon(timeline, isPrevMine,isDifferentDate);
        }
        holder.item.updatePhotos(timeline);
      }catch(Exception e){};
      return view;
    }
  }

  /**
   * View for TimelineItem
   */
  private class TimelineItemView extends FrameLayout implements ImageLoader.ImageCallback {
    /**
     * Ids of the photos last requested for each slot, -1 until updatePhotos sets one;
     * onImageLoaded matches a returned id against these to pick the slot.
     */
    int photoId1 = -1;
    int photoId2 = -1;
    int photoId3 = -1;
    int photoId4 = -1;
    ImageView photoView1;
    ImageView photoView2;
    ImageView photoView3;
    ImageView photoView4;
    /**
     * contentFrame holds the date marker, circle and dashed line, commentLayout the text, buttons
     * and photo grid. Callers attach both to their own parent; the shown code never adds this
     * FrameLayout itself to a parent.
     */
    private FrameLayout contentFrame;
    private LinearLayout commentLayout;
    private LinearLayout photoRow1;
    private LinearLayout photoRow2;
    private TimelineItem timeline;
    private ImageView circleImage;
    private ImageView dateCircle;
    private ImageView redPoint;
    private TextView monthText;
    private TextView yearText;
    private ImageView lineView;
    private TextView commentText;
    private ImageButton howtoButton;
    private ImageButton editButton;
    /**
     * One loader per view, with this view as its callback, so results come back to the slots of
     * this entry.
     */
    private ImageLoader imageLoader;

    /**
     * Only contentFrame exists after construction; commentLayout is created by one of the bind
     * methods, which must run before any update method.
     */
    public TimelineItemView(Context context) {
      super(context);
      this.imageLoader = new ImageLoader(getActivity());
      this.imageLoader.setCallback(this);
      this.contentFrame = new FrameLayout(getActivity());
    }

    /**
     * Adds the date circle, the month/day and year labels and the red point to contentFrame. All
     * four are built whatever the flag; in the adapter, updateDateAndLine later picks which of
     * them show.
     */
    private void addDateCircle(TimelineItem timeline, boolean isDifferentDate) {
      float baseRatio = activity.getLayoutRatio()*activity.scaleFactor;
      Bitmap image = BitmapFactory.decodeResource(resources, R.drawable.timeline_detail_circle);
      double ratio = 0.2d;
      // The circle is a square of 20% of screen width; on a 1080 px wide screen that is 216 x 216
      // px, and its layout params take the resized bitmap's size.
      double ratioWidth = ratio * activity.getScreenWidth();
      double ratioHeight = ratio * activity.getScreenWidth();
      Bitmap resizedCircle = BitmapUtils.resize(image,(int)ratioWidth,(int)ratioHeight);
      this.dateCircle = new ImageView(getActivity());
      this.dateCircle.setAdjustViewBounds(false);
      this.dateCircle.setImageBitmap(resizedCircle);
      this.dateCircle.setBackgroundResource(R.drawable.timeline_detail_bg);
      FrameLayout.LayoutParams bgCircleParams = new FrameLayout.LayoutParams(resizedCircle.getWidth(),resizedCircle.getHeight());
      bgCircleParams.gravity = Gravity.TOP;
      bgCircleParams.topMargin = (int) (40 * baseRatio);
      bgCircleParams.leftMargin = (int) (25 * baseRatio);
      this.dateCircle.setLayoutParams(bgCircleParams);
      contentFrame.addView(this.dateCircle);

      SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd");
      // s holds year, month and day strings; month and day form the upper label "MM/dd" and the
      // year the lower label.
      String[] s = df.format(timeline.getReserveDate()).split("/");
      Calendar cal = Calendar.getInstance();
      cal.set(Integer.valueOf(s[0]),Integer.valueOf(s[1]),Integer.valueOf(s[2]), 0,0,0);
      BitmapUtils.convertDayOfWeek(cal.get(Calendar.DAY_OF_WEEK));

      this.monthText = new TextView(getActivity());
      this.monthText.setTextSize(activity.scaleFactor*14f);
      this.monthText.setTextColor(Color.parseColor("#cf393a"));
      this.monthText.setTypeface(null, Typeface.BOLD);
      this.monthText.setText(s[1]+"/"+s[2]);
      FrameLayout.LayoutParams dateParams = new FrameLayout.LayoutParams(resizedCircle.getWidth(),resizedCircle.getHeight());
      dateParams.gravity = Gravity.TOP;
      dateParams.topMargin = (int) (75 * baseRatio);
      dateParams.leftMargin = (int) (50 * baseRatio);
      this.monthText.setLayoutParams(dateParams);
      contentFrame.addView(this.monthText);

      this.yearText = new TextView(getActivity());
      this.yearText.setGravity(Gravity.CENTER_HORIZONTAL);
      this.yearText.setTextSize(activity.scaleFactor*12f);
      this.yearText.setTextColor(Color.parseColor("#cf393a"));
      this.yearText.setTypeface(null, Typeface.BOLD);
      this.yearText.setText(s[0]);
      dateParams = new FrameLayout.LayoutParams(resizedCircle.getWidth(),resizedCircle.getHeight());
      dateParams.gravity = Gravity.TOP;
      dateParams.topMargin = (int) (105 * baseRatio);
      dateParams.leftMargin = bgCircleParams.leftMargin;
      this.yearText.setLayoutParams(dateParams);
      contentFrame.addView(this.yearText);

      Bitmap redPointBitmap = BitmapFactory.decodeResource(resources, R.drawable.timeline_detail_red_point);
      Bitmap resizedPoint = redPointBitmap;
      if (activity.scaleFactor!=1.0f) {
        resizedPoint = BitmapUtils.resize(redPointBitmap,(int)(redPointBitmap.getWidth()*activity.scaleFactor),(int)(redPointBitmap.getHeight()*activity.scaleFactor));
      }
      this.redPoint = new ImageView(getActivity());
      this.redPoint.setAdjustViewBounds(false);
      this.redPoint.setImageBitmap(resizedPoint);
      // 11 dp converted to pixels, e.g. 33 px at density 3; the point shares the circle's top
      // margin.
      int redPointSize = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 11, getActivity().getResources().getDisplayMetrics());
      FrameLayout.LayoutParams redPointParams = new FrameLayout.LayoutParams(redPointSize,redPointSize);
      redPointParams.gravity = Gravity.TOP;
      redPointParams.topMargin = bgCircleParams.topMargin;
      redPointParams.leftMargin = (int) (83 * baseRatio);
      this.redPoint.setLayoutParams(redPointParams);
      contentFrame.addView(this.redPoint);
    }

    private void addPhotoGrid(TimelineItem data,boolean isMine) {
      float baseRatio = activity.getLayoutRatio()*activity.scaleFactor;
      LinearLayout imageLayout = new LinearLayout(getActivity());
      imageLayout.setOrientation(LinearLayout.VERTICAL);

      // Each photo cell is a 110 dp square, e.g. 330 px at density 3.
      int imageWidth = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 110, getActivity().getResources().getDisplayMetrics());

      this.photoRow1 = new LinearLayout(getActivity());
      this.photoRow1.setOrientation(LinearLayout.HORIZONTAL);
      FrameLayout.LayoutParams layout1Params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      this.photoRow1.setLayoutParams(layout1Params);

      this.photoRow2 = new LinearLayout(getActivity());
      this.photoRow2.setOrientation(LinearLayout.HORIZONTAL);
      FrameLayout.LayoutParams layout2Params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      this.photoRow2.setLayoutParams(layout2Params);

      Bitmap addIcon = BitmapFactory.decodeResource(resources, R.drawable.timeline_edit_image_add_icon);
      if (activity.scaleFactor!=1.0f) {
        BitmapUtils.resize(addIcon,addIcon.getWidth()*activity.scaleFactor,addIcon.getHeight()*activity.scaleFactor);
      }
      this.photoView1 = new ImageView(getActivity());
      this.photoView1.setScaleType(ImageView.ScaleType.CENTER_CROP);
      // A tap passes the current drawable to the logger under "timeline_detail_magnify".
      this.photoView1.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View view) {
          ImageView image = (ImageView)view;
          logger.logWarning(tag,"timeline_detail_magnify",image.getDrawable());
        }
      });
      // A long press hands the shown bitmap to the activity's image saver; the cast holds because
      // setImageBitmap wraps bitmaps in a BitmapDrawable. With no image set nothing happens, but
      // the press is still consumed.
      this.photoView1.setOnLongClickListener(new OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
          if (photoView1.getDrawable()!=null) {
            Bitmap bitmapImage = ((BitmapDrawable) photoView1.getDrawable()).getBitmap();
            activity.imageSaver.showSaveDialog(bitmapImage);
          }
          return true;
        }
      });
      LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(imageWidth,imageWidth);
      params1.gravity = Gravity.TOP;
      params1.topMargin = (int) (20 * baseRatio);
      // The first cell of each row starts 210*baseRatio from the left and the second 20*baseRatio
      // after it; every cell has a top margin of 20*baseRatio.
      params1.leftMargin = (int) (210 * baseRatio);
      this.photoView1.setLayoutParams(params1);
      this.photoRow1.addView(this.photoView1);

      addIcon = BitmapFactory.decodeResource(resources, R.drawable.timeline_edit_image_add_icon);
      if (activity.scaleFactor!=1.0f) {
        BitmapUtils.resize(addIcon,addIcon.getWidth()*activity.scaleFactor,addIcon.getHeight()*activity.scaleFactor);
      }
      this.photoView2 = new ImageView(getActivity());
      this.photoView2.setScaleType(ImageView.ScaleType.CENTER_CROP);
      this.photoView2.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View view) {
          ImageView image = (ImageView)view;
          logger.logWarning(tag,"timeline_detail_magnify", image.getDrawable());
        }
      });
      this.photoView2.setOnLongClickListener(new OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
          if (photoView2.getDrawable()!=null) {
            Bitmap bitmapImage = ((BitmapDrawable) photoView2.getDrawable()).getBitmap();
            activity.imageSaver.showSaveDialog(bitmapImage);
          }
          return true;
        }
      });
      LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(imageWidth,imageWidth);
      params2.gravity = Gravity.TOP;
      params2.topMargin = (int) (20 * baseRatio);
      params2.leftMargin = (int) (20 * baseRatio);
      this.photoView2.setLayoutParams(params2);
      this.photoRow1.addView(this.photoView2);

      imageLayout.addView(this.photoRow1);

      addIcon = BitmapFactory.decodeResource(resources, R.drawable.timeline_edit_image_add_icon);
      if (activity.scaleFactor!=1.0f) {
        BitmapUtils.resize(addIcon,addIcon.getWidth()*activity.scaleFactor,addIcon.getHeight()*activity.scaleFactor);
      }
      this.photoView3 = new ImageView(getActivity());
      this.photoView3.setScaleType(ImageView.ScaleType.CENTER_CROP);
      this.photoView3.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View view) {
          ImageView image = (ImageView)view;
          logger.logWarning(tag,"timeline_detail_magnify", image.getDrawable());
        }
      });
      this.photoView3.setOnLongClickListener(new OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
          if (photoView3.getDrawable()!=null) {
            Bitmap bitmapImage = ((BitmapDrawable) photoView3.getDrawable()).getBitmap();
            activity.imageSaver.showSaveDialog(bitmapImage);
          }
          return true;
        }
      });
      LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(imageWidth,imageWidth);
      params3.gravity = Gravity.TOP;
      params3.topMargin = (int) (20 * baseRatio);
      params3.leftMargin = (int) (210 * baseRatio);
      this.photoView3.setLayoutParams(params3);
      this.photoRow2.addView(this.photoView3);

      addIcon = BitmapFactory.decodeResource(resources, R.drawable.timeline_edit_image_add_icon);
      if (activity.scaleFactor!=1.0f) {
        BitmapUtils.resize(addIcon,addIcon.getWidth()*activity.scaleFactor,addIcon.getHeight()*activity.scaleFactor);
      }
      this.photoView4 = new ImageView(getActivity());
      this.photoView4.setScaleType(ImageView.ScaleType.CENTER_CROP);
      this.photoView4.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View view) {
          ImageView image = (ImageView)view;
          logger.logWarning(tag,"timeline_detail_magnify", image.getDrawable());
        }
      });
      this.photoView4.setOnLongClickListener(new OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
          if (photoView4.getDrawable()!=null) {
            Bitmap bitmapImage = ((BitmapDrawable) photoView4.getDrawable()).getBitmap();
            activity.imageSaver.showSaveDialog(bitmapImage);
          }
          return true;
        }
      });
      LinearLayout.LayoutParams params4 = new LinearLayout.LayoutParams(imageWidth,imageWidth);
      params4.gravity = Gravity.TOP;
      params4.topMargin = (int) (20 * baseRatio);
      params4.leftMargin = (int) (20 * baseRatio);
      this.photoView4.setLayoutParams(params4);
      this.photoRow2.addView(this.photoView4);
      imageLayout.addView(this.photoRow2);

      // Both rows start hidden; updatePhotos shows a row only when one of its two ids is positive.
      this.photoRow1.setVisibility(View.GONE);
      this.photoRow2.setVisibility(View.GONE);

      // commentLayout must already exist, so each bind method creates it before calling this.
      commentLayout.addView(imageLayout);
    }

    /**
     * Clearing first keeps a recycled row from showing the previous entry's photos while new loads
     * are pending.
     */
    public void clearPhotos() {
      this.photoView1.setImageBitmap(null);
      this.photoView2.setImageBitmap(null);
      this.photoView3.setImageBitmap(null);
      this.photoView4.setImageBitmap(null);
    }

    /*
     * For background thread. To call UI related code on UI thread
     */
    @Override
    public void onImageLoaded(final Bitmap bitmap, final String id) {
      try {
        // The "maintenance" id is not a photo id; it is only logged and no slot changes.
        if (id.equals("maintenance")) {
          logger.logWarning(tag, "maintenance", null);
          return;
        }

        Handler uiHandler = new Handler(Looper.getMainLooper());
        uiHandler.post(new Runnable() {
          public void run() {
            // Slots are compared in order and the first matching id wins; an id that no slot holds
            // changes nothing.
            int targetId = Integer.valueOf(id);
            if (photoId1==targetId) {
              if (photoView1==null) {
                return;
              }
              photoView1.setImageBitmap(bitmap);
              photoView1.invalidate();
            } else if (photoId2==targetId) {
              if (photoView2==null) {
                return;
              }
              photoView2.setImageBitmap(bitmap);
              photoView2.invalidate();
            } else if (photoId3==targetId) {
              if (photoView3==null) {
                return;
              }
              photoView3.setImageBitmap(bitmap);
              photoView3.invalidate();
            } else if (photoId4==targetId) {
              if (photoView4==null) {
                return;
              }
              photoView4.setImageBitmap(bitmap);
              photoView4.invalidate();
            }
          }
        });
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    /**
     * Full build used by the adapter for a new row: circle, dashed line and date markers in
     * contentFrame, then a plain comment, an edit button, a how-to button and the photo grid in
     * commentLayout. The update methods later restyle these same views, so every field they touch
     * must be created here.
     */
    public void bindTimeline(TimelineItem timeline) {
      this.timeline = timeline;
      float baseRatio = activity.getLayoutRatio()*activity.scaleFactor;

      // Bitmaps are resized by scaleFactor only when it differs from 1.0; otherwise the decoded
      // bitmap is used as is.
      Bitmap leftDotBitmap = BitmapFactory.decodeResource(resources, R.drawable.timeline_detail_bg);
      Bitmap LeftBitmap = leftDotBitmap;
      if (activity.scaleFactor!=1.0f) {
        LeftBitmap = BitmapUtils.resize(leftDotBitmap,(int)(leftDotBitmap.getWidth()*activity.scaleFactor),(int)(leftDotBitmap.getHeight()*activity.scaleFactor));
      }
      circleImage = new ImageView(getActivity());
      circleImage.setImageBitmap(LeftBitmap);
      circleImage.setScaleType(ImageView.ScaleType.CENTER);
      int circleWidth = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 70, getActivity().getResources().getDisplayMetrics());
      FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams(circleWidth,circleWidth);
      params1.gravity = Gravity.TOP;
      // A negative top margin of -10*baseRatio pulls the circle above the frame's top edge.
      params1.topMargin = (int) (-10 * baseRatio);
      this.circleImage.setLayoutParams(params1);
      contentFrame.addView(this.circleImage);

      Bitmap dashedLineBitmap = BitmapFactory.decodeResource(resources, R.drawable.timeline_detail_line);
      Bitmap dashedLineRatio = dashedLineBitmap;
      if (activity.scaleFactor!=1.0f) {
        // Only the height is scaled; the width stays the bitmap's own.
        dashedLineRatio = BitmapUtils.resize(dashedLineBitmap,(double)dashedLineBitmap.getWidth(),(int)(dashedLineBitmap.getHeight()*activity.scaleFactor));
      }
      this.lineView = new ImageView(getActivity());
      this.lineView.setAdjustViewBounds(false);
      this.lineView.setImageBitmap(dashedLineRatio);
      int lineViewHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getActivity().getResources().getDisplayMetrics());
      FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,lineViewHeight);
      params2.gravity = Gravity.TOP;
      params2.topMargin = (int) (90 * baseRatio);
      params2.leftMargin = (int) (87 * baseRatio);
      this.lineView.setLayoutParams(params2);
      contentFrame.addView(this.lineView);

      addDateCircle(timeline,false);

      this.commentLayout = new LinearLayout(getActivity());
      this.commentLayout.setTag("COMMENT_LAYOUT");
      this.commentLayout.setOrientation(LinearLayout.VERTICAL);

      FrameLayout commentFrame = new FrameLayout(getActivity());
      TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getActivity().getResources().getDisplayMetrics());

      this.commentText = new TextView(getActivity());
      // The size is cast to int before use, so a scale of 1.3 gives 15 sp, not 15.6.
      this.commentText.setTextSize((int)(12*activity.scaleFactor));
      this.commentText.setLineSpacing(1.2f,1.2f);
      this.commentText.setTextColor(Color.parseColor("#58585a"));
      this.commentText.setPadding(0, 0, (int)(30*baseRatio), 0);
      this.commentText.setText(timeline.getContent());
      int commentWidth = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 210, getActivity().getResources().getDisplayMetrics());
      FrameLayout.LayoutParams commentParams = new FrameLayout.LayoutParams(commentWidth,ViewGroup.LayoutParams.WRAP_CONTENT);
      commentParams.gravity = Gravity.TOP;
      commentParams.topMargin = (int) (30 * baseRatio);
      this.commentText.setLayoutParams(commentParams);
      commentFrame.addView(this.commentText);

      FrameLayout.LayoutParams commentFrameParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
      commentFrameParams.gravity = Gravity.TOP;
      // commentFrame keeps 50*baseRatio of space below it, before the photo grid.
      commentFrameParams.bottomMargin = (int) (50 * baseRatio);
      commentFrame.setLayoutParams(commentFrameParams);

      Bitmap noteIconBitmap = BitmapFactory.decodeResource(resources, R.drawable.timeline_detail_icon_write);
      if (activity.scaleFactor!=1.0f) {
        int width = (int)(activity.scaleFactor * noteIconBitmap.getWidth());
        int height = (int)(activity.scaleFactor * noteIconBitmap.getHeight());
        noteIconBitmap = BitmapUtils.resize(noteIconBitmap, width, height);
      }

      int iconSize = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getActivity().getResources().getDisplayMetrics());
      // No click listener is set here; updateCommentLayout adds one when the row shows a user
      // note.
      this.editButton = new ImageButton(getActivity());
      if (Integer.valueOf(Build.VERSION.SDK_INT) < 16) {
        this.editButton.setBackgroundDrawable(null);
      } else {
        this.editButton.setBackground(null);
      }
      this.editButton.setAdjustViewBounds(false);
      this.editButton.setImageBitmap(noteIconBitmap);

      FrameLayout.LayoutParams noteIconParams = new FrameLayout.LayoutParams(iconSize,iconSize);
      noteIconParams.gravity = Gravity.TOP | Gravity.RIGHT;
      noteIconParams.topMargin = (int) (commentParams.topMargin);
      noteIconParams.rightMargin = (int)(10*baseRatio);
      this.editButton.setLayoutParams(noteIconParams);
      commentFrame.addView(this.editButton);
      commentWidth = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 240, getActivity().getResources().getDisplayMetrics());
      FrameLayout.LayoutParams commentLayoutParams = new FrameLayout.LayoutParams((int)(activity.getScreenWidth()*0.659),ViewGroup.LayoutParams.WRAP_CONTENT);
      commentLayoutParams.gravity = Gravity.TOP;
      commentLayoutParams.leftMargin = (int) (215 * baseRatio);

      // Estimate where the install text ends so the link icon can follow it
      int textMargin = (int)(40*baseRatio);
      int charWidth = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getActivity().getResources().getDisplayMetrics());
      String installText = resources.getString(R.string.timeline_install_txt);
      // Example at 1080 px width, baseRatio 1.0 and density 3: charWidth is 36, maxCharSize is
      // (745-55)/36 = 19, so a 45-character text gives lineCount 2. The loop checks the characters
      // before indices 19 and 38; if neither is 。 or 、, plusChar stays 0 and charCount is 45-38 =
      // 7. The estimate needs maxCharSize above zero.
      int maxCharSize = ((int)(activity.getScreenWidth()*0.69) - ((int)(15*baseRatio)+textMargin))/charWidth;
      int lineCount = installText.length() / maxCharSize;
      int i = 1;
      int plusChar = 0;
      // Each assumed break whose preceding character is 。 or 、 shifts later breaks by two
      // characters and adds two to the last-line count.
      while((i * maxCharSize) + plusChar < installText.length()) {
        String s1 = installText.substring((i * maxCharSize) + plusChar - 1, (i * maxCharSize) + plusChar);
        if (s1.equals("。")||s1.equals("、")) {
          plusChar += 2;
        }
        i++;
      }
      int charCount = (installText.length() - (maxCharSize * lineCount))+plusChar;

      Bitmap editIconBitmap = BitmapFactory.decodeResource(resources, R.drawable.timeline_detail_icon_link);
      if (activity.scaleFactor!=1.0f) {
        editIconBitmap = BitmapUtils.resize(editIconBitmap,
            (int)(activity.scaleFactor * editIconBitmap.getWidth()),
            (int)(activity.scaleFactor * editIconBitmap.getHeight()));
      }

      // The how-to button is 50 px times scaleFactor square, not a dp size.
      int iconButtonSize = (int)(activity.scaleFactor*50);
      int editButtonMargin = (int)(activity.getScreenWidth()*0.03);
      this.howtoButton = new ImageButton(getActivity());
      if (Integer.valueOf(Build.VERSION.SDK_INT) < 16) {
        this.howtoButton.setBackgroundDrawable(null);
      } else {
        this.howtoButton.setBackground(null);
      }
      this.howtoButton.setAdjustViewBounds(false);
      this.howtoButton.setImageBitmap(editIconBitmap);
      this.howtoButton.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View view) {
          logger.logTagged(tag, "move_timeline_howto", null);
        }
      });
      FrameLayout.LayoutParams editIconParams = new FrameLayout.LayoutParams(iconButtonSize,iconButtonSize);
      editIconParams.gravity = Gravity.TOP;
      // With the numbers above, top is 40 + 32 + (int)(2*43.2 + 12) = 170 px and left is 175 + 40
      // + 36*7 = 467 px, placing the icon just after the estimated end of the last line.
      editIconParams.topMargin = textMargin + editButtonMargin + (int)(lineCount*(charWidth*1.2) + (charWidth/3));
      editIconParams.leftMargin = (int)(175*baseRatio) + textMargin + (charWidth*charCount);
      this.howtoButton.setLayoutParams(editIconParams);
      commentFrame.addView(this.howtoButton);

      this.commentLayout.addView(commentFrame);

      addPhotoGrid(timeline,true);
    }

    /**
     * Binds an entry by "user" that follows an earlier entry in populateItems: date markers and a
     * plain gray note with an edit button, but no circle, dashed line or how-to button.
     * commentPositionFix moves the note down on a new day, e.g. with baseRatio 1.5 from 45 to 75
     * px.
     */
    public void bindTimelineWithFlag(TimelineItem timeline, boolean isDifferentDate) {
      this.timeline = timeline;
      float baseRatio = activity.getLayoutRatio()*activity.scaleFactor;
      int commentPositionFix = 30;
      if (isDifferentDate) {
        commentPositionFix = 50;
      }

      addDateCircle(timeline,isDifferentDate);

      this.commentLayout = new LinearLayout(getActivity());
      this.commentLayout.setTag("COMMENT_LAYOUT");
      this.commentLayout.setOrientation(LinearLayout.VERTICAL);

      FrameLayout commentFrame = new FrameLayout(getActivity());
      TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getActivity().getResources().getDisplayMetrics());

      this.commentText = new TextView(getActivity());
      this.commentText.setTextSize((int)(12*activity.scaleFactor));
      this.commentText.setLineSpacing(1.2f,1.2f);
      this.commentText.setTextColor(Color.parseColor("#58585a"));
      this.commentText.setPadding(0, 0, (int)(30*baseRatio), 0);
      this.commentText.setText(timeline.getContent());
      int commentWidth = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 210, getActivity().getResources().getDisplayMetrics());
      FrameLayout.LayoutParams commentParams = new FrameLayout.LayoutParams(commentWidth,ViewGroup.LayoutParams.WRAP_CONTENT);
      commentParams.gravity = Gravity.TOP;
      commentParams.topMargin = (int) (commentPositionFix * baseRatio);
      this.commentText.setLayoutParams(commentParams);
      commentFrame.addView(this.commentText);

      FrameLayout.LayoutParams commentFrameParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
      commentFrameParams.gravity = Gravity.TOP;
      commentFrameParams.bottomMargin = (int) (50 * baseRatio);
      commentFrame.setLayoutParams(commentFrameParams);

      Bitmap noteIconBitmap = BitmapFactory.decodeResource(resources, R.drawable.timeline_detail_icon_write);
      if (activity.scaleFactor!=1.0f) {
        noteIconBitmap = BitmapUtils.resize(noteIconBitmap,
            (int)(activity.scaleFactor * noteIconBitmap.getWidth()),
            (int)(activity.scaleFactor * noteIconBitmap.getHeight()));
      }

      int iconSize = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getActivity().getResources().getDisplayMetrics());
      this.editButton = new ImageButton(getActivity());
      if (Integer.valueOf(Build.VERSION.SDK_INT) < 16) {
        this.editButton.setBackgroundDrawable(null);
      } else {
        this.editButton.setBackground(null);
      }
      this.editButton.setAdjustViewBounds(false);
      this.editButton.setImageBitmap(noteIconBitmap);
      // The listener reads TimelineItemView.this.timeline at click time, so it follows a later
      // rebind; it puts the id and the yyyy/MM/dd date in a Bundle and passes it to the logger
      // under "move_timeline_editor".
      this.editButton.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View view) {
          SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd");
          String reserveDate = df.format(TimelineItemView.this.timeline.getReserveDate());
          Bundle bundle = new Bundle();
          bundle.putInt("TIMELINE_ID",TimelineItemView.this.timeline.getId());
          bundle.putString("TIMELINE_DATE",reserveDate);
          logger.logTagged(tag,"move_timeline_editor",bundle);
        }
      });
      FrameLayout.LayoutParams noteIconParams = new FrameLayout.LayoutParams(iconSize,iconSize);
      noteIconParams.gravity = Gravity.TOP | Gravity.RIGHT;
      noteIconParams.topMargin = (int) (commentParams.topMargin);
      noteIconParams.rightMargin = (int)(10*baseRatio);
      this.editButton.setLayoutParams(noteIconParams);
      commentFrame.addView(this.editButton);
      this.commentLayout.addView(commentFrame);

      // The photo grid is added before commentLayout gets its params: 65.9% of screen width,
      // starting 215*baseRatio from the left.
      addPhotoGrid(timeline,false);

      TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 240, getActivity().getResources().getDisplayMetrics());
      FrameLayout.LayoutParams commentLayoutParams = new FrameLayout.LayoutParams((int)(activity.getScreenWidth()*0.659),ViewGroup.LayoutParams.WRAP_CONTENT);
      commentLayoutParams.gravity = Gravity.TOP;
      commentLayoutParams.leftMargin = (int) (215 * baseRatio);
      this.commentLayout.setLayoutParams(commentLayoutParams);
    }

    /**
     * Binds a balloon entry. With isMine false, as for the first entry in populateItems, it also
     * draws the circle, the dashed line and a how-to button; with isMine true it draws only the
     * date markers, the balloon and the photo grid.
     */
    public void bindTimelineWithFlags(TimelineItem timeline, boolean isMine, boolean isDifferentDate) {
      this.timeline = timeline;
      float baseRatio = activity.getLayoutRatio()*activity.scaleFactor;
      if (!isMine) {
        Bitmap leftDotBitmap = BitmapFactory.decodeResource(resources, R.drawable.timeline_detail_bg);
        Bitmap LeftBitmap = leftDotBitmap;
        if (activity.scaleFactor!=1.0f) {
          LeftBitmap = BitmapUtils.resize(leftDotBitmap,(int)(leftDotBitmap.getWidth()*activity.scaleFactor),(int)(leftDotBitmap.getHeight()*activity.scaleFactor));
        }
        circleImage = new ImageView(getActivity());
        circleImage.setImageBitmap(LeftBitmap);
        circleImage.setScaleType(ImageView.ScaleType.CENTER);
        int circleWidth = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 70, getActivity().getResources().getDisplayMetrics());
        FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams(circleWidth,circleWidth);
        params1.gravity = Gravity.TOP;
        params1.topMargin = (int) (-10 * baseRatio);
        this.circleImage.setLayoutParams(params1);
        contentFrame.addView(this.circleImage);

        Bitmap dashedLineBitmap = BitmapFactory.decodeResource(resources, R.drawable.timeline_detail_line);
        Bitmap dashedLineRatio = dashedLineBitmap;
        if (activity.scaleFactor!=1.0f) {
          dashedLineRatio = BitmapUtils.resize(dashedLineBitmap,(double)dashedLineBitmap.getWidth(),(int)(dashedLineBitmap.getHeight()*activity.scaleFactor));
        }
        this.lineView = new ImageView(getActivity());
        this.lineView.setAdjustViewBounds(false);
        this.lineView.setImageBitmap(dashedLineRatio);
        int lineViewHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getActivity().getResources().getDisplayMetrics());
        FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,lineViewHeight);
        params2.gravity = Gravity.TOP;
        params2.topMargin = (int) (90 * baseRatio);
        params2.leftMargin = (int) (87 * baseRatio);
        this.lineView.setLayoutParams(params2);
        contentFrame.addView(this.lineView);
      }

      addDateCircle(timeline,isDifferentDate);

      this.commentLayout = new LinearLayout(getActivity());
      this.commentLayout.setOrientation(LinearLayout.VERTICAL);

      FrameLayout commentFrame = new FrameLayout(getActivity());

      Bitmap image = BitmapFactory.decodeResource(resources, R.drawable.timeline_detail_circle);
      if (activity.scaleFactor!=1.0f) {
        int width = (int)(activity.scaleFactor * image.getWidth());
        int height = (int)(activity.scaleFactor * image.getHeight());
        BitmapUtils.resize(image, width, height);
      }
      TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getActivity().getResources().getDisplayMetrics());

      // Vertical text padding is 3% of screen width, e.g. 32 px at 1080 px.
      int textPadding = (int)(activity.getScreenWidth()*0.03);
      this.commentText = new TextView(getActivity());
      // Unlike the plain note, the balloon sets 12 dp directly, so its text size does not follow
      // scaleFactor.
      this.commentText.setTextSize(TypedValue.COMPLEX_UNIT_DIP,12);
      this.commentText.setLineSpacing(1.2f,1.2f);
      this.commentText.setGravity(Gravity.CENTER_VERTICAL);
      this.commentText.setTextColor(Color.WHITE);
      this.commentText.setBackgroundResource(R.drawable.timeline_detail_baloon);
      float textMarginF = 40*baseRatio;
      int textMargin = (int)textMarginF;
      int rightPadding = (int)(15*baseRatio);
      this.commentText.setPadding(textMargin, textPadding, rightPadding, textPadding);
      this.commentText.setText(timeline.getContent());

      // Estimate where the balloon text ends so the link icon can follow it
      double dVal = activity.getScreenWidth();
      // Despite its name, screenWidth holds the 12 dp character width used by the estimate, e.g.
      // 36 px at density 3.
      int screenWidth = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getActivity().getResources().getDisplayMetrics());
      int maxCharSize = ((int)(dVal*0.69) - (rightPadding+textMargin))/screenWidth;
      // lineCount is the number of full lines and charCount the estimated characters on the last
      // one, each 。 or 、 found at a break adding two.
      int lineCount = timeline.getContent().length() / maxCharSize;
      int i = 1;
      int plusChar = 0;
      while((i * maxCharSize) + plusChar < timeline.getContent().length()) {
        String s1 = timeline.getContent().substring((i * maxCharSize) + plusChar - 1, (i * maxCharSize) + plusChar);
        if (s1.equals("。")||s1.equals("、")) {
          plusChar += 2;
        }
        i++;
      }
      int charCount = (timeline.getContent().length() - (maxCharSize * lineCount))+plusChar;

      // The balloon is 69% of screen width, starts 175*baseRatio from the left and sits textMargin
      // below the top.
      FrameLayout.LayoutParams balloonParams = new FrameLayout.LayoutParams((int)(activity.getScreenWidth()*0.69),ViewGroup.LayoutParams.WRAP_CONTENT);
      balloonParams.gravity = Gravity.TOP;
      balloonParams.topMargin = textMargin;
      float balloonLeft = 175*baseRatio;
      balloonParams.leftMargin = (int)balloonLeft;
      this.commentText.setLayoutParams(balloonParams);
      commentFrame.addView(this.commentText);

      FrameLayout.LayoutParams commentFrameParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
      commentFrameParams.gravity = Gravity.TOP;
      commentFrameParams.bottomMargin = textMargin;
      commentFrame.setLayoutParams(commentFrameParams);

      if (!isMine) {
        Bitmap noteIconBitmap = BitmapFactory.decodeResource(resources, R.drawable.timeline_detail_icon_link);
        if (activity.scaleFactor!=1.0f) {
          noteIconBitmap = BitmapUtils.resize(noteIconBitmap,
              (int)(activity.scaleFactor * noteIconBitmap.getWidth()),
              (int)(activity.scaleFactor * noteIconBitmap.getHeight()));
        }

        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getActivity().getResources().getDisplayMetrics());
        // The icon side is 50 px times scaleFactor squared, e.g. 50 px at scale 1.0 and 72 px at
        // 1.2.
        int iconSize = (int)(activity.scaleFactor*50*activity.scaleFactor);
        this.howtoButton = new ImageButton(getActivity());
        if (Integer.valueOf(Build.VERSION.SDK_INT) < 16) {
          this.howtoButton.setBackgroundDrawable(null);
        } else {
          this.howtoButton.setBackground(null);
        }
        this.howtoButton.setAdjustViewBounds(false);
        this.howtoButton.setImageBitmap(noteIconBitmap);
        this.howtoButton.setOnClickListener(new OnClickListener() {
          @Override
          public void onClick(View view) {
            logger.logTagged(tag, "move_timeline_howto", null);
          }
        });
        FrameLayout.LayoutParams noteIconParams = new FrameLayout.LayoutParams(iconSize,iconSize);
        noteIconParams.gravity = Gravity.TOP;
        float lineHeightTotal = (int)(lineCount*(screenWidth*1.2) + (screenWidth/3));
        float charWidthTotal = screenWidth*charCount;
        // Top offset is multiplied by scaleFactor and left offset divided by it, so the two axes
        // scale in opposite directions.
        noteIconParams.topMargin = (int)((textMarginF+textPadding+lineHeightTotal)*activity.scaleFactor);
        noteIconParams.leftMargin = (int)((balloonLeft+textMargin+charWidthTotal)/activity.scaleFactor);
        // Some screen widths replace the base left offset: 210*baseRatio for 720 to 800 px, 220
        // for exactly 1080 and 280 for exactly 1440, where the top also uses 60*baseRatio. Example
        // at 1080 px, baseRatio and scale 1.0, 36 px characters and 45 characters: lineHeightTotal
        // 98, top 40+32+98 = 170, left 220+40+252 = 512. Other widths keep the 175 base.
        if (activity.getScreenWidth()>=720 && activity.getScreenWidth()<=800) {
          noteIconParams.leftMargin = (int)((210*baseRatio+textMargin+charWidthTotal)/activity.scaleFactor);
        } else if (activity.getScreenWidth()==1080) {
          noteIconParams.leftMargin = (int)((220*baseRatio+textMargin+charWidthTotal)/activity.scaleFactor);
        } else if (activity.getScreenWidth()==1440) {
          noteIconParams.topMargin = (int)((60*baseRatio+textPadding+lineHeightTotal)*activity.scaleFactor);
          noteIconParams.leftMargin = (int)((280*baseRatio+textMargin+charWidthTotal)/activity.scaleFactor);
        }
        this.howtoButton.setLayoutParams(noteIconParams);
        commentFrame.addView(this.howtoButton);
        this.commentLayout.addView(commentFrame);
      } else {
        // Without the button, only the balloon frame goes into commentLayout.
        this.commentLayout.addView(commentFrame);
      }

      addPhotoGrid(timeline,true);
    }

    /**
     * Each slot with a positive id records it, asks the loader for "id=N" keyed by N, and becomes
     * visible; a slot without one becomes INVISIBLE, keeping its cell so the other photo stays
     * put. A row is GONE only when both its ids are zero or less; e.g. image1 5 and image2 0 shows
     * row one with one photo and an empty cell.
     */
    public void updatePhotos(TimelineItem timeline) {
      clearPhotos();
      // Loaded bitmaps come back through onImageLoaded, keyed by photo id
      if (timeline.getImage1Id()>0) {
        photoId1 = timeline.getImage1Id();
        String id = String.valueOf(photoId1);
        imageLoader.loadImage(getActivity(), "id="+id, id);
        photoView1.setVisibility(View.VISIBLE);
      } else {
        photoView1.setVisibility(View.INVISIBLE);
      }
      if (timeline.getImage2Id()>0) {
        photoId2 = timeline.getImage2Id();
        String id = String.valueOf(photoId2);
        imageLoader.loadImage(getActivity(), "id="+id, id);
        photoView2.setVisibility(View.VISIBLE);
      } else {
        photoView2.setVisibility(View.INVISIBLE);
      }
      if (timeline.getImage1Id()<=0 && timeline.getImage2Id()<=0) {
        photoRow1.setVisibility(View.GONE);
      } else {
        photoRow1.setVisibility(View.VISIBLE);
      }
      if (timeline.getImage3Id()>0) {
        photoId3 = timeline.getImage3Id();
        String id = String.valueOf(photoId3);
        imageLoader.loadImage(getActivity(), "id="+id, id);
        photoView3.setVisibility(View.VISIBLE);
      } else {
        photoView3.setVisibility(View.INVISIBLE);
      }
      if (timeline.getImage4Id()>0) {
        photoId4 = timeline.getImage4Id();
        String id = String.valueOf(photoId4);
        imageLoader.loadImage(getActivity(), "id="+id, id);
        photoView4.setVisibility(View.VISIBLE);
      } else {
        photoView4.setVisibility(View.INVISIBLE);
      }
      if (timeline.getImage3Id()<=0 && timeline.getImage4Id()<=0) {
        photoRow2.setVisibility(View.GONE);
      } else {
        photoRow2.setVisibility(View.VISIBLE);
      }
    }

    /**
     * Restyles a recycled row as a plain user note: removes the balloon background, restores gray
     * scaled text, places it 175*baseRatio from the left and 30 or 50 times baseRatio from the
     * top, shows the edit button and hides the how-to button. Both buttons must exist, which
     * bindTimeline ensures.
     */
    public void updateCommentLayout(TimelineItem timeline, boolean isDifferentDate) {
      this.timeline = timeline;
      float baseRatio = activity.getLayoutRatio()*activity.scaleFactor;
      int commentPositionFix = 30;
      if (isDifferentDate) {
        commentPositionFix = 50;
      }

      int commentWidth = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 210, getActivity().getResources().getDisplayMetrics());
      commentText.setTextSize((int)(12*activity.scaleFactor));
      commentText.setTextColor(Color.parseColor("#58585a"));
      commentText.setPadding(0, 0, (int)(30*baseRatio), 0);
      commentText.setText(timeline.getContent());
      FrameLayout.LayoutParams commentParams = new FrameLayout.LayoutParams(commentWidth,ViewGroup.LayoutParams.WRAP_CONTENT);
      commentParams.gravity = Gravity.TOP;
      commentParams.topMargin = (int) (commentPositionFix * baseRatio);
      commentParams.leftMargin = (int) (175 * baseRatio);
      commentText.setLayoutParams(commentParams);

      int iconSize = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getActivity().getResources().getDisplayMetrics());

      FrameLayout.LayoutParams noteIconParams = new FrameLayout.LayoutParams(iconSize,iconSize);
      noteIconParams.gravity = Gravity.TOP | Gravity.RIGHT;
      noteIconParams.topMargin = (int) (commentParams.topMargin);
      noteIconParams.rightMargin = (int)(10*baseRatio);
      editButton.setLayoutParams(noteIconParams);

      // Each update replaces the previous listener; it reads the current timeline field when
      // clicked.
      editButton.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View view) {
          SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd");
          String reserveDate = df.format(TimelineItemView.this.timeline.getReserveDate());
          Bundle bundle = new Bundle();
          bundle.putInt("TIMELINE_ID",TimelineItemView.this.timeline.getId());
          bundle.putString("TIMELINE_DATE",reserveDate);
          logger.logTagged(tag,"move_timeline_editor",bundle);
        }
      });

      if (Integer.valueOf(Build.VERSION.SDK_INT) < 16) {
        this.commentText.setBackgroundDrawable(null);
      } else {
        this.commentText.setBackground(null);
      }
      editButton.setVisibility(View.VISIBLE);
      howtoButton.setVisibility(View.GONE);
    }

    /**
     * The circle and dashed line show only for a row that follows no entry, position 0 in the
     * adapter. A new day shows the date circle and labels and hides the red point; a same-day row
     * shows only the red point.
     */
    public void updateDateAndLine(TimelineItem timeline, boolean isDifferentDate, boolean isPrevMine) {
      if (!isPrevMine) {
        circleImage.setVisibility(View.VISIBLE);
        lineView.setVisibility(View.VISIBLE);
      } else {
        circleImage.setVisibility(View.GONE);
        lineView.setVisibility(View.GONE);
      }
      if (isDifferentDate) {
        this.dateCircle.setVisibility(View.VISIBLE);
        this.redPoint.setVisibility(View.GONE);
        this.monthText.setVisibility(View.VISIBLE);
        this.yearText.setVisibility(View.VISIBLE);
        SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd");
        String[] s = df.format(timeline.getReserveDate()).split("/");
        Calendar cal = Calendar.getInstance();
        cal.set(Integer.valueOf(s[0]),Integer.valueOf(s[1]),Integer.valueOf(s[2]), 0,0,0);
        BitmapUtils.convertDayOfWeek(cal.get(Calendar.DAY_OF_WEEK));

        // Labels are rewritten here because a recycled row may still show another entry's date.
        this.monthText.setText(s[1]+"/"+s[2]);
        this.yearText.setText(s[0]);
      } else {
        this.dateCircle.setVisibility(View.GONE);
        this.redPoint.setVisibility(View.VISIBLE);
        this.monthText.setVisibility(View.GONE);
        this.yearText.setVisibility(View.GONE);
      }
    }

    /**
     * Restyles a recycled row as a balloon: how-to button only when isPrevMine is false, edit
     * button INVISIBLE so it keeps its space, white 12 dp text on the balloon drawable, 69% of
     * screen width at left 175*baseRatio. The how-to button keeps the place computed at bind time.
     */
    public void updateBalloon(TimelineItem timeline, boolean isPrevMine, boolean isDifferentDate) {
      if (!isPrevMine) {
        this.howtoButton.setVisibility(View.VISIBLE);
      } else {
        this.howtoButton.setVisibility(View.GONE);
      }
      this.editButton.setVisibility(View.INVISIBLE);

      float baseRatio = activity.getLayoutRatio()*activity.scaleFactor;

      int textPadding = (int)(activity.getScreenWidth()*0.03);
      commentText.setTextSize(TypedValue.COMPLEX_UNIT_DIP,12);
      commentText.setTextColor(Color.WHITE);
      commentText.setBackgroundResource(R.drawable.timeline_detail_baloon);
      int textMargin = (int)(40*baseRatio);
      commentText.setPadding(textMargin, textPadding, (int)(15*baseRatio), textPadding);
      commentText.setText(timeline.getContent());

      FrameLayout.LayoutParams balloonParams = new FrameLayout.LayoutParams((int)(activity.getScreenWidth()*0.69),ViewGroup.LayoutParams.WRAP_CONTENT);
      balloonParams.gravity = Gravity.TOP;
      balloonParams.topMargin = textMargin;
      balloonParams.leftMargin = (int)(175*baseRatio);
      commentText.setLayoutParams(balloonParams);
    }
  }

}
