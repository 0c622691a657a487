/*
 * Lets the user pick a date and time range, ask a camera tracker (through a server) for its
 * recorded files, select up to five of them to play back, or download one. Every action goes
 * through SendCommand, which posts a command keyed by the current type (0 list, 1 play, 2
 * download) and filenames. If the reply code is 1, a 2-second timer polls the command status by
 * TrackerID_Cam and SerialNumber. When the status is 4, the fragment either loads the file list,
 * probes the video URL every second for up to 40 seconds before opening the fullscreen player, or
 * hands the returned file URL to a download task. These fields are shared between background
 * threads and UI callbacks, and myTimer holds the one poller at a time: each new timer and
 * RemoveTimer cancel the previous one.
 */
package gps.toanthangtracking;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import gps.toanthangtracking.Adapter.PlaybackAdapter;
import gps.toanthangtracking.Entity.FileList;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CameraND10_PlayBack extends Fragment {

    private int VehID = 0;
    private String Cph = "";
    /**
     * Reply code of the last posted command; only 1 starts status polling, and any other value
     * shows Msg as a toast.
     */
    private int Code = 0;
    /**
     * Serial number from the command reply, used together with TrackerID_Cam to poll that
     * command's status.
     */
    private int SerialNumber = 0;
    /**
     * Playback URL from the command reply; CheckVideoExists probes it and it is copied to
     * Common.Video_Url once it answers.
     */
    private String Url_Video = "";
    private String Msg = "";
    /**
     * Download URL from a status reply, read only when type is 2; empty keeps polling, and
     * "not_found" ends the download with a toast.
     */
    private String Url_file = "";
    /**
     * Status from the last poll, reset to -1 before each request; 0 and 2 end the command with an
     * error toast, 4 finishes it, and other values keep polling.
     */
    private int command_status = -1;
    private String command_msg = "";
    /**
     * Tracker id from the command reply, used both for status polling and for the file list
     * request.
     */
    private String TrackerID_Cam = "";

    /**
     * The single active poller, either command status or video probe; it is null when nothing is
     * polling, and CheckVideoExists relies on that.
     */
    private Timer myTimer;
    /**
     * The dialog from the most recent ShowLoading; HideLoading dismisses only this one, and
     * DownloadFile passes it on to the download task.
     */
    ProgressDialog progressBar;
    /**
     * Null until the first file list loads, then replaced on each load; the list rows' checked
     * flags select the files to play.
     */
    ArrayList<FileList> lsFileList = null;
    private PlaybackAdapter playbackAdapter;
    private boolean loader = false;
    /**
     * Selects the command: 0 file list, 1 playback, 2 download; the status handler reads it when
     * replies arrive, so the value set when the command was sent must stay until polling ends.
     */
    private int type = 0;
    /**
     * Empty for a list request, comma-joined names for playback, and a single name from the row
     * tag for a download.
     */
    private String filenames = "";
    Button btnplayback;
    /**
     * Set by a successful HEAD probe; cleared before each new probe run.
     */
    private boolean video_exists = false;
    TabLayout tabLayout;
    ViewPager viewPager;
    /**
     * Start of the current video probe run, used for its 40-second limit.
     */
    private Date date_cur = new Date();
    File apkStorage;
    private static final int REQUEST_ID_WRITE_PERMISSION = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Common.thisContext is what the click listeners use for toasts and pickers, so it is set
        // from the container before any listener can run.
        Common.thisContext = container.getContext();

        // create view,gán view cho fragment bằng layout
        View rootView = inflater.inflate(R.layout.fragment_camera_playback, container, false);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextView tvfromdate_playback = view.findViewById(R.id.tvfromdate_camera_playback);
        tvfromdate_playback.setOnClickListener(fromdate_click);
        TextView tvfromtime_playback = view.findViewById(R.id.tvfromtime_camera_playback);
        tvfromtime_playback.setOnClickListener(fromtime_click);
        TextView tvtodate_playback = view.findViewById(R.id.tvtodate_camera_playback);
        tvtodate_playback.setOnClickListener(todate_click);
        TextView tvtotime_playback = view.findViewById(R.id.tvtotime_camera_playback);
        tvtotime_playback.setOnClickListener(totime_click);

        // Default range covers the current day from 00:00 to 23:59.
        tvfromtime_playback.setText("00:00");
        tvfromdate_playback.setText(Common.GetDateCurrent("dd/MM/yyyy"));
        tvtodate_playback.setText(Common.GetDateCurrent("dd/MM/yyyy"));
        tvtotime_playback.setText("23:59");

        Button btnImage = view.findViewById(R.id.btn_playback_find);
        btnImage.setOnClickListener(find_click);

        btnplayback = view.findViewById(R.id.btn_playback);
        btnplayback.setOnClickListener(playback_click);
        // Hidden until a file list yields at least one file.
        btnplayback.setVisibility(View.INVISIBLE);

        Common.DismissPopupWindow();
    }

    private View.OnClickListener fromdate_click = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The view passed to onClick is the clicked text view itself, and findViewById on a
            // view returns that view when the id matches.
            TextView tvfromdate = view.findViewById(R.id.tvfromdate_camera_playback);
            Common.showDatePickerDialog(Common.thisContext, tvfromdate);
        }
    };

    private View.OnClickListener fromtime_click = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            TextView tvfromtime = view.findViewById(R.id.tvfromtime_camera_playback);
            Common.showTimePickerDialog(Common.thisContext, tvfromtime);
        }
    };

    private View.OnClickListener todate_click = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            TextView tvtodate = view.findViewById(R.id.tvtodate_camera_playback);
            Common.showDatePickerDialog(Common.thisContext, tvtodate);
        }
    };

    private View.OnClickListener totime_click = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            TextView tvtotime = view.findViewById(R.id.tvtotime_camera_playback);
            Common.showTimePickerDialog(Common.thisContext, tvtotime);
        }
    };

    private View.OnClickListener find_click = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // A VehID of 0 means no vehicle is selected, so no command is sent.
            if(Common.VehID==0){
                Common.ShowToast(Common.thisContext, getString(R.string.review_cph_empty));
            }
            else{
                // Type 0 with no file names asks the tracker for its file list.
                type = 0;filenames = "";
                SendCommand();
            }
        }
    };

    private View.OnClickListener playback_click = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Clears the earlier selection and URL so a previous run's values don't carry into
            // this command.
            type = 1; filenames = "";Url_Video="";

            if(Common.VehID==0){
                Common.ShowToast(Common.thisContext, getString(R.string.review_cph_empty));
            }
            else {
                int count = 0;
                if(lsFileList.size()>0){
                    //Lay danh sach file dc chon
                    for(int i=lsFileList.size()-1;i>=0;i--){
                        if (lsFileList.get(i).checked) {
                            filenames += lsFileList.get(i).Filename + ",";
                            count++;
                        }
                    }

                    if(count>0){
                        //Chi play dc toi da 5 file
                        if (count <= 5) {
                            // Drops the trailing comma, turning "C,A," into "C,A".
                            filenames = filenames.substring(0, filenames.length() - 1);
                            SendCommand();
                        }
                        else
                            Toast.makeText(Common.thisContext, R.string.camera_playback_max_file_selected,Toast.LENGTH_LONG).show();
                    }
                    else{
                        Toast.makeText(Common.thisContext, R.string.camera_playback_notselected,Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(Common.thisContext, R.string.camera_filelist_empty,Toast.LENGTH_LONG).show();
                }
            }
        }
    };

    private View.OnClickListener download_click = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The clicked row's tag holds the file name; an empty tag does nothing, and otherwise
            // the write permission check runs before the command is sent.
            filenames = (String) view.getTag();
            type = 2;Url_file="";
            if(filenames.length()>0){
                askPermissionWriteFile();
            }
        }
    };

    /**
     * Shows a loading dialog for the current type, then on a background thread posts the command
     * built from type and filenames and stores the reply fields. Back on the UI thread, a code of
     * 1 starts CheckCommandTimer; any other code shows Msg and hides the dialog. A reply missing
     * one of the read keys throws, so Code stays 0 and the command is treated as rejected.
     */
    private void SendCommand() {
        try {
            if(type==0)
                //Hien thi loading
                ShowLoading("\u0110ang l\u00e2\u0301y danh sa\u0301ch file...");
            else if(type==1)
                ShowLoading("\u0110ang ta\u0309i video...");
            else if(type==2)
                ShowLoading("\u0110ang ta\u0309i file...");

            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    // Reset first, so a request that throws or returns null leaves no earlier reply.
                    Code = 0;
                    Msg = "";
                    try {
                        //Gui command
                        String json = Common.getDataFromInter(Common.GetUrl_RequestCommandPlayback(type, filenames));

                        // A null reply leaves Code at 0, so the UI step below shows the empty Msg
                        // and no polling starts.
                        if (json != null) {
                            JSONObject jsonObj = new JSONObject(json);
                            Code = jsonObj.getInt("Code");
                            SerialNumber = jsonObj.getInt("SerialNumber");
                            TrackerID_Cam = jsonObj.getString("TrackerID");
                            Url_Video = jsonObj.getString("Url");
                            Msg = jsonObj.getString("Msg");
                        }
                        else
                            HideLoading();
                    }
                    catch (Exception ex) {
                        ex.getMessage();
                        HideLoading();
                    }

                    // Once the fragment is detached there is no activity to post to, so neither
                    // polling nor a toast follows.
                    Activity activity = getActivity();
                    if (activity == null) return;
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            if (Code == 1) {
                                Log.e("RequestFileList","Kiem tra trang thai lenh getfilelist");
                                //Kiem tra trang thai lenh
                                CheckCommandTimer();
                            } else {
                                Toast.makeText(getActivity(),Msg, Toast.LENGTH_LONG).show();
                                HideLoading();
                            }
                        }
                    });
                }
            });
        } catch (Exception ex) {
            HideLoading();
        }
    }

    /**
     * Cancels any earlier timer, then runs CheckCommandStatus at once and every 2000 ms. Each tick
     * starts its own background request, so a slow reply does not delay the next tick.
     */
    private void CheckCommandTimer() {
        try {
            if (myTimer != null) {
                myTimer.cancel();
                myTimer.purge();
                myTimer = null;
            }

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
     * Same replacement pattern as CheckCommandTimer, but it probes the video URL every 1000 ms.
     */
    private void CheckVideoExistsTimer() {
        try {
            if (myTimer != null) {
                myTimer.cancel();
                myTimer.purge();
                myTimer = null;
            }

            myTimer = new Timer();
            myTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    CheckVideoExists();
                }
            }, 0, 1000);// 1s

        } catch (Exception ex) {

        }

    }

    /**
     * Polls the status of the command identified by TrackerID_Cam and SerialNumber, then decides
     * on the UI thread: stop with an error, finish by type, or leave the timer running for the
     * next tick. A null reply or a parse failure stops the timer and hides the dialog;
     * command_status stays -1, so the UI step changes nothing.
     */
    private void CheckCommandStatus() {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                // Reset first, so a request that throws or returns null leaves no earlier status.
                command_status = -1;
                try {
                    String json = Common.getDataFromInter(Common.GetUrlCheckCommandStatus(TrackerID_Cam, SerialNumber));
                    if(json!=null){
                        JSONObject jsonObj = new JSONObject(json);
                        command_status = jsonObj.getInt("Status");
                        command_msg = jsonObj.getString("Result");// Msg = Result
                        if(type==2) //Neu la tai file
                            Url_file = jsonObj.getString("Url");
                    }
                    else {
                        RemoveTimer();
                        HideLoading();
                        Log.e("CheckCommandStatus","JSON NULL");
                    }

                } catch (Exception ex) {
                    //Dung timer, hide loading
                    RemoveTimer();
                    HideLoading();
                }
                Activity activity = getActivity();
                if (activity == null) return;
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                                Log.e("CheckCommandStatus","Comamnd msg:"+command_msg);
                                if(command_status==0 || command_status==2){
                                    //Neu lenh loi, msg loi --> hide loading, dismiss timer
                                    RemoveTimer();
                                    HideLoading();
                                    Toast.makeText(getActivity(),command_msg, Toast.LENGTH_LONG).show();
                                }
                                else if(command_status==4){
                                    //Neu la lay danh sach file
                                    if(type==0){
                                        //dismiss timer, load file list
                                        RemoveTimer();
                                        // The timer is removed before the list is fetched, so the
                                        // loading dialog stays up until LoadFileList finishes.
                                        GetFileList();
                                    }
                                    else if(type==1){
                                        //Dismiss timer, hien thi video
                                        RemoveTimer();
                                        // Marks the next video view as playback before the URL is
                                        // probed.
                                        Common.isLiveOrPlayback = 1;
                                        if(Url_Video.length()>0){
                                            Log.e("CheckCommandStatus","Url_video="+Url_Video);
                                            // Restarts the 40-second window and clears the flag
                                            // from any earlier probe run.
                                            date_cur = new Date();
                                            video_exists = false;
                                            CheckVideoExistsTimer();
                                        }
                                        else{
                                            //Hide loading, msg
                                            HideLoading();
                                            Toast.makeText(getActivity(),R.string.camera_videourl_empty, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                    else if(type==2){
                                        // For a download, status 4 alone is not enough: an empty
                                        // Url_file keeps polling until a reply carries one, and
                                        // "not_found" stops polling and tells the user without
                                        // downloading.
                                        if(Url_file.length()>0){
                                            //Dismiss timer,download file
                                            RemoveTimer();
                                            if(!Url_file.equals("not_found")) {
                                                Log.e("CheckCommandStatus", "file download exists=" + Url_file);
                                                DownloadFile(Url_file);
                                            }
                                            else {
                                                HideLoading();
                                                Toast.makeText(getActivity(),R.string.camera_videourl_empty, Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    }
                                    else{
                                            RemoveTimer();
                                            HideLoading();
                                    }
                                }
                        }
                        catch (Exception ex) {
                            RemoveTimer();
                            HideLoading();
                        }
                    }
                });
            }
        });
    }

    /**
     * Fetches the file list URL in the background and, on the UI thread, parses the JSON array
     * into lsFileList and binds it to the list view with download_click for each row's download
     * action.
     */
    private class LoadFileList extends AsyncTask<String, Void, String>{
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {
            String strURL = params[0];
            return Common.getDataFromInter(strURL);
        }

        @Override
        protected void onPostExecute(String s) {
            // A screen left meanwhile only hides the loading dialog.
            if (getView() == null) {
                HideLoading();
                return;
            }
            // A null or empty reply shows the generic error toast and keeps the previous list on
            // screen.
            if(s != null && s.length()>0){
                try{
                    JSONArray arrFileList = new JSONArray(s);
                    // A fresh list on each load, so earlier checked flags are lost.
                    lsFileList = new ArrayList<>();
                    if (arrFileList.length() > 0){
                        for(int i=0; i<arrFileList.length(); i++){
                            JSONObject jsonObj = arrFileList.getJSONObject(i);
                            String msg = jsonObj.getString("Msg");
                            // A non-empty Msg in any element shows that message and stops parsing;
                            // rows added before it stay in the list, but the playback button is
                            // hidden again.
                            if (msg.length()>0){
                                Toast.makeText(Common.thisContext,msg,Toast.LENGTH_LONG).show();
                                btnplayback.setVisibility(View.INVISIBLE);
                                break;
                            } else {
                                jsonObj.getString("TrackerID");
                                String Filename = jsonObj.getString("Filename");
                                String Filename_display = jsonObj.getString("Filename_display");
                                String Time = jsonObj.getString("Time");
                                int CamID = jsonObj.getInt("CamID");

                                // Every file starts unchecked; tapping a row toggles it.
                                FileList objFileList = new FileList(Filename, Filename_display, Time, CamID, false);
                                lsFileList.add(objFileList);
                                // The button becomes visible as soon as one file is added.
                                btnplayback.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                    else
                        Toast.makeText(Common.thisContext,R.string.camera_filelist_empty,Toast.LENGTH_LONG).show();

                    // The adapter is rebound even for an empty array, which clears the earlier
                    // rows from the view.
                    ListView lvFileList = getView().findViewById(R.id.lvListFile_playback);
                    playbackAdapter = new PlaybackAdapter(lsFileList, getContext(),download_click);
                    lvFileList.setAdapter(playbackAdapter);

                    //Click chon item xem lai tren dialog
                    lvFileList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView parent, View view, int position, long id) {
                            // Toggles the tapped row; playback_click later collects the rows that
                            // are checked.
                            FileList fileList = lsFileList.get(position);
                            fileList.checked = !fileList.checked;
                            playbackAdapter.notifyDataSetChanged();
                        }
                    });
                }
                catch (JSONException e){
                    e.getMessage();
                    Common.ShowToast(Common.thisContext, getString(R.string.thongkehanhtrinh_error));
                }
            }
            else
                Common.ShowToast(Common.thisContext, getString(R.string.thongkehanhtrinh_error));
            // Reached on every path except a detached view, including a JSON failure, so the
            // dialog never outlives the list request.
            HideLoading();
        }
    }

    /**
     * Reads the four range fields and converts each date with Common.ConvertDateBack before adding
     * its time. It requests the list only if Common.GetDaysBetweenTwoDateStr returns at most 1;
     * otherwise it shows a toast. Any exception, including a missing view, only hides the dialog.
     */
    private void GetFileList() {
        try {
            TextView tvfromdate = getView().findViewById(R.id.tvfromdate_camera_playback);
            TextView tvfromtime = getView().findViewById(R.id.tvfromtime_camera_playback);
            TextView tvtodate = getView().findViewById(R.id.tvtodate_camera_playback);
            TextView tvtotime = getView().findViewById(R.id.tvtotime_camera_playback);

            String fromDateTime = tvfromdate.getText().toString();
            fromDateTime = Common.ConvertDateBack(fromDateTime) + " " + tvfromtime.getText().toString();
            String toDateTime = tvtodate.getText().toString();
            toDateTime = Common.ConvertDateBack(toDateTime) + " " + tvtotime.getText().toString();

            int days = Common.GetDaysBetweenTwoDateStr(fromDateTime, toDateTime);
            if (days <= 1) {
                new LoadFileList().execute(Common.GetUrlGetFileList(TrackerID_Cam, fromDateTime, toDateTime));
            } else {
                Toast.makeText(Common.thisContext, getString(R.string.FindData_Than1day),Toast.LENGTH_LONG).show();
                HideLoading();
            }
        } catch (Exception ex) {
            HideLoading();
        }
    }

    //Kiem tra file video da san sang
    private void CheckVideoExists() {
        // Sends a HEAD request to Url_Video and sets video_exists only on HTTP 200; any other code
        // leaves it false for the next one-second tick to retry.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    URL _url = new URL(Url_Video);
                    HttpURLConnection huc = (HttpURLConnection) _url.openConnection();
                    huc.setRequestMethod("HEAD");// requesting only headers, saves time

                    if(huc.getResponseCode() == HttpURLConnection.HTTP_OK)
                        video_exists = true;
                    huc.disconnect();
                } catch (Exception ex) {
                    //Dung timer, hide loading
                    RemoveTimer();
                    HideLoading();
                }

                Activity activity = getActivity();
                if (activity == null) return;
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        // A check queued before the timer was cancelled does nothing.
                        if (myTimer == null) return;
                        try {
                            if(video_exists){
                                //Dismiss timer, hide loading
                                RemoveTimer();
                                HideLoading();
                                Log.e("playback","url="+Url_Video);
                                Common.Video_Url = Url_Video;
                                Intent popup = new Intent(getContext(), VideoFullscreen.class);
                                getActivity().startActivity(popup);
                            }
                            else{
                                //Kiem tra neu qua 40s van ko co url
                                long seconds = (new Date().getTime() - date_cur.getTime())/1000;
                                Log.e("CheckExistUrl", "Seconds:" + seconds);
                                if(seconds>=40){
                                    Log.e("CheckExistUrl","Not found url --> exists");
                                    //Dung timer, hide loading
                                    RemoveTimer();
                                    HideLoading();
                                    Toast.makeText(getActivity(),R.string.camera_not_displayvideo, Toast.LENGTH_LONG).show();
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
     * Cancels and clears myTimer; calling it again with no timer does nothing.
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

    /**
     * Uses the text after the last slash as the file name, for example ".../videos/clip.mp4" gives
     * "clip.mp4", and a URL with no slash gives the whole string. This method leaves the loading
     * dialog showing and passes it to DownloadTask1.
     */
    private void DownloadFile(String url) {
        try {
            int idx = url.lastIndexOf("/");
            String filename = url.substring(idx + 1);
            new DownloadTask1(getContext(), getActivity(), url, filename, progressBar);
        } catch (Exception ex) {
            HideLoading();
        }

    }

    /**
     * With the write permission already granted, sends the download command now; otherwise it
     * requests the permission, and onRequestPermissionsResult sends the command if the permission
     * is granted.
     */
    private void askPermissionWriteFile() {
        int writePermission = ActivityCompat.checkSelfPermission(getContext(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (writePermission != PackageManager.PERMISSION_GRANTED) {
            this.requestPermissions(
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQUEST_ID_WRITE_PERMISSION
            );

            return;
        }
        SendCommand();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_ID_WRITE_PERMISSION: {
                // Note: If request is cancelled, result arrays are empty.
                if (grantResults.length >= 1&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    SendCommand();
                } else {
                    Toast.makeText(getContext(), "Ba\u0323n kh\u00f4ng co\u0301 quy\u00ea\u0300n truy c\u00e2\u0323p b\u00f4\u0323 nh\u01a1\u0301 n\u00ean kh\u00f4ng th\u00ea\u0309 ghi file!",Toast.LENGTH_LONG).show();
                    return;
                }
                break;
            }
        }
    }

    /**
     * Each call creates a new dialog and replaces the reference. Cancelling it with back only
     * closes it; it does not stop a timer or a request in progress.
     */
    private void ShowLoading(String msg) {
        progressBar = new ProgressDialog(getActivity());
        progressBar.setCancelable(true);//you can cancel it by pressing back button
        progressBar.setMessage(msg);
        progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressBar.show();//displays the progress bar
    }

    private void HideLoading() {
        if (progressBar != null) {
            if(progressBar.isShowing())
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
        // Leaving the screen only logs; polling stops in onDestroy.
        try {
            Log.e("playback", "Thoat chuc nang xem lai");
        } catch (Exception ex) {
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Stops any status or video poller when the fragment is destroyed, and closes the
            // loading dialog.
            RemoveTimer();
            HideLoading();
        } catch (Exception ex) {
        }
    }

}
