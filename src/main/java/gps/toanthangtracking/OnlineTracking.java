/*
 * Polls a vehicle-tracking URL every 10 seconds and shows the vehicles in a list, and once per
 * view creation fetches the vehicles whose service has expired. A Timer tick calls getData, which
 * starts a LoadData task; its onPostExecute runs on the main thread, merges the parsed vehicles
 * into lsData by VehID and calls BinDataToView, which builds the adapter once and afterwards only
 * notifies it. The loader and isRunning flags, together with myTimer being null or not, decide
 * whether polling may start, stop or restart across onViewCreated, onResume, onStop and onDestroy.
 * LoadVehicleExpire fills Common.lsVehExp and opens a popup when at least one entry is marked
 * "OK". Tapping a row opens the detail screen through MainActivity, or shows a toast if that
 * vehicle is expired.
 */
package gps.toanthangtracking;

import android.app.ProgressDialog;
import android.content.Context;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import gps.toanthangtracking.Entity.VehicleExpire;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public  class OnlineTracking extends Fragment {
    ListView lvVehicleTracking;

            ProgressDialog progressBar;
    /**
     * Non-null only while polling is scheduled. onResume treats null as "polling stopped". onStop,
     * onDestroy and a failed LoadData cancel and purge it, then set it back to null.
     */
    private Timer myTimer;

     VehicleTracingAdapter adapter;
     ArrayList<VehicleItem> lsData_old;
     /**
      * This same list instance is handed to the adapter, so changes made in place here appear in
      * the list view once notifyDataSetChanged runs. Rows keep the order in which each VehID was
      * first seen.
      */
     ArrayList<VehicleItem> lsData = new ArrayList<>();
     /**
      * Stays false until the first successful bind. While false, TrackingTimer shows the spinner.
      * Once true, onResume is allowed to restart polling. BinDataToView builds the adapter for a
      * list view that has none yet, and otherwise only notifies it.
      */
     private boolean loader = false;
     /**
      * Gates both getData and the fetch in LoadData. It is cleared by onStop, onDestroy, a null
      * response or unparsable JSON. Only onViewCreated and onResume set it back to true.
      */
     private boolean isRunning = true;

     Handler handler = new Handler();
     AtomicBoolean atomic = null;

    /**
     * The section number is stored in the fragment arguments under the key "Para".
     */
    public static OnlineTracking newInstance(int sectionNumber) {

        OnlineTracking frg = new OnlineTracking();
        Bundle args = new Bundle();
        args.putInt("Para", sectionNumber);
        frg.setArguments(args);
        return frg;

    }

    @Override
    public void onAttach(Context context){
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call onPrepareOptionsMenu is not invoked for this fragment.
        this.setHasOptionsMenu(true);
    }
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Hide/Show menu item
        menu.findItem(R.id.action_back).setVisible(false);
        menu.findItem(R.id.action_home).setVisible(false);
    }

    @Override
    public void onResume() {
        super.onResume();

        //Kiem tra neu time khong chay thi goi ham TrackingTimer
        if(loader == true && myTimer == null)
        {
            // The flag must be true before TrackingTimer runs, because the first tick fires at
            // once and getData ignores ticks while isRunning is false.
            isRunning = true;
            TrackingTimer();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // This context is later used to build the adapter and is cast to MainActivity when a row
        // is tapped.
        Common.thisContext = container.getContext();
        View view = inflater.inflate(R.layout.fragment_online_tracking, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        //Khoi tao listviews

        lvVehicleTracking = view.findViewById(R.id.lvVehicleTracking);
        // Records in shared state that the tracking screen is current and closes any popup left
        // open by another screen.
        Common.framelayout_current = "onlinetracking";
        Common.viewCurrent = getView();
        Common.DismissPopupWindow();

        // A view made again after onStop polls again. The first poll runs at once, and the
        // expired-vehicle check starts while isRunning is true.
        isRunning = true;
        TrackingTimer();//Ham bat dau load du lieu ve

        // Runs only here, once per view creation, not on every poll.
        CheckVehicleExpire();
    }
    //Ham load du lieu ve
    private void TrackingTimer()
    {
        // A new Timer is created on every call. The spinner is shown only before the first
        // successful bind, and BinDataToView dismisses it.
        myTimer = new Timer();
        if(loader == false)
        {
            progressBar = new ProgressDialog(getActivity());
            progressBar.setCancelable(true);
            progressBar.setMessage("Loading ...");
            progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressBar.show();
        }

        // A delay of 0 with a period of 10000 ms means one tick right away and then one every 10
        // seconds on the Timer's own thread. Each tick only launches an AsyncTask, so the parsing
        // and list updates happen on the main thread.
        myTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                getData();
            }
        }, 0, 10000);
    }
    //Ham xu ly lay dia diem theo vi tri
    private void getAddressOnGoogleMap()
    {
        atomic = new AtomicBoolean(false);

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                String address = "";
                boolean isGeocode = false;
                double lat = 0;
                double lng = 0;

                int size = lsData.size();
                Geocoder geocoder = new Geocoder(getView().getContext(), Locale.getDefault());
                for(int i=0;i<size;i++)
                {
                    if(atomic.get() == false)
                        break;
                    SystemClock.sleep(50);

                    VehicleItem veh = lsData.get(i);
                    lat = veh.getLatitude();
                    lng = veh.getLongitude();

                    int isRun = veh.getIsRun();//Dang chay hay dung xe
                    address = veh.getAddress();
                    isGeocode = false;
                    if(lat > 0 && lng > 0 && veh.getExpired() == 0)
                    {
                        if(!loader)
                        {
                            isGeocode = true;
                        }else{
                            // Xe dang chay || xe dung va chua co dia chi
                            if(isRun == 1 || (isRun == 0 && address.length() == 0) )
                            {
                                isGeocode = true;
                            }
                        }

                    }

                    if(isGeocode)
                    {
                        address = Common.getCompleteAddressString(geocoder,lat, lng);
                        veh.setAddress(address);
                        lsData.set(i, veh);
                    }
                }

                handler.post(new Runnable(){
                    public void run() {
                        adapter.notifyDataSetChanged();
                    }
                });
            }

        });
        atomic.set(true);
        thread.start();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
    //Ham dien du lieu len lisview
    private void BinDataToView()
    {
        // The adapter is created only the first time a list view is bound; every later bind just
        // notifies the existing adapter.
        if(lvVehicleTracking.getAdapter() == null)
        {
            adapter = new VehicleTracingAdapter(lsData, Common.thisContext,getActivity());
            lvVehicleTracking.setAdapter(adapter);
            lvVehicleTracking.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(android.widget.AdapterView<?> parent, View view,int position, long id)
                {
                    // The tapped row's item is looked up through the adapter. An expired item
                    // (Expire == 1) shows its status text as a toast; any other value passes the
                    // ids to TrackingDetail.
                    VehicleItem item = adapter.getItem(position);

                    int VehID = item.getVehID();
                    int Delay = item.getDelay();
                    String TrackerID = item.getOwnNo();
                    String Cph = item.getCph();
                    int IconIdx = item.getIconIdx();

                    int Expire = item.getExpired();
                    if(Expire == 1)
                    {
                        Common.ShowToast(Common.thisContext,item.getVehStatusApp());
                    }
                    else
                    {
                        ((MainActivity) Common.thisContext).TrackingDetail(VehID, Delay, TrackerID, Cph, IconIdx);
                    }

                }
            });
        }
        else
        {
            adapter.notifyDataSetChanged();
        }
        // This is set after every bind, not only the first, so the spinner is skipped from then on
        // and onResume may restart polling.
        loader = true;

        if(progressBar !=null)
        {
            if(progressBar.isShowing())
                progressBar.dismiss();
        }

    }
    //Tim index vi tri cua xe
    private int FindIdx(int VehID)
    {
        int result = -1;
        try
        {
            if(lsData.size() > 0)
            {
                VehicleItem veh;
                for(int i=0;i<lsData.size();i++)
                {
                    veh = lsData.get(i);
                    if(veh.getVehID() == VehID)
                    {
                        result = i;
                        break;
                    }
                }
            }

        }
        catch(Exception ex)
        {

        }


        return result;
    }

    //Ham lay du lieu tu service
    private  void getData()
    {
        // Called from the Timer thread. Once isRunning has been cleared, ticks already queued do
        // nothing.
        if(isRunning == true)
        {
            new LoadData().execute(Common.GetUrlOnlineTracking());
        }
    }

    //Ham kiem tra xe het han
    private  void CheckVehicleExpire()
    {
        // One fetch per call with no repeat. Its doInBackground returns null if polling has
        // already stopped.
        new LoadVehicleExpire().execute(Common.GetUrlVehicleExpire());
    }

    @Override
    public  void onDetach() {
        super.onDetach();
    }

    @Override
    public void onStop(){
        super.onStop();

        try
        {
            if(myTimer !=null)
            {
                myTimer.cancel();
                myTimer.purge();
                myTimer = null;
            }
            isRunning = false;
        }
        catch(Exception ex)
        {

        }

    }

    @Override
    public void onPause(){
        super.onPause();
    }
    @Override
    public void onDestroy() {
        super.onDestroy();

        try
        {
            if(myTimer !=null)
            {
                myTimer.cancel();
                myTimer.purge();
                myTimer = null;
            }
            isRunning = false;
        }
        catch(Exception ex)
        {

        }
    }

    //Class Lay data tu service
    private class LoadData extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {
            // isRunning is checked again here because onStop may have run between the timer tick
            // and the moment this task starts.
            if(isRunning == true)
            {
                String strURL = params[0];
                return Common.getDataFromInter(strURL);
            }else{
                return null;
            }

        }
        @Override
        protected void onPostExecute(String s) {
            // A null result stops polling the same way malformed JSON does. Only a new view, or
            // onResume if a load has succeeded before, can restart it.
            if(s!=null)
            {
                double lat = 0;
                double lng = 0;
                try {
                    JSONObject jsonObj;
                    // Getting JSON Array node
                    JSONArray arrVeh = new JSONArray(s);

                    // The reply is parsed before this check, so an unparsable reply still reaches
                    // the catch below even after the screen has stopped.
                    if(isRunning == false)
                    {
                        return;
                    }
                    if(arrVeh.length()>0)
                    {
                        if(getView().getContext()!=null)
                        {
                            Geocoder geocoder = new Geocoder(getView().getContext(), Locale.getDefault());
                            for(int i=0;i<arrVeh.length();i++)
                            {
                                jsonObj = arrVeh.getJSONObject(i);
                                VehicleItem obj = new VehicleItem();
                                // Each reply item replaces the entry with the same VehID or is
                                // appended. Vehicles missing from a later reply keep their old
                                // values. For example, lsData [A(5), B(9)] with reply [B'(9),
                                // C(12)] becomes [A, B', C].
                                int VehID = jsonObj.getInt("VehID");
                                obj.setVehID(VehID);
                                obj.setCph(jsonObj.getString("Cph"));
                                obj.setOwnNo(jsonObj.getString("OwnNo"));
                                obj.setLastDateTime(jsonObj.getString("LastDateTime"));
                                obj.setVelocity(jsonObj.getInt("Velocity"));
                                obj.setLocked(jsonObj.getInt("Locked"));
                                obj.setExpired(jsonObj.getInt("Expire"));
                                obj.setVehStatusApp(jsonObj.getString("strStatus"));

                                lat = jsonObj.getDouble("Latitude");
                                lng = jsonObj.getDouble("Longitude");

                                obj.setLatitude(lat);
                                obj.setLongitude(lng);
                                obj.setRunMile(jsonObj.getString("RunMile"));
                                obj.setNoData(jsonObj.getInt("NoData"));
                                obj.setDelay(jsonObj.getInt("Delay"));
                                obj.setIconIdx(jsonObj.getInt("IconIdx"));
                                obj.setIsRun(jsonObj.getInt("isRun"));

                                int idx = FindIdx(VehID);
                                if(idx == -1)
                                {
                                    lsData.add(obj);
                                }else{
                                    lsData.set(idx,obj);
                                }

                            }
                            //Vẽ lên View
                            BinDataToView();
                        }

                    }

                } catch (JSONException e) {
                    // Any missing or mistyped key also ends up here, because the org.json getters
                    // throw JSONException. Items processed before the failing one are already in
                    // lsData when polling stops.
                    e.getMessage();

                    if(myTimer !=null)
                    {
                        myTimer.cancel();
                        myTimer.purge();
                        myTimer = null;
                    }
                    isRunning = false;
                }
            }
            else
            {
                if(myTimer !=null)
                {
                    myTimer.cancel();
                    myTimer.purge();
                    myTimer = null;
                }
                isRunning = false;
            }



        }
    }
    //---END Class Lay data tu service

    //Lay danh sach xe het han
    private class LoadVehicleExpire extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {
            if(isRunning == true)
            {
                String strURL = params[0];
                return Common.getDataFromInter(strURL);
            }else{
                return null;
            }

        }
        @Override
        protected void onPostExecute(String s) {
            // As in LoadData: a reply that arrives after onStop (the screen was left) shows nothing
            if(s!=null && isRunning)
            {
                try {
                    JSONObject jsonObj;
                    // Getting JSON Array node
                    JSONArray arrVeh = new JSONArray(s);

                    if(arrVeh.length()>0)
                    {
                        // The shared list is replaced only when the reply has at least one
                        // element, even if none of them turns out to be "OK".
                        Common.lsVehExp=new ArrayList<VehicleExpire>();
                        int vehExpTotal = 0;
                        //Tim danh sach xe het han hien thi
                        for(int i=0;i<arrVeh.length();i++)
                        {
                            jsonObj = arrVeh.getJSONObject(i);
                            // Only entries whose "Ok" field equals "OK" are listed; all others are
                            // skipped.
                            String Ok = jsonObj.getString("Ok");
                            if(Ok.equals("OK"))
                            {
                                // Header row before the first expired vehicle
                                if(vehExpTotal==0)
                                {
                                    VehicleExpire obj = new VehicleExpire();
                                    obj.setCph("Bi\u00ea\u0309n s\u00f4\u0301");
                                    obj.setExpireDate("Nga\u0300y h\u00ea\u0301t ha\u0323n");
                                    obj.setMessage("Ti\u0300nh tra\u0323ng");
                                    Common.lsVehExp.add(obj);
                                }
                                vehExpTotal++;

                                VehicleExpire obj = new VehicleExpire();
                                obj.setTrackerID(jsonObj.getString("TrackerID"));
                                obj.setCph(jsonObj.getString("Cph"));
                                obj.setPayDate(jsonObj.getString("PayDate"));
                                obj.setExpireDate(jsonObj.getString("ExpireDate"));
                                obj.setMessage(jsonObj.getString("Message"));
                                obj.setHotline(jsonObj.getString("Hotline"));
                                obj.setOk(jsonObj.getString("Ok"));
                                Common.lsVehExp.add(obj);
                            }

                        }

                        // For example, three entries with one marked "OK" give a list of two rows,
                        // the header plus that vehicle, and the popup opens.
                        if(vehExpTotal > 0)
                        {
                            //Hiển thị List Vehicle
                            Common.ShowListVehicleExpirePopup(getActivity(), getView(), getActivity().getSupportFragmentManager(), "vehicleexpire");
                        }
                    }
                } catch (JSONException e) {
                    e.getMessage();
                }
            }
        }
    }
    //---END Lay danh sach xe het han
}
