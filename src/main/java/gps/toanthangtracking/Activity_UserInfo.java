/*
 * Loads the signed-in user's profile from the server, shows it in editable fields, and sends
 * edited values back. onCreate wires the update button and starts the load. Both the load and the
 * update fetch JSON on a background thread. They hand results to the UI thread through shared
 * string fields, so the fields act as the channel between the two threads. A successful update
 * returns to MainActivity and closes this screen.
 */
package gps.toanthangtracking;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONObject;

public class Activity_UserInfo extends AppCompatActivity {
    private EditText edfullname,edemail,edplate,edphone,edaddress,edmst;
    private Button btnUpdate;
    private TextView tvusername;
    /**
     * These fields are written by background runnables and read inside runOnUiThread callbacks. ok
     * starts as "OK", so a load that returns null data still counts as success and fills the form
     * with the current, initially empty, values.
     */
    private String fullname="",email="",plate="",phone="",address="",mst="",ok="OK",msg="";
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_userinfo);
        Intent i=this.getIntent();
        if(i.hasExtra("FenceID")){

        }
        btnUpdate=this.findViewById(R.id.btnchange_userinfor);
        btnUpdate.setOnClickListener(update_click);
        // Runs after the update listener is attached, so the button works even while the fetch is
        // still pending.
        LoadUserInfor();
    }
    private void LoadUserInfor(){
        try{
            tvusername=this.findViewById(R.id.tvusername_userinfor);
            tvusername.setText(Common.Username);
            // The network call runs off the UI thread. Its only outputs are the shared fields and
            // the runOnUiThread callback below.
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    try{
                        String data=Common.getDataFromInter(Common.GetUrlUserInfor());
                        // When data is null, none of the fields change and ok keeps its previous
                        // value.
                        if(data!=null){
                            JSONObject jsonObj = new JSONObject(data);
                            // getString throws when a key is missing, and the load counts as
                            // failed.
                            ok=jsonObj.getString("ok");
                            fullname=jsonObj.getString("fullname");
                            email=jsonObj.getString("email");
                            plate=jsonObj.getString("plate");
                            phone=jsonObj.getString("phone");
                            mst=jsonObj.getString("mst");
                            address=jsonObj.getString("address");
                        }
                    }catch(Exception ex){
                        // Any network or JSON failure, including a missing key, turns the load
                        // into the failure branch.
                        ok="FAIL";
                    }
                    // View changes must happen on the UI thread, so the outcome is applied here
                    // rather than in the background runnable.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(ok.equals("OK")){
                                edfullname=Activity_UserInfo.this.findViewById(R.id.edfullname_userinfor);
                                edemail=Activity_UserInfo.this.findViewById(R.id.edemail_userinfor);
                                edplate=Activity_UserInfo.this.findViewById(R.id.edplate_userinfor);
                                edphone=Activity_UserInfo.this.findViewById(R.id.edphone_userinfor);
                                edaddress=Activity_UserInfo.this.findViewById(R.id.edadress_userinfor);
                                edfullname.setText(fullname);
                                edemail.setText(email);
                                edplate.setText(plate);
                                edphone.setText(phone);
                                edaddress.setText(address);
                            }else{
                                // On failure the update button is hidden, which stops edits from
                                // being submitted without loaded data.
                                btnUpdate=Activity_UserInfo.this.findViewById(R.id.btnchange_userinfor);
                                btnUpdate.setVisibility(View.GONE);
                                Toast.makeText(getApplicationContext(), R.string.userinfor_error, Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                }
            });
        }catch(Exception ex){

        }
    }
    private View.OnClickListener update_click=new View.OnClickListener(){

        @Override
        public void onClick(View view) {
            UpdateUser();
        }
    };
    private void UpdateUser(){
        try {
            edfullname=Activity_UserInfo.this.findViewById(R.id.edfullname_userinfor);
            edemail=Activity_UserInfo.this.findViewById(R.id.edemail_userinfor);
            edplate=Activity_UserInfo.this.findViewById(R.id.edplate_userinfor);
            edphone=Activity_UserInfo.this.findViewById(R.id.edphone_userinfor);
            edaddress=Activity_UserInfo.this.findViewById(R.id.edadress_userinfor);
            // Takes the current form text, overwriting whatever the load stored in the shared
            // fields.
            fullname=edfullname.getText().toString();
            email=edemail.getText().toString();
            plate=edplate.getText().toString();
            phone=edphone.getText().toString();
            address=edaddress.getText().toString();
            // Resetting ok makes a response that never sets it, such as null data, count as
            // failure.
            ok="FAIL";
            // Checks run in order and only the first failure is shown. For example, phone
            // "12345678" (8 characters) is rejected here even if the name is also empty, while
            // "123456789" passes on to the name check.
            if(phone.length()<9) {
                Toast.makeText(getApplicationContext(), R.string.userinfor_phone_unvalid, Toast.LENGTH_LONG).show();
            }
            else if(fullname.length()==0){
                Toast.makeText(getApplicationContext(), R.string.userinfor_hoten_empty, Toast.LENGTH_LONG).show();
            }
            else if(address.length()==0){
                Toast.makeText(getApplicationContext(), R.string.userinfor_diachi_empty, Toast.LENGTH_LONG).show();
            }
            else {
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {

                            // mst has no form field read here, so the value sent is whatever the
                            // last successful load stored.
                            String data = Common.getDataFromInter(Common.GetUrlUpdateUserInfor(fullname, email, phone, mst, address, plate));
                            if (data != null) {
                                JSONObject jsonObj = new JSONObject(data);
                                // The update response uses the keys "OK" and "Msg", unlike the
                                // lowercase "ok" key read during the load.
                                ok = jsonObj.getString("OK");
                                msg = jsonObj.getString("Msg");
                            }
                        } catch (Exception ex) {
                            // ok keeps whatever was assigned before the exception, so a response
                            // with "OK" but no "Msg" can still take the success branch.
                            msg = getString(R.string.userinfor_error);
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (ok.equals("OK")) {
                                    Toast.makeText(getApplicationContext(), R.string.userinfor_success, Toast.LENGTH_LONG).show();
                                    // On success the app returns to MainActivity with
                                    // NOTIFICATION_ID 0. finish then removes this screen from the
                                    // back stack.
                                    Intent back = new Intent(getApplicationContext(), MainActivity.class);
                                    back.putExtra("NOTIFICATION_ID", 0);
                                    startActivity(back);
                                    finish();
                                } else {
                                    Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                    }
                });
            }
        }catch (Exception ex){

        }
    }
    @Override
    public void onResume(){
        super.onResume();
    }
}
