/*
 * Shows one gallery picture and reports taps to the host activity. onCreate reads the image from
 * the ARG_PICTURE argument, onCreateView loads the version that matches the current orientation
 * and screen width with Glide, and a click calls the current Callbacks. onAttach requires the
 * activity to implement Callbacks and stores it. onDetach swaps back the no-op default, so a tap
 * after detaching reaches no activity.
 */
package com.zenlano.lib.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.zenlano.lib.Constant;
import com.zenlano.lib.R;
import com.zenlano.lib.objects.Article;
import com.zenlano.lib.tools.Utils;

@SuppressWarnings("unused")
public class GalleryFragment extends BaseFragment {
    @SuppressWarnings("unused")
    public static final String TAG = "GalleryFragment";

    public static final String ARG_PICTURE = "picture";

    /**
     * Set only from the arguments. onCreateView uses it without a null check, so the arguments
     * must carry ARG_PICTURE.
     */
    private Article.Image mImage;

    /**
     * Callbacks to the host activity.
     */
    public interface Callbacks {
        void onFullScreen();
    }

    /**
     * Default {@link Callbacks} implementation.
     */
    public static final Callbacks mGalleryCallbacks = new Callbacks() {
        @Override
        public void onFullScreen() {

        }
    };

    /**
     * {@link Callbacks} instance
     */
    public Callbacks mCallbacks = mGalleryCallbacks;

    public GalleryFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mImage = getArguments().getParcelable(ARG_PICTURE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_gallery, container, false);

        ImageView imageView = (ImageView) view.findViewById(R.id.gallery_picture);

        // getImage receives the orientation as the string paysage or portrait, together with the
        // screen width. This load skips the memory cache.
        String orientation = Utils.isScreenLandscape(getActivity()) ? "paysage" : "portrait";

        Glide.with(mActivity)
                .load(mImage.getImage(orientation, Constant.SCREEN_WIDTH))
                .skipMemoryCache(true)
                .error(R.drawable.img_default)
                .crossFade()
                .into(imageView);

        // Open the gallery in full screen
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCallbacks.onFullScreen();
            }
        });

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Make sure that the container activity implement the callback interface
        if (!(activity instanceof Callbacks)) {
            // Failing here stops the fragment from attaching to any host that cannot receive
            // onFullScreen.
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }

        mCallbacks = (Callbacks) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = mGalleryCallbacks;
    }

    @Override
    public void onFragmentHide() {
        Log.d(TAG, "****** onFragmentHide");
    }

    @Override
    public void onFragmentShown(boolean fromDeeplink) {
        Log.d(TAG, "****** onFragmentShown");
    }

    public void onOrientationChanged() {

    }
}
