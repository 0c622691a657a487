/*
 * Shows and edits the signed-in user's profile. Once the view exists, the username from Common is
 * shown and the profile is fetched off the main thread. The JSON reply is copied into the string
 * fields and the ok flag, and then handed to the main thread, which either fills the six edit
 * fields or hides the update button and shows an error. The update button reads the edit fields
 * back into the same string fields and sends them in a second background request, reporting the
 * result as a toast. The string fields and ok are shared by both background runnables and their
 * main-thread callbacks.
 */
package gps.toanthangtracking;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import org.json.JSONObject;

public class UserInfor extends Fragment {

    private Button btnUpdate;
    private TextView tvusername;
    private EditText edfullname, edemail, edplate,edphone,edmst,edaddress;
    /**
     * Profile values that carry data between threads. The load thread writes them from the reply
     * and the main thread copies them into the form; UpdateUser writes them from the form and the
     * request URL is built from them.
     */
    private String fullname = "", email ="", plate = "", phone = "",address="",mst="" ;
    /**
     * Starts as "OK". A failed load, or a reply that lacks a key, sets it to "FAIL", so the form is
     * not filled and the error is shown.
     */
    private String ok = "OK";



    public UserInfor() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        // Kept in Common because every toast on this screen uses Common.thisContext, including
        // those posted after a background request.
        Common.thisContext = container.getContext();

        return inflater.inflate(R.layout.fragment_user_infor, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Marks this screen as the current one in Common and closes any open popup before the form
        // is wired.
        Common.framelayout_current = "userinfor";
        Common.viewCurrent = this.getView();
        Common.DismissPopupWindow();

        btnUpdate = getView().findViewById(R.id.btnchange_userinfor);
        btnUpdate.setOnClickListener(update_click);

        // The load calls getView(), so it can only start here, once the inflated view is attached.
        LoadUserInfor();
    }

    private void LoadUserInfor()
    {
        try
        {
            tvusername = getView().findViewById(R.id.tvusername_userinfor);
            tvusername.setText(Common.Username);

            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // When the reply is null, ok and the fields keep their earlier values, so
                        // on a first load the form is filled with empty strings, because ok starts
                        // as "OK" and every field starts as "".
                        String json = Common.getDataFromInter(Common.GetUrlUserInfor());
                        if (json != null){
                            JSONObject jsonObj = new JSONObject(json);
                            // "ok" is read first. If a later key is missing, getString throws and
                            // the load counts as failed.
                            ok = jsonObj.getString("ok");

                            fullname = jsonObj.getString("fullname");
                            email = jsonObj.getString("email");
                            plate = jsonObj.getString("plate");
                            phone = jsonObj.getString("phone");
                            mst = jsonObj.getString("mst");
                            address = jsonObj.getString("address");
                        }
                    } catch (Exception ex){
                        // Any failure, including a reply that is not valid JSON, lands here and
                        // blocks filling the form.
                        ok = "FAIL";
                    }

                    // Widgets may only be touched on the main thread, so results are handed back
                    // here, unless the user has left the screen.
                    Activity activity = getActivity();
                    if (activity == null) return;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The view can be destroyed between posting this runnable and running
                            // it, and every step below needs it.
                            if (getView() == null) return;
                            if (ok.equals("OK")) {
                                // The edit fields are looked up only on success, because the
                                // failure branch never touches them.
                                edfullname = getView().findViewById(R.id.edfullname_userinfor);
                                edemail = getView().findViewById(R.id.edemail_userinfor);
                                edplate = getView().findViewById(R.id.edplate_userinfor);
                                edphone = getView().findViewById(R.id.edphone_userinfor);
                                edmst = getView().findViewById(R.id.edmst_userinfor);
                                edaddress = getView().findViewById(R.id.edadress_userinfor);

                                edfullname.setText(fullname);
                                edemail.setText(email);
                                edplate.setText(plate);
                                edphone.setText(phone);
                                edmst.setText(mst);
                                edaddress.setText(address);
                            }
                            else {
                                // Hiding the button means no update can be sent from a form that
                                // was never filled.
                                btnUpdate = getView().findViewById(R.id.btnchange_userinfor);
                                btnUpdate.setVisibility(View.GONE);
                                Toast.makeText(Common.thisContext, R.string.userinfor_error, Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                }
            });

        } catch (Exception ex){

        }
    }

    private View.OnClickListener update_click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            UpdateUser();
        }
    };

    /**
     * Reads the form as it stands, stores it in the shared fields, and sends it in one background
     * request.
     */
    private void UpdateUser()
    {
        try{

            edfullname = getView().findViewById(R.id.edfullname_userinfor);
            edemail = getView().findViewById(R.id.edemail_userinfor);
            edplate = getView().findViewById(R.id.edplate_userinfor);
            edphone = getView().findViewById(R.id.edphone_userinfor);
            edmst = getView().findViewById(R.id.edmst_userinfor);
            edaddress = getView().findViewById(R.id.edadress_userinfor);

            fullname = edfullname.getText().toString();
            email = edemail.getText().toString();
            plate = edplate.getText().toString();
            phone = edphone.getText().toString();
            mst = edmst.getText().toString();
            address = edaddress.getText().toString();

            // Reset before each request, so a null reply or an exception ends in the error toast.
            // Only a reply whose "OK" key holds exactly "OK" shows success.
            ok = "FAIL";


            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Arguments go in the order fullname, email, phone, mst, address, plate,
                        // which is not the order the fields are read above. Keep this call matched
                        // to GetUrlUpdateUserInfor's parameter order.
                        String json = Common.getDataFromInter(Common.GetUrlUpdateUserInfor(fullname,email,phone,mst,address,plate));
                        if (json != null){
                            JSONObject jsonObj = new JSONObject(json);
                            // A reply without this key throws, and the catch below leaves ok at
                            // "FAIL".
                            ok = jsonObj.getString("OK");
                        }
                    } catch (Exception ex){

                    }

                    // No result is shown once the fragment has left its activity.
                    Activity activity = getActivity();
                    if (activity == null) return;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // No getView() check is needed here, because this branch only shows
                            // toasts through Common.thisContext.
                            if (ok.equals("OK")) {
                                Toast.makeText(Common.thisContext, R.string.userinfor_success, Toast.LENGTH_LONG).show();
                            }
                            else {
                                Toast.makeText(Common.thisContext, R.string.userinfor_error, Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                }
            });
        }catch (Exception ex){

        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
