/*
 * Lets the user pick a date-time range, downloads the camera image records for the currently
 * selected vehicle from a server, and lists them. Tapping a row opens an image popup, and a row's
 * download control saves that image once write-storage permission is granted. onViewCreated fills
 * the range fields and wires the listeners; find_click checks Common.VehID, then SearchData builds
 * the range strings, shows a spinner and starts LoadDataImage, whose onPostExecute parses JSON
 * into Image_Entity objects, binds them to the list and closes the spinner. Common.thisContext,
 * set in onCreateView, is shared by the dialogs and toasts, and imageUrl_For_Download carries a
 * URL across the permission request.
 */
package gps.toanthangtracking;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import gps.toanthangtracking.Adapter.Image_Adapter;
import gps.toanthangtracking.Entity.Image_Entity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CameraND10_Image extends Fragment{
	private int VehID=0;
	private String Cph="";
	private ArrayList<Image_Entity> lsImage=null;
	Image_Adapter adapter;
	TabLayout tabLayout;
	ViewPager viewPager;
	ProgressDialog progressBar;
	private boolean loader=false;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Set before any listener or task runs, because the picker dialogs, toasts and adapter
		// below all take their context from Common.thisContext.
		Common.thisContext= container.getContext();
		View rootView = inflater.inflate(R.layout.fragment_camera_image,
				container, false);
		return rootView;
	}
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		TextView tvfromdate= view.findViewById(R.id.tvfromdate_camera_image);
		tvfromdate.setOnClickListener(fromdate_click);
		
		TextView tvfromtime= view.findViewById(R.id.tvfromtime_camera_image);
		tvfromtime.setOnClickListener(fromtime_click);
		
		TextView tvtodate= view.findViewById(R.id.tvtodate_camera_image);
		tvtodate.setOnClickListener(todate_click);
		
		TextView tvtotime= view.findViewById(R.id.tvtotime_camera_image);
		tvtotime.setOnClickListener(totime_click);
		
		// The default range is the whole current day, 00:00 to 23:59, so a search with no edits
		// asks for today's images.
		tvfromtime.setText("00:00");
		tvfromdate.setText(Common.GetDateCurrent("dd/MM/yyyy"));
		tvtodate.setText(Common.GetDateCurrent("dd/MM/yyyy"));
		tvtotime.setText("23:59");
		
		Button btnImage=view.findViewById(R.id.btn_image_find);
		btnImage.setOnClickListener(find_click);
		
		Common.DismissPopupWindow();
	}
	
	private View.OnClickListener fromdate_click=new View.OnClickListener() {
  		@Override
  		public void onClick(View v) {
  			// findViewById on a view returns the view itself when its id matches, so this resolves
  			// to the tapped field, and the picker writes its value back into it.
  			TextView tvfromdate= v.findViewById(R.id.tvfromdate_camera_image);
  	        Common.showDatePickerDialog(Common.thisContext, tvfromdate);
  		}
  	};
  	
  	private View.OnClickListener fromtime_click=new View.OnClickListener() {
  		@Override
  		public void onClick(View v) {
  			TextView tvfromtime= v.findViewById(R.id.tvfromtime_camera_image);
  	        Common.showTimePickerDialog(Common.thisContext, tvfromtime);
  		}
  	};
  	
  	private View.OnClickListener todate_click=new View.OnClickListener() {
  		@Override
  		public void onClick(View v) {
  			TextView tvtodate= v.findViewById(R.id.tvtodate_camera_image);
  	        Common.showDatePickerDialog(Common.thisContext, tvtodate);
  		}
  	};
  	
  	private View.OnClickListener totime_click=new View.OnClickListener() {
  		@Override
  		public void onClick(View v) {
  			TextView tvtotime= v.findViewById(R.id.tvtotime_camera_image);
  	        Common.showTimePickerDialog(Common.thisContext, tvtotime);
  		}
  	};
	
  	private View.OnClickListener find_click=new View.OnClickListener() {
  		@Override
  		public void onClick(View v) {
			// The check is on Common.VehID, not on this fragment's VehID field; zero means no
			// vehicle is selected, so only a toast is shown and no request is made.
			if(Common.VehID==0)
			{
				Common.ShowToast(Common.thisContext,
						getString(R.string.review_cph_empty));
			}
			else
			{
				SearchData();
			}
  		}
  	};
  	
  	private void SearchData() {
    	try
    	{
			// The spinner opens first, so the over-range branch below and
			// LoadDataImage.onPostExecute both have to close it.
			ShowLoading();
        	TextView tvfromdate= getView().findViewById(R.id.tvfromdate_camera_image);
        	TextView tvfromtime= getView().findViewById(R.id.tvfromtime_camera_image);
        	
          	TextView tvtodate= getView().findViewById(R.id.tvtodate_camera_image);
        	TextView tvtotime= getView().findViewById(R.id.tvtotime_camera_image);
        	
        	String fromDateTime=tvfromdate.getText().toString();
        	// The displayed dd/MM/yyyy date goes through Common.ConvertDateBack, and then the
        	// HH:mm text is appended after a space.
        	fromDateTime=Common.ConvertDateBack(fromDateTime);
        	fromDateTime+=" "+tvfromtime.getText().toString();
        	
        	String toDateTime=tvtodate.getText().toString();
        	toDateTime=Common.ConvertDateBack(toDateTime);
        	toDateTime+=" "+tvtotime.getText().toString();
        	
        	// Only ranges where GetDaysBetweenTwoDateStr returns at most 1 are fetched; the
        	// default today 00:00 to 23:59 passes, while a wider range gets a toast and the
        	// spinner is closed here.
        	if(Common.GetDaysBetweenTwoDateStr(fromDateTime,toDateTime)<=1)		
        	{
        		new LoadDataImage().execute(Common.GetUrl_GetImage(fromDateTime, toDateTime));
        	} else
			{	
        		Toast.makeText(Common.thisContext, getString(R.string.FindData_Than1day), Toast.LENGTH_LONG).show();

				HideLoading();
			}

    	}
    	catch(Exception ex)
    	{
    		String msg=ex.getMessage();
    	} 		
	}

	/**
	 * doInBackground fetches the raw response text off the main thread; onPostExecute runs on the
	 * main thread, so it may touch the views.
	 */
	private class LoadDataImage extends AsyncTask<String, Void, String> {
		
   		@Override
   		protected void onPreExecute() {}
   	 
   		@Override
   		protected String doInBackground(String... params) {
   	 	  	String strURL = params[0];
   	    	return Common.getDataFromInter(strURL);
    	  
   		}

   		@Override
   		protected void onPostExecute(String result) {
   			// A screen left meanwhile only closes the spinner.
   			if (getView() == null) {
   				HideLoading();
   				return;
   			}
   			// An empty response is treated as a failure and gets the generic error toast.
   			if (result.length() > 0) {
   				 try {
   					 JSONArray arrImage = new JSONArray(result);
   					 // A new list is built on each load, so results from earlier searches never
   					 // pile up.
   					 lsImage=new ArrayList<Image_Entity>();
   					 for (int i = 0; i < arrImage.length(); i++) {          
   				         JSONObject jsonObj = arrImage.getJSONObject(i);
   				         // A non-empty msg is a server message: it is toasted and parsing stops,
   				         // but rows already added are still shown. For example, if element 0 has a
   				         // msg, the list is bound empty.
   				         String msg=jsonObj.getString("msg");
   				         if(msg.length()>0)
   				         {
   				        	Toast.makeText(Common.thisContext, msg, Toast.LENGTH_LONG).show();
   				        	break; 
   				         }
   				         else
   				         {
   				        	  Image_Entity objImage=new Image_Entity();
   				        	 
  				        	  // A missing key makes these getters throw JSONException, which goes
  				        	  // to the catch below; the list view then keeps its previous
  				        	  // contents.
  				        	  objImage.setTime(jsonObj.getString("time"));
  						      objImage.setUrl(jsonObj.getString("url"));
  						      objImage.setCamid(jsonObj.getInt("camid"));
  						      objImage.setLat(jsonObj.getDouble("lat"));
  						      objImage.setLng(jsonObj.getDouble("lng"));  						      
  						      lsImage.add(objImage);
   				         }   
   				     }
   					 
   					final ListView lvImage=getView().findViewById(R.id.lvImage);
   					// The adapter and the item click listener are created only on the first
   					// successful load into this list view. Later searches reuse the same adapter
   					// and only swap in the new list.
   					if(lvImage.getAdapter()==null)
   					{
   						// download_click goes to the adapter, so each row's download control
   						// shares the single listener below.
   						adapter=new Image_Adapter(lsImage, Common.thisContext,download_click);
   						lvImage.setAdapter(adapter);
   						lvImage.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	                	    @Override
	                	    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	                	    	// The adapter field is read when the click happens, so after a
	                	    	// later search it resolves positions against the new list.
	                	    	Image_Entity item = adapter.getItem(position);
	                	    	double lat=item.getLat();
	                    		double lng=item.getLng();
	                    		String url=item.getUrl();
	                    		String time=item.getTime();
	                    		int CamID=item.getCamid();
	                    		new Common().ShowImagePopup(getActivity(),Common.viewCurrent,time,CamID,lat,lng,url);
	                	    }
	                    });
   						
   						loader=true;
   					}
   					else
   					{
   						// The existing adapter gets the new list, and the one notifyDataSetChanged
   						// below redraws in both branches.
   						adapter.setListData(lsImage);
   					}
   					adapter.notifyDataSetChanged();
   				 } catch (JSONException e) {
   						String msg=e.getMessage();
   						Common.ShowToast(Common.thisContext, getString(R.string.thongkehanhtrinh_error));
   				 }   
   			}
   			else
   			{
   				Common.ShowToast(Common.thisContext, getString(R.string.thongkehanhtrinh_error));
   			}
   		    // Runs after success, a JSON error and an empty response alike.
   		    HideLoading();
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
    public void onStop(){
		super.onStop();
	}
	
	private String imageUrl_For_Download="";
	private View.OnClickListener download_click=new View.OnClickListener() {
  		@Override
  		public void onClick(View v) {
  			// The row's tag is read as the image URL and kept in a field, because the download may
  			// only start later, in onRequestPermissionsResult.
  			String url=(String)v.getTag();
  			imageUrl_For_Download=url;
  			askPermissionWriteFile();
  		}
  	};	
  	
  	private void DownloadImage()
  	{
  		try
  		{
  			DownloadImageFromInternet download=new DownloadImageFromInternet(getActivity(), null,true);
  	        download.execute(imageUrl_For_Download);
  		}
  		catch (Exception e)
  		{
  			
  		}
  	}
  		
  	/**
  	 * This request code is matched in onRequestPermissionsResult to resume the pending download.
  	 */
  	private static final int REQUEST_ID_WRITE_PERMISSION = 1;
    private void askPermissionWriteFile() {
        // Check if we have permission
        int writePermission = ActivityCompat.checkSelfPermission(getContext(),
                WRITE_EXTERNAL_STORAGE);
        // Without the permission, the request is started and the method returns; the download
        // resumes in the result callback only if the permission is granted.
        if (writePermission != PackageManager.PERMISSION_GRANTED) {
        	requestPermissions( new String[] { WRITE_EXTERNAL_STORAGE},
        			REQUEST_ID_WRITE_PERMISSION);
            return;
        } 
        DownloadImage();
    }

 // When you have the request results
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_ID_WRITE_PERMISSION: {

                // An empty grantResults array, as when the request is interrupted, is handled the
                // same way as a denial.
                if (grantResults.length >= 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                   DownloadImage();
                }
                // Cancelled or denied.
                else {
                    Toast.makeText(getContext(), "Ba\u0323n kh\u00f4ng co\u0301 quy\u00ea\u0300n truy c\u00e2\u0323p b\u00f4\u0323 nh\u01a1\u0301 n\u00ean kh\u00f4ng th\u00ea\u0309 ghi file!", Toast.LENGTH_LONG).show();
                }
                break;
            }
        }
    }
    
    private void ShowLoading()
	{
		// A new dialog is created on every call, and HideLoading only dismisses the one that
		// progressBar currently refers to.
		progressBar = new ProgressDialog(getActivity());
		progressBar.setCancelable(true);
		progressBar.setMessage("Loading ...");
		progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressBar.show();
	}
    
    private void HideLoading()
	{
    	// The null check covers HideLoading running before ShowLoading has created any dialog.
    	if (progressBar != null && progressBar.isShowing()) 
    		progressBar.dismiss();
	}
}
