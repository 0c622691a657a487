/*
 * Loads the user's notification types from the server, shows each in a list with an on/off state,
 * and sends the chosen IDs back when Save is tapped. onViewCreated wires the Save button and
 * starts LoadNotificationType behind a spinner. Its onPostExecute parses the JSON into
 * lsNotificationType and attaches or refreshes the adapter. Row taps and switch taps flip the Use
 * flag in that shared list, which UpdateSetting later reads. UpdateSetting builds the ID string on
 * the UI thread, calls the server on a background thread, and posts the result toast back through
 * the activity.
 */
package gps.toanthangtracking;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import gps.toanthangtracking.Adapter.NotificationType_Adapter;
import gps.toanthangtracking.Entity.NotificationType_Entity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Setting extends Fragment {

    /**
     * Spinner created by ShowLoading and dismissed by HideLoading; each ShowLoading call replaces
     * it with a new dialog.
     */
    ProgressDialog progressBar;
    NotificationType_Adapter adapter;
    /**
     * Stays null until a load parses a response. Each load replaces it with a new list. Both click
     * listeners change it, and UpdateSetting reads it.
     */
    private ArrayList<NotificationType_Entity> lsNotificationType = null;
    private boolean loader = false;
    /**
     * Written by the background save runnable and read by the UI-thread runnable. It is reset to
     * "FAIL" before each save, so a null reply or a parse failure reports an error.
     */
    private String status = "FAIL";
    /**
     * Comma-separated IDs of the selected types, such as "2,9", built by UpdateSetting and read
     * inside its background runnable.
     */
    private String NotificationIDs = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Stores the container's context in shared state; the adapter and the toasts here use it
        // later.
        Common.thisContext = container.getContext();
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_setting, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Common.framelayout_current = "setting";
        Common.viewCurrent = getView();
        Button btnSave = view.findViewById(R.id.btnsave_setting);
        btnSave.setOnClickListener(save_click);
        // The list reloads every time the view is created, including when returning to this
        // screen.
        LoadSettingInfor();
    }

    private View.OnClickListener save_click = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            UpdateSetting();
        }
    };

    /**
     * Handed to the adapter for the row switches. The tapped view's tag must be an Integer row
     * index, because getTag() is cast to Integer; the Use flag of that row is flipped.
     */
    private View.OnClickListener switch_click = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int idx = (Integer) view.getTag();
            if(lsNotificationType.size() > 0){
                lsNotificationType.get(idx).setUse(!lsNotificationType.get(idx).isUse());
            }
        }
    };

    /**
     * The spinner is shown before the task starts, and the catch hides it again if starting the
     * task throws.
     */
    private void LoadSettingInfor() {
        try {
            ShowLoading();
            new LoadNotificationType().execute(Common.GetUrlNotificationType());
        } catch (Exception ex) {
            HideLoading();
        }
    }

    private class LoadNotificationType extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(String... params) {
            String strURL = params[0];
            return Common.getDataFromInter(strURL);
        }

        /**
         * Runs on the UI thread with the raw response text. An empty string shows the error toast
         * instead of parsing.
         */
        protected void onPostExecute(String s) {
            // The user may have left the screen while the list loaded.
            if (getView() == null) {
                HideLoading();
                return;
            }
            if (s.length() > 0) {
                try {
                    JSONArray arrNotification = new JSONArray(s);
                    // A fresh list is made on each load, so earlier entries are replaced rather
                    // than appended.
                    lsNotificationType = new ArrayList<NotificationType_Entity>();
                    if (arrNotification.length() > 0) {
                        // Only the first object is checked for a status. For example,
                        // [{"Status":"FAIL","Msg":"m"}] shows "m" and leaves the list empty, while
                        // an array of plain items fills it.
                        if (CheckValid(arrNotification.getJSONObject(0))) {
                            for (int i = 0; i < arrNotification.length(); i++) {
                                JSONObject jsonObj = arrNotification.getJSONObject(i);
                                NotificationType_Entity notificationType = new NotificationType_Entity();
                                notificationType.setID(jsonObj.getInt("ID"));
                                notificationType.setNotificationType(jsonObj.getString("NotificationType"));
                                notificationType.setActive(jsonObj.getBoolean("Active"));
                                notificationType.setUserID(jsonObj.getInt("UserID"));
                                notificationType.setUse(jsonObj.getBoolean("Use"));
                                lsNotificationType.add(notificationType);
                            }
                        }
                    }
                    ListView lvNotificationType = getView().findViewById(R.id.lvNotificationType);
                    // A list view without an adapter (the first load, or a view made again) gets
                    // the adapter and the item listener. Later loads only swap the data, so the
                    // listener is never attached twice.
                    if (lvNotificationType.getAdapter() == null) {
                        adapter = new NotificationType_Adapter(lsNotificationType, Common.thisContext, switch_click);
                        lvNotificationType.setAdapter(adapter);
                        lvNotificationType.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                                // The row is read from the field at click time, so after a reload
                                // it matches the current list. The refresh redraws the row with
                                // its new state.
                                NotificationType_Entity notificationType = lsNotificationType.get(i);
                                notificationType.setUse(!notificationType.isUse());
                                adapter.notifyDataSetChanged();
                            }
                        });
                        loader = true;
                    } else {
                        // The list view already has this fragment's adapter, so only its data is
                        // swapped.
                        adapter.setListData(lsNotificationType);
                    }
                    adapter.notifyDataSetChanged();
                } catch (JSONException ex) {
                    // A malformed response is ignored and the list stays as it was; the spinner is
                    // still hidden below.
                    String str = ex.getMessage();
                }
            } else {
                Common.ShowToast(Common.thisContext, getString(R.string.thongkehanhtrinh_error));
            }

            HideLoading();
        }
    }

    /**
     * Returns false only when the object has a "Status" other than "OK", after showing "Msg" as a
     * toast. If either key is missing, getString throws and the catch keeps true, so ordinary
     * items without these keys pass.
     */
    private boolean CheckValid(JSONObject jsonObj) {
        boolean result = true;
        try {
            String status = jsonObj.getString("Status");
            String msg = jsonObj.getString("Msg");
            if (!status.equals("OK")) {
                Toast.makeText(Common.thisContext, msg, Toast.LENGTH_LONG).show();
                result = false;
            }
        } catch (Exception ex) {
        }
        return result;
    }

    /**
     * With IDs 2, 5 and 9 where only 2 and 9 are in use, the loop builds "2,9," and the trailing
     * comma is cut to give "2,9". If none are selected, an empty string is sent.
     */
    private void UpdateSetting() {
        try {
            NotificationIDs = "";
            if(lsNotificationType.size() > 0){
                for(int i=0; i<=lsNotificationType.size()-1; i++){
                    if(lsNotificationType.get(i).isUse()){
                        NotificationIDs = NotificationIDs + lsNotificationType.get(i).getID() + ",";
                    }
                }
            }
            if(NotificationIDs.length() > 0){
                NotificationIDs = NotificationIDs.substring(0, NotificationIDs.length() - 1);
            }
            status = "FAIL";
            // The network call runs on AsyncTask's shared executor so it does not block the UI
            // thread.
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        String result = Common.getDataFromInter(Common.GetUrlSettingSave(NotificationIDs));

                        // A null reply leaves status at "FAIL", so the error toast is shown.
                        if(result != null){
                            JSONObject jsonObj = new JSONObject(result);
                            status = jsonObj.getString("Status");
                        }

                    } catch (Exception ex) {
                    }

                    // Toasts must be shown on the UI thread, so the result is posted back from the
                    // background runnable, unless the user has left the screen.
                    final Activity activity = getActivity();
                    if (activity == null) return;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(status.equals("OK")){
                                Toast.makeText(activity, R.string.setting_save_sucsess, Toast.LENGTH_LONG).show();
                            }else{
                                Toast.makeText(activity, R.string.setting_save_error, Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                }
            });
        } catch (Exception ex) {
            // Reached only if preparing or starting the background work throws.
            Toast.makeText(getContext(), R.string.setting_save_error, Toast.LENGTH_LONG).show();
        }
    }

    private void ShowLoading() {
        progressBar = new ProgressDialog(getActivity());
        // Cancelable, so the user can dismiss the spinner with Back while the request continues.
        progressBar.setCancelable(true);
        progressBar.setMessage("Loading ...");
        progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressBar.show();
    }

    /**
     * The null check covers being called before any spinner was ever created.
     */
    private void HideLoading() {
        if (progressBar != null) {
            if (progressBar.isShowing()) {
                progressBar.dismiss();
            }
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
    }
}
