/*
 * Hosts a fragment that plays a content video with IMA ads, taking both URLs from the launching
 * intent. The activity stores the extras in static fields that VideoFragment reads when its view
 * is built, so the activity's onCreate has to run before the fragment's view exists. VideoFragment
 * routes view creation through the ViewCreation aspect, inflates ima_fragment_video, wires a
 * VideoPlayerController to the player views and shows or hides an indeterminate progress bar. It
 * saves and restores the playback position across pause and resume and drops the controller when
 * its view or itself is destroyed.
 */
package com.mibelia.tvimc.VVS.IMA.VideoPlayer;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.mibelia.tvimc.R;
import com.renvetia.aspects.Aspects.ViewCreation;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class IMAActivity extends ActionBarActivity {
    /**
     * Static so the nested fragment can read it without an activity reference; a later launch
     * overwrites the value, and it is null when the extra is absent.
     */
    private static String videoUrl;
    private static String adUrl;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // The extras are read before setContentView, so they are already set if inflating the
        // layout creates the fragment and its view.
        videoUrl = intent.getStringExtra("videoUrl");
        adUrl = intent.getStringExtra("adUrl");
        this.setContentView(R.layout.ima_activity);
    }

    public static class VideoFragment extends Fragment {
        /**
         * Shared by all instances and filled once in the static initializer.
         */
        private static JoinPoint.StaticPart onCreateViewJoinPoint = null;
        /**
         * Created in initUi and set to null when the view or fragment is destroyed; the lifecycle
         * methods check for null because they can run while no view has been built.
         */
        protected VideoPlayerController mVideoPlayerController;
        private ProgressBar progressBar;

        static {
            initJoinPoints();
        }

        // Static join point describing onCreateView, passed to the ViewCreation aspect.
        private static void initJoinPoints() {
            Factory factory = new Factory("IMAActivity.java", VideoFragment.class);
            onCreateViewJoinPoint = factory.makeSJP("method-execution",
                    factory.makeMethodSig("1", "onCreateView",
                    "com.mibelia.tvimc.VVS.IMA.VideoPlayer.IMAActivity$VideoFragment",
                    "android.view.LayoutInflater:android.view.ViewGroup:android.os.Bundle",
                    "inflater:container:savedInstanceState", "", "android.view.View"), 54);
        }

        /**
         * Public no-argument constructor, which the framework needs to recreate the fragment.
         */
        public VideoFragment(){

        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
        }

        // Original body of onCreateView, run by the ViewCreation aspect's around advice.
        static final View onCreateViewBody(VideoFragment fragment, LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState, JoinPoint point) {
            View rootView = inflater.inflate(R.layout.ima_fragment_video, container, false);
            // initUi runs after inflation because it looks up child views in rootView.
            fragment.initUi(rootView);
            return rootView;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            try {
                JoinPoint point = Factory.makeJP(onCreateViewJoinPoint, this, this,
                        new Object[]{inflater, container, savedInstanceState});
                ViewCreation creation = ViewCreation.aspectOf();
                // Packed in the order IMAActivityVideoFragmentOnCreateViewClosure reads them back.
                Object[] state = {this, inflater, container, savedInstanceState, point};
                return (View) creation.handleViews(new IMAActivityVideoFragmentOnCreateViewClosure(state)
                        .linkClosureAndJoinPoint(69904), this);
            } catch (Throwable thrown) {
                // Throwables from handleViews pass out unchanged.
                throw rethrow(thrown);
            }
        }

        private void initUi(View rootView) {
            progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
            // Indeterminate because it only shows that loading is under way; it stays visible
            // until the player reports it is prepared.
            progressBar.setIndeterminate(true);
            // Retrieve the VideoPlayerWithAdPlayback instance from rootView.
            final VideoPlayerWithAdPlayback mVideoPlayerWithAdPlayback = (VideoPlayerWithAdPlayback) rootView.findViewById(R.id.videoPlayerWithAdPlayback);
            final View playPauseToggle = rootView.findViewById(R.id.videoOverlay);
            // Create the VideoPlayerController.
            mVideoPlayerController = new VideoPlayerController(getActivity(), mVideoPlayerWithAdPlayback, progressBar, playPauseToggle);
            // Set the content video URL.
            mVideoPlayerController.setContentVideo(videoUrl);
            // Request ads.
            mVideoPlayerController.requestAds(adUrl);
            mVideoPlayerController.setmDefaultAdTagUrl(adUrl);

            final IMAVideoPlayer imaVideoPlayer = (IMAVideoPlayer)rootView.findViewById(R.id.videoPlayer);
            // Hides the progress bar once the player has prepared its media.
            imaVideoPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                progressBar.setVisibility(View.GONE);
                }
            });
            // Only onCompleted acts; the other events are ignored.
            mVideoPlayerWithAdPlayback.getmVideoPlayer().addPlayerCallback(new VideoPlayer.PlayerCallback() {
                @Override
                public void onPlay() {

                }

                @Override
                public void onPause() {

                }

                @Override
                public void onResume() {

                }

                @Override
                public void onError() {
                }

                @Override
                public void onCompleted() {
                    // Runs on any completion the player reports, without checking whether an ad or
                    // the content was playing. The bar is shown again, and the activity is closed
                    // only when the player reports a positive duration; with 0 or less it stays
                    // open.
                    progressBar.setVisibility(View.VISIBLE);
                    int duration = mVideoPlayerWithAdPlayback.getmVideoPlayer().getDuration();
                    if (duration >0){
                        getActivity().finish();
                    }
                }
            });
        }

        @Override
        public void onPause() {
            super.onPause();
            // Null before initUi has run or after onDestroyView, and then there is no position to
            // save.
            if (mVideoPlayerController != null) {
                // Save the current position of the video so that it can be restored during onResume().
                mVideoPlayerController.savePosition();
            }
        }

        @Override
        public void onResume() {
            super.onResume();
            // Seeks back to what onPause saved; skipped when no controller exists.
            if (mVideoPlayerController != null) {
                // Restore the last video position when app returns from background.
                mVideoPlayerController.restorePosition();
            }
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();

            if (mVideoPlayerController != null) {
                // Dropping the controller here makes onPause and onResume skip it until a new view
                // is built.
                mVideoPlayerController = null;
            }
        }

        @Override
        public void onDestroy() {
            super.onDestroy();

            if (mVideoPlayerController != null) {
                mVideoPlayerController = null;
            }
        }

        // Rethrows any throwable without declaring it.
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
            // The unchecked cast lets a checked exception leave onCreateView without a throws
            // clause; the method never returns normally.
            throw (T) thrown;
        }
    }
}
