/*
 * Shows one video in a VideoPlayer subclass whose hooks read this fragment's fields. configure
 * sets the position, host activity, video bean and auto-play flag and copies them into the
 * arguments, and onCreate restores them from the arguments when the fields are empty. onCreateView
 * builds the layout and the player once and returns the same root view afterwards. onResume
 * resumes and onDestroy releases that player, so both rely on onCreateView having run first.
 */
package com.privivia.channel.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.privivia.channel.R;
import com.privivia.channel.activity.ListViewViewpagerActivity;
import com.privivia.channel.bean.XC_SmallTownStoryVideoListBean;
import com.privivia.channel.network.imgLoading.ImageLoader;

import selneza.VideoPlayer;

public class DemoFragment extends Fragment {

    private int position;
    private boolean autoPlay = true;

    ListViewViewpagerActivity activity;

    private View rootView;
    private XC_SmallTownStoryVideoListBean videoBean;
    public VideoPlayer player;

    /**
     * This must be called before the fragment creates its view; activity and videoBean are read
     * when the player is built and when it loads its cover. The values are kept in the arguments
     * too, for a fragment that the system recreates without this call.
     */
    public DemoFragment configure(int position, final ListViewViewpagerActivity activity,
                                  XC_SmallTownStoryVideoListBean videoBean, boolean autoPlay) {
        this.position = position;
        this.activity = activity;
        this.videoBean = videoBean;
        this.autoPlay = autoPlay;
        Bundle args = new Bundle();
        args.putInt("position", position);
        args.putSerializable("videoBean", videoBean);
        args.putBoolean("autoPlay", autoPlay);
        setArguments(args);
        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fields are restored only when videoBean is null, as for a fragment the system
        // recreates without configure; the host activity is then taken from getActivity(), and the
        // cast throws ClassCastException if the host is any other activity type.
        if (videoBean == null && getArguments() != null) {
            position = getArguments().getInt("position");
            activity = (ListViewViewpagerActivity) getActivity();
            videoBean = (XC_SmallTownStoryVideoListBean) getArguments().getSerializable("videoBean");
            autoPlay = getArguments().getBoolean("autoPlay");
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // rootView outlives view recreation, so the player is built once per fragment instance and
        // later calls return the same view.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.surface_video_view_fragment, container, false);

            player = new VideoPlayer(activity, (RelativeLayout) rootView.findViewById(R.id.activity_main)) {
                @Override
                protected Activity getHostActivity() {
                    return activity;
                }

                @Override
                protected boolean isAutoPlay() {
                    return autoPlay;
                }

                @Override
                protected int getStartPosition() {
                    // Playback always starts at zero, from the beginning of the video.
                    return 0;
                }

                @Override
                protected void loadCover(ImageView imageView) {
                    // The cover URL is the video path with the size suffix for 280 appended; it is
                    // centre-cropped, cached on disk at every level, and shows the dark
                    // placeholder until it loads.
                    Glide.with(getHostActivity())
                            .load(videoBean.getVideoPath() + ImageLoader.getSizeSuffix(280))
                            .centerCrop()
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .placeholder(R.drawable.all_darkbackground)
                            .crossFade()
                            .into(imageView);
                }

                @Override
                protected String getSubtitle() {
                    return null;
                }

                @Override
                protected String getVideoUrl() {
                    return videoBean.getVideoPath();
                }
            };
            player.autoStart = true;
            // The cache flag is read from the host activity's intent extra "useCache" and is false
            // when the extra is absent.
            player.setUseCache(getActivity().getIntent().getBooleanExtra("useCache", false));
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The player is assigned only in onCreateView.
        player.resume();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // The player is released here rather than when the view is destroyed, because it stays
        // attached to the kept rootView.
        player.release();
    }
}
