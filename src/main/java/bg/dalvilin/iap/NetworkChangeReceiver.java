/*
 * Broadcast receiver that checks connectivity on a background task each time it receives a
 * broadcast, and may then post one of four integer codes to the IAPService handler. Static flags,
 * switched by the enable and disable methods, decide whether mobile or Wi-Fi connectivity produces
 * a message. They also pick the code according to whether a transaction is marked alive. Because
 * the flags are static, every receiver instance and every caller of the static methods shares
 * them.
 */
package bg.dalvilin.iap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

public class NetworkChangeReceiver extends BroadcastReceiver {
    
    /**
     * Set in onReceive before the task starts, so the background check reads the context of the
     * broadcast that started it.
     */
    Context ctx;
    private static boolean send3gMessages = false;
    private static boolean sendWifiMessages = false;
    private static boolean transactionIsAlive = false;
    
    @Override
    public void onReceive(Context context, Intent intent) {
        ctx = context;
        // The check runs off the main thread, and its boolean result is discarded; only the
        // messages it may send have an effect.
        new CheckNetworkTask().execute();
    }
    
    @SuppressWarnings("deprecation")
    public static boolean hasActiveInternetConnection(Context context) {
        // Any active network, connected or not, passes this first gate, and the per-type states
        // below decide the result.
        if (isNetworkAvailable(context)) {
            ConnectivityManager connMgr = (ConnectivityManager) 
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            try {
                // Mobile is tested first, so when both mobile and Wi-Fi are connected only this
                // branch runs, and only codes 21 or 23 can be sent.
                if (connMgr != null && connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState() == 
                        android.net.NetworkInfo.State.CONNECTED) { 
                    // With 3G messages off nothing is sent, yet true is still returned; the alive
                    // flag picks 21 when false and 23 when true.
                    if (send3gMessages && !transactionIsAlive) {
                        sendMessageToIAPService(21);
                    } else if (send3gMessages && transactionIsAlive) {
                        sendMessageToIAPService(23);
                    }
                    return true;
                } else if (connMgr != null && connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() == 
                        android.net.NetworkInfo.State.CONNECTED) {            
                    // Same pattern for Wi-Fi: 22 without a live transaction, 24 with one, and
                    // nothing when Wi-Fi messages are off.
                    if (sendWifiMessages && !transactionIsAlive) {
                        sendMessageToIAPService(22);
                    } else if (sendWifiMessages && transactionIsAlive) {
                        sendMessageToIAPService(24);
                    }
                    return true;
                } else {
                    return false;
                }                
            } catch (Exception e) {
                Log.e("NetworkChangeReceiver", "Exception: "+e);
                return false;
            }
        } else {
            Log.e("NetworkChangeReceiver", "No network available!");
            return false;
        }
    }
    
    private static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager
              = (ConnectivityManager) context.
                      getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null;
    }
    
    public static void sendMessageToIAPService(int message) {
        try {
            IAPService service = IAPService.getInstance();
            Handler activityHandler = service.getHandler();
            Message msg = new Message();
            msg.obj = message;
            activityHandler.sendMessage(msg);
        } catch (RuntimeException e) {
            Log.e("IAPlib/NetworkChangeReceiver", "Exception: "+e);
        }
    }
    
    public static void enable3gMessages() {
        send3gMessages = true;
    }
    
    public static void disable3gMessages() {
        send3gMessages = false;
    }
    
    public static boolean can3gMessage() {
        return send3gMessages;
    }
    
    public static void enableWifiMessages() {
        sendWifiMessages = true;
    }
    
    public static void disableWifiMessages() {
        sendWifiMessages = false;
    }
    
    public static boolean canWifiMessage() {
        return sendWifiMessages;
    }

    public static void enableTransaction() {
        transactionIsAlive = true;
    }
    
    public static void disableTransaction() {
        transactionIsAlive = false;
    }    
    
    public static boolean isTransactionAlive() {
        return transactionIsAlive;
    }
    
    /**
     * Non-static so it can read ctx; onPostExecute does nothing.
     */
    private class CheckNetworkTask extends AsyncTask<Void, Void, Void> {
        
        @Override
        protected Void doInBackground(Void... params) {
            hasActiveInternetConnection(ctx);
            return null;
        }
        
        @Override
        protected void onPostExecute(Void result) {
            
        }

    }
    
}
