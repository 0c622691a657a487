/*
 * Resolves a latitude and longitude to an address and writes it, after a prefix, into a TextView.
 * Results are cached in Common.hash_Address. The constructor either fills the view from the cache
 * straight away or starts the task itself, so callers only create an instance. AsyncTask requires
 * that the constructor be called on the UI thread.
 */
package gps.toanthangtracking;

import android.os.AsyncTask;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

public class Geocoding extends AsyncTask<String, Void, String> {
    String prefix = "";
    TextView textView;
    double lat = 0, lng = 0;
    int type = 0;
    String key = "";
    String address = "", address_detail = "";

    public Geocoding(TextView tv, String _prefix, double _lat, double _lng, int _type) {
        textView = tv;
        prefix = _prefix;
        lat = _lat;
        lng = _lng;
        type = _type;
        // For example, 21.0 and 105.85 give the key "21.0_105.85". The key depends on the full
        // double text, so nearby points do not share an entry.
        key = String.valueOf(_lat)+"_"+String.valueOf(_lng);

        // Use the cached address if this position was already resolved
        if(Common.hash_Address.containsKey(key)) {
            address = Common.hash_Address.get(key);
            address_detail = prefix + address;
            tv.setText(address_detail);
        }else{
            execute(Common.GetUrl_GeoCoding(_lat, _lng, _type));
        }
    }

    @Override
    protected String doInBackground(String... params) {
        try {
            String strURL = params[0];
            // Returns null on any failure, and onPostExecute then leaves the view unchanged.
            return Common.getDataFromInter(strURL);
        } catch (Exception ex) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(String s) {
        try {
            if (s != null) {
                JSONObject jsonObj = new JSONObject(s);
                // An empty "Result" is neither shown nor cached, so the next request for that
                // position queries again.
                address = jsonObj.getString("Result");
                if (address.length() > 0) {
                    address_detail = prefix + address;
                    textView.setText(address_detail);
                    // The first cached address for a key is kept.
                    if(!Common.hash_Address.containsKey(key)) {
                        Common.hash_Address.put(key,address);
                    }
                }
            }
        } catch (JSONException e) {
        } catch (Exception ex) {
        }
    }
}
