/*
 * Builds an editor for one timeline entry: four image slots in a two-by-two grid, a memo panel
 * with the entry's date, a memo text field and, for an existing entry, a delete button. onCreate
 * reads the date and id arguments and finds the stored item, then onCreateView builds the views
 * with setupViews and fills them with loadTimelineImages. The ImageLoader requests made there come
 * back through onImageLoaded, keyed by image id. A picked photo enters through selectedSlot and
 * setPendingImage; a caller then drains the pending slots with getPendingImageUri and
 * setPendingImageId and builds request strings with buildSaveQuery or buildClearQuery, while the
 * uploading flag set by tryStartUpload blocks slot taps.
 */
package jp.gartador.deucehair.fragment;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import jp.gartador.deucehair.R;
import jp.gartador.deucehair.RootActivityImpl;
import jp.gartador.deucehair.common.base.LoggingFragment;
import jp.gartador.deucehair.common.method.BitmapUtils;
import jp.gartador.deucehair.data.TimelineData.TimelineItem;
import jp.gartador.deucehair.network.loader.ImageLoader;

public class TimelineEditFragment extends LoggingFragment implements ImageLoader.ImageCallback {
    ImageLoader imageLoader;
    RelativeLayout rootLayout;
    RootActivityImpl rootActivity;
    /**
     * -1 marks a new entry: no stored item is looked up, no delete button is added and the queries
     * carry no id pair.
     */
    int timelineId;
    /**
     * Expected as at least three parts separated by "/", read as year, month and date by both
     * query builders.
     */
    String timelineDate;
    EditText contentEdit;
    float layoutScale;
    /**
     * Set by tryStartUpload and cleared by the delete button and by buildSaveQuery on an empty
     * memo; while it is true, slot taps do nothing.
     */
    boolean uploading = false;
    // Slot whose image picker is currently open (1-4), 0 when none
    int selectedSlot = 0;
    Resources resources;
    ImageView imageView1;
    ImageView imageView2;
    ImageView imageView3;
    ImageView imageView4;
    /**
     * Stays null for a new entry or when no stored item matches, which leaves the memo field and
     * slots empty.
     */
    TimelineItem timelineItem = null;
    /**
     * Uri of the photo picked for each slot, handed out by getPendingImageUri while that slot is
     * pending.
     */
    Uri imageUri1;
    Uri imageUri2;
    Uri imageUri3;
    Uri imageUri4;
    /**
     * Per slot: -1 means no image, 0 means a picked photo still waiting for its server id, and a
     * positive value is a stored image id. Only positive ids are requested, matched in
     * onImageLoaded or sent by buildSaveQuery.
     */
    int imageId1 = -1;
    int imageId2 = -1;
    int imageId3 = -1;
    int imageId4 = -1;
    /**
     * True from setPendingImage until setPendingImageId gives the slot its id.
     */
    boolean pendingImage1 = false;
    boolean pendingImage2 = false;
    boolean pendingImage3 = false;
    boolean pendingImage4 = false;

    /**
     * Adds every child to the frame inside the scroll view at fixed offsets. Each uses gravity 48
     * (Gravity.TOP) with top and left margins, so the order of addition only decides which child
     * draws over another.
     */
    private void setupViews() {
        FrameLayout frameLayout = (FrameLayout) ((ScrollView) this.rootLayout.findViewById(R.id.scrollView1)).findViewById(R.id.timeline_edit_frame);
        // Every margin below is a unit of the 640-wide design times this factor (the layout ratio,
        // screen width / 640, times the image scale): the 326 left margin of the right-hand slots
        // is 550 px on a 1080 px screen.
        this.layoutScale = this.rootActivity.getLayoutRatio() * this.rootActivity.scaleFactor;
        String title = this.resources.getString(R.string.timeline_edit_title);
        TextView titleView = new TextView(getActivity());
        titleView.setTextSize(this.rootActivity.scaleFactor * 16.0f);
        titleView.setGravity(1);
        titleView.setTextColor(-16777216);
        titleView.setText(title);
        FrameLayout.LayoutParams titleParams = new FrameLayout.LayoutParams(-1, -2);
        titleParams.gravity = 48;
        titleParams.topMargin = (int) (this.layoutScale * 18.0f);
        titleView.setLayoutParams(titleParams);
        frameLayout.addView(titleView);
        // 3 dp converted to pixels (unit 1 is COMPLEX_UNIT_DIP), e.g. 6 px at density 2.0; it
        // insets a photo within its slot.
        int padding = (int) TypedValue.applyDimension(1, 3.0f, getActivity().getResources().getDisplayMetrics());

        // The scaled bitmap is only used to size the slot. The view shows the same drawable as its
        // background, and setPendingImage or onImageLoaded removes that background once a photo
        // fills the slot.
        Bitmap addIcon1 = BitmapFactory.decodeResource(this.resources, R.drawable.timeline_edit_image_add_icon);
        if (this.rootActivity.scaleFactor != 1.0f) {
            addIcon1 = BitmapUtils.scaleBitmap(addIcon1, addIcon1.getWidth() * this.rootActivity.scaleFactor, addIcon1.getHeight() * this.rootActivity.scaleFactor);
        }
        this.imageView1 = new ImageView(getActivity());
        this.imageView1.setScaleType(ImageView.ScaleType.CENTER_CROP);
        this.imageView1.setBackgroundResource(R.drawable.timeline_edit_image_add_icon);
        this.imageView1.setPadding(padding, padding, padding, padding);
        // Taps are ignored while uploading; otherwise the slot number is recorded so the next
        // setPendingImage fills this slot.
        this.imageView1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (TimelineEditFragment.this.uploading) {
                    return;
                }
                TimelineEditFragment.this.selectedSlot = 1;
                TimelineEditFragment.this.logger.logWarning(TimelineEditFragment.this.tag, "timeline_edit_get", null);
            }
        });
        // setImageBitmap wraps its bitmap in a BitmapDrawable, so the cast holds for a loaded or
        // picked photo; an empty slot has no drawable, and the long press is consumed without a
        // dialog.
        this.imageView1.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (TimelineEditFragment.this.imageView1.getDrawable() != null) {
                    TimelineEditFragment.this.rootActivity.imageSaver.showSaveDialog(((BitmapDrawable) TimelineEditFragment.this.imageView1.getDrawable()).getBitmap());
                }
                return true;
            }
        });
        // Slot size equals the scaled icon size in pixels, and left 15 with top 80 units makes
        // this the top-left cell of the grid.
        FrameLayout.LayoutParams layoutParams1 = new FrameLayout.LayoutParams(addIcon1.getWidth(), addIcon1.getHeight());
        layoutParams1.gravity = 48;
        layoutParams1.topMargin = (int) (this.layoutScale * 80.0f);
        layoutParams1.leftMargin = (int) (this.layoutScale * 15.0f);
        this.imageView1.setLayoutParams(layoutParams1);
        frameLayout.addView(this.imageView1);

        // The four slot blocks differ only in slot number and margins, so a change to one has to
        // be repeated in the other three.
        Bitmap addIcon2 = BitmapFactory.decodeResource(this.resources, R.drawable.timeline_edit_image_add_icon);
        if (this.rootActivity.scaleFactor != 1.0f) {
            addIcon2 = BitmapUtils.scaleBitmap(addIcon2, addIcon2.getWidth() * this.rootActivity.scaleFactor, addIcon2.getHeight() * this.rootActivity.scaleFactor);
        }
        this.imageView2 = new ImageView(getActivity());
        this.imageView2.setScaleType(ImageView.ScaleType.CENTER_CROP);
        this.imageView2.setBackgroundResource(R.drawable.timeline_edit_image_add_icon);
        this.imageView2.setPadding(padding, padding, padding, padding);
        this.imageView2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (TimelineEditFragment.this.uploading) {
                    return;
                }
                TimelineEditFragment.this.selectedSlot = 2;
                TimelineEditFragment.this.logger.logWarning(TimelineEditFragment.this.tag, "timeline_edit_get", null);
            }
        });
        this.imageView2.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (TimelineEditFragment.this.imageView2.getDrawable() != null) {
                    TimelineEditFragment.this.rootActivity.imageSaver.showSaveDialog(((BitmapDrawable) TimelineEditFragment.this.imageView2.getDrawable()).getBitmap());
                }
                return true;
            }
        });
        FrameLayout.LayoutParams layoutParams2 = new FrameLayout.LayoutParams(addIcon2.getWidth(), addIcon2.getHeight());
        layoutParams2.gravity = 48;
        layoutParams2.topMargin = (int) (80.0f * this.layoutScale);
        // Left 326 units with the same top 80 makes this the top-right cell.
        layoutParams2.leftMargin = (int) (this.layoutScale * 326.0f);
        this.imageView2.setLayoutParams(layoutParams2);
        frameLayout.addView(this.imageView2);

        Bitmap addIcon3 = BitmapFactory.decodeResource(this.resources, R.drawable.timeline_edit_image_add_icon);
        if (this.rootActivity.scaleFactor != 1.0f) {
            addIcon3 = BitmapUtils.scaleBitmap(addIcon3, addIcon3.getWidth() * this.rootActivity.scaleFactor, addIcon3.getHeight() * this.rootActivity.scaleFactor);
        }
        this.imageView3 = new ImageView(getActivity());
        this.imageView3.setScaleType(ImageView.ScaleType.CENTER_CROP);
        this.imageView3.setBackgroundResource(R.drawable.timeline_edit_image_add_icon);
        this.imageView3.setPadding(padding, padding, padding, padding);
        this.imageView3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (TimelineEditFragment.this.uploading) {
                    return;
                }
                TimelineEditFragment.this.selectedSlot = 3;
                TimelineEditFragment.this.logger.logWarning(TimelineEditFragment.this.tag, "timeline_edit_get", null);
            }
        });
        this.imageView3.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (TimelineEditFragment.this.imageView3.getDrawable() != null) {
                    TimelineEditFragment.this.rootActivity.imageSaver.showSaveDialog(((BitmapDrawable) TimelineEditFragment.this.imageView3.getDrawable()).getBitmap());
                }
                return true;
            }
        });
        FrameLayout.LayoutParams layoutParams3 = new FrameLayout.LayoutParams(addIcon3.getWidth(), addIcon3.getHeight());
        layoutParams3.gravity = 48;
        // Top 390 units starts the second row, below the first row's slots.
        layoutParams3.topMargin = (int) (this.layoutScale * 390.0f);
        layoutParams3.leftMargin = (int) (this.layoutScale * 15.0f);
        this.imageView3.setLayoutParams(layoutParams3);
        frameLayout.addView(this.imageView3);

        Bitmap addIcon4 = BitmapFactory.decodeResource(this.resources, R.drawable.timeline_edit_image_add_icon);
        if (this.rootActivity.scaleFactor != 1.0f) {
            addIcon4 = BitmapUtils.scaleBitmap(addIcon4, addIcon4.getWidth() * this.rootActivity.scaleFactor, addIcon4.getHeight() * this.rootActivity.scaleFactor);
        }
        this.imageView4 = new ImageView(getActivity());
        this.imageView4.setScaleType(ImageView.ScaleType.CENTER_CROP);
        this.imageView4.setBackgroundResource(R.drawable.timeline_edit_image_add_icon);
        this.imageView4.setPadding(padding, padding, padding, padding);
        this.imageView4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (TimelineEditFragment.this.uploading) {
                    return;
                }
                TimelineEditFragment.this.selectedSlot = 4;
                TimelineEditFragment.this.logger.logWarning(TimelineEditFragment.this.tag, "timeline_edit_get", null);
            }
        });
        this.imageView4.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (TimelineEditFragment.this.imageView4.getDrawable() != null) {
                    TimelineEditFragment.this.rootActivity.imageSaver.showSaveDialog(((BitmapDrawable) TimelineEditFragment.this.imageView4.getDrawable()).getBitmap());
                }
                return true;
            }
        });
        FrameLayout.LayoutParams layoutParams4 = new FrameLayout.LayoutParams(addIcon4.getWidth(), addIcon4.getHeight());
        layoutParams4.gravity = 48;
        layoutParams4.topMargin = (int) (390.0f * this.layoutScale);
        // Bottom-right cell: the right-hand column's left margin on the second row.
        layoutParams4.leftMargin = (int) (this.layoutScale * 326.0f);
        this.imageView4.setLayoutParams(layoutParams4);
        frameLayout.addView(this.imageView4);

        Bitmap commentBitmap = BitmapFactory.decodeResource(this.resources, R.drawable.timeline_edit_comment);
        if (this.rootActivity.scaleFactor != 1.0f) {
            commentBitmap = BitmapUtils.scaleBitmap(commentBitmap, commentBitmap.getWidth() * this.rootActivity.scaleFactor, commentBitmap.getHeight() * this.rootActivity.scaleFactor);
        }
        ImageView commentView = new ImageView(getActivity());
        commentView.setImageBitmap(commentBitmap);
        FrameLayout.LayoutParams commentParams = new FrameLayout.LayoutParams(commentBitmap.getWidth(), commentBitmap.getHeight());
        commentParams.gravity = 48;
        // The panel image sits 720 units down, below both rows of slots.
        commentParams.topMargin = (int) (720.0f * this.layoutScale);
        commentParams.leftMargin = (int) (this.layoutScale * 15.0f);
        commentView.setLayoutParams(commentParams);
        frameLayout.addView(commentView);

        TextView dateView = new TextView(getActivity());
        dateView.setTextSize(this.rootActivity.scaleFactor * 12.0f);
        dateView.setGravity(1);
        // -3355444 is Color.LTGRAY; the size is 12 sp times scaleFactor, and margins of 740 and
        // 465 units place the date over the panel's right part.
        dateView.setTextColor(-3355444);
        dateView.setText(this.timelineDate);
        FrameLayout.LayoutParams dateParams = new FrameLayout.LayoutParams(-1, -2);
        dateParams.gravity = 48;
        dateParams.topMargin = (int) (740.0f * this.layoutScale);
        dateParams.leftMargin = (int) (this.layoutScale * 465.0f);
        dateView.setLayoutParams(dateParams);
        frameLayout.addView(dateView);

        String hint = this.resources.getString(R.string.timeline_edit_hint);
        this.contentEdit = new EditText(getActivity());
        this.contentEdit.setHint(hint);
        this.contentEdit.setGravity(48);
        this.contentEdit.setPadding(0, 0, 0, 0);
        // A white field inside the dark memo panel, so the black memo and its hint read.
        this.contentEdit.setBackgroundColor(-1);
        // Layer type 1 is LAYER_TYPE_SOFTWARE, so this field is drawn without hardware
        // acceleration.
        this.contentEdit.setLayerType(1, null);
        this.contentEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Returning false leaves each touch to the EditText's own handling, so focus and
                // cursor placement work as usual.
                return false;
            }
        });
        double screenWidth = this.rootActivity.getScreenWidth();
        double screenWidth2 = this.rootActivity.getScreenWidth();
        // Both sizes come from the screen width: on a 1080 px screen the field is 939 px wide and
        // 170 px tall, placed at 810 units down and 39 across.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams((int) (screenWidth * 0.87d), (int) (screenWidth2 * 0.158d));
        layoutParams.gravity = 48;
        layoutParams.topMargin = (int) (this.layoutScale * 810.0f);
        layoutParams.leftMargin = (int) (this.layoutScale * 39.0f);
        this.contentEdit.setLayoutParams(layoutParams);
        frameLayout.addView(this.contentEdit);
        // A new entry (-1) gets no delete button, and its case sets the same size and margins the
        // field already has.
        switch (this.timelineId) {
            case -1:
                double screenWidth3 = this.rootActivity.getScreenWidth();
                double screenWidth4 = this.rootActivity.getScreenWidth();
                FrameLayout.LayoutParams editParams = new FrameLayout.LayoutParams((int) (screenWidth3 * 0.87d), (int) (screenWidth4 * 0.158d));
                editParams.gravity = 48;
                editParams.topMargin = (int) (810.0f * this.layoutScale);
                editParams.leftMargin = (int) (this.layoutScale * 39.0f);
                this.contentEdit.setLayoutParams(editParams);
                return;
            default:
                // Any other id adds the delete button at 970 units down with 10 units of bottom
                // margin, below every other child.
                Bitmap deleteBitmap = BitmapFactory.decodeResource(this.resources, R.drawable.timeline_edit_delete);
                if (this.rootActivity.scaleFactor != 1.0f) {
                    deleteBitmap = BitmapUtils.scaleBitmap(deleteBitmap, deleteBitmap.getWidth() * this.rootActivity.scaleFactor, deleteBitmap.getHeight() * this.rootActivity.scaleFactor);
                }
                ImageButton imageButton = new ImageButton(getActivity());
                imageButton.setImageBitmap(deleteBitmap);
                imageButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The button only clears uploading and logs "timeline_edit_remove"; it
                        // builds no query itself.
                        TimelineEditFragment.this.uploading = false;
                        TimelineEditFragment.this.logger.logWarning(TimelineEditFragment.this.tag, "timeline_edit_remove", null);
                    }
                });
                FrameLayout.LayoutParams deleteParams = new FrameLayout.LayoutParams(deleteBitmap.getWidth(), deleteBitmap.getHeight());
                deleteParams.gravity = 48;
                deleteParams.topMargin = (int) (970.0f * this.layoutScale);
                deleteParams.bottomMargin = (int) (this.layoutScale * 10.0f);
                imageButton.setLayoutParams(deleteParams);
                frameLayout.addView(imageButton);
                return;
        }
    }

    /**
     * Has to run after setupViews, since it writes into contentEdit. A memo of one space, the
     * value buildClearQuery sends, is left out of the field so the hint shows.
     */
    private void loadTimelineImages() {
        if (this.timelineItem != null) {
            if (!this.timelineItem.getContent().equals(" ")) {
                this.contentEdit.setText(this.timelineItem.getContent());
            }
            // Each slot id is stored before its request so onImageLoaded can match the reply. The
            // request is "id=" plus the id and the key is the bare id text, so id 57 loads with
            // key "57".
            if (this.timelineItem.getImage1Id() > 0) {
                this.imageId1 = this.timelineItem.getImage1Id();
                String imageIdText = String.valueOf(this.imageId1);
                this.imageLoader.loadImage(getActivity(), "id=" + imageIdText, imageIdText);
            }
            if (this.timelineItem.getImage2Id() > 0) {
                this.imageId2 = this.timelineItem.getImage2Id();
                String imageIdText = String.valueOf(this.imageId2);
                this.imageLoader.loadImage(getActivity(), "id=" + imageIdText, imageIdText);
            }
            if (this.timelineItem.getImage3Id() > 0) {
                this.imageId3 = this.timelineItem.getImage3Id();
                String imageIdText = String.valueOf(this.imageId3);
                this.imageLoader.loadImage(getActivity(), "id=" + imageIdText, imageIdText);
            }
            if (this.timelineItem.getImage4Id() > 0) {
                this.imageId4 = this.timelineItem.getImage4Id();
                String imageIdText = String.valueOf(this.imageId4);
                this.imageLoader.loadImage(getActivity(), "id=" + imageIdText, imageIdText);
            }
        }
    }

    /**
     * Gives the server id to the first pending slot in order 1 to 4, the same order
     * getPendingImageUri uses, so calling the two in turn pairs each upload with its slot; with
     * nothing pending the id is dropped.
     */
    public void setPendingImageId(int i) {
        if (this.pendingImage1) {
            this.imageId1 = i;
            this.pendingImage1 = false;
        } else if (this.pendingImage2) {
            this.imageId2 = i;
            this.pendingImage2 = false;
        } else if (this.pendingImage3) {
            this.imageId3 = i;
            this.pendingImage3 = false;
        } else if (this.pendingImage4) {
            this.imageId4 = i;
            this.pendingImage4 = false;
        }
    }

    /**
     * Fits the bitmap first to the screen width, then to the screen height, each time by one scale
     * of screen size over bitmap size applied to both sides, so the aspect ratio holds; a bitmap
     * already within both is kept as it is.
     */
    public void setPendingImage(Bitmap bitmap, Uri uri) {
        Bitmap bitmap2 = bitmap;
        if (bitmap2.getWidth() > this.rootActivity.getScreenWidth()) {
            float scale = this.rootActivity.getScreenWidth() / bitmap2.getWidth();
            bitmap2 = BitmapUtils.scaleBitmap(bitmap2, bitmap2.getWidth() * scale, bitmap2.getHeight() * scale);
        }
        if (bitmap2.getHeight() > this.rootActivity.getScreenHeight()) {
            float scale = this.rootActivity.getScreenHeight() / bitmap2.getHeight();
            bitmap2 = BitmapUtils.scaleBitmap(bitmap2, bitmap2.getWidth() * scale, bitmap2.getHeight() * scale);
        }
        // The slot chosen by the last tap takes the photo. Its id becomes 0 so buildSaveQuery
        // leaves it out until setPendingImageId runs, and its add-icon background is removed.
        switch (this.selectedSlot) {
            case 1:
                this.imageId1 = 0;
                this.pendingImage1 = true;
                this.imageView1.setBackground(null);
                this.imageView1.setImageBitmap(bitmap2);
                this.imageUri1 = uri;
                break;
            case 2:
                this.imageId2 = 0;
                this.pendingImage2 = true;
                this.imageView2.setBackground(null);
                this.imageView2.setImageBitmap(bitmap2);
                this.imageUri2 = uri;
                break;
            case 3:
                this.imageId3 = 0;
                this.pendingImage3 = true;
                this.imageView3.setBackground(null);
                this.imageView3.setImageBitmap(bitmap2);
                this.imageUri3 = uri;
                break;
            case 4:
                this.imageId4 = 0;
                this.pendingImage4 = true;
                this.imageView4.setBackground(null);
                this.imageView4.setImageBitmap(bitmap2);
                this.imageUri4 = uri;
                break;
            default:
                // With no slot selected (0), the bitmap and uri are discarded.
                break;
        }
        // Reset so a later picker result with no new tap is not placed.
        this.selectedSlot = 0;
    }

    @Override
    public void onImageLoaded(final Bitmap bitmap, final String str) {
        if (str.equals("maintenance")) {
            this.logger.logWarning(this.tag, "maintenance", null);
            return;
        }
        // Posted to the main looper so the view changes run on the UI thread, whichever thread
        // invokes this callback.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                int intValue = Integer.valueOf(str).intValue();
                ImageView imageView;
                // The first slot whose id equals the key gets the bitmap: an id shared by two
                // slots fills only the earlier one, and a key that matches no slot is ignored.
                if (TimelineEditFragment.this.imageId1 == intValue) {
                    TimelineEditFragment.this.imageView1.setBackground(null);
                    TimelineEditFragment.this.imageView1.setImageBitmap(bitmap);
                    imageView = TimelineEditFragment.this.imageView1;
                } else if (TimelineEditFragment.this.imageId2 == intValue) {
                    TimelineEditFragment.this.imageView2.setBackground(null);
                    TimelineEditFragment.this.imageView2.setImageBitmap(bitmap);
                    imageView = TimelineEditFragment.this.imageView2;
                } else if (TimelineEditFragment.this.imageId3 == intValue) {
                    TimelineEditFragment.this.imageView3.setBackground(null);
                    TimelineEditFragment.this.imageView3.setImageBitmap(bitmap);
                    imageView = TimelineEditFragment.this.imageView3;
                } else if (TimelineEditFragment.this.imageId4 == intValue) {
                    TimelineEditFragment.this.imageView4.setBackground(null);
                    TimelineEditFragment.this.imageView4.setImageBitmap(bitmap);
                    imageView = TimelineEditFragment.this.imageView4;
                } else {
                    return;
                }
                imageView.invalidate();
            }
        });
    }

    /**
     * Callers can loop while this holds, uploading the getPendingImageUri result and passing the
     * new id to setPendingImageId each time.
     */
    public boolean hasPendingImage() {
        return this.pendingImage1 || this.pendingImage2 || this.pendingImage3 || this.pendingImage4;
    }

    /**
     * Uses the same 1-to-4 order as setPendingImageId, and returns null when no slot is pending.
     */
    public Uri getPendingImageUri() {
        if (this.pendingImage1) {
            return this.imageUri1;
        }
        if (this.pendingImage2) {
            return this.imageUri2;
        }
        if (this.pendingImage3) {
            return this.imageUri3;
        }
        if (this.pendingImage4) {
            return this.imageUri4;
        }
        return null;
    }

    // Returns true if an upload is already running; otherwise marks one as started and returns false
    public boolean tryStartUpload() {
        // When the flag was clear, wasUploading is false, so a call that starts an upload returns
        // false.
        boolean wasUploading = this.uploading;
        if (this.uploading) {
            return true;
        }
        this.uploading = true;
        return wasUploading;
    }

    /**
     * Builds key=value pairs joined by "&". With id 12, memo "hi", only imageId1 = 5 and date
     * parts a/b/c, it gives "id=12&users_id=<user>&year=a&month=b&date=c&content=hi&image1_id=5".
     */
    public String buildSaveQuery() {
        // The date needs at least three parts, or split[1] or split[2] throws
        // ArrayIndexOutOfBoundsException.
        String[] split = this.timelineDate.split("/");
        String str = "";
        // A new entry (-1) has no id pair, so the result then starts with "&users_id=".
        if (this.timelineId != -1) {
            StringBuilder sb = new StringBuilder();
            sb.append(str);
            sb.append("id=");
            sb.append(String.valueOf(this.timelineId));
            str = sb.toString();
        }
        StringBuilder sb2 = new StringBuilder();
        sb2.append(str);
        sb2.append("&users_id=");
        sb2.append(RootActivityImpl.memberInfo.getUserId());
        String sb3 = sb2.toString();
        StringBuilder sb4 = new StringBuilder();
        sb4.append(sb3);
        sb4.append("&year=");
        sb4.append(split[0]);
        String sb5 = sb4.toString();
        StringBuilder sb6 = new StringBuilder();
        sb6.append(sb5);
        sb6.append("&month=");
        sb6.append(split[1]);
        String sb7 = sb6.toString();
        StringBuilder sb8 = new StringBuilder();
        sb8.append(sb7);
        sb8.append("&date=");
        sb8.append(split[2]);
        String sb9 = sb8.toString();
        String obj = ((SpannableStringBuilder) this.contentEdit.getText()).toString();
        // A memo that is empty, one ASCII space or one ideographic space (U+3000) counts as empty.
        // The method then clears uploading so a later attempt can start, and returns "".
        if (obj.isEmpty() || obj.length() == 0 || obj.equals(" ") || obj.equals("\u3000")) {
            Log.d(this.tag, "content empty");
            this.uploading = false;
            return "";
        }
        StringBuilder sb10 = new StringBuilder();
        sb10.append(sb9);
        sb10.append("&content=");
        // The memo text is appended exactly as typed.
        sb10.append(obj);
        String sb11 = sb10.toString();
        // Image pairs are added only for positive ids, so empty (-1) and pending (0) slots are
        // left out.
        if (this.imageId1 > 0) {
            StringBuilder sb12 = new StringBuilder();
            sb12.append(sb11);
            sb12.append("&image1_id=");
            sb12.append(String.valueOf(this.imageId1));
            sb11 = sb12.toString();
        }
        if (this.imageId2 > 0) {
            StringBuilder sb13 = new StringBuilder();
            sb13.append(sb11);
            sb13.append("&image2_id=");
            sb13.append(String.valueOf(this.imageId2));
            sb11 = sb13.toString();
        }
        if (this.imageId3 > 0) {
            StringBuilder sb14 = new StringBuilder();
            sb14.append(sb11);
            sb14.append("&image3_id=");
            sb14.append(String.valueOf(this.imageId3));
            sb11 = sb14.toString();
        }
        if (this.imageId4 <= 0) {
            return sb11;
        }
        StringBuilder sb15 = new StringBuilder();
        sb15.append(sb11);
        sb15.append("&image4_id=");
        sb15.append(String.valueOf(this.imageId4));
        return sb15.toString();
    }

    /**
     * Uses the same id, user and date prefix as buildSaveQuery, then fixed values: content as a
     * single space, image1_id -1 and the other three image ids 0. The memo field and slots are not
     * read.
     */
    public String buildClearQuery() {
        String[] split = this.timelineDate.split("/");
        String str = "";
        if (this.timelineId != -1) {
            StringBuilder sb = new StringBuilder();
            sb.append(str);
            sb.append("id=");
            sb.append(String.valueOf(this.timelineId));
            str = sb.toString();
        }
        StringBuilder sb2 = new StringBuilder();
        sb2.append(str);
        sb2.append("&users_id=");
        sb2.append(RootActivityImpl.memberInfo.getUserId());
        String sb3 = sb2.toString();
        StringBuilder sb4 = new StringBuilder();
        sb4.append(sb3);
        sb4.append("&year=");
        sb4.append(split[0]);
        String sb5 = sb4.toString();
        StringBuilder sb6 = new StringBuilder();
        sb6.append(sb5);
        sb6.append("&month=");
        sb6.append(split[1]);
        String sb7 = sb6.toString();
        StringBuilder sb8 = new StringBuilder();
        sb8.append(sb7);
        sb8.append("&date=");
        sb8.append(split[2]);
        String sb9 = sb8.toString();
        StringBuilder sb10 = new StringBuilder();
        sb10.append(sb9);
        sb10.append("&content= ");
        String sb11 = sb10.toString();
        StringBuilder sb12 = new StringBuilder();
        sb12.append(sb11);
        sb12.append("&image1_id=-1");
        String sb13 = sb12.toString();
        StringBuilder sb14 = new StringBuilder();
        sb14.append(sb13);
        sb14.append("&image2_id=0");
        String sb15 = sb14.toString();
        StringBuilder sb16 = new StringBuilder();
        sb16.append(sb15);
        sb16.append("&image3_id=0");
        String sb17 = sb16.toString();
        StringBuilder sb18 = new StringBuilder();
        sb18.append(sb17);
        sb18.append("&image4_id=0");
        return sb18.toString();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.tag = "TimelineEditFragment";
        this.uploading = false;
        // The loader reports back to this fragment through onImageLoaded.
        this.imageLoader = new ImageLoader(getActivity());
        this.imageLoader.setCallback(this);
        Bundle arguments = getArguments();
        this.timelineDate = arguments.getString("TIMELINE_DATE");
        // getInt gives 0 for a missing key, which is then handled as an existing id, not as a new
        // entry.
        this.timelineId = arguments.getInt("TIMELINE_ID");
        Log.d(this.tag, String.valueOf(this.timelineId));
        this.rootActivity = (RootActivityImpl) getActivity();
        this.resources = getActivity().getResources();
        // Items whose content equals this resource text are skipped; the first other item with the
        // same id becomes timelineItem and ends the method.
        String string = this.resources.getString(R.string.timeline_install_txt);
        if (this.timelineId != -1) {
            for (TimelineItem item : RootActivityImpl.timelineData.getItems()) {
                if (item.getId() == this.timelineId && !item.getContent().equals(string)) {
                    this.timelineItem = item;
                    return;
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // When a saved state arrives and the layout still exists, the layout is returned
        // unchanged. Otherwise setupViews runs before loadTimelineImages, which fills contentEdit
        // and requests the images.
        if (bundle == null || this.rootLayout == null) {
            this.rootLayout = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_timeline_edit, null);
            this.rootLayout.setBackgroundResource(R.drawable.base_wood_bg);
            this.rootActivity = (RootActivityImpl) getActivity();
            this.resources = getActivity().getResources();
            setupViews();
            loadTimelineImages();
        }
        return this.rootLayout;
    }

    @Override
    public void onDestroy() {
        // Nulling the layout makes the next onCreateView rebuild every view and request the images
        // again.
        if (this.rootLayout != null) {
            this.rootLayout.removeAllViews();
            this.rootLayout = null;
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume sets the header modes and listeners again and hides the main view when a
        // footer bar exists; nothing happens if rootActivity is still null.
        if (this.rootActivity != null) {
            this.rootActivity.clearCallPending();
            if (this.rootActivity.headerBar != null) {
                this.rootActivity.headerBar.setLeftMode(2);
                this.rootActivity.headerBar.setLeftClickListener(2);
                this.rootActivity.headerBar.setRightMode(3);
                this.rootActivity.headerBar.setRightClickListener(3);
            }
            if (this.rootActivity.footerBar != null) {
                this.rootActivity.setMainVisible(false);
            }
        }
    }
}
