/*
 * Shows a Drawable in a dialog. setImage stores it, and onCreateDialog wraps it in an ImageView
 * inside a frame with no background that dismisses the dialog on tap. A long press on the image
 * passes its bitmap to the host activity's save dialog.
 */
package jp.gartador.deucehair.common.base;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import jp.gartador.deucehair.R;
import jp.gartador.deucehair.RootActivityImpl;

public class ImageDialogFragment extends androidx.fragment.app.DialogFragment {

	
	private Drawable image;
	
	/**
	 * Callers must pass a Drawable, or the cast throws ClassCastException. It must be set before
	 * the dialog is created, because onCreateDialog reads it only once.
	 */
	public void setImage(Object image) {
		this.image = (Drawable)image;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle b) {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		FrameLayout frameLayoutContent = (FrameLayout)((LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.fragment_image_dialog, null);
		
		
		
		// View.setBackground exists only from API 16, so older devices clear the frame's
		// background with setBackgroundDrawable instead.
		if (Integer.valueOf(Build.VERSION.SDK_INT) < 16) {
			frameLayoutContent.setBackgroundDrawable(null);
		} else {
			frameLayoutContent.setBackground(null);
		}
		
		// A tap anywhere on the frame around the image closes the dialog.
		frameLayoutContent.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				dismiss();
			}
		});
		
		final ImageView imageView = new ImageView(getActivity());
		imageView.setImageDrawable(image);
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		imageView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
		frameLayoutContent.addView(imageView);
		builder.setView(frameLayoutContent);
		imageView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				// With no image a long press does nothing. Otherwise the drawable must be a
				// BitmapDrawable and the activity a RootActivityImpl, or the casts throw.
				if (imageView.getDrawable() != null) {
					((RootActivityImpl) getActivity()).imageSaver.showSaveDialog(((BitmapDrawable) imageView.getDrawable()).getBitmap());
				}
				// Returning true marks the long press as handled.
				return true;
			}
		});
		
		return builder.create();
	}

    
}
