/*
 * Runs a mobile-data payment flow. purchase records the current WiFi and mobile-data state and
 * builds a payment URL from a random transaction ID and the SIM subscriber ID. It opens that URL
 * in a WebView dialog only when data is on and WiFi is off; otherwise it turns WiFi off and data
 * on, and waits for mHandler to be told to rebuild the dialog. The WebView client reads result
 * segments from redirect URLs and reports the Transaction through IAPInterface, either at once or
 * later from mHandler when WiFi was on at the start. The static status flags and the static
 * instance are shared across calls, and purchase or checkPurchaseStatusOnData must run before any
 * method that uses connMgr or wifiManager. Status queries and unsubscribe run as AsyncTasks that
 * read one line from the gateway and report on the UI thread.
 */
package bg.dalvilin.iap;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All callbacks cast activity to IAPInterface, so the activity passed in must implement it for any
 * purchase or status result to arrive.
 */
public class IAPService {

	private static final String TAG = "IAPService";

	/**
	 * The wifi manager service
	 */
	private WifiManager wifiManager;
	
	/**
	 * The connectivity manager service
	 */
	private ConnectivityManager connMgr;

	/**
	 * The WiFi status before start purchase
	 */
	static boolean wifiStatus = false;

	/**
	 * The Data status before start purchase
	 */
	static boolean dataStatus = false;

	/**
	 * The WiFi status at start purchase
	 */
	static boolean initialWifiStatus = false;
	/**
	 * If the value is true, the IAP library will restore the state of the wifi
	 * after transaction. If false, the user will stay on the data connection.
	 */
	private boolean returnWiFiStatus = true;

	/**
	 * The result of the transaction
	 */
	private int result = -1;

	/**
	 * The activity associated with the IAP library
	 */
	private Activity activity;

	/**
	 * The progressDialog will be shown as a loading window
	 */
	private ProgressDialog progressDialog;

	/**
	 * The web view dialog is the HTML preview window of the payment page
	 */
	private Dialog webviewDialog;

	/**
	 * The singleton instance of the service
	 */
	private static IAPService instance = null;

	/**
	 * The fixed orientation of the activity
	 */
	private int defaultOrientation;
	
	/**
	 * Flag to check if onTransactionResult is sent to activity
	 */
	private boolean isOnTransactionResultSend=false;
	
	/**
	 * Flag for the purchase status result
	 */
	private boolean IsOnPurchaseStatusResult=false;
	
	/**
	 * Flag to check if a purchase status check is waiting for the data connection
	 */
	private boolean IsOnPurchaseStatusSend = false;
	
	/**
	 * Flag for a check purchase response
	 */
	private boolean responseCheckPurchase=false;
	
	/**
	 * Product ID of a check purchase response
	 */
	private String responseCheckPurchaseProductId="";
	
	/**
	 * Stores transaction type for onPurchaseStatusResult 
	 */
	private String sendCheckPurchaseTransType="";
	
	/**
	 * Stores product ID for onPurchaseStatusResult 
	 */
	private String sendCheckPurchaseProductId="";
	
	/**
	 * SecureRandom for generating random ID
	 */
	private SecureRandom random = new SecureRandom();
	
	/**
	 * String url for payment 
	 */
	private String paymentURL="";
	
	/**
	 * Variable for return transaction result 
	 */
	private Transaction responeTransaction;
	
	/**
	 * The current transaction ID
	 */
	private String transId = "";
	
	/**
	 * IAP key
	 */
	private String IAP_key = "";
	
	/**
	 * The current transaction
	 */
	Transaction transaction;
	/**
	 * The constructor of the IAP service
	 */
	public IAPService(Activity activity, String IAP_key) {
		this.activity = activity;
		this.IAP_key = IAP_key;
		// Each new service overwrites the static instance, so getInstance returns the most
		// recently constructed one.
		instance = this;
	}

	/**
	 * Private function with type variable
	 */
	private Transaction purchase(boolean returnWiFi, String productId, int paymentType){
		// Without IAPInterface no callback could be delivered, so nothing starts and the caller
		// gets null instead of a Transaction.
		if (!(activity instanceof IAPInterface)) {
			return null;
		}

		// Stored in a field because mHandler case 23 later rebuilds the dialog from
		// returnWiFiStatus, paymentURL and transaction after the network switch.
		returnWiFiStatus = returnWiFi;
		
		// The managers are fetched here and not in the constructor, so get3gStatus, enable3g,
		// disable3g and restoreNetworkStatus depend on purchase or checkPurchaseStatusOnData
		// having run first.
		connMgr = (ConnectivityManager) activity
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		
		wifiManager = (WifiManager) activity
				.getSystemService(Context.WIFI_SERVICE);
		
		// Snapshot taken before any toggling. initialWifiStatus keeps it even if saveNetworkStatus
		// later overwrites wifiStatus and dataStatus.
		wifiStatus = wifiManager.isWifiEnabled();
		dataStatus = get3gStatus();
		initialWifiStatus = wifiStatus;
		

		transId = nextTransactionId();
		
		TelephonyManager mTelephonyMgr = (TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE); 
		
		transaction = new Transaction(transId, activity.getPackageName(), productId, paymentType);
		
		// The query carries the key, product, payment type (1 from purchaseSinglePayment, 2 from
		// purchaseSubscription), transaction ID, package name and subscriber ID. The string is
		// kept in paymentURL so mHandler can reload it.
		paymentURL = "http://iap-gateway.example/?&iap_key="+IAP_key+"&product_id=" + productId+ "&payment_type=" + paymentType+"&transaction_id="+transId+"&pkg_id="+activity.getPackageName()+"&sid="+mTelephonyMgr.getSubscriberId();
		
		// Both an active connected network and a ready SIM are required; SIMReady is true only for
		// SIM_STATE_READY.
		if (isConnected(activity) && SIMReady()){
			NetworkChangeReceiver.enableTransaction();
			NetworkChangeReceiver.enable3gMessages();
			// Locked before the dialog appears so the screen keeps its current orientation during
			// payment; onDismiss puts back defaultOrientation.
			lockScreenOrientation();
			createDialog(returnWiFi, paymentURL, transaction);
			NetworkChangeReceiver.enable3gMessages();
			
		} else {
			// Status 8000 marks the no-network or no-SIM case. If WiFi was on at the start, the
			// result is parked in responeTransaction and delivered later by mHandler case 24
			// instead of immediately.
			dismissWebviewDialog();
			transaction.setTransactionStatus(8000);
			if(!initialWifiStatus){
				((IAPInterface) activity).onTransactionResult(transaction);
				NetworkChangeReceiver.disableTransaction();
			}else{
				responeTransaction = transaction;
				NetworkChangeReceiver.enableWifiMessages();
			}
		}
		
		// The returned object is the same one the dialog callbacks later change and report. On the
		// connected path it holds status -1 from createDialog until a redirect or cancel sets a
		// real status.
		return transaction;
	}

	/**
	 * Initiates a purchase by a single payment
	 * 
	 * @param returnWiFi
	 *            If this value is true then the IAP library will restore the
	 *            wifi state to the previous stat before the transaction,
	 *            otherwise not.
	 * @param productId
	 *            specifying the product which the user wants to buy.
	 */
	public Transaction purchaseSinglePayment(boolean returnWiFi, String productId){
		return purchase(returnWiFi, productId, 1);
	}
	/**
	 * Initiates a purchase by subscription
	 * 
	 * @param returnWiFi
	 *            If this value is true then the IAP library will restore the
	 *            wifi state to the previous stat before the transaction,
	 *            otherwise not.
	 * @param productId
	 *            specifying the product which the user wants to buy.
	 */
	public Transaction purchaseSubscription(boolean returnWiFi, String productId){
		return purchase(returnWiFi, productId, 2);
	}

	/**
	 * Locks the screen orientation to the current state.
	 */
	private void lockScreenOrientation() {
		// Saved so unLockScreenOrientation can restore whatever the activity requested before the
		// purchase.
		defaultOrientation = activity.getRequestedOrientation();
		activity.setRequestedOrientation(getScreenOrientation());
	}

	/**
	 * Unlocks the screen orientation to the first state.
	 */
	private void unLockScreenOrientation() {
		activity.setRequestedOrientation(defaultOrientation);
	}

	/**
	 * Returns the actual screen orientation
	 * 
	 * @return the actual screen orientation
	 */
	private int getScreenOrientation() {

		// Rotation alone is ambiguous because it is relative to the device's natural orientation;
		// comparing width and height shows which one that is. Example: ROTATION_90 with 1920x1080
		// means natural portrait and maps to LANDSCAPE, while ROTATION_90 with 1080x1920 means
		// natural landscape and maps to PORTRAIT.
		int rotation = activity.getWindowManager().getDefaultDisplay()
				.getRotation();
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		int width = dm.widthPixels;
		int height = dm.heightPixels;
		int orientation;
		// if the device's natural orientation is portrait:
		if ((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180)
				&& height > width
				|| (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270)
				&& width > height) {
			switch (rotation) {
			case Surface.ROTATION_0:
				orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				break;
			case Surface.ROTATION_90:
				orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				break;
			case Surface.ROTATION_180:
				orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
				break;
			case Surface.ROTATION_270:
				orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
				break;
			default:
				Log.e(TAG,
						"Unknown screen orientation. Defaulting to portrait.");
				orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				break;
			}
		}
		// if the device's natural orientation is landscape or if the device
		// is square:
		else {
			// Square screens fail both strict comparisons above and land here, so they are handled
			// as naturally landscape.
			switch (rotation) {
			case Surface.ROTATION_0:
				orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				break;
			case Surface.ROTATION_90:
				orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				break;
			case Surface.ROTATION_180:
				orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
				break;
			case Surface.ROTATION_270:
				orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
				break;
			default:
				Log.e(TAG,
						"Unknown screen orientation. Defaulting to landscape.");
				orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				break;
			}
		}
		return orientation;
	}

	/**
	 * Returns whether the device is connected to the network
	 * 
	 * @param activity
	 *            The handle of the device activity
	 * 
	 * @return true if the device is connected to the network, false otherwise
	 */
	private static boolean isConnected(Context activity) {
		// Returns false when the service or the active network is null. A network that is still
		// connecting counts as not connected.
		ConnectivityManager connectivityManager = (ConnectivityManager) activity
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = null;
		if (connectivityManager != null) {
			networkInfo = connectivityManager.getActiveNetworkInfo();
		}
		return networkInfo != null
				&& networkInfo.getState() == NetworkInfo.State.CONNECTED;
	}

	/**
	 * Sends a broadcast message with status data
	 * 
	 * @param productName
	 *            The product name value of the status
	 * @param lastPaymentDay
	 *            The last payment date of the status
	 * @param expirationDate
	 *            The expiration dat if the status
	 * @param remainingConsumables
	 *            number of remaining consumables
	 * @param IAP_key
	 *            The IAP key of the developer
	 */
	private void sendBroadcastSingleStatus(String productName,
			String lastPaymentDay, String expirationDate,
			int remainingConsumables, String IAP_key) {
		Intent intent = new Intent();
		intent.setAction("bg.dalvilin.iap.singlestatus");
		intent.putExtra("product_name", productName);
		intent.putExtra("expiration_date", expirationDate);
		intent.putExtra("last_payment_date", lastPaymentDay);
		intent.putExtra("remaining_consumables", remainingConsumables);
		intent.putExtra("iap_key", IAP_key);
		activity.sendBroadcast(intent);
	}

	/**
	 * Dismiss the web view dialog, if one is open
	 */
	private void dismissWebviewDialog() {
		// Unlike dismissProgressDialog, this leaves the field set, so mHandler case 23 can still
		// call isShowing on the old dialog.
		if (webviewDialog != null) {
			webviewDialog.dismiss();
		}
	}

	/**
	 * Dismiss the progress dialog, if one is open
	 */
	private void dismissProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			// Clearing the field lets the next createDialog call show a new progress dialog, since
			// one is created only when the field is null.
			progressDialog = null;
		}
	}

	/**
	 * Creates a progress window and a web view dialog
	 * 
	 * @param returnWiFi
	 *            if this value is true, the IAP library will return to
	 *            wifi-connection state after a purchase, otherwise not.
	 * @param _url
	 *            url of the payment page
	 * @param transaction
	 *            transaction
	 */
	private void createDialog(final boolean returnWiFi, final String _url,
			final Transaction transaction) {

		// When mHandler reruns createDialog while the progress dialog is still up, the existing
		// one is reused rather than stacked.
		if (progressDialog == null) {
			progressDialog = ProgressDialog.show(activity, "",
					"Loading. Please wait...", true);
			
		}
		
		
		// A new dialog and WebView are built on every call, so the reload after a network switch
		// starts from a fresh page.
		webviewDialog = new Dialog(activity, android.R.style.Theme_Dialog);
		webviewDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		webviewDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(webviewDialog.getWindow().getAttributes());
		lp.width = 200;
		lp.height = 200;

		WebView webview = new WebView(activity);
		// Clearing cache and history keeps pages from an earlier payment out of this WebView.
		webview.clearCache(true);
		webview.clearHistory();
		webview.getSettings().setJavaScriptEnabled(true);
		webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webview.setLayoutParams(new ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
		webview.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Results arrive as path segments, where a key segment is followed by its value.
				// Example: .../success/pid/77/tid/abc/uid/5 sets purchase ID 77, transaction ID
				// abc and user ID 5.
				if (url.contains("/success")) {
					// Set before parsing, so status 0 stands even when none of the keys appear in
					// the URL.
					transaction.setTransactionStatus(0);
					String[] success_array = url.split("/");
					try {
						for (int i = 0; i < success_array.length; i++) {
							if (success_array[i].equals("pid")) {
								transaction.setPurchaseId(success_array[i + 1]);
								// Skipping the value segment keeps a value that equals a key name
								// from being read as another key.
								i++;
							} else if (success_array[i].equals("tid")) {
								transaction.setTransactionId(success_array[i + 1]);
								i++;
							} else if (success_array[i].equals("uid")) {
								transaction.setUserId(success_array[i + 1]);
								i++;
							}
						}
					} catch (NumberFormatException e) {
						Log.e(TAG,"Exception: "+e);
					}
					
					Log.i(TAG,"initialWifiStatus: "+initialWifiStatus+"returnWiFi: "+returnWiFi);
					// When WiFi was on at the start and is to be restored, delivery goes through
					// responeTransaction and mHandler case 24. Otherwise the result is reported at
					// once, and isOnTransactionResultSend stops onCancel from reporting a second
					// time.
					if(initialWifiStatus && returnWiFi){
						responeTransaction = transaction;
						NetworkChangeReceiver.enableWifiMessages();
					} else {
						((IAPInterface) activity).onTransactionResult(transaction);
						isOnTransactionResultSend = true;
						NetworkChangeReceiver.disableTransaction();
					}
				} else if (url.contains("/failed/")) {
					// 9001 is the fallback status, and an "error" segment followed by a number
					// replaces it. Example: .../failed/error/42/uid/5 gives status 42 and user ID
					// 5. A non-numeric code is logged, keeps 9001 and stops the loop, so a later
					// uid is not read.
					transaction.setTransactionStatus(9001);
					String[] error_code_array = url.split("/");
					try {
						for (int i = 0; i < error_code_array.length; i++) {
							if (error_code_array[i].equals("error")) {
								transaction.setTransactionStatus(Integer
										.parseInt(error_code_array[i + 1]));
								i++;
							} else if (error_code_array[i].equals("uid")) {
								transaction.setUserId(error_code_array[i + 1]);
								i++;
							}
						}
					} catch (NumberFormatException e) {
						Log.e(TAG,"Exception: "+e);
					}
					if(initialWifiStatus && returnWiFi){
						responeTransaction = transaction;
						NetworkChangeReceiver.enableWifiMessages();
					} else {
						((IAPInterface) activity).onTransactionResult(transaction);
						isOnTransactionResultSend = true;
						NetworkChangeReceiver.disableTransaction();
					}
				} else if (url.contains("/finished")) {
					// /finished closes both dialogs, and onDismiss then restores the network (when
					// requested) and the orientation.
					dismissProgressDialog();
					dismissWebviewDialog();

					return true;
				}
				// Returning false lets the WebView load success and failure pages itself; only
				// /finished is consumed here.
				return false;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// The dialog appears only when a page finishes loading, taking the place of the
				// progress dialog. This runs on every page load, and showing an already visible
				// dialog changes nothing.
				webviewDialog.show();
				dismissProgressDialog();
			}
		});

		webview.setWebChromeClient(new WebChromeClient());
		
		// result is only ever -1 in the shown code, so every new dialog resets the transaction to
		// status -1.
		transaction.setTransactionStatus(result);

		webviewDialog.setContentView(webview);
		webviewDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface arg0) {
				// Pressing back reports status 7000 unless a success or failure result was already
				// sent. Deferral here depends only on initialWifiStatus, not on returnWiFi.
				if(!isOnTransactionResultSend){
					transaction.setTransactionStatus(7000);
					if(!initialWifiStatus){
						((IAPInterface) activity).onTransactionResult(transaction);
						NetworkChangeReceiver.disableTransaction();
					}else{
						responeTransaction = transaction;
						NetworkChangeReceiver.enableWifiMessages();
					}
				}
				dismissWebviewDialog();
			}
		});
		webviewDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface arg0) {
				// Reset so a cancel in the next transaction can report again. onDismiss also runs
				// after onCancel, so this always follows a cancel.
				isOnTransactionResultSend = false;
				dismissProgressDialog();
				dismissWebviewDialog();
				// Without returnWiFi the device is left on whatever network the flow switched to.
				if (returnWiFi) {
					restoreNetworkStatus();
				}

				unLockScreenOrientation();
				
			}
		});
		
		// The payment page is loaded only over mobile data; otherwise switch to it first
		if (get3gStatus() && !wifiManager.isWifiEnabled()){
			webview.loadUrl(_url);
		}else{
			// Nothing is loaded on this path. The WebView stays blank and the progress dialog
			// stays up until mHandler case 23 calls createDialog again with the stored URL.
			saveNetworkStatus();
			NetworkChangeReceiver.enable3gMessages();		
			enable3g();
		}
	}
	
	/**
	 * Get handler
	 */
	public Handler getHandler(){
		// Lets code outside this class post the integer codes that mHandler handles.
		return mHandler;
	}

	/**
	 * Retrieves the single instance of the IAP service
	 * 
	 * @return the instance
	 */
	public static IAPService getInstance() {
		return instance;
	}
	
	/**
	 * Check purchase status with IMSI
	 */
	public void checkPurchaseStatus(int transactionType, String productId) {
	    // Runs over whatever network is active, with no switching; the gateway query identifies
	    // the SIM by its subscriber ID.
	    new CheckStatusIMSI().execute(Integer.toString(transactionType), productId);
	}
	
	/**
	 * Check purchase status with UID
	 */
	public void checkPurchaseStatus(int transactionType, String uId, String productId) {
	    // Same as the IMSI check, but it sends the given user ID instead of the subscriber ID.
	    new CheckStatusUid().execute(Integer.toString(transactionType), uId, productId);
	}
	
	/**
	 * Check purchase status over mobile data
	 */
	public void checkPurchaseStatusOnData(int transactionType, String productId) {
		connMgr = (ConnectivityManager) activity
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		
		wifiManager = (WifiManager) activity
				.getSystemService(Context.WIFI_SERVICE);
		
		// Takes the same network snapshot as purchase, so restoreNetworkStatus after CheckStatus
		// can return to it.
		wifiStatus = wifiManager.isWifiEnabled();
		
		dataStatus = get3gStatus();
		initialWifiStatus = wifiStatus;
		
		if ( isConnected(activity) && SIMReady()){
			
			NetworkChangeReceiver.enableTransaction();
			NetworkChangeReceiver.enable3gMessages();
	     
		    if (get3gStatus() && !wifiManager.isWifiEnabled()){
		    	new CheckStatus().execute(Integer.toString(transactionType), productId);
		    }else{
		    	saveNetworkStatus();
				NetworkChangeReceiver.enable3gMessages();
				// This flag makes mHandler case 23 run CheckStatus with the parked type and
				// product instead of reopening the payment dialog.
				IsOnPurchaseStatusSend = true;
				sendCheckPurchaseProductId = productId;
				sendCheckPurchaseTransType = Integer.toString(transactionType);
				enable3g();
			
		    }
			
		}else{
			// With no connection or no ready SIM, only a log line is written and the activity
			// receives no status callback.
			Log.e(TAG, "no connection");
		}
	}
		
	
	/**
	 * Unsubscribe
	 */
	public void unsubscribe(String productName) {
	    new Unsubscribe().execute(productName);
	}


	/**
	 * Returns mobile data status (Is mobile data enabled or disabled?)
	 * 
	 * @return True, if mobile data is enabled.
	 */
	private boolean get3gStatus() {
		boolean mobileDataEnabled = false; 
	    try {
	        // getMobileDataEnabled is called through reflection on the manager's class. Any
	        // failure, including a missing method or a null connMgr, is logged and reported as
	        // disabled.
	        Class<?> cmClass = Class.forName(connMgr.getClass().getName());
	        Method method = cmClass.getDeclaredMethod("getMobileDataEnabled");
	        method.setAccessible(true);
	        mobileDataEnabled = (Boolean)method.invoke(connMgr);
	    } catch(Exception e) {
	    	Log.e(TAG, "Error trying to get 3G status");
	    }
	    
	    return mobileDataEnabled;
	}

	/**
	 * Saves the state of wifi and data before starting the transaction
	 */
	private void saveNetworkStatus() {
		// Overwrites the values read at the start; restoreNetworkStatus uses only dataStatus from
		// here, not wifiStatus.
		dataStatus = get3gStatus();
		wifiStatus = wifiManager.isWifiEnabled();
	}

	/**
	 * Restores the state of wifi and data before the purchase
	 */
	public void restoreNetworkStatus() {
		// Data goes back to the saved dataStatus, but WiFi goes back to initialWifiStatus from the
		// start of the operation, not to the overwritable wifiStatus.
		try {
			if (dataStatus) {
				enable3g();
			} else {
				disable3g();
			}

			if (initialWifiStatus) {
				wifiManager.setWifiEnabled(true);
			} else {
				wifiManager.setWifiEnabled(false);
			}
		} catch (Exception e) {
			Log.e(TAG, "Error trying to restore the network status: " + e);
		}
	}

	/**
	 * Enables 3G connection
	 */
	private void enable3g() {
		try {
			// WiFi goes off first because createDialog and checkPurchaseStatusOnData proceed only
			// when WiFi is off and data is on. Reflection failures only print a stack trace, and
			// by then WiFi is already off.
			wifiManager.setWifiEnabled(false);
			final Method dataMtd = ConnectivityManager.class
					.getDeclaredMethod("setMobileDataEnabled", boolean.class);
			dataMtd.setAccessible(true);
			dataMtd.invoke(connMgr, true);

		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Disables 3G connection
	 */
	private void disable3g() {
		// Leaves WiFi alone; restoreNetworkStatus sets WiFi separately right after.
		try {
			final Method dataMtd = ConnectivityManager.class
					.getDeclaredMethod("setMobileDataEnabled", boolean.class);
			dataMtd.setAccessible(true);
			dataMtd.invoke(connMgr, false);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Check SIM status
	 */
	private boolean SIMReady(){
		// Only SIM_STATE_READY counts. The listed non-ready states and any unlisted value all give
		// false.
		TelephonyManager telMgr = (TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE); 
	    int simState = telMgr.getSimState();
	    switch (simState) {
	    case TelephonyManager.SIM_STATE_ABSENT:
	    	return false;
	    case TelephonyManager.SIM_STATE_NETWORK_LOCKED:
	    	return false;
	    case TelephonyManager.SIM_STATE_PIN_REQUIRED:
	    	return false;
	    case TelephonyManager.SIM_STATE_PUK_REQUIRED:
	    	return false;
	    case TelephonyManager.SIM_STATE_READY:
	    	return true;
	    case TelephonyManager.SIM_STATE_UNKNOWN:
	    	return false;
	    }
		return false;
	}
	
	/**
	 * Handler of network change messages
	 */
	Handler mHandler= new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// msg.obj must be a non-null Integer, or the cast or unboxing throws. Codes 21 and 22
			// only stop the matching network messages, 23 resumes parked work, and 24 delivers the
			// parked transaction.
			int key = (Integer) msg.obj;
			switch (key) {
			case 21:
				NetworkChangeReceiver.disable3gMessages();
				break;
				
			case 22:
				NetworkChangeReceiver.disableWifiMessages();
				break;
				
			case 23:
				// A parked status check takes priority over the payment dialog; the flag is
				// cleared only in CheckStatus.onPostExecute.
				if(IsOnPurchaseStatusSend){
					new CheckStatus().execute(sendCheckPurchaseTransType,sendCheckPurchaseProductId);
				}else{
					// Relies on an earlier createDialog having set webviewDialog; only a dialog
					// that is still open is dismissed before the field is replaced.
					if(webviewDialog.isShowing())
						webviewDialog.dismiss();
					
					createDialog(returnWiFiStatus,paymentURL,transaction);
					NetworkChangeReceiver.disable3gMessages();
				}
				
				break;
				
			case 24:
				((IAPInterface) activity).onTransactionResult(responeTransaction);
				isOnTransactionResultSend = true;
				NetworkChangeReceiver.disableTransaction();
				NetworkChangeReceiver.disableWifiMessages();
				break;
		
			}
		}
	};
	/**
	 * Unlike the IMSI and UID variants, this one ends transaction mode and restores the network
	 * after reporting. It is started only by checkPurchaseStatusOnData, either directly or through
	 * mHandler case 23 after a switch to data.
	 */
	private class CheckStatus extends AsyncTask<String, Integer, String> {

		private String transType;
		private String productId = "";
		/**
		 * Stays 9 only when the request fails or the reply is not JSON with boolean values,
		 * because any parsed reply reaches one of the branches below.
		 */
		private int status = 9;
		boolean purchased = false;
	    boolean ever_had = false;
	    boolean has_single = false;
	    
	    @Override
	    protected void onPostExecute(String result ) {
	    	
	    	if (result != null) {
		    	try {
					JSONObject jObject = new JSONObject(result);
					
					if (!jObject.isNull("has_subscription")) {
						purchased = jObject.getBoolean("has_subscription");
					}
					if (!jObject.isNull("ever_had")) {
						ever_had = jObject.getBoolean("ever_had");
					}
					if (!jObject.isNull("has_single")) {
						has_single = jObject.getBoolean("has_single");
					}
					
					Log.i(TAG, "purchased: "+purchased+" ; "+"ever_had: "+ever_had+" ;"+"has_single: "+has_single+" ;"+"result: "+result);
					
					// has_single outranks has_subscription, which outranks ever_had, and missing
					// or null keys count as false. Example:
					// {"has_subscription":true,"ever_had":true} gives 1, {"ever_had":true} gives
					// 2, and {} gives 3.
					if (has_single) {
			        	  status = 0;
			        } else if (purchased) {
			        	  status = 1;
			        } else if (!purchased && ever_had) {
			          status = 2;
			        } else if (!purchased && !ever_had && !has_single) {
			          status = 3;
			        }
			      
		        
				} catch (JSONException e) {
					Log.e("JSONException", "Error: " + e.toString());
				}
		    }
	    	
	      ((IAPInterface) activity).onPurchaseStatusResult(productId, status);
	      NetworkChangeReceiver.disableTransaction();
		  IsOnPurchaseStatusSend = false;
		  restoreNetworkStatus();
	    }
	    @Override
	    protected String doInBackground(String... params) {
	      InputStream is;
	      String s;
	      try {
	        	// Only the first line of the response is read, so the JSON reply must fit on one
	        	// line.
	        	transType = params[0];
	          	productId = params[1];
	        	  
	          // The transaction type string is sent as the is_single parameter, and both values
	          // are URL-encoded.
	          URL url =
	              new URL("http://iap-gateway.example/subscriptionInfo?is_single=" + URLEncoder.encode(transType, "UTF-8") +
	                  "&product_id="+URLEncoder.encode(productId, "UTF-8"));
	          is = url.openStream();
	          BufferedReader br = new BufferedReader(new InputStreamReader(is));
	          s = br.readLine();
	      } catch (Exception e) {
	        e.printStackTrace();
	        return null;
	      }
	      return s;
	    }
	 }

	/**
	 * Class for check status with IMSI
	 */
	private class CheckStatusIMSI extends AsyncTask<String, Integer, String> {

		private String transType = "";
		private String productId = "";
		private int status = 9;
		boolean purchased = false;
	    boolean ever_had = false;
	    boolean has_single = false;
	    
	    /**
	     * Only reports to the activity; it neither ends transaction mode nor changes the network
	     * state.
	     */
	    @Override
	    protected void onPostExecute(String result ) {
	    	if (result != null) {
		    	try {
					JSONObject jObject = new JSONObject(result);
					
					if (!jObject.isNull("has_subscription")) {
						purchased = jObject.getBoolean("has_subscription");
					}
					if (!jObject.isNull("ever_had")) {
						ever_had = jObject.getBoolean("ever_had");
					}
					if (!jObject.isNull("has_single")) {
						has_single = jObject.getBoolean("has_single");
					}
					
					Log.i(TAG, "purchased: "+purchased+" ; "+"ever_had: "+ever_had+" ;"+"has_single: "+has_single+" ;"+"result: "+result);
					
					if (has_single) {
			        	  status = 0;
			        } else if (purchased) {
			        	  status = 1;
			        } else if (!purchased && ever_had) {
			          status = 2;
			        } else if (!purchased && !ever_had && !has_single) {
			          status = 3;
			        }
			      
		        
				} catch (JSONException e) {
					Log.e("JSONException", "Error: " + e.toString());
				}
		    }
	    	
	      ((IAPInterface) activity).onPurchaseStatusResult(productId, status);
	    }
	    @Override
	    protected String doInBackground(String... params) {
	      InputStream is;
	      String s;
	      try {
	        	transType = params[0];
	          	productId = params[1];
	          	
	          	// A null subscriber ID makes URLEncoder.encode throw, and a missing permission
	          	// throws too. Both are caught, so the activity gets status 9.
	          	TelephonyManager mTelephonyMgr = (TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE); 
	          	 
	          URL url =
	              new URL("http://iap-gateway.example/subscriptionInfo?is_single=" + URLEncoder.encode(transType, "UTF-8") +
	                  "&product_id="+URLEncoder.encode(productId, "UTF-8")+"&sid="+URLEncoder.encode(mTelephonyMgr.getSubscriberId(), "UTF-8"));
	          Log.i(TAG, "url: "+url);
	          is = url.openStream();
	          BufferedReader br = new BufferedReader(new InputStreamReader(is));
	          s = br.readLine();
	      } catch (Exception e) {
	        e.printStackTrace();
	        return null;
	      }
	      return s;
	    }
	 }

	/**
	 * Class for checking status with UID
	 */
	private class CheckStatusUid extends AsyncTask<String, Integer, String> {

		private String transType = "";
		private String uId = "";
		private String productId = "";
		private int status = 9;
		boolean purchased = false;
	    boolean ever_had = false;
	    boolean has_single = false;
	    
	    @Override
	    protected void onPostExecute(String result ) {
	    	if (result != null) {
		    	try {
					JSONObject jObject = new JSONObject(result);
					
					if (!jObject.isNull("has_subscription")) {
						purchased = jObject.getBoolean("has_subscription");
					}
					if (!jObject.isNull("ever_had")) {
						ever_had = jObject.getBoolean("ever_had");
					}
					if (!jObject.isNull("has_single")) {
						has_single = jObject.getBoolean("has_single");
					}
					
					Log.i(TAG, "purchased: "+purchased+" ; "+"ever_had: "+ever_had+" ;"+"has_single: "+has_single+" ;"+"result: "+result);
					
					if (has_single) {
			        	  status = 0;
			        } else if (purchased) {
			        	  status = 1;
			        } else if (!purchased && ever_had) {
			          status = 2;
			        } else if (!purchased && !ever_had && !has_single) {
			          status = 3;
			        }
			      
		        
				} catch (JSONException e) {
					Log.e("JSONException", "Error: " + e.toString());
				}
		    }
	    	
	      ((IAPInterface) activity).onPurchaseStatusResult(productId, status);
	    }
	    @Override
	    protected String doInBackground(String... params) {
	      InputStream is;
	      String s;
	      try {
	        	transType = params[0];
	        	// Parameter order is type, user ID, product, matching the arguments passed by
	        	// checkPurchaseStatus(int, String, String).
	        	uId = params[1];
	          	productId = params[2];
	          	
	          URL url =
	              new URL("http://iap-gateway.example/subscriptionInfo?is_single=" + URLEncoder.encode(transType, "UTF-8") +
	                  "&product_id="+URLEncoder.encode(productId, "UTF-8")+"&user_id="+URLEncoder.encode(uId, "UTF-8"));
	          Log.i(TAG, "url: "+url);
	          is = url.openStream();
	          BufferedReader br = new BufferedReader(new InputStreamReader(is));
	          s = br.readLine();
	      } catch (Exception e) {
	        e.printStackTrace();
	        return null;
	      }
	      return s;
	    }
	 }
	
	/**
	 * Class for Unsubscribe
	 */
	private class Unsubscribe extends AsyncTask<String, Integer, String> {
		private String productId = "";
	    private boolean unsubscribe = false;
	    
	    @Override
	    protected void onPostExecute(String result ) {
	    	if (result != null) {
	    		// Only the exact text YES counts as unsubscribed. NO, Wrong product ID, any other
	    		// reply and a failed request all report false.
	    		if(result.equals("YES")) unsubscribe = true;
	    		else if (result.equals("NO")) unsubscribe = false;
	    		else if (result.equals("Wrong product ID")) unsubscribe = false;
		    	else unsubscribe = false;
		    }
	    	
	      ((IAPInterface) activity).onUnsubscribeStatusResult(productId, unsubscribe);
	    }
	    @Override
	    protected String doInBackground(String... params) {
	      // Set before the try, so onUnsubscribeStatusResult receives the product ID even when the
	      // request fails.
	      productId = params[0];
	      InputStream is;
	      String s;
	      try {
	    	  URL url =
              new URL("http://iap-gateway.example/unsubscribe?product_id="+URLEncoder.encode(productId, "UTF-8"));
	          is = url.openStream();
	          BufferedReader br = new BufferedReader(new InputStreamReader(is));
	          s = br.readLine();
	      } catch (Exception e) {
	        e.printStackTrace();
	        return null;
	      }
	      return s;
	    }
	 }
	
	/**
	 * Generate random ID
	 */
	private String nextTransactionId() {
		// 130 random bits printed in base 32 give at most 26 characters, since 32^26 equals 2^130;
		// leading zero bits make the ID shorter.
		return new BigInteger(130, random).toString(32);
	}
	
}
