/*
 * Shows a summary report for one vehicle over a date-time range. onViewCreated attaches pickers to
 * the four date and time fields and defaults them to today from 00:00 to 23:59. It also attaches a
 * vehicle picker popup and fills in the vehicle from Common through LoadParameter. The search
 * button needs a selected vehicle in Common.VehID, builds the from and to strings, and rejects
 * ranges longer than 31 days; otherwise it starts LoadDataReportTotal. That task turns every JSON
 * element except the last into a per-day row and reads the last as totals, or reads a single
 * status object to choose a message, and then binds the list and closes the spinner.
 */
package gps.toanthangtracking;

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

import gps.toanthangtracking.Adapter.ReportTotal_Adapter;
import gps.toanthangtracking.Entity.ReportTotal_Entity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportTotal extends Fragment {

    ReportTotal_Adapter adapter;
    ProgressDialog progressBar;

    /**
     * Set by LoadParameter; zero means no vehicle has been chosen yet.
     */
    private int VehID = 0;
    private String Cph = "";
    /**
     * Replaced with a new list on every parsed reply, both for data and for status replies, and
     * then handed to the adapter.
     */
    private ArrayList<ReportTotal_Entity> lsTotal = null;
    private boolean loader = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Common.thisContext = container.getContext();
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_report_total, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView tvCph = view.findViewById(R.id.tvcph_reporttotal);
        tvCph.setOnClickListener(Car_click);

        TextView tvfromdate = view.findViewById(R.id.tvfromdate_reporttotal);
        tvfromdate.setOnClickListener(fromdate_click);

        TextView tvfromtime = view.findViewById(R.id.tvfromtime_reporttotal);
        tvfromtime.setOnClickListener(fromtime_click);

        TextView tvtodate = view.findViewById(R.id.tvtodate_reporttotal);
        tvtodate.setOnClickListener(todate_click);

        TextView tvtotime = view.findViewById(R.id.tvtotime_reporttotal);
        tvtotime.setOnClickListener(totime_click);

        // The default range is the whole current day.
        tvfromtime.setText("00:00");
        tvfromdate.setText(Common.GetDateCurrent("dd/MM/yyyy"));

        tvtodate.setText(Common.GetDateCurrent("dd/MM/yyyy"));
        tvtotime.setText("23:59");

        Button btnReport = view.findViewById(R.id.btnsearch_reporttotal);
        btnReport.setOnClickListener(search_click);

        Common.framelayout_current = "reporttotal";
        Common.viewCurrent = getView();
        Common.DismissPopupWindow();

        // Passing 0 makes LoadParameter take the vehicle from Common.VehID and Common.Cph.
        LoadParameter(0,"");

        // Adds a 60 by 60 dropdown icon to the vehicle field to show that tapping it opens a
        // picker.
        Common.setDrawableLeftForPreLollipop(tvCph, R.drawable.dropdown,60, 60,Common.thisContext,"DRAWABLE_RIGHT");
    }

    /**
     * A positive _VehID wins; otherwise the shared Common values are used. For example,
     * LoadParameter(0, "") with Common.VehID = 7 stores 7 and writes Common.Cph into the text
     * view. If the resulting VehID is not positive, the text view is left as it is. The fragment's
     * view must already exist, because getView() is used.
     */
    public void LoadParameter(int _VehID, String _Cph) {
        if(_VehID >0)
        {
            VehID = _VehID;
            Cph = _Cph;
        }
        else
        {
            VehID = Common.VehID;
            Cph = Common.Cph;
        }

        if(VehID >0)
        {
            TextView tvCph = getView().findViewById(R.id.tvcph_reporttotal);
            tvCph.setText(Cph);
        }

    }

    /**
     * Opens the shared vehicle list popup, tagged with "reporttotal".
     */
    private View.OnClickListener Car_click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            //Hiển thị List Vehicle
            Common.ShowListVehiclePopup(getActivity(), getView(),getActivity().getSupportFragmentManager(), "reporttotal");
        }
    };

    private View.OnClickListener fromdate_click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // v is the clicked text view, so findViewById returns v itself and the picker is
            // handed that same view. The other three listeners work the same way.
            TextView tvfromdate = v.findViewById(R.id.tvfromdate_reporttotal);
            Common.showDatePickerDialog(Common.thisContext,tvfromdate);
        }
    };

    private View.OnClickListener fromtime_click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            TextView tvfromtime = v.findViewById(R.id.tvfromtime_reporttotal);
            Common.showTimePickerDialog(Common.thisContext,tvfromtime);
        }
    };

    private View.OnClickListener todate_click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            TextView tvtodate = v.findViewById(R.id.tvtodate_reporttotal);
            Common.showDatePickerDialog(Common.thisContext,tvtodate);
        }
    };

    private View.OnClickListener totime_click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            TextView tvtotime = v.findViewById(R.id.tvtotime_reporttotal);
            Common.showTimePickerDialog(Common.thisContext,tvtotime);
        }
    };

    private View.OnClickListener search_click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The check reads the shared Common.VehID rather than this fragment's VehID field.
            if (Common.VehID == 0) {
                Common.ShowToast(Common.thisContext, getString(R.string.review_cph_empty));

            } else {
                SearchData();
            }
        }
    };

    private void SearchData() {
        try {
            // The spinner is shown before the range is checked. The over-31-days branch hides it
            // again, and otherwise onPostExecute hides it.
            ShowLoading();
            TextView tvfromdate = getView().findViewById(R.id.tvfromdate_reporttotal);
            TextView tvfromtime = getView().findViewById(R.id.tvfromtime_reporttotal);

            TextView tvtodate = getView().findViewById(R.id.tvtodate_reporttotal);
            TextView tvtotime = getView().findViewById(R.id.tvtotime_reporttotal);

            String fromDateTime = tvfromdate.getText().toString();
            // The date is converted by Common.ConvertDateBack from the dd/MM/yyyy text shown, and
            // then the time text is appended after a single space.
            fromDateTime = Common.ConvertDateBack(fromDateTime) + " " +  tvfromtime.getText().toString();

            String toDateTime = tvtodate.getText().toString();
            toDateTime = Common.ConvertDateBack(toDateTime) + " " +  tvtotime.getText().toString();

            double Days = Common.GetDaysBetweenTwoDateStr(fromDateTime,toDateTime);

            // A range of exactly 31 days is still accepted; anything longer only shows a toast and
            // closes the spinner.
            if(Days <= 31)
            {
                new LoadDataReportTotal().execute(Common.GetUrlReportTotal(fromDateTime,toDateTime));
            }
            else
            {
                Toast.makeText(Common.thisContext, getString(R.string.thongkehanhtrinh_search_over), Toast.LENGTH_LONG).show();
                HideLoading();
            }
        } catch (Exception ex) {
            ex.getMessage();
        }
    }

    private void ShowLoading() {
        // A new dialog is created on each call, and HideLoading dismisses only the most recent
        // one.
        progressBar = new ProgressDialog(getActivity());
        progressBar.setCancelable(true);
        progressBar.setMessage("Loading ...");
        progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressBar.show();
    }

    private void HideLoading() {
        if (progressBar != null) {
            if (progressBar.isShowing())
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
    public void onPause(){
        super.onPause();
    }

    @Override
    public void onStop(){
        super.onStop();
    }

    private class LoadDataReportTotal extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {
            // There is no cancellation check here; onPostExecute checks whether the view still
            // exists instead.
            String strURL = params[0];
            return Common.getDataFromInter(strURL);
        }

        @Override
        protected void onPostExecute(String s) {
            // The user may have left the screen while the report loaded.
            if (getView() == null) {
                HideLoading();
                return;
            }
            // An empty reply shows the generic error toast and skips the list update.
            if (s.length() > 0) {
                JSONObject jsonObj;
                try {
                    // Getting JSON Array node
                    JSONArray arrHT = new JSONArray(s);
                    TextView tvTotalKm = getView().findViewById(R.id.tvtotalkm_reporttotal);
                    TextView tvTotalNLTH = getView().findViewById(R.id.tvtotalnlth_reporttotal);

                    // Two or more elements mean data rows followed by one totals object. For
                    // example, a length of 4 gives list rows from elements 0 to 2 and totals from
                    // element 3.
                    if(arrHT.length() >= 2)
                    {
                        //region Trả đúng dữ liệu
                        lsTotal = new ArrayList<ReportTotal_Entity>();

                        for (int i = 0; i < arrHT.length()-1; i++) {
                            jsonObj = arrHT.getJSONObject(i);
                            ReportTotal_Entity total = new ReportTotal_Entity();
                            total.setDate(jsonObj.getString("date"));
                            total.setFromdatetime(jsonObj.getString("fromdatetime"));
                            total.setTodatetime(jsonObj.getString("todatetime"));
                            total.setQuangduong(jsonObj.getString("quangduong"));

                            total.setNhienlieutieuhao(jsonObj.getString("NLTH"));
                            total.setQuatocdo(jsonObj.getString("QuaTocDo"));
                            total.setDungdo(jsonObj.getString("DungDo"));
                            total.setBattatmay(jsonObj.getString("BatTatMay"));
                            total.setBattatdieuhoa(jsonObj.getString("BatTatDieuHoa"));
                            total.setDongmocua(jsonObj.getString("DongMoCua"));
                            lsTotal.add(total);
                        }

                        // Last element holds the totals
                        JSONObject jsonObjLast = arrHT.getJSONObject(arrHT.length()-1);
                        tvTotalKm.setText(jsonObjLast.getString("Tongkm"));
                        tvTotalNLTH.setText(jsonObjLast.getString("TongNLTH"));
                        //endregion
                    }
                    else
                    {
                        //region Trả ra thông báo lỗi
                        lsTotal = new ArrayList<ReportTotal_Entity>();

                        tvTotalKm.setText("0 km");
                        tvTotalNLTH.setText("0 l\u00edt");

                        jsonObj = arrHT.getJSONObject(0);
                        String Auth = jsonObj.getString("Auth");
                        String msg = jsonObj.getString("status");
                        int ResultAccess = jsonObj.getInt("ResultAccess");
                        int NoData = jsonObj.getInt("NoData");

                        // The fixed "empty" message is used only when Auth is "OK", ResultAccess
                        // is 1 and NoData is 1; every other combination shows the server's status
                        // text.
                        if(Auth.equals("OK"))
                        {
                            if(ResultAccess == 1)
                            {
                                if(NoData==1)
                                {
                                    Toast.makeText(Common.thisContext, getString(R.string.thongkehanhtrinh_empty), Toast.LENGTH_LONG).show();
                                }
                                else
                                {
                                    Toast.makeText(Common.thisContext, msg, Toast.LENGTH_LONG).show();
                                }
                            }
                            else
                            {
                                Toast.makeText(Common.thisContext, msg, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(Common.thisContext, msg, Toast.LENGTH_LONG).show();
                        }

                        //endregion
                    }

                    ListView lvHT = getView().findViewById(R.id.lvreporttotal);
                    // The first result on a list view creates the adapter; later results swap its
                    // data through setListData and then notify.
                    if(lvHT.getAdapter() == null)
                    {
                        adapter = new ReportTotal_Adapter(lsTotal, Common.thisContext);
                        lvHT.setAdapter(adapter);
                        // This flag is set when the adapter is first created.
                        loader = true;
                    }
                    else
                    {
                        adapter.setListData(lsTotal);
                    }
                    adapter.notifyDataSetChanged();

                } catch (JSONException e) {
                    e.getMessage();
                    // Any missing key or malformed reply lands here. The list view is not rebound,
                    // so it keeps showing the previous result.
                    Common.ShowToast(Common.thisContext, getString(R.string.thongkehanhtrinh_error));
                }
            } else {
                Common.ShowToast(Common.thisContext, getString(R.string.thongkehanhtrinh_error));
            }
            // Runs on every path that gets past the view check, so the spinner opened by
            // SearchData is closed.
            HideLoading();
        }


    }

}
