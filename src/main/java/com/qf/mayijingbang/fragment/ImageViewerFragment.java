/*
 * Shows one image in a PhotoView with a loading spinner. newInstance stores the url in the
 * arguments, onCreate reads it back, and onCreateView binds the two views. onActivityCreated then
 * starts the Glide load, because by then both views exist. The spinner is hidden when the load
 * succeeds or fails, and a failure also toasts the exception message.
 */
package com.qf.mayijingbang.fragment;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.github.chrisbanes.photoview.PhotoView;
import com.qf.mayijingbang.R;

public class ImageViewerFragment extends Fragment {

    private PhotoView photoView;
    private ProgressBar progressBar;
    private String imageUrl;

    /**
     * The fragment lifecycle calls this after onCreateView, so photoView and progressBar are
     * already bound when the load starts.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        progressBar.setVisibility(View.VISIBLE);
        RequestBuilder<Drawable> builder = Glide.with(getActivity()).load(imageUrl);
        builder.listener(new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                String msg = e.getMessage();
                Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                progressBar.setVisibility(View.GONE);
                // Returning false means the listener has not consumed the event, so Glide still
                // carries out its normal handling of the target.
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                progressBar.setVisibility(View.GONE);
                // As in onLoadFailed, false lets Glide go on and set the drawable into photoView
                // itself.
                return false;
            }
        });
        builder.into(photoView);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The url is null when the fragment was built without arguments, that is, not through
        // newInstance.
        super.onCreate(savedInstanceState);

        //获取要显示的图片地址
        imageUrl = getArguments() != null ? getArguments().getString("url") : null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(2131492949, container, false);

        photoView = view.findViewById(cn.jiguang.imui.R.id.image);
        // A tap anywhere on the image closes the whole host activity, not just this fragment.
        photoView.setOnClickListener(v -> {
            getActivity().finish();
        });
        progressBar = view.findViewById(R.id.pb_loading);
        return view;
    }

    /**
     * The url goes into the arguments Bundle, not a field, because the arguments are kept when the
     * system re-creates the fragment, so onCreate can read it again.
     */
    public static ImageViewerFragment newInstance(String url){
        ImageViewerFragment fragment = new ImageViewerFragment();
        Bundle args = new Bundle();
        args.putString("url",url);
        fragment.setArguments(args);
        return fragment;
    }
}
