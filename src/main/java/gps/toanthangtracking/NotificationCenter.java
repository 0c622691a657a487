/*
 * Shows the user's stored notifications for a date range in a list. When the view is created it
 * wires the date pickers and the search button, runs one search with the current fields and
 * removes the app's notifications from the status bar. SearchData builds the range, refuses spans
 * over seven days and starts LoadNotification, which downloads JSON off the main thread, checks
 * the first record for access errors and fills or refreshes the list adapter. A progress dialog is
 * shown before each search and dismissed when the load finishes or is refused.
 */
package gps.toanthangtracking;

import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import gps.toanthangtracking.Adapter.NotificationCenter_Adapter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationCenter  extends Fragment {
    NotificationCenter_Adapter adapter;
    private ArrayList<gps.toanthangtracking.Entity.NotificationCenter> lsNotification = null;
    ProgressDialog progressBar;
    /**
     * False until the first adapter is attached. Later loads on the same list view reuse that
     * adapter with new data.
     */
    private boolean loader = false;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState) {
        // The container's context is stored in Common.thisContext, and the toasts, date pickers
        // and adapter in this fragment use it.
        Common.thisContext = container.getContext();
        return inflater.inflate(R.layout.fragment_notification, container, false);
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        //Set event for from date
        TextView tvfromdate = view.findViewById(R.id.tvfromdate_notification);
        tvfromdate.setOnClickListener(fromdate_click);
        //Set event for to date
        TextView tvtodate = view.findViewById(R.id.tvtodate_notification);
        tvtodate.setOnClickListener(todate_click);
        //Set event for  find
        Button btnFind = view.findViewById(R.id.btnfind_notification);
        btnFind.setOnClickListener(search_click);

        // SearchData reads the date views through getView(), so it must run here, after the view
        // exists.
        SearchData();

        hideNotification();
    }
    private void hideNotification() {
        try {
            // cancelAll removes every notification this app has posted, whatever its id.
            NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancelAll();
        } catch (Exception ex) {
        }
    }
    private void SearchData() {
        try {
            ShowLoading();
            View view = getView();
            TextView tvfromdate = view.findViewById(R.id.tvfromdate_notification);
            TextView tvtodate = view.findViewById(R.id.tvtodate_notification);
            String fromdate = tvfromdate.getText().toString();
            // Dates shown in the views are converted by Common.ConvertDateBack and widened to
            // whole days: the start gets 00:00:00 and the end 23:59:59. An empty field stays empty
            // and is passed to the URL builder as it is.
            if (fromdate.length() > 0) {
                fromdate = Common.ConvertDateBack(fromdate) + " 00:00:00";
            }
            String todate = tvtodate.getText().toString();
            if (todate.length() > 0) {
                todate = Common.ConvertDateBack(todate) + " 23:59:59";
            }
            //Get total day from -> to
            int totalday = 0;

            // The span is measured only when both ends are set; with either one empty, totalday
            // stays 0 and the request goes ahead.
            if (fromdate.length() > 0 && todate.length() > 0) {
                totalday = Common.GetDaysBetweenTwoDateStr(fromdate, todate);
            }

            // Example: a span for which GetDaysBetweenTwoDateStr returns 8 shows the
            // notification_day_over toast and closes the dialog; 7 or less starts the download.
            if (totalday <= 7) {
                //Get notifications
                new LoadNotification().execute(Common.GetUrlNotificationCenter(fromdate, todate));
            } else {
                Toast.makeText(Common.thisContext, getString(R.string.notification_day_over), Toast.LENGTH_LONG).show();
                HideLoading();
            }
        } catch (Exception ex) {
            String error = ex.getMessage();
        }
    }
    /**
     * Returns true only when Auth is "OK", ResultAccess is 1 and NoData is not 1; each other case
     * shows the status message as a toast and returns false. If a field is missing, the exception
     * is swallowed before any toast and true is returned.
     */
    private boolean CheckValid(JSONObject jsonObj) {
        boolean val = true;
        try {
            String Auth = jsonObj.getString("Auth");
            String msg = jsonObj.getString("status");
            int ResultAccess = jsonObj.getInt("ResultAccess");
            int NoData = jsonObj.getInt("NoData");

            if (Auth.equals("OK")) {
                if (ResultAccess == 1) {
                    if (NoData == 1) {
                        Toast.makeText(Common.thisContext, msg, Toast.LENGTH_LONG).show();
                        val = false;
                    }
                } else {
                    Toast.makeText(Common.thisContext, msg, Toast.LENGTH_LONG).show();
                    val = false;
                }
            } else {
                Toast.makeText(Common.thisContext, msg, Toast.LENGTH_LONG).show();
                val = false;
            }
        } catch (Exception ex) {
        }
        return val;
    }
    /**
     * Downloads the notification list on a background thread and binds it to the list view on the
     * UI thread.
     */
    private class LoadNotification extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
        }
        @Override
        protected String doInBackground(String... params) {
            String strURL = params[0];
            return Common.getDataFromInter(strURL);
        }
        @Override
        protected void onPostExecute(String result) {
            // The user may have left the screen while the list was loading.
            if (getView() == null) {
                HideLoading();
                return;
            }
            // An empty response is treated as a load error and shows a toast, leaving the list as
            // it was.
            if (result.length() > 0) {
                try {
                    JSONArray arrNotification = new JSONArray(result);
                    gps.toanthangtracking.Entity.NotificationCenter Notification;
                    lsNotification = new ArrayList<gps.toanthangtracking.Entity.NotificationCenter>();
                    // The first record carries the status fields checked by CheckValid and is also
                    // parsed as a notification, like every later record. When the array is empty
                    // or the check fails, the new list stays empty and is still bound below,
                    // clearing earlier results.
                    if (arrNotification.length() > 0) {
                        //Check valid
                        if (CheckValid(arrNotification.getJSONObject(0)) == true) {
                            for (int i = 0; i < arrNotification.length(); i++) {
                                JSONObject jsonObj = arrNotification.getJSONObject(i);

                                Notification = new gps.toanthangtracking.Entity.NotificationCenter();
                                Notification.setId(jsonObj.getInt("Id"));
                                Notification.setUserID(jsonObj.getInt("UserID"));
                                Notification.setNotificationType(jsonObj.getInt("NotificationType"));
                                Notification.setTitle(jsonObj.getString("Title"));
                                Notification.setBody(jsonObj.getString("Body"));
                                Notification.setContent(jsonObj.getString("Content"));
                                Notification.setSend_Successfully(jsonObj.getInt("Send_Successfully"));
                                Notification.setCreateDate(jsonObj.getString("CreateDate"));
                                Notification.setRead(jsonObj.getInt("Read"));
                                lsNotification.add(Notification);
                            }
                        }
                    }

                    ListView lvNotification = getView().findViewById(R.id.lvNotificationCenter);
                    // The adapter is created once per list view; later searches give it the new
                    // list through setListData before notifyDataSetChanged redraws the rows.
                    if (lvNotification.getAdapter() == null) {
                        adapter = new NotificationCenter_Adapter(lsNotification, Common.thisContext);
                        lvNotification.setAdapter(adapter);
                        loader = true;
                    } else adapter.setListData(lsNotification);
                    adapter.notifyDataSetChanged();
                } catch (JSONException e) {
                    e.getMessage();
                }
            } else {
                Common.ShowToast(Common.thisContext, getString(R.string.thongkehanhtrinh_error));
            }
            HideLoading();
        }
    }
    /**
     * A new cancelable dialog is created on each call and stored in progressBar, so HideLoading
     * dismisses only the latest one.
     */
    private void ShowLoading() {
        progressBar = new ProgressDialog(getActivity());
        progressBar.setCancelable(true);
        progressBar.setMessage("Loading ...");
        progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressBar.show();
    }
    private void HideLoading() {
        if (progressBar != null && progressBar.isShowing()) progressBar.dismiss();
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
    }
    private View.OnClickListener fromdate_click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The listener is set on the date view itself, and findViewById on a view returns that
            // view when its id matches, so tvfromdate here is the clicked view.
            TextView tvfromdate = v.findViewById(R.id.tvfromdate_notification);
            Common.showDatePickerDialog(Common.thisContext, tvfromdate);
        }
    };
    private View.OnClickListener todate_click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            TextView tvtodate = v.findViewById(R.id.tvtodate_notification);
            Common.showDatePickerDialog(Common.thisContext, tvtodate);
        }
    };
    //Search click
    private View.OnClickListener search_click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SearchData();
        }
    };
}
