/*
 * Stand-in for the phone under Robolectric, which has no radios: it sets the SIM, the subscriber
 * id, Wi-Fi, mobile data and the connected networks through Robolectric's shadows, sends the
 * connectivity broadcast, launches the app as the launcher does, and waits for its background work.
 */
package standins;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

public final class Phone {

    public static final String IMSI = "284010123456789";

    private Phone() {
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** A ready SIM with IMSI, mobile data switched on, Wi-Fi on or off and connected to the one that is on. */
    public static void start(boolean wifi) throws Exception {
        Hosts.start();
        TelephonyManager tm = (TelephonyManager) context().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(tm).setSubscriberId(IMSI);
        shadowOf(tm).setTelephonyManagerForSubscriptionId(SubscriptionManager.getDefaultDataSubscriptionId(), tm);
        shadowOf(tm).setDataEnabled(true);
        wifiManager().setWifiEnabled(wifi);
        setNetworks(!wifi, wifi);
    }

    public static WifiManager wifiManager() {
        return (WifiManager) context().getSystemService(Context.WIFI_SERVICE);
    }

    /** Which networks are connected; the active one is mobile when it is connected. */
    public static void setNetworks(boolean mobile, boolean wifi) {
        ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobileInfo = network(ConnectivityManager.TYPE_MOBILE, mobile);
        NetworkInfo wifiInfo = network(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobileInfo);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifiInfo);
        shadowOf(cm).setActiveNetworkInfo(mobile ? mobileInfo : wifi ? wifiInfo : null);
    }

    private static NetworkInfo network(int type, boolean connected) {
        return ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, connected);
    }

    /** The networks change and the system tells the app. */
    @SuppressWarnings("deprecation")
    public static void connect(boolean mobile, boolean wifi) {
        setNetworks(mobile, wifi);
        // Sent from the app's own context with no extras, unlike the system's sticky
        // CONNECTIVITY_ACTION, which carries network info extras; a receiver that reads those
        // extras finds none here.
        context().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /** Starts the app's launcher activity through the launch intent that the manifest gives. */
    public static Activity launch() throws Exception {
        Intent intent = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        Class<? extends Activity> activity =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(activity, intent).setup().get();
    }

    /** Runs the main looper until done holds, while background tasks and the stand-ins answer. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(20);
        }
    }
}
