/*
 * Fragment that plays live video from a vehicle camera after a server-side preparation sequence. A
 * camera button runs RequestStreamVideo, which fetches a JSON reply on a background thread and
 * then picks one of three outcomes on the UI thread: an error toast, immediate playback, or a
 * command poll. When the command poll reports success, a one-second poll sends HEAD requests to
 * the stream address until it answers 200 or 30 seconds pass, and then PlayVideo starts playback.
 * The stages share plain fields that background tasks write and UI-thread callbacks read, keep one
 * poll timer in myTimer, and close the loading spinner when playback starts or any stage fails.
 * viewTransformation separately moves and pinch-scales a view from touch events.
 */
package gps.toanthangtracking;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Holds the state of the current camera request in fields shared by background tasks and UI
 * callbacks, so a new request overwrites what the previous one left.
 */
public class CameraND10_Live extends Fragment {
    private MediaController mediaController;
    TabLayout tabLayout;
    ViewPager viewPager;
    private int VehID = 0;
    private String Cph = "";
    /**
     * Tracker id from the stream reply, sent back with SerialNumber on every command-status poll.
     */
    private String TrackerID_Cam = "";
    private VideoView videoView = null;
    private WebView Wv_cam = null;
    /**
     * Reply code of the last stream request; only 1 continues, any other value shows Msg as a
     * toast. It is reset to 0 before each request.
     */
    private int Code =0;
    /**
     * Serial number of the open-video command from the stream reply; the status poll uses it to
     * ask about that command.
     */
    private int SerialNumber = 0;
    private int CamID=0;
    /**
     * Stream address from the reply, either played at once or probed with HEAD requests until it
     * answers 200.
     */
    private String Url_Video = "";
    private String Msg = "";
    /**
     * Last status from the command poll: 0 or 2 ends with an error toast, 4 moves on to the
     * existence poll, and other values keep polling. It starts at -1, which matches no branch.
     */
    private int command_status = -1;
    private String command_msg ="";
    /**
     * Set true by a HEAD probe that returns 200, and cleared when the command succeeds, before the
     * existence poll begins.
     */
    private boolean video_exists = false;
    /**
     * Start of the existence poll; each tick measures the 30-second timeout from this time.
     */
    private Date date_cur = new Date();
    // Call Loading
    ProgressDialog progressBar;
    /**
     * The current poll timer; each stage cancels it and clears the field before scheduling a new
     * one, so only one schedule is kept.
     */
    private Timer myTimer;
    /**
     * Offset between the view position and the raw touch point at ACTION_DOWN; dragging adds it
     * back so the view does not jump to the finger.
     */
    private float xCoOrdinate, yCoOrdinate;
    private boolean isZoomAndRotate;
    private boolean isOutSide;
    /**
     * Gesture modes for viewTransformation: no gesture, one-finger drag and two-finger pinch zoom.
     */
    private static final int NONE = 0;
    private static final int DRAG = 1;
    private static final int ZOOM = 2;
    /**
     * Positions of the first two pointers when the second finger goes down, stored as x0, x1, y0,
     * y1; cleared when a gesture ends.
     */
    float[] lastEvent = null;
    float d = 0f;
    float newRot = 0f;
    private int mode = NONE;
    private PointF start = new PointF();
    private PointF mid = new PointF();
    /**
     * Finger spacing when the second finger goes down; the zoom scale is measured against it.
     */
    float oldDist = 1f;

    public CameraND10_Live() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Stores the container's context in Common.thisContext; container must not be null here,
        // or this line throws.
        Common.thisContext = container.getContext();
        View rootView = inflater.inflate(
                R.layout.fragment_camera_live, container, false);
        return rootView;
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        //region INIT NEW_POPUPWINDOW
        Common.DismissPopupWindow();
        Button btnLiveStream_Cam1 = view.findViewById(R.id.btnLiveStream_cam1);
        Button btnLiveStream_Cam2 = view.findViewById(R.id.btnLiveStream_cam2);
        Button btnLiveStream_Cam3 = view.findViewById(R.id.btnLiveStream_cam3);
        Button btnLiveStream_Cam4 = view.findViewById(R.id.btnLiveStream_cam4);
        btnLiveStream_Cam1.setOnClickListener(ShowVideo_Live_Cam1);
        btnLiveStream_Cam2.setOnClickListener(ShowVideo_Live_Cam2);
        btnLiveStream_Cam3.setOnClickListener(ShowVideo_Live_Cam3);
        btnLiveStream_Cam4.setOnClickListener(ShowVideo_Live_Cam4);
        videoView = view.findViewById(R.id.video_cam);
        Wv_cam = view.findViewById(R.id.Wv_cam);
        // The web view, the third and fourth buttons and the video view all start hidden;
        // PlayVideo shows the video view once a stream is ready.
        Wv_cam.setVisibility(View.INVISIBLE);
        btnLiveStream_Cam3.setVisibility(View.INVISIBLE);
        btnLiveStream_Cam4.setVisibility(View.INVISIBLE);
        videoView.setVisibility(View.INVISIBLE);
        // Playback controls are attached to the video view and anchored to it, so they appear over
        // the player.
        mediaController = new FullScreenMediaController(getContext(), getActivity(), videoView, "");
        mediaController.setAnchorView(videoView);
        videoView.setMediaController(mediaController);
        //endregion
    }
    //region CHUNG_NHAN_ND10
    private View.OnClickListener ShowVideo_Live_Cam1 = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Exceptions are swallowed, so a failing click does nothing and shows no message.
            try
            {
                // A Common.VehID of 0 stops here with a toast, and no request is sent.
                if(Common.VehID==0)
                {
                    Common.ShowToast(getContext(), getString(R.string.review_cph_empty));
                }
                else
                {
                    // The first button uses camera index 0, and the index is passed on to the
                    // stream request.
                    CamID = 0;
                    RequestStreamVideo(CamID);
                }
            }
            catch(Exception ex)
            {

            }
        }
    };
    private View.OnClickListener ShowVideo_Live_Cam2 = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            try
            {
                if(Common.VehID==0)
                {
                    Common.ShowToast(getContext(), getString(R.string.review_cph_empty));
                }
                else
                {
                    // The second button uses camera index 1.
                    CamID = 1;
                    RequestStreamVideo(CamID);
                }
            }
            catch(Exception ex)
            {

            }
        }
    };
    private View.OnClickListener ShowVideo_Live_Cam3 = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            try
            {
                if(Common.VehID==0)
                {
                    Common.ShowToast(getContext(), getString(R.string.review_cph_empty));
                }
                else
                {
                    CamID = 1;
                    RequestStreamVideo(CamID);
                }
            }
            catch(Exception ex)
            {

            }
        }
    };
    private View.OnClickListener ShowVideo_Live_Cam4 = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            try
            {
                if(Common.VehID==0)
                {
                    Common.ShowToast(getContext(), getString(R.string.review_cph_empty));
                }
                else
                {
                    CamID = 1;
                    RequestStreamVideo(CamID);
                }
            }
            catch(Exception ex)
            {

            }
        }
    };
    //endregion

    //region CHUC_NANG_MOI
    private void PlayVideo(final String url)
    {
        // Runs on the UI thread from both the immediate-play path and the existence poll; it
        // records the address in Common.Video_Url, shows the player, starts playback and closes
        // the spinner.
        try
        {
            Log.e("Live", "url="+url);
            // Set global url_video
            Common.Video_Url = url;
            // Play this url_video
            videoView.setVisibility(View.VISIBLE);
            videoView.setVideoPath(url);
            videoView.requestFocus();
            // Calling start before the asynchronous prepare finishes is allowed, because VideoView
            // begins playback once the stream is ready.
            videoView.start();
            HideLoading();
        }
        catch(Exception ex)
        {

        }

    }
    /**
     * Shows the spinner, fetches the stream reply off the UI thread, then switches to the UI
     * thread to choose between an error toast, immediate playback and the command poll.
     */
    private void RequestStreamVideo(final int CamID)
    {
        ShowLoading();
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                // Reset first, so a request that throws or returns null leaves no earlier reply.
                Code = 0;
                Msg = "";
                Url_Video = "";
                try {
                    String json = Common.getDataFromInter(Common.GetUrlRequestStreamVideo(CamID, 0));
                    if (json != null) {
                        JSONObject jsonObj = new JSONObject(json);
                        // getInt and getString throw on a missing key, and that goes to the catch
                        // below, which closes the spinner.
                        Code = jsonObj.getInt("Code");
                        SerialNumber = jsonObj.getInt("SerialNumber");
                        Url_Video = jsonObj.getString("Url");
                        TrackerID_Cam = jsonObj.getString("TrackerID");
                        Msg = jsonObj.getString("Msg");
                    } else {
                        HideLoading();
                    }
                } catch (Exception ex) {
                    ex.getMessage();
                    HideLoading();
                }
                // Check video is open or not?
                Activity activity = getActivity();
                // Once the fragment is detached there is no activity, so the result is dropped and
                // the UI is not changed.
                if (activity == null) return;
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        // If the request threw or returned null, Code is 0 and Msg empty.
                        if (Code != 1)// Error
                        {
                            Toast.makeText(getActivity(), Msg, Toast.LENGTH_LONG).show();
                            HideLoading();
                        } else {
                            // On success Msg also works as a state flag: the exact text
                            // video_is_open means the stream is already running, and any other
                            // text starts the command poll.
                            if (Msg.equals("video_is_open"))// Video is open
                            {
                                // Play video right now
                                Log.e("RequestStreamVideo", "video is open");
                                PlayVideo(Url_Video);
                            } else // Video is not open
                            {
                                // Need to send a command to open video
                                // After sending command, check it to know, command is sent or not
                                // After command is sent --> check if url is existed or not
                                Log.e("RequestStreamVideo", "video is not open, send command");
                                CheckCommandTimer();
                            }
                        }
                    }
                });
            }
        });
    }
    /**
     * Replaces any running timer with one that calls CheckCommandStatus at once and then every
     * 2000 ms; each tick queues its own background request.
     */
    private void CheckCommandTimer() {
        try {
            // Remove Current Timer
            // Reset Timer
            if (myTimer != null) {
                // cancel stops future ticks, purge removes the cancelled tasks from the timer
                // queue, and clearing the field means a later RemoveTimer finds nothing to stop.
                myTimer.cancel();
                myTimer.purge();
                myTimer = null;
            }
            // Recreate the new Timer
            myTimer = new Timer();
            myTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    CheckCommandStatus();
                }
            }, 0, 2000);
        } catch (Exception ex) {

        }
    }
    /**
     * Uses the same replacement pattern to call CheckVideoExists at once and then every 1000 ms;
     * it is started only after the command reports status 4.
     */
    private void CheckVideoExistsTimer() {
        try {
            // Remove Current Timer
            // Reset Timer
            if (myTimer != null) {
                myTimer.cancel();
                myTimer.purge();
                myTimer = null;
            }
            // Recreate the new Timer
            myTimer = new Timer();
            myTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    CheckVideoExists();
                }
            }, 0, 1000);
        } catch (Exception ex) {

        }
    }
    /**
     * Asks for the status of the open-video command using the TrackerID_Cam and SerialNumber from
     * the last stream reply, stores the reply in shared fields, and judges it on the UI thread.
     */
    private void CheckCommandStatus() {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String json = Common.getDataFromInter(Common.GetUrlCheckCommandStatus(TrackerID_Cam, SerialNumber));
                    if (json != null) {
                        JSONObject jsonObj = new JSONObject(json);
                        command_status = jsonObj.getInt("Status");
                        command_msg = jsonObj.getString("Result");
                    } else {
                        // A null reply or any exception stops polling and closes the spinner.
                        RemoveTimer();
                        HideLoading();
                        Log.e("CheckCommandStatus", "JSON NULL");
                    }
                } catch (Exception ex) {
                    RemoveTimer();
                    HideLoading();
                }
                // Process here
                Activity activity = getActivity();
                if (activity == null) return;
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            Log.e("CheckCommandStatus","Comamnd msg:"+command_msg);
                            // Status 0 or 2 ends the flow and shows the server's Result text;
                            // status 4 moves on; any other status leaves the timer running so the
                            // next tick asks again.
                            if (command_status == 0 || command_status == 2)// Failed
                            {
                                // Remove Current Timer
                                RemoveTimer();
                                HideLoading();
                                Toast.makeText(getActivity(), command_msg, Toast.LENGTH_LONG).show();
                            } else if (command_status == 4)// Successful
                            {
                                // Remove Current Timer
                                RemoveTimer();
                                Common.isLiveOrPlayback = 0;
                                // The flag and the start time are reset so the existence poll
                                // starts from false with a new 30-second window.
                                video_exists = false;
                                date_cur = new Date();
                                // Now, check Url is existed or not every 1s
                                CheckVideoExistsTimer();
                            }
                        } catch (Exception ex) {
                            RemoveTimer();
                            HideLoading();
                        }
                    }
                });

            }
        });
    }
    /**
     * Probes Url_Video with a HEAD request each tick. Only status 200 sets video_exists; other
     * codes leave it false for the next tick, and a malformed address or network error stops the
     * poll.
     */
    private void CheckVideoExists() {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    URL url = new URL(Url_Video);
                    HttpURLConnection huc = (HttpURLConnection) url.openConnection();
                    huc.setRequestMethod("HEAD");
                    int responseCode = huc.getResponseCode();
                    // The connection is closed before the code is checked, because only the status
                    // line is needed.
                    huc.disconnect();
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        video_exists = true;
                    }
                } catch (Exception ex) {
                    RemoveTimer();
                    HideLoading();
                }
                // Process here
                Activity activity = getActivity();
                if (activity == null) return;
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            if (video_exists)// Exists
                            {
                                // Remove Current Timer
                                Log.e("CheckExistUrl", "Found url");
                                RemoveTimer();
                                // Open this url right now
                                PlayVideo(Url_Video);
                            } else// Not exists yet
                            {
                                // Check 30s from date_cur
                                Date date_future = new Date();
                                // Example: if date_cur is at 0 ms and this tick runs at 30500 ms,
                                // integer division gives 30 seconds and the poll times out; at
                                // 29999 ms it gives 29 and polling goes on. With one-second ticks
                                // that is about 31 probes.
                                long diffInMillisec = date_future.getTime() - date_cur.getTime();
                                long diffInSec = diffInMillisec / 1000;
                                Log.e("CheckExistUrl", "Seconds:"+diffInSec);
                                if (diffInSec >= 30)// time out
                                {
                                    Log.e("CheckExistUrl", "Not found url --> exists");
                                    // Remove timer
                                    RemoveTimer();
                                    HideLoading();
                                    Toast.makeText(getActivity(), R.string.camera_not_displayvideo, Toast.LENGTH_LONG).show();
                                }
                            }
                        } catch (Exception ex) {
                            RemoveTimer();
                            HideLoading();
                        }
                    }
                });

            }
        });
    }
    /**
     * Does nothing when no timer is set, so every stage and onDestroy can call it without checking
     * first.
     */
    private void RemoveTimer() {
        try {
            if (myTimer != null) {
                myTimer.cancel();
                myTimer.purge();
                myTimer = null;
            }
        } catch (Exception ex) {

        }
    }
    //endregion
    //region ZOOM_IMAGE
    public void viewTransformation(View view, MotionEvent event) {
        // Masking the action drops the pointer-index bits, so second-finger events match
        // ACTION_POINTER_DOWN and ACTION_POINTER_UP.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // Example: a view at x 100 and a finger at raw x 150 give an offset of -50; when
                // the finger moves to 200, the view goes to 150 and keeps the same grab point.
                xCoOrdinate = view.getX() - event.getRawX();
                yCoOrdinate = view.getY() - event.getRawY();
                start.set(event.getX(), event.getY());
                isOutSide = false;
                mode = DRAG;
                lastEvent = null;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // Zoom starts only when the fingers are more than 10 px apart, which keeps the
                // later ratio away from a tiny base distance.
                oldDist = spacing(event);
                if (oldDist > 10f) {
                    midPoint(mid, event);
                    mode = ZOOM;
                }

                // Records where both fingers were when the second one touched down.
                lastEvent = new float[4];
                lastEvent[0] = event.getX(0);
                lastEvent[1] = event.getX(1);
                lastEvent[2] = event.getY(0);
                lastEvent[3] = event.getY(1);
                break;
            case MotionEvent.ACTION_UP:
                isZoomAndRotate = false;
                if (mode == DRAG) {
                    float x = event.getX();
                    float y = event.getY();
                }
            case MotionEvent.ACTION_OUTSIDE:
                isOutSide = true;
                mode = NONE;
                lastEvent = null;
            case MotionEvent.ACTION_POINTER_UP:
                mode = NONE;
                lastEvent = null;
                break;
            case MotionEvent.ACTION_MOVE:
                // Moves are ignored after ACTION_OUTSIDE until the next ACTION_DOWN clears
                // isOutSide.
                if (!isOutSide) {
                    if (mode == DRAG) {
                        isZoomAndRotate = false;
                        // A duration of 0 makes the animation an immediate position change.
                        view.animate().x(event.getRawX() + xCoOrdinate).y(event.getRawY() + yCoOrdinate).setDuration(0).start();
                    }
                    if (mode == ZOOM && event.getPointerCount() == 2) {
                        float newDist = spacing(event);
                        if (newDist > 10f) {
                            // Multiplies the current scale by the ratio of the current spacing to
                            // the spacing at the second finger's down. Example: 100 px at the
                            // start, 150 px now and a current scale of 1 give 1.5.
                            float scale = (newDist / oldDist) * view.getScaleX();
                            view.setScaleX(scale);
                            view.setScaleY(scale);
                        }

                    }
                }
                break;
        }
    }
    private float rotation(MotionEvent event) {
        double delta_x = (event.getX(0) - event.getX(1));
        double delta_y = (event.getY(0) - event.getY(1));
        double radians = Math.atan2(delta_y, delta_x);
        return (float) Math.toDegrees(radians);
    }
    // Determine the space between the first two fingers
    private float spacing(MotionEvent event) {
        // Distance between pointers 0 and 1, cut to whole pixels; fingers 3 px and 4 px apart on
        // the two axes give 5.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (int) Math.sqrt(x * x + y * y);
    }
    // Calculate the mid point of the first two fingers
    private void midPoint(PointF point, MotionEvent event) {
        // Example: pointers at (0,0) and (100,40) give a midpoint of (50,20).
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }
    //endregion
    private void ShowLoading()
    {
        // Each request makes a new dialog and replaces the field; because it is cancelable, the
        // back key closes it, but the request and the timers keep going.
        progressBar = new ProgressDialog(getActivity());
        progressBar.setCancelable(true);
        progressBar.setMessage("\u0110ang ta\u0309i video...");
        progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressBar.show();
    }
    private void HideLoading()
    {
        // The null and isShowing checks let every failure path call this, even more than once or
        // before any dialog exists.
        if (progressBar != null && progressBar.isShowing()) {
            progressBar.dismiss();
        }
    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }
    @Override
    public void onResume() {
        super.onResume();
        try{
            // The null check covers a resume without a created view; otherwise playback starts on
            // every return to the foreground, whether or not a stream was set.
            if(videoView!=null)
            {
                videoView.start();
            }
        }catch(Exception ex)
        {

        }
    }
    @Override
    public void onDetach() {
        super.onDetach();
    }
    @Override
    public void onPause() {
        super.onPause();
    }
    @Override
    public void onStop() {
        super.onStop();
        Log.e("CameraND10_Live", "Thoat chuc namg xem truc tuyen");
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Stops any running poll so timer ticks do not keep firing requests after the fragment
            // is destroyed, and closes the spinner.
            RemoveTimer();
            HideLoading();
        } catch (Exception ex) {

        }
    }

}
