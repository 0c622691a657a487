/*
 * Extends the video MediaController with a full-screen button whose role depends on the
 * isFullScreen flag. With "y", the controller belongs to the full-screen screen: it shows an exit
 * icon, and clicking it finishes the activity. Otherwise it shows an enter icon, and clicking it
 * opens VideoFullscreen. The button exists only after setAnchorView has been called.
 */
package gps.toanthangtracking;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.MediaController;
import android.widget.VideoView;

public class FullScreenMediaController extends MediaController {

    private ImageButton fullScreen;
    private VideoView _videoView;
    private Activity _activity;
    /**
     * "y" is the only value tested; any other string means not full screen.
     */
    private String isFullScreen = "";

    public FullScreenMediaController(Context context, Activity activity, VideoView videoView, String _isFullScreen) {
        super(context);
        _videoView = videoView;
        _activity = activity;
        isFullScreen = _isFullScreen;
    }

    @Override
    public void setAnchorView(View view) {
        super.setAnchorView(view);

        // The button is created and added each time the anchor is set.
        fullScreen = new ImageButton(super.getContext());

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams
                (LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Placed at the right edge, 25 px from the top and 80 px from the right.
        params.gravity = Gravity.RIGHT;
        params.topMargin = 25;
        params.rightMargin = 80;
        addView(fullScreen, params);

        if ("y".equals(isFullScreen)) {
            fullScreen.setImageResource(R.drawable.ic_fullscreen_exit_36);

        } else {
            fullScreen.setImageResource(R.drawable.ic_fullscreen_36);
        }

        fullScreen.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if ("y".equals(isFullScreen)) {
                        // After a playback (isLiveOrPlayback 1), the stream is closed before the
                        // activity finishes.
                        if (Common.isLiveOrPlayback == 1) {
                            new Common().CloseRTMP(_activity);
                        }

                        _activity.finish();
                    } else {
                        // Full screen opens only when a video URL has been set in Common.
                        if (Common.Video_Url.length() > 0) {
                            Intent popup = new Intent(getContext(), VideoFullscreen.class);
                            _activity.startActivity(popup);
                        }
                    }
                }catch (Exception ex){
                    Log.e("FullScreenMediaController", "Full screen button failed", ex);
                }
            }
        });

    }
}
