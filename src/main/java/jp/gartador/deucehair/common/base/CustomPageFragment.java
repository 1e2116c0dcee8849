/*
 * Shows one page image in a fragment. onCreateView inflates the layout, reads a drawable resource
 * id from the arguments and calls loadPageImage. loadPageImage decodes that resource, scales it by
 * the host activity's scaleFactor and puts it in the page ImageView at its own size. The Logger
 * callbacks have empty bodies, so any logging sent here is dropped.
 */
package jp.gartador.deucehair.common.base;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import java.util.HashMap;

import jp.gartador.deucehair.R;
import jp.gartador.deucehair.RootActivityImpl;
import jp.gartador.deucehair.common.method.BitmapUtils;
import jp.gartador.deucehair.network.loader.ImageLoader;

public class CustomPageFragment extends Fragment implements LoggingFragment.Logger {
	
	RootActivityImpl activity;
    private View rootView;

	public ImageView pageImage;
    int pageIndex;
	
	String tag = "CustomPageFragment";
	private String label = "";

	private ImageLoader networkHelper;


    public HashMap<Integer, Point> pointMap = new HashMap<>();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		rootView = (FrameLayout)inflater.inflate(R.layout.fragment_custom_page, container, false);
		// The host activity must be a RootActivityImpl, and this cast has to run before
		// loadPageImage because that method reads the activity's scaleFactor.
		activity = (RootActivityImpl) getActivity();
		networkHelper = new ImageLoader(getActivity());

        // The value under "filename" is used as a drawable resource id, not as a name.
        // getArguments() must not be null, and getInt gives 0 when the key is absent.
        pageIndex = getArguments().getInt("filename");
        loadPageImage();
		return rootView;
	}

	private void loadPageImage(){
	    try {
            pageImage = (ImageView)rootView.findViewById(R.id.page_image);

            Bitmap bitmap = BitmapFactory.decodeResource(getActivity().getResources(), pageIndex);
            // Scaling is skipped only at exactly 1.0. Otherwise the target size is the decoded
            // size times the factor; for example, 0.5 on an 800x600 bitmap asks for 400x300.
            if(activity.scaleFactor != (float)1.0){
                bitmap = BitmapUtils.scaleBitmap(bitmap, activity.scaleFactor * bitmap.getWidth(), activity.scaleFactor * bitmap.getHeight());
            }

            pageImage.setImageBitmap(bitmap);

		    // WRAP_CONTENT replaces any layout params from the XML, so the ImageView takes the
		    // scaled bitmap's size.
		    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
		            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            pageImage.setLayoutParams(layoutParams);

		}catch(Exception e){
			// A failure, such as a resource that cannot be decoded and leaves bitmap null, is only
			// printed. The fragment still returns its view, possibly without an image.
			e.printStackTrace();
		}
	}

	/**
	 * The three Logger methods have empty bodies, so calls through this interface have no effect.
	 */
	@Override
	public void logTagged(String s, String s1, Object o) {

	}

	@Override
	public void log(String s) {

	}

	@Override
	public void logWarning(String s, String s1, Object o) {

	}


}
