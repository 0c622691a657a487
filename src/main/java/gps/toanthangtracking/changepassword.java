/*
 * Lets the signed-in user change their password. On click, CheckValid checks the current, new and
 * confirm fields and shows the first problem it finds as a toast. Only when all checks pass are
 * the current and new passwords sent on a background thread. The reply's Status and Token are
 * parked in fields and read back on the main thread. Status 0 stores the token in Common, stores
 * the SHA-256 hash of the new password in Common and in the "userdata" preferences, and shows
 * success. Statuses 1 and 2 show different failure toasts.
 */
package gps.toanthangtracking;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import org.json.JSONObject;

public class changepassword extends Fragment {

    /**
     * Set to 2 before each request so a null response or a failed request shows the error toast.
     */
    private int status = 2;
    /**
     * Holds the last token read from a reply. It is copied into Common.Token only when status is
     * 0.
     */
    private String Token = "";

    public changepassword() {


    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        // Later toasts, including those shown after the request returns, go through this shared
        // context.
        Common.thisContext = container.getContext();

        return inflater.inflate(R.layout.fragment_changepassword, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Common.framelayout_current = "changepassword";
        Common.viewCurrent = this.getView();
        Common.DismissPopupWindow();

        Button btnChangepassword = view.findViewById(R.id.btnChangepassword);
        btnChangepassword.setOnClickListener(changepassword_click);
    }

    private View.OnClickListener changepassword_click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Nothing is sent unless all three fields pass the checks below.
            if (CheckValid()) {
                EditText edPassword_cur = getView().findViewById(R.id.edPassword_cur);
                EditText edPassword_new = getView().findViewById(R.id.edPassword_new);

                String password_cur = edPassword_cur.getText().toString();
                String password_new = edPassword_new.getText().toString();

                ChangePassword(password_cur, password_new);
            }
        }
    };

    /**
     * Checks run in a fixed order and only the first failure is reported. Example: current "abc",
     * new "x", confirm "y" passes both empty checks, then fails on the mismatch. Whitespace-only
     * input counts as empty, but the match is compared untrimmed, so " a" and "a" do not match.
     */
    private boolean CheckValid() {
        boolean result = true;

        EditText edPassword_cur = getView().findViewById(R.id.edPassword_cur);
        EditText edPassword_new = getView().findViewById(R.id.edPassword_new);
        EditText edPassword_new1 = getView().findViewById(R.id.edPassword_newconfirm);

        String password_cur = edPassword_cur.getText().toString();
        String password_new = edPassword_new.getText().toString();
        String password_new1 = edPassword_new1.getText().toString();


        if (password_cur.trim().length() == 0) {
            result = false;
            Common.ShowToast(Common.thisContext, getString(R.string.changepassword_passcurrentempty));
        } else if (password_new.trim().length() == 0 || password_new1.trim().length() == 0) {
            result = false;
            Toast.makeText(Common.thisContext, R.string.changepassword_passnewempty, Toast.LENGTH_LONG).show();
        } else {
            if (!password_new.equals(password_new1)) {
                result = false;
                Toast.makeText(Common.thisContext, R.string.changepassword_passwordnewincorrect, Toast.LENGTH_LONG).show();
            }
        }

        return result;
    }

    private void ChangePassword(final String PasswordCur, final String PasswordNew) {
        // Taken now: the reply must still save the new token when the user has left the screen.
        final Activity activity = getActivity();
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                status = 2;
                try {
                    String json = Common.getDataFromInter(Common.GetUrlChangePassword(PasswordCur, PasswordNew));
                    if (json != null) {
                        JSONObject jsonObj = new JSONObject(json);
                        // If Status parses but Token is missing, getString throws. status then
                        // keeps its parsed value and Token keeps whatever it held before.
                        status = jsonObj.getInt("Status");
                        Token = jsonObj.getString("Token");
                    }
                } catch (Exception ex) {
                    ex.getMessage();
                }

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (status == 0) {
                            Common.Token = Token;
                            // The hash, not the new password itself, is kept in Common and in the
                            // preferences, so the saved value matches the form Common.Password
                            // holds.
                            Common.Password = Common.GetHash256(PasswordNew, "SHA-256");

                            SharedPreferences appPrefs = activity.getSharedPreferences("userdata", Context.MODE_PRIVATE);
                            SharedPreferences.Editor prefsEditor = appPrefs.edit();

                            prefsEditor.putString("PasswordPref", Common.Password);
                            // commit writes the preference synchronously on the main thread before
                            // the success toast appears.
                            prefsEditor.commit();

                            Toast.makeText(Common.thisContext, R.string.changepassword_success, Toast.LENGTH_LONG).show();
                        } else if (status == 1) {
                            Toast.makeText(Common.thisContext, R.string.changepassword_nosucess, Toast.LENGTH_LONG).show();
                        } else if (status == 2) {
                            Toast.makeText(Common.thisContext, R.string.changepassword_error, Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        });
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
