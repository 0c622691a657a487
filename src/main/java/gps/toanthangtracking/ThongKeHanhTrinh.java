/*
 * Lets the user choose a vehicle and a date-time range, then fetches and lists per-period records
 * with their totals. onViewCreated presets the range to today from 00:00 to 23:59, wires the
 * pickers and the vehicle popup, and takes the vehicle from Common through LoadParameter. Search
 * requires a selected vehicle in Common.VehID and a range of at most 31 days before
 * LoadDataHanhTrinh runs behind a spinner. The response is a JSON array whose last element holds
 * the totals. A shorter array is a status object that decides which toast to show.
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

import gps.toanthangtracking.Adapter.ThongKeHanhTrinh_Adapter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ThongKeHanhTrinh extends Fragment {

    /**
     * Created on the first result for a given list view and reused by later searches.
     */
    ThongKeHanhTrinh_Adapter adapter;
    ProgressDialog progressBar;
    /**
     * Set by LoadParameter, either from its arguments or from Common.
     */
    private int VehID = 0;
    private String Cph = "";
    /**
     * Rebuilt on every response, and emptied when the reply carries no rows.
     */
    private ArrayList<gps.toanthangtracking.Entity.ThongKeHanhTrinh> lsTKHT = null;
    private boolean loader = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Common.thisContext = container.getContext();
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_thong_ke_hanh_trinh, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextView tvCph = view.findViewById(R.id.tvcph_tkht);
        tvCph.setOnClickListener(Car_click);

        TextView tvfromdate = view.findViewById(R.id.tvfromdate_tkht);
        tvfromdate.setOnClickListener(fromdate_click);

        TextView tvfromtime = view.findViewById(R.id.tvfromtime_tkht);
        tvfromtime.setOnClickListener(fromtime_click);

        TextView tvtodate = view.findViewById(R.id.tvtodate_tkht);
        tvtodate.setOnClickListener(todate_click);

        TextView tvtotime = view.findViewById(R.id.tvtotime_tkht);
        tvtotime.setOnClickListener(totime_click);

        // The defaults span the whole current day: today's date in dd/MM/yyyy with 00:00 and
        // 23:59.
        tvfromtime.setText("00:00");
        tvfromdate.setText(Common.GetDateCurrent("dd/MM/yyyy"));
        tvtodate.setText(Common.GetDateCurrent("dd/MM/yyyy"));
        tvtotime.setText("23:59");

        Button btnReport = view.findViewById(R.id.btnsearch_tkht);
        btnReport.setOnClickListener(search_click);
        // Publishes this screen's name and view in Common's shared fields; the same name is passed
        // to the vehicle popup.
        Common.framelayout_current = "thongkehanhtrinh";
        Common.viewCurrent = getView();
        Common.DismissPopupWindow();
        // Passing 0 makes LoadParameter take the vehicle already stored in Common.
        LoadParameter(0, "");

        //Set drawable cho Textview vehicle
        Common.setDrawableLeftForPreLollipop(
                tvCph,
                R.drawable.dropdown,
                60,
                60,
                Common.thisContext,
                "DRAWABLE_RIGHT"
        );
    }

    /**
     * A positive _VehID wins; otherwise Common's values are used. For example, LoadParameter(0,
     * "") with Common.VehID 12 shows Common.Cph. The text changes only when the resulting ID is
     * above 0. The view must exist, because getView() is dereferenced.
     */
    public void LoadParameter(int _VehID, String _Cph) {
        if (_VehID > 0) {
            this.VehID = _VehID;
            this.Cph = _Cph;
        } else {
            this.VehID = Common.VehID;
            this.Cph = Common.Cph;
        }
        if (this.VehID > 0) {
            TextView tvCph = getView().findViewById(R.id.tvcph_tkht);
            tvCph.setText(this.Cph);
        }
    }

    private View.OnClickListener Car_click = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Common.ShowListVehiclePopup(getActivity(), getView(), getActivity().getSupportFragmentManager(), "thongkehanhtrinh");
        }
    };
    private View.OnClickListener fromdate_click = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The clicked view is this text view itself, and findViewById on a view matches that
            // view's own ID, so the picker writes back into it.
            TextView tvfromdate = view.findViewById(R.id.tvfromdate_tkht);
            Common.showDatePickerDialog(Common.thisContext, tvfromdate);
        }
    };
    private View.OnClickListener fromtime_click = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            TextView tvfromtime = view.findViewById(R.id.tvfromtime_tkht);
            Common.showTimePickerDialog(Common.thisContext, tvfromtime);
        }
    };
    private View.OnClickListener todate_click = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            TextView tvtodate = view.findViewById(R.id.tvtodate_tkht);
            Common.showDatePickerDialog(Common.thisContext, tvtodate);
        }
    };
    private View.OnClickListener totime_click = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            TextView tvtotime = view.findViewById(R.id.tvtotime_tkht);
            Common.showTimePickerDialog(Common.thisContext, tvtotime);
        }
    };
    private View.OnClickListener search_click = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The check reads the shared Common.VehID, not the field set by LoadParameter.
            if (Common.VehID == 0) {
                Common.ShowToast(Common.thisContext, getString(R.string.review_cph_empty));
            } else {
                SearchData();
            }
        }
    };

    /**
     * Shows the spinner first. Each path that does not start the task hides it again. Each date
     * from the dd/MM/yyyy field goes through Common.ConvertDateBack, and the time text is appended
     * after a space.
     */
    private void SearchData() {
        try {
            ShowLoading();
            TextView tvfromdate = getView().findViewById(R.id.tvfromdate_tkht);
            TextView tvfromtime = getView().findViewById(R.id.tvfromtime_tkht);
            TextView tvtodate = getView().findViewById(R.id.tvtodate_tkht);
            TextView tvtotime = getView().findViewById(R.id.tvtotime_tkht);

            String fromDateTime = tvfromdate.getText().toString();
            fromDateTime = Common.ConvertDateBack(fromDateTime) + " " + tvfromtime.getText().toString();

            String toDateTime = tvtodate.getText().toString();
            toDateTime = Common.ConvertDateBack(toDateTime) + " " + tvtotime.getText().toString();
            long iDays = Common.GetDaysBetweenTwoDateStr(fromDateTime, toDateTime);

            // A span of 31 days from Common.GetDaysBetweenTwoDateStr is accepted, while 32 shows
            // the over-limit toast.
            if (iDays <= 31) {
                new LoadDataHanhTrinh().execute(Common.GetUrlThongKeHanhTrinh(fromDateTime, toDateTime));
            } else {
                Toast.makeText(Common.thisContext, getString(R.string.thongkehanhtrinh_search_over), Toast.LENGTH_LONG).show();
                HideLoading();
            }
        } catch (Exception ex) {
            String msg = ex.getMessage();
        }
    }

    private class LoadDataHanhTrinh extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(String... params) {
            String strURL = params[0];
            return Common.getDataFromInter(strURL);
        }

        /**
         * Runs on the UI thread. If the view is gone, it only hides the spinner and returns.
         */
        protected void onPostExecute(String s) {
            // The user may have left the screen while the statistics loaded.
            if (getView() == null) {
                HideLoading();
                return;
            }
            if (s.length() > 0) {
                try {
                    JSONArray arrHT = new JSONArray(s);
                    TextView tvTotalKm = getView().findViewById(R.id.tvtotalkm_tkht);
                    TextView tvTotalNLTH = getView().findViewById(R.id.tvtotal_nlth);
                    // With at least two elements, every element except the last is a row, and the
                    // last holds "Tongkm" and "TongNLTH". For example, a three-element array gives
                    // rows 0 and 1 and takes the totals from element 2.
                    if (arrHT.length() >= 2) {
                        lsTKHT = new ArrayList<gps.toanthangtracking.Entity.ThongKeHanhTrinh>();
                        for (int i = 0; i < arrHT.length() - 1; i++) {
                            JSONObject jsonObj = arrHT.getJSONObject(i);
                            gps.toanthangtracking.Entity.ThongKeHanhTrinh HT = new gps.toanthangtracking.Entity.ThongKeHanhTrinh();
                            HT.setDate(jsonObj.getString("date"));
                            HT.setFromdatetime(jsonObj.getString("fromdatetime"));
                            HT.setTodatetime(jsonObj.getString("todatetime"));
                            HT.setQuangduong(jsonObj.getString("quangduong"));
                            HT.setNhienlieutieuhao(jsonObj.getString("NLTH"));
                            lsTKHT.add(HT);
                        }
                        JSONObject jsonObj = arrHT.getJSONObject(arrHT.length() - 1);
                        tvTotalKm.setText(jsonObj.getString("Tongkm"));
                        tvTotalNLTH.setText(jsonObj.getString("TongNLTH"));
                    } else {
                        // With fewer than two elements, the list is cleared and the totals are
                        // zeroed before the single status object is read. An empty array makes
                        // getJSONObject(0) throw, which skips the list refresh below.
                        lsTKHT = new ArrayList<gps.toanthangtracking.Entity.ThongKeHanhTrinh>();
                        tvTotalKm.setText("0 km");
                        tvTotalNLTH.setText("0 lít");
                        JSONObject jsonObj = arrHT.getJSONObject(0);
                        String Auth = jsonObj.getString("Auth");
                        String msg = jsonObj.getString("status");
                        int ResultAccess = jsonObj.getInt("ResultAccess");
                        int NoData = jsonObj.getInt("NoData");
                        // The empty-result text is shown only when Auth is "OK", ResultAccess is 1
                        // and NoData is 1. Every other combination shows the server's "status"
                        // text.
                        if (Auth.equals("OK")) {
                            if (ResultAccess == 1) {
                                if (NoData == 1) {
                                    Toast.makeText(Common.thisContext, getString(R.string.thongkehanhtrinh_empty), Toast.LENGTH_LONG).show();
                                } else {
                                    Toast.makeText(Common.thisContext, msg, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(Common.thisContext, msg, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Common.thisContext, msg, Toast.LENGTH_LONG).show();
                        }
                    }

                    ListView lvHT = getView().findViewById(R.id.lvReportTkht);
                    // The adapter is created on the first search on a list view only. Later
                    // searches swap in the new list.
                    if (lvHT.getAdapter() == null) {
                        adapter = new ThongKeHanhTrinh_Adapter(lsTKHT, Common.thisContext);
                        lvHT.setAdapter(adapter);
                        loader = true;
                    } else {
                        adapter.setListData(lsTKHT);
                    }
                    adapter.notifyDataSetChanged();

                } catch (JSONException ex) {
                    // A malformed reply or a missing key skips the list refresh, but the spinner
                    // is still hidden below.
                    String str = ex.getMessage();
                }
            } else {
                // An empty response body shows the generic error toast instead of being parsed.
                Common.ShowToast(Common.thisContext, getString(R.string.thongkehanhtrinh_error));
            }

            HideLoading();
        }
    }


    private void ShowLoading() {
        progressBar = new ProgressDialog(getActivity());
        // Cancelable, so Back can dismiss the spinner while the request keeps running.
        progressBar.setCancelable(true);
        progressBar.setMessage("Loading ...");
        progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressBar.show();
    }

    /**
     * Safe to call before any spinner exists, and again after it was dismissed.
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
