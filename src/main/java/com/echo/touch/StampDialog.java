/*
 * Shows a transparent, full-window dialog that plays a stamp effect: a short sound and a stack of
 * animated images centred on a given screen point. The first show() runs onCreate, which turns the
 * point into an offset from the screen centre, builds the five images and creates every animation
 * object. playStamp then starts the sound and the enter animations; when they end, it switches to
 * looping rotations and a pulse. dismissWithCallback runs the exit animations, dismisses the
 * dialog and notifies the listener, and it reads the time that playStamp recorded.
 */
package com.echo.touch;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Calendar;

public class StampDialog extends Dialog {

	private Context context;
	/**
	 * Static, so one player is shared by every StampDialog instance and is prepared only once; it
	 * stays null after a failed setup so the next playStamp tries again.
	 */
	private static MediaPlayer mp = null;
	ImageView stampMotion01;
    ImageView stampMotion02;
    ImageView stampMotion03;
    ImageView stampMotion04;
    private ImageView stampMotion05;

    private AnimationSet motion1Anim = null;
    private AnimationSet motion2Anim = null;
    private AnimationSet motion3Anim = null;
    private AnimationSet motion4Anim = null;
    private RotateAnimation rotateSlow = null;
    private RotateAnimation rotateBack = null;
    private RotateAnimation rotateForward = null;
    private AnimationSet pulseAnim = null;
    private AnimationSet exit1Anim = null;
    private AnimationSet exit2Anim = null;
    private AnimationSet exit3Anim = null;
    private AnimationSet exit4Anim = null;
	
    /**
     * Wall-clock millis of the last playStamp; dismissWithCallback compares it with the current
     * time to decide how long the stamp stays on screen.
     */
    private long lastStampTime = 0;

	/**
	 * Replaced on each dismissWithCallback call; the exit animation reads it when it ends, so only
	 * the most recent listener is called.
	 */
	StampDialog.OnFinishListener callback = null;
    
	/**
	 * Holds screen coordinates until onCreate rewrites the caller's object in place into offsets
	 * from the screen centre.
	 */
	private Point2f info;
	
	
	public static interface OnFinishListener {
		public void onFinish();
	}
	
	public StampDialog(Context context, Point2f info) {
		super(context);
		this.context = context;
		this.info = info;
	}

	/**
	 * Scales by densityDpi/160 and truncates, e.g. 175 dp at 480 dpi gives 175 * 3 = 525 px.
	 */
	private int dpToPx(float dp) {
		DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics(); 
	    int densityDpi = displayMetrics.densityDpi; 
	    float px = dp * (densityDpi/160f); 
	    return (int)px;
	}
	
	/**
	 * Each image is added on top of the earlier ones, so creation order sets the drawing order.
	 */
	private ImageView createMotionImage(Context context, FrameLayout layout, String name, int size) {
		ImageView img = new ImageView(context);
		StampConfig.loadImage(context.getPackageName(), img, name);
		FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(size, size);
		param.gravity = Gravity.CENTER;
		// With CENTER gravity these margins shift the image away from the layout centre, e.g. on a
		// 1080 px wide screen a touch at x = 700 becomes 160, and the image centre lands at 540 +
		// 160 = 700.
		param.leftMargin = (int) info.getX();
		param.topMargin = (int) info.getY();
		img.setScaleType(ScaleType.FIT_XY);
		layout.addView(img, param);
		return img;
	}
	
	/**
	 * Shrinks from 3x to normal size around the view centre while fading in, over 300 ms; the
	 * duration set on the set applies to both children.
	 */
	private static AnimationSet createEnterAnimation() {
		AnimationSet anim = new AnimationSet(true);
		anim.setDuration(300);
		anim.setRepeatCount(0);
		anim.addAnimation(new ScaleAnimation(3.0f,1.0f,3.0f,1.0f, Animation.RELATIVE_TO_SELF,0.5f, Animation.RELATIVE_TO_SELF,0.5f));
		anim.addAnimation(new AlphaAnimation(0, 1));
		return anim;
	}
	
	/**
	 * Shrinks to nothing around the centre while fading out, over 200 ms.
	 */
	private static AnimationSet createExitAnimation() {
		AnimationSet anim = new AnimationSet(true);
		anim.setDuration(200);
		anim.addAnimation(new ScaleAnimation(1f,0f,1f,0f, Animation.RELATIVE_TO_SELF,0.5f, Animation.RELATIVE_TO_SELF,0.5f));
		anim.addAnimation(new AlphaAnimation(1, 0));
		return anim;
	}
	
	public void playStamp() {

		// On the first call, show() runs onCreate, which fills the image and animation fields used
		// below; calling them before show would find them null.
		show();
	    
		if (mp == null) {
		    try {
		    	
		    	mp = new MediaPlayer();
		    	
		    	// MediaPlayer takes FileDescriptor instead
				InputStream inputStream = StampDialog.class.getClassLoader().getResourceAsStream("stamp_sound.mp3");
				// The bundled mp3 is copied to a file because the player is given a file
				// descriptor instead of the class-loader stream.
				File tempMp3 = new File(context.getFilesDir() + "stamp_sound.mp3");
				try {
					// The copy is made only once; later setups reuse the file already on disk.
					if (!tempMp3.exists()) {

					DebugLog.log("StampView", "File Not Exist");
					
					FileOutputStream fos = new FileOutputStream(tempMp3);
					boolean copied = false;
					try {
						byte[] buf = new byte[1024];
						int i = 0;
						while ((i = inputStream.read(buf)) > 0) {
							fos.write(buf, 0, i);
						}
						copied = true;
					} finally {
						fos.close();
						// A failed copy deletes the partial file, so the exists() check above does
						// not skip the copy next time.
						if (!copied) {
							tempMp3.delete();
						}
					}
					}
				} finally {
					if (inputStream != null) {
						inputStream.close();
					}
				}
				
				FileInputStream fis=new FileInputStream(tempMp3);
				try {
				// The stream is closed as soon as setDataSource returns, before prepare().
				mp.setDataSource(fis.getFD());				
				} finally {
					fis.close();
				}
				
				mp.prepare();

			} catch (Exception e) {
				e.printStackTrace();
				// The half-built player is released and the field reset to null, so the next
				// playStamp starts setup again.
				if (mp != null) {
					mp.release();
					mp = null;
				}
			}
		}
		
		// If setup threw above, mp is null and no sound is played this time.
		if (mp != null) {
			mp.setLooping(false);
			mp.start();
		}

		// Recorded before the animations start, so dismissWithCallback measures time from the
		// moment the stamp was played.
		lastStampTime = Calendar.getInstance().getTimeInMillis();

		// Only the first image's animation has a listener; all four enter animations last 300 ms,
		// so its end marks the end of the enter phase. Setting it again on each call replaces the
		// earlier listener.
		motion1Anim.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				// The pulse image stays hidden during the enter phase and appears only when the
				// looping phase begins.
				stampMotion05.setVisibility(View.VISIBLE);
				
				stampMotion01.startAnimation(rotateSlow);
				stampMotion02.startAnimation(rotateBack);
				stampMotion03.startAnimation(rotateForward);
				stampMotion05.startAnimation(pulseAnim);
			}
		});
		
		stampMotion01.startAnimation(motion1Anim);
		stampMotion02.startAnimation(motion2Anim);
		stampMotion03.startAnimation(motion3Anim);
		stampMotion04.startAnimation(motion4Anim);
		// Hidden after the enter animations start, and shown again by the listener above.
		stampMotion05.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Must be called on a thread with a Looper, because the Handler created below binds to the
	 * calling thread's looper.
	 */
	public void dismissWithCallback(final OnFinishListener callback) {

		this.callback = callback;
		long now = Calendar.getInstance().getTimeInMillis();
		Handler handler = new Handler();
		// The delay is 0 if more than 1000 ms have passed since playStamp, and otherwise a full
		// 1000 ms rather than the remainder, e.g. a call 400 ms after the stamp waits 1000 ms
		// more.
		handler.postDelayed(new Runnable() {
			
			public void run() {
				stampMotion05.setVisibility(View.GONE);

				// As with the enter phase, only the first exit animation is watched; all four last
				// 200 ms.
				exit1Anim.setAnimationListener(new AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation) {
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) {
					}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						stampMotion01.setVisibility(View.GONE);
						stampMotion02.setVisibility(View.GONE);
						stampMotion03.setVisibility(View.GONE);
						stampMotion04.setVisibility(View.GONE);
						// The dialog is dismissed before the listener runs, so onFinish sees it
						// already closed.
						dismiss();
						if (StampDialog.this.callback != null) {
							StampDialog.this.callback.onFinish();
						}
					}
				});
				stampMotion01.startAnimation(exit1Anim);
				stampMotion02.startAnimation(exit2Anim);
				stampMotion03.startAnimation(exit3Anim);
				stampMotion04.startAnimation(exit4Anim);
			}
		}, now - lastStampTime > 1000 ? 0 : 1000);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LayoutParams lp=new LayoutParams();
		lp.flags=WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		lp.dimAmount=0.8f;

		getWindow().setAttributes(lp);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));		
		// FLAG_DIM_BEHIND is set through the attributes above and then cleared here, so dimAmount
		// stays set in the attributes while the flag ends up off.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);		
		setCanceledOnTouchOutside(false);
		
		FrameLayout layout = new FrameLayout(context);
		setContentView(layout);
	    
	    // The window is stretched to the full screen after setContentView, so the FrameLayout's
	    // centre matches the screen centre that the offsets below assume.
	    LayoutParams params = getWindow().getAttributes();
	    params.width = LayoutParams.MATCH_PARENT;
	    params.height = LayoutParams.MATCH_PARENT;
	    getWindow().setAttributes((LayoutParams) params);

	    WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display disp = wm.getDefaultDisplay();
		// Half the display width and height are subtracted here, so the point becomes an offset
		// from the centre. Running this twice on the same object would shift it again.
		info.setX(info.getX() - DisplayUtils.getWidth(disp)/2);
		info.setY(info.getY() - DisplayUtils.getHeight(disp)/2);
		
		stampMotion01 = createMotionImage(context, layout, "stamp_motion01", dpToPx(175));
		stampMotion02 = createMotionImage(context, layout, "stamp_motion02", dpToPx(175));
		stampMotion03 = createMotionImage(context, layout, "stamp_motion03", dpToPx(175));
		stampMotion04 = createMotionImage(context, layout, "stamp_motion04", dpToPx(175));
		// The pulse image is 230 dp, larger than the four 175 dp layers, and is added last so it
		// is drawn on top.
		stampMotion05 = createMotionImage(context, layout, "stamp_motion05", dpToPx(230));

	    AnimationSet animationSet = new AnimationSet(true);
	    animationSet.setDuration(1000);
	    
	    ScaleAnimation scale = new ScaleAnimation(0f, 1.2f, 0f, 1.2f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
	    // Repeat counts are set on the child animations, so the 1000 ms grow-and-fade cycle
	    // restarts endlessly.
	    scale.setRepeatCount(Animation.INFINITE);
	    scale.setRepeatMode(Animation.RESTART);
	    animationSet.addAnimation(scale);
	    
	    Animation alpha = new AlphaAnimation(1.0f, 0f);
	    alpha.setRepeatCount(Animation.INFINITE);
	    alpha.setRepeatMode(Animation.RESTART);
	    animationSet.addAnimation(alpha);

	    pulseAnim = animationSet;
	    motion1Anim = createEnterAnimation();
	    motion2Anim = createEnterAnimation();
	    motion3Anim = createEnterAnimation();
	    motion4Anim = createEnterAnimation();
	    
	    // One turn every 10 s, clockwise; rotateBack and rotateForward each turn once per second
	    // in opposite directions, and the fourth image gets no rotation in the looping phase.
	    rotateSlow = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
	    rotateSlow.setDuration(10000);
	    rotateSlow.setRepeatCount(Animation.INFINITE);
	    rotateBack = new RotateAnimation(360f, 0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
	    rotateBack.setDuration(1000);
	    rotateBack.setRepeatCount(Animation.INFINITE);
	    rotateForward = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
	    rotateForward.setDuration(1000);
	    rotateForward.setRepeatCount(Animation.INFINITE);

	    exit1Anim = createExitAnimation();
	    exit2Anim = createExitAnimation();
	    exit3Anim = createExitAnimation();
	    exit4Anim = createExitAnimation();
	}
	
}
