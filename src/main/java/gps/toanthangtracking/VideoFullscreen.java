/*
 * Shows one video over the whole screen. onCreate hides the status bar, attaches a
 * FullScreenMediaController to the VideoView and starts playing whatever Common.Video_Url holds at
 * that moment.
 */
package gps.toanthangtracking;

import android.os.Bundle;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Plays Common.Video_Url over the whole screen. Its controller's extra button leaves this screen
 * (closing the stream first when Common.isLiveOrPlayback is 1).
 */
public class VideoFullscreen extends AppCompatActivity {
    private VideoView videoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_videofullscreen);

        videoView = findViewById(R.id.video_fullscreen);
        // setAnchorView follows the creation of the controller so its bar is placed over the video
        // view.
        MediaController mediaController = new FullScreenMediaController(this, this, videoView, "y");
        mediaController.setAnchorView(videoView);
        videoView.setMediaController(mediaController);
        // The URL is read only when the screen is created; a later change to Common.Video_Url does
        // not switch a video already playing.
        videoView.setVideoPath(Common.Video_Url);
        videoView.requestFocus();
        // Calling start() right after setVideoPath asks VideoView to play, and playback begins
        // once the stream is prepared.
        videoView.start();
    }
}
