/*
 * A Fragment that lists the user's fences loaded from the server as a JSON array. It opens
 * FenceDetail to add or edit a fence and asks for confirmation before deleting one. LoadFence
 * fetches and parses the list into lsFence, then binds it to the ListView through FenceAdapter,
 * which is handed the edit and delete listeners. The list is reloaded when the view is created, on
 * every onResume, and after a successful delete. ShowFenceDetail looks fences up in lsFence, so
 * editing relies on a list that has already loaded.
 */
package gps.toanthangtracking;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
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

import gps.toanthangtracking.Adapter.FenceAdapter;
import gps.toanthangtracking.Entity.Fence_Entity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Fence extends Fragment {
    private FenceAdapter fenceAdapter;
    /**
     * Null until the first successful parse, then replaced by a new list on each load.
     */
    ArrayList<Fence_Entity> lsFence = null;
    /**
     * Code and Msg carry a delete result from the background runnable to the UI-thread runnable
     * that shows it.
     */
    private int Code = 0;
    private String Msg = "";
    public Fence() {
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        try {
            // Stores the container's context in a static field that LoadFence later uses for its
            // toasts.
            Common.thisContext =  container.getContext();
            View rootView = inflater.inflate(R.layout.fragment_fence, container, false);
            return rootView;
        }catch (Exception ex){
            ex.getMessage();
            return null;
        }

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Publishes this screen and its view in Common's static fields before the list is
        // requested.
        Common.framelayout_current = "Fence";
        Common.viewCurrent = getView();
        Common.DismissPopupWindow();

        Button btnAddnew = view.findViewById(R.id.btn_addfence);
        btnAddnew.setOnClickListener(addnew_click);

        GetFence();
    }

    private View.OnClickListener addnew_click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ShowFenceDetail(0);
        }
    };
    private void GetFence(){
        // LoadFence fetches the list on a background thread and parses and binds it on the UI
        // thread.
        new LoadFence().execute(Common.GetUrl_GetFence(0));
    }
    /**
     * FenceID 0 means a new fence, so the defaults below (radius 100, Active 1, both alerts 0) are
     * sent unchanged. A positive id copies the matching fence from lsFence; if none matches, the
     * defaults are sent with that id.
     */
    private void ShowFenceDetail(int FenceID){
        int UserID = 0;
        String Name = "";
        int Type = 0;
        double Lat = 0;
        double Lng = 0;
        double R = 100;
        String List_LatLng = "";
        int Alert_In = 0;
        int Alert_Out = 0;
        int Active = 1;

        if(FenceID > 0) {
            // A positive id requires lsFence to be loaded, since it is null before the first
            // parse.
            Fence_Entity fence = lsFence.stream().filter(x -> x.getFenceID() == FenceID).findAny().orElse(null);
            if(fence != null){
                UserID = fence.getUserID();
                Name = fence.getName();
                Type = fence.getType();
                Lat = fence.getLat();
                Lng = fence.getLng();
                R = fence.getR();
                List_LatLng = fence.getList_LatLng();
                Alert_In = fence.getAlert_In();
                Alert_Out = fence.getAlert_Out();
                Active = fence.getActive();
            }
        }

        // Each value travels as an Intent extra keyed by its field name.
        Intent fenceDetail = new Intent(getContext(), FenceDetail.class);
        fenceDetail.putExtra("FenceID",FenceID);
        fenceDetail.putExtra("UserID",UserID);
        fenceDetail.putExtra("Name",Name);
        fenceDetail.putExtra("Type",Type);
        fenceDetail.putExtra("Lat",Lat);
        fenceDetail.putExtra("Lng",Lng);
        fenceDetail.putExtra("R",R);
        fenceDetail.putExtra("List_LatLng",List_LatLng);
        fenceDetail.putExtra("Alert_In",Alert_In);
        fenceDetail.putExtra("Alert_Out",Alert_Out);
        fenceDetail.putExtra("Active",Active);
        getActivity().startActivity(fenceDetail);
    }

    private View.OnClickListener edit_click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Expects the clicked view's tag to hold the row's FenceID as an Integer.
            int FenceID = (Integer)v.getTag();
            ShowFenceDetail(FenceID);
        }
    };
    private View.OnClickListener del_click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int FenceID = (Integer)v.getTag();
            // Nothing is deleted unless the user picks the positive button; the negative button
            // only closes the dialog.
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setMessage(R.string.fence_confirm_del)
                    .setCancelable(false)
                    .setPositiveButton("Co\u0301", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            DeleteFence(FenceID);
                        }
                    })
                    .setNegativeButton("Kh\u00f4ng", null).show();
        }
    };

    private void DeleteFence(int FenceID){
        // The request runs on AsyncTask's shared background executor, because Android does not
        // allow network access on the UI thread; the result is posted back through runOnUiThread.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                // An earlier delete's result must not count for this request.
                Code = 0;
                Msg = "";
                try {
                    String json = Common.getDataFromInter(Common.GetUrl_FenceDelete(FenceID));
                    // A null response skips parsing, so Code stays 0 and Msg stays empty, and the
                    // UI shows an empty toast.
                    if (json != null) {
                        JSONObject jsonObj = new JSONObject(json);
                        // Code 1 means success; any other value shows the server's Msg. If the
                        // request fails, Code stays 0 and Msg takes the error's message.
                        Code = jsonObj.getInt("Code");
                        Msg = jsonObj.getString("Msg");
                    }
                }catch (Exception ex){Msg = ex.getMessage();}
                // The user may have left the screen while the request ran.
                Activity activity = getActivity();
                if (activity == null) return;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // For example, a response with Code 2 shows its Msg and leaves the list as
                        // it is, while Code 1 shows the success string.
                        if (Code != 1) {
                            Toast.makeText(activity, Msg, Toast.LENGTH_LONG).show();
                        } else{
                            Toast.makeText(activity, R.string.fence_del_success, Toast.LENGTH_LONG).show();
                            // Reloads so that the deleted fence disappears from the list.
                            GetFence();
            }
        }
    });
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Runs every time the fragment returns to the foreground, so changes made on the
            // detail screen show up on return.
            GetFence();
        }catch (Exception e){}
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

//region LoadFence
    private class LoadFence extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {}
        @Override
        protected String doInBackground(String... params) {
            String strURL = params[0];
            return Common.getDataFromInter(strURL);
        }
        @Override
        protected void onPostExecute(String s) {
            // The user may have left the screen while the list was loading.
            if (getView() == null) return;
            if (s != null && s.length() > 0) {
                try {

                    JSONArray arrFence = new JSONArray(s);
                    // A new list is created before the loop. If parsing stops partway, it holds
                    // only the fences read up to that point.
                    lsFence = new ArrayList<>();
                    if(arrFence.length() > 0) {
                        for (int i = 0; i < arrFence.length(); i++) {
                            JSONObject jsonObj = arrFence.getJSONObject(i);
                            // Every element carries a Msg field. The first non-empty one is shown
                            // as a toast and ends the loop; for example, a one-element array with
                            // a message yields an empty list.
                            String msg = jsonObj.getString("Msg");
                            if(msg.length() > 0){
                                Toast.makeText(Common.thisContext, msg, Toast.LENGTH_LONG).show();
                                break;
                            }
                            int FenceID = jsonObj.getInt("FenceID");
                            int UserID = jsonObj.getInt("UserID");
                            String Name = jsonObj.getString("Name");
                            int Type = jsonObj.getInt("Type");
                            double Lat = jsonObj.getDouble("Lat");
                            double Lng = jsonObj.getDouble("Lng");
                            double Radius = jsonObj.getDouble("R");
                            String List_LatLng = jsonObj.getString("List_LatLng");
                            int Alert_In = jsonObj.getInt("Alert_In");
                            int Alert_Out = jsonObj.getInt("Alert_Out");
                            String CreateDate = jsonObj.getString("CreateDate");
                            int Active = jsonObj.getInt("Active");

                            Fence_Entity objFence = new Fence_Entity();
                            objFence.setFenceID(FenceID);
                            objFence.setUserID(UserID);
                            objFence.setName(Name);
                            objFence.setType(Type);
                            objFence.setLat(Lat);
                            objFence.setLng(Lng);
                            objFence.setR(Radius);
                            objFence.setList_LatLng(List_LatLng);
                            objFence.setAlert_In(Alert_In);
                            objFence.setAlert_Out(Alert_Out);
                            objFence.setCreateDate(CreateDate);
                            objFence.setActive(Active);

                            lsFence.add(objFence);
                        }
                    }else{
                        // An empty array still goes on to bind an empty adapter after this toast.
                        Toast.makeText(Common.thisContext, R.string.data_empty, Toast.LENGTH_LONG).show();
                    }
                    ListView lvFence = getView().findViewById(R.id.lvfence);
                    // The adapter gets edit_click and del_click, so row buttons lead back to
                    // ShowFenceDetail and the delete dialog.
                    fenceAdapter = new FenceAdapter(lsFence, Fence.this.getContext(), edit_click, del_click);

                    lvFence.setAdapter(fenceAdapter);
                    lvFence.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView parent, View view, int position, long id) {
                        }
                    });
                } catch (JSONException e) {
                    // A missing or mistyped field stops before the adapter is set, so the ListView
                    // keeps its previous adapter.
                    e.getMessage();
                }
            } else {
                // A null or empty response shows the error string instead of touching the list.
                Common.ShowToast(Common.thisContext, getString(R.string.thongkehanhtrinh_error));
            }
        }
    }
//endregion

}
