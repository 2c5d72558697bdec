/*
 * Tests IAPService as the launched app uses it: every result comes back through the activity's
 * callbacks as a new line on its TextView, and the tests read these lines in order with nextLine.
 * Each test clears static state, launches on Wi-Fi or mobile data, and consumes the launch status
 * line. Only then does it fetch the service with getInstance, so its calls always follow the
 * activity's own check. Phone drives network changes, and PaymentPage loads and confirms the
 * payment page.
 */
package bg.dalvilin.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standins.Hosts;
import standins.PaymentGateway;
import standins.PaymentPage;
import standins.Phone;

/** Buying, purchase status and unsubscribe through MuPDFActivity, the app's IAPInterface, against the gateway stand-in. */
@RunWith(RobolectricTestRunner.class)
public class IAPServiceTest {

    private TextView screen;
    private int shown;
    private IAPService iap;

    @Before
    public void resetProcessState() {
        // PaymentGateway's sets and NetworkChangeReceiver's state are static and outlive a test in
        // the same JVM, so every test clears them before launching.
        PaymentGateway.reset();
        NetworkChangeReceiver.disable3gMessages();
        NetworkChangeReceiver.disableWifiMessages();
        NetworkChangeReceiver.disableTransaction();
    }

    private void launch(boolean wifi) throws Exception {
        Phone.start(wifi);
        screen = (TextView) shadowOf(Phone.launch()).getContentView();
        shown = 1;
        // The launch check finds nothing marked paid, so the first result is always status 3.
        assertEquals("201505: purchase status 3", nextLine());
        iap = IAPService.getInstance();
    }

    private String[] lines() {
        return screen.getText().toString().split("\n");
    }

    private String nextLine() throws InterruptedException {
        // Runs the main looper until a line beyond shown exists, then returns it and advances, so
        // each result is read exactly once; a line that never comes fails after Phone.await's
        // timeout.
        Phone.await(() -> lines().length > shown);
        return lines()[shown++];
    }

    private String transactionLine(String product, int status, String purchase, Transaction t) {
        // The user id is u plus the IMSI because PaymentGateway prefixes the sid it receives;
        // callers pass a regex for the purchase id because the gateway's purchase counter is not
        // cleared between tests.
        return product + ": transaction status " + status + ", purchase " + purchase + ", transaction "
                + t.getTransactionId() + ", user u" + Phone.IMSI;
    }

    @Test
    public void buySinglePaymentOverMobileData() throws Exception {
        PaymentGateway.markPaid("book-1", IAPInfo.SINGLE_PAYMENT);
        launch(false);
        Transaction t = iap.purchaseSinglePayment(true, "book-1");
        String page = PaymentPage.loadedUrl();
        // The whole parameter order is checked, including the transaction id that the call just
        // returned.
        assertTrue(page, page.contains("iap_key=YOUR_IAP_KEY&product_id=book-1&payment_type=1&transaction_id="
                + t.getTransactionId() + "&pkg_id=" + Phone.context().getPackageName() + "&sid=" + Phone.IMSI));
        PaymentPage.confirm();
        assertTrue(nextLine().matches(transactionLine("book-1", 0, "p\\d+", t)));
        // The dialog is closed once the result has been delivered.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void buySubscriptionWithWifiOnSwitchesToMobileDataAndBack() throws Exception {
        PaymentGateway.markPaid("mag-1", IAPInfo.SUBSCRIPTION);
        launch(true);
        Transaction t = iap.purchaseSubscription(true, "mag-1");
        // With Wi-Fi on, the purchase first turns Wi-Fi off and loads no page until mobile data
        // connects.
        assertFalse(Phone.wifiManager().isWifiEnabled());
        assertNull(PaymentPage.loadedUrl());

        Phone.connect(true, false);
        Phone.await(() -> PaymentPage.loadedUrl() != null);
        assertTrue(PaymentPage.loadedUrl().contains("&payment_type=2&"));
        PaymentPage.confirm();
        Phone.await(() -> Phone.wifiManager().isWifiEnabled());
        // After the confirmation Wi-Fi comes back on, but no result line is shown yet; the line
        // appears only once the Wi-Fi connection is broadcast.
        assertEquals(shown, lines().length);

        Phone.connect(false, true);
        assertTrue(nextLine().matches(transactionLine("mag-1", 0, "p\\d+", t)));
    }

    @Test
    public void unpaidPaymentFailsWithGatewayErrorAndUserId() throws Exception {
        launch(false);
        Transaction t = iap.purchaseSinglePayment(true, "book-2");
        PaymentPage.confirm();
        // Without markPaid the gateway redirects to error 9009, which is expected as
        // TRANSACTION_RESULT_INSUFFICIENT_FUNDS; the purchase id is null, but the user id is still
        // taken from the redirect.
        assertEquals(transactionLine("book-2", IAPInfo.TRANSACTION_RESULT_INSUFFICIENT_FUNDS, "null", t), nextLine());
    }

    @Test
    public void cancelledPaymentDialogGives7000() throws Exception {
        launch(false);
        iap.purchaseSinglePayment(true, "book-3");
        PaymentPage.open();
        // open only finishes the page, which shows the dialog; cancelling it before any
        // confirmation gives 7000.
        ShadowDialog.getLatestDialog().cancel();
        assertTrue(nextLine().startsWith("book-3: transaction status 7000, purchase null"));
    }

    @Test
    public void purchaseWithoutConnectionOrReadySimGives8000() throws Exception {
        launch(false);
        // No connected network gives 8000; below, a connected network with an absent SIM gives the
        // same code.
        Phone.setNetworks(false, false);
        iap.purchaseSinglePayment(true, "book-4");
        assertTrue(nextLine().startsWith("book-4: transaction status 8000"));

        Phone.setNetworks(true, false);
        TelephonyManager tm = (TelephonyManager) Phone.context().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        iap.purchaseSubscription(true, "book-4");
        assertTrue(nextLine().startsWith("book-4: transaction status 8000"));
    }

    @Test
    public void statusBySubscriberOrUserIdFollowsTheSubscription() throws Exception {
        PaymentGateway.markPaid("mag-2", IAPInfo.SUBSCRIPTION);
        launch(false);
        // Traced through PaymentGateway: a paid subscription gives has_subscription and ever_had
        // true, read as 1. After unsubscribe, ever_had stays true but has_subscription turns
        // false, read as 2, here through the overload that takes the user id.
        iap.checkPurchaseStatus(IAPInfo.SUBSCRIPTION, "mag-2");
        assertEquals("mag-2: purchase status 1", nextLine());
        iap.unsubscribe("mag-2");
        assertEquals("mag-2: unsubscribed true", nextLine());
        iap.checkPurchaseStatus(IAPInfo.SUBSCRIPTION, "u" + Phone.IMSI, "mag-2");
        assertEquals("mag-2: purchase status 2", nextLine());
    }

    @Test
    public void unsubscribeFailsWithoutSubscriptionOrProductId() throws Exception {
        PaymentGateway.markPaid("book-5", IAPInfo.SINGLE_PAYMENT);
        launch(false);
        // The gateway answers NO for a product not paid as a subscription and Wrong product ID for
        // an empty one; both come back as false.
        iap.unsubscribe("book-5");
        assertEquals("book-5: unsubscribed false", nextLine());
        iap.unsubscribe("");
        assertEquals(": unsubscribed false", nextLine());
    }

    @Test
    public void statusOnDataSwitchesFromWifiFirst() throws Exception {
        PaymentGateway.markPaid("book-6", IAPInfo.SINGLE_PAYMENT);
        launch(false);
        // On mobile data the check goes out at once, and a paid single payment reads as 0.
        iap.checkPurchaseStatusOnData(IAPInfo.SINGLE_PAYMENT, "book-6");
        assertEquals("book-6: purchase status 0", nextLine());

        Phone.start(true);
        iap.checkPurchaseStatusOnData(IAPInfo.SINGLE_PAYMENT, "book-6");
        assertFalse(Phone.wifiManager().isWifiEnabled());
        // One looper pass that shows nothing proves the check waits for mobile data after
        // switching Wi-Fi off; the answer comes once mobile data connects, and Wi-Fi is on again
        // afterwards.
        Phone.await(() -> true);
        assertEquals(shown, lines().length);
        Phone.connect(true, false);
        assertEquals("book-6: purchase status 0", nextLine());
        assertTrue(Phone.wifiManager().isWifiEnabled());
    }

    @Test
    public void statusIsErrorWhenGatewayAnswersNoJsonOrCannotBeReached() throws Exception {
        launch(false);
        // An empty product id gets the non-JSON text Wrong product ID, which is read as 9.
        iap.checkPurchaseStatus(IAPInfo.SINGLE_PAYMENT, "");
        assertEquals(": purchase status 9", nextLine());
        // With the hosts down the request cannot connect, which also gives 9; the finally block
        // restarts them because later tests in the JVM share the same servers.
        Hosts.stop();
        try {
            iap.checkPurchaseStatus(IAPInfo.SINGLE_PAYMENT, "book-7");
            assertEquals("book-7: purchase status 9", nextLine());
        } finally {
            Hosts.start();
        }
    }
}
