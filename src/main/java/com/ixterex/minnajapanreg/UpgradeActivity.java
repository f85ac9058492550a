/*
 * Registers a product code typed by the user with a web service, and offers a button that opens
 * the store listing of the retail package. startRegister picks a device identifier: the Wi-Fi MAC
 * address, then the wlan0 interface address, then the telephony device id. When READ_PHONE_STATE
 * is missing, it asks for it after a dialog, and the flow resumes in onRequestPermissionsResult.
 * Both paths build a GET URL with the code, identifier, device model and package name, and run
 * RegisterPCodeAsyncTask. That task fetches the reply off the main thread, parses it with
 * RegisterDataHandler, and maps the returned error code to a message. Success sets RESULT_OK and
 * finishes the activity.
 */
package com.ixterex.minnajapanreg;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.ixterex.utility.FileUtility;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.URL;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class UpgradeActivity extends AppCompatActivity {
	
    /**
     * Read on the OK tap and again after the permission result, so the code must still be in the
     * field when the permission flow resumes.
     */
    private EditText mInputEditText;
    /**
     * Request code matched in onRequestPermissionsResult to resume registration.
     */
    private static final int MY_PERMISSIONS_REQUEST_READ_PHONE_STATE = 101;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_upgrade);
		
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
        	actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setTitle(getResources().getString(R.string.title_activity_upgrade));
        }
        
        mInputEditText = (EditText)findViewById(R.id.edittext_input);
        mInputEditText.setText("");
        mInputEditText.requestFocus();
        
        ImageButton btnOK = (ImageButton)findViewById(R.id.btn_ok);
        btnOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Trimmed so whitespace-only input counts as empty in startRegister.
				String pCode = mInputEditText.getText().toString().trim();
				startRegister(pCode);
			}
        });
        
        // Setup the purchase button
        ImageButton btnPurchase = (ImageButton) findViewById(R.id.btn_purchase);
        btnPurchase.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String packageName = getString(R.string.retail_version_package_name);
				Intent viewIntent = new Intent(
						"android.intent.action.VIEW", 
						Uri.parse("market://details?id=" + packageName));
				// The store app is tried first; if no activity can handle that intent, the listing
				// is opened as a web page instead.
				try {
					startActivity(viewIntent);
				} catch (ActivityNotFoundException e) {
					startActivity(new Intent("android.intent.action.VIEW", Uri
							.parse("http://play.google.com/store/apps/details?id=" + packageName)));
				}
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
        	finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case MY_PERMISSIONS_REQUEST_READ_PHONE_STATE: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// INFO: permission was granted
					String pcode = mInputEditText.getText().toString().trim();
					TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
					String uid = null;
					try {
						// Only the telephony id is tried here, since the MAC sources were already
						// checked empty in startRegister before the permission was requested.
						String deviceId = tm.getDeviceId();
						if (deviceId != null && deviceId.length() > 0)
							uid = deviceId;
					} catch (SecurityException e) {
						e.printStackTrace();
					}
					if (uid == null || uid.length() == 0) {
						showAlertMessage(R.string.msg_no_uid_to_register);
						return;
					}
					String webServer = getResources().getString(R.string.url_register_pcode);
					String bid = getPackageName();
					// For code "AB 12", spaces become %20 on the next line, giving sn=AB%2012;
					// only spaces are encoded, other characters pass through as typed.
					webServer = webServer + String.format("?sn=%s&uid=%s&device=A(%s)&bid=%s", pcode, uid, Build.MODEL, bid);
					webServer = webServer.replace(" ", "%20");
					new RegisterPCodeAsyncTask(this).execute(webServer);
				} else {
					// permission denied, showAlertMessage
					showAlertMessage(R.string.msg_no_uid_to_register);
				}
				return;
			}
		}
	}

    private void startRegister(String pcode) {
		// Empty input stops before any identifier lookup or network work.
		if (pcode == null || pcode.length() == 0) {
			showAlertMessage(R.string.msg_no_input_pcode);
			return;
		}
		
    	String uid = null;
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		String macAddr = getMacAddress();
		if (macAddr != null && macAddr.length() > 0) {
			// When the Wi-Fi API reports this fixed address, the wlan0 interface is read instead;
			// if that yields "", the telephony fallback below runs.
			if (macAddr.compareTo("02:00:00:00:00:00") == 0)
				macAddr = getWifiMacAddress();
		}
		uid = macAddr;
		if (uid == null || uid.length() == 0) {
			// Without the permission, an explanation dialog is shown, and the request is only
			// issued when OK is tapped. The method returns here, so registration continues in
			// onRequestPermissionsResult.
			if (ContextCompat.checkSelfPermission(UpgradeActivity.this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(R.string.msg_need_to_read_phone_id);
				final String strOKButton = getResources().getString(R.string.ok);
				builder.setPositiveButton(strOKButton, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						ActivityCompat.requestPermissions(UpgradeActivity.this, new String[]{Manifest.permission.READ_PHONE_STATE}, MY_PERMISSIONS_REQUEST_READ_PHONE_STATE);
					}
				});
				AlertDialog alertMessage =builder.create();
				alertMessage.show();
				return;
			}
			// With the permission already held, the device id is read directly; a
			// SecurityException is logged and leaves uid empty.
			try {
				String deviceId = tm.getDeviceId();
				if (deviceId != null && deviceId.length() > 0)
					uid = deviceId;
			} catch (SecurityException e) {
				e.printStackTrace();
			}
		}
		// Every identifier source came up empty, so registration cannot proceed.
		if (uid == null || uid.length() == 0) {
			showAlertMessage(R.string.msg_no_uid_to_register);
			return;
		}
		
		String webServer = getResources().getString(R.string.url_register_pcode);
		String bid = getPackageName();
		webServer = webServer + String.format("?sn=%s&uid=%s&device=A(%s)&bid=%s", pcode, uid, Build.MODEL, bid);
		webServer = webServer.replace(" ", "%20");

		String registerFile = FileUtility.getExternalStoragePath(this);
		registerFile = String.format("%s/errorPCode.xml", registerFile);

		new RegisterPCodeAsyncTask(this).execute(webServer, registerFile);
    }
    
    private String getMacAddress() {
		String macAddress = null;
        WifiManager wifiMan = (WifiManager) getApplicationContext().getSystemService( WIFI_SERVICE );
        WifiInfo wifiInf = wifiMan.getConnectionInfo();

        // Null connection info yields null, which startRegister treats the same as an empty
        // address.
        if (wifiInf == null)
        		return macAddress;

        macAddress = wifiInf.getMacAddress();
		return macAddress;
	}
    
	/**
	 * Scans the interfaces for one named wlan0, ignoring case, and writes each address byte as two
	 * uppercase hex digits joined by colons. For example, bytes 0x0A and 0xFF give "0A:FF". It
	 * returns "" when there is no wlan0, no hardware address, or an exception.
	 */
	public static String getWifiMacAddress() {
		try {
			List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
			for (NetworkInterface intf : interfaces) {
				if (!intf.getName().equalsIgnoreCase("wlan0"))
					continue;
				
				byte[] mac = intf.getHardwareAddress();
				if (mac == null)
					return "";
				
				StringBuilder buf = new StringBuilder();
				for (byte aMac : mac)
					buf.append(String.format("%02X:", aMac));
				// Removes the trailing colon; the check covers a zero-length address array.
				if (buf.length() > 0) {
					buf.deleteCharAt(buf.length() - 1);
				}
				return buf.toString();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

    /**
     * A single neutral button that only dismisses the dialog; nothing else happens after it.
     */
    private void showAlertMessage(int nMsg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(nMsg);
		final String strOKButton = getResources().getString(R.string.ok);
		builder.setNeutralButton(strOKButton, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		AlertDialog alertMessage =builder.create();
		alertMessage.show();
    }
    
    /**
     * Reads the whole stream as UTF-8, 1024 chars at a time, until read returns -1; the stream
     * itself is closed by doInBackground's finally block.
     */
    private String readIt(InputStream stream) throws IOException, UnsupportedEncodingException {
    	int len = 1024;
    	Reader reader = null;
    	reader = new InputStreamReader(stream, "UTF-8");        
    	char[] buffer = new char[len];
    	StringBuilder sb = new StringBuilder();
    	int numRead = 0;
    	while (-1 != (numRead=reader.read(buffer)))
    		sb.append(buffer, 0, numRead);
    	return sb.toString();
    }

    /**
     * An inner class, so it can reach getResources, showAlertMessage and UpgradeActivity.this.
     * onPreExecute and onPostExecute run on the UI thread, and doInBackground runs on a worker
     * thread.
     */
    public class RegisterPCodeAsyncTask extends AsyncTask<String, Integer, String> {
    	
    	private final static int ERROR_URL = 1;
    	private final static int ERROR_EXCEPTION = 2;
    	
        private Context mContext;
        private ProgressDialog mProgressDialog;
        /**
         * 0 means no transport failure; onPostExecute later overwrites it with the server's code
         * from the parsed XML.
         */
        private int mErrorCode = 0;

        public RegisterPCodeAsyncTask(Context context) {
            mContext = context;
        }
        
        @Override
        protected void onPreExecute() {
            //initialize the progress dialog and show it
            mProgressDialog = new ProgressDialog(mContext);
	        String msgDownloadSettings = getResources().getString(R.string.msg_registering);
            mProgressDialog.setMessage(msgDownloadSettings);
            // Back can dismiss the spinner, but no cancel listener is set, so the task keeps
            // running and onPostExecute still reports the result.
            mProgressDialog.setCancelable(true);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setMax(100);
            mProgressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
	        String webServer = params[0];
	        HttpURLConnection urlConnection = null;
        	InputStream stream = null;
        	String result = null;
        	
            try {
                URL url = new URL(webServer);
                urlConnection = (HttpURLConnection) url.openConnection();
	            // The request gives up after 15 s to connect or 10 s without data, and either ends
	            // in the generic exception branch.
	            urlConnection.setReadTimeout(10000 /* milliseconds */);
	            urlConnection.setConnectTimeout(15000 /* milliseconds */);
	            urlConnection.setRequestMethod("GET");
	            urlConnection.setDoInput(true);
	            // Starts the query
	            urlConnection.connect();
	            // The status is not checked here; getInputStream throws for HTTP error statuses,
	            // which lands in the generic catch as ERROR_EXCEPTION.
	            urlConnection.getResponseCode();
	            stream = urlConnection.getInputStream();
	            
    	        // Convert the InputStream into a string
    	        mErrorCode = 0;
    	        result = readIt(stream);
            }
            catch (MalformedURLException e) {
                mErrorCode = ERROR_URL;
            	e.printStackTrace();
            } catch (Exception e) {
    	        mErrorCode = ERROR_EXCEPTION;
            	e.printStackTrace();
            } finally {
                //close the connection and the streams
                if (urlConnection != null)
                    urlConnection.disconnect();
                // A failing close marks ERROR_EXCEPTION even if the body was read, so
                // onPostExecute then reports a download failure.
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) {
    	                mErrorCode = ERROR_EXCEPTION;
                        e.printStackTrace();
                    }
                }
            }
            return result;
        }
 
        @Override
        protected void onProgressUpdate(Integer... values) {
            mProgressDialog.setProgress(values[0]);
        }
 
        @Override
        protected void onCancelled(String result) {
            //dismiss the dialog
            mProgressDialog.dismiss();
        }
 
        @Override
        protected void onPostExecute(String rawString) {
            //dismiss the dialog
            mProgressDialog.dismiss();
            
            // Parsing happens only with no transport error and a non-empty body; anything else
            // shows the generic download-failure message.
            if ((0 == mErrorCode) && (null != rawString) && (rawString.length() != 0)) {
		  		try {
					SAXParserFactory factory = SAXParserFactory.newInstance();
					factory.setNamespaceAware(true);
		 	        SAXParser saxParser = factory.newSAXParser();
		 	        XMLReader xmlReader = saxParser.getXMLReader();
		 			RegisterDataHandler dataHandler = new RegisterDataHandler();
					xmlReader.setContentHandler(dataHandler);
					InputSource inStream = new InputSource(new StringReader(rawString));
					xmlReader.parse(inStream);
	                // -1 when the error element is missing or not numeric, which falls through to
	                // the generic error message below.
	                mErrorCode = dataHandler.getErrorCode();
				} catch (Exception e) {
					GlobalHelper.showMessage(mContext, R.string.msg_store_server_error);
	                return;
				}
	            
	            if (0 == mErrorCode) {
	                AlertDialog.Builder builder = new AlertDialog.Builder(UpgradeActivity.this);
	                builder.setMessage(R.string.msg_register_successfully);
	                String strOKButton = getResources().getString(R.string.ok);
	                builder.setNeutralButton(strOKButton, new DialogInterface.OnClickListener() {
	                    @Override
	                    public void onClick(DialogInterface dialog, int which) {
	                        dialog.dismiss();
	                        // RESULT_OK is delivered only once the user dismisses the success
	                        // dialog.
	                        UpgradeActivity.this.setResult(Activity.RESULT_OK);
	                        UpgradeActivity.this.finish();
	    	        		}
	                });
	                AlertDialog alertMessage =builder.create();
	                alertMessage.show();
				} else {
					int errMsg;
	                // Known server codes map to specific messages; any other value, including -1,
	                // gets the generic one.
	                if (50 == mErrorCode)
		                errMsg  = R.string.msg_register_error_unknown;
	                else if (51 == mErrorCode)
		                errMsg = R.string.msg_register_error_db;
	                else if (61 == mErrorCode)
		                errMsg = R.string.msg_register_error_due_date;
	                else if (62 == mErrorCode)
						errMsg = R.string.msg_register_error_pcode;
	                else if (63 == mErrorCode)
		                errMsg = R.string.msg_register_error_over_limit;
					else
						errMsg = R.string.msg_register_error_other;
					
					showAlertMessage(errMsg);
				}
			}
            else {
		        GlobalHelper.showMessage(mContext, R.string.msg_fail_to_download_register_result);
		        return;
	        }
        }
    }

    /**
     * Collects the text of the error element found inside the mebooks root element. Elements are
     * matched by localName, ignoring case, which relies on the factory being set namespace-aware
     * in onPostExecute.
     */
    public class RegisterDataHandler extends DefaultHandler {
    	
    	private final boolean DEBUG = false;
    	private String TAG = RegisterDataHandler.class.getSimpleName();
    	
        static final String kRootEntry = "mebooks";
        static final String kErrorCode = "error";
        
        /**
         * True between the root's start and end tags; error elements outside the root are ignored.
         */
        private boolean mIsInBookEntry = false;
        private String mErrorCode;
        /**
         * Reset to "" at each error start tag, because characters may deliver the text in several
         * chunks that must be joined.
         */
        private String dataString;

        // Default constructor for the RegisterDataHandler class
        public RegisterDataHandler() {
        }
        
        /**
         * The text "62" gives 62, while " 62" with surrounding whitespace fails valueOf and gives
         * -1, as does a missing element.
         */
        public int getErrorCode() {
        	if (null == mErrorCode)
        		return -1;
        	int errorCode;
        	try {
        		errorCode = Integer.valueOf(mErrorCode);				
			} catch (NumberFormatException e) {
				errorCode = -1;
			}
        	return errorCode;
        }
        
        @Override
        public void startDocument() throws SAXException {
        }
        
        @Override
        public void endDocument() throws SAXException {
        }

        @Override
        public void startElement(String namespaceURI, String localName,
                String qName, Attributes atts) throws SAXException {
            if (localName.equalsIgnoreCase(kRootEntry))
            	mIsInBookEntry = true;
            else {
                if (mIsInBookEntry) {
                	if (localName.equalsIgnoreCase(kErrorCode))
                		dataString = "";
                }
            }
        }
        
        @Override
        public void endElement(String uri, String localName,
                String qName) throws SAXException {
            if (localName.equalsIgnoreCase(kRootEntry))
            	mIsInBookEntry = false;
            else {
                if (mIsInBookEntry) {
                	// If several error elements appear, the last one wins.
                	if (localName.equalsIgnoreCase(kErrorCode))
                		mErrorCode = dataString;
                }
            }
        }
        
        @Override
        public void characters(char[] ch, int start, int length){
            // Every text chunk is appended, but only what arrives between an error start tag and
            // its end tag is kept, because of the reset in startElement.
            if (ch == null)
                dataString = "" + dataString;
            else
                dataString = dataString + new String(ch, start, length);
        }
        
    }

}
