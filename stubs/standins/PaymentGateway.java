/*
 * Stand-in for the carrier payment gateway (http://iap-gateway.example/), a billing service that
 * is not rebuilt. It answers unpaid: the payment page leads to a failure (insufficient funds,
 * 9009), status says never bought and unsubscribe says NO. Only a test's own call to markPaid
 * makes a product paid for a payment type (1 single, 2 subscription); then the page leads to
 * success, status reports the purchase and unsubscribe ends the subscription.
 */
package standins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class PaymentGateway implements HttpHandler {

    private static final Set<String> paid = new HashSet<>();
    private static final Set<String> unsubscribed = new HashSet<>();
    private static int purchases;

    /** For tests only: the product counts as paid for that payment type. */
    public static synchronized void markPaid(String productId, int paymentType) {
        paid.add(productId + "/" + paymentType);
    }

    public static synchronized void reset() {
        paid.clear();
        unsubscribed.clear();
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = Hosts.query(exchange);
        String product = query.get("product_id");
        String uid = "u" + query.get("sid");
        if (path.equals("/")) {
            Hosts.answer(exchange, 200, null, "<html><body><a href=\"/confirm?"
                    + exchange.getRequestURI().getRawQuery() + "\">Pay</a></body></html>");
        } else if (path.equals("/confirm")) {
            String location = paid.contains(product + "/" + query.get("payment_type"))
                    ? "/success/pid/p" + (++purchases) + "/tid/" + query.get("transaction_id") + "/uid/" + uid
                    : "/failed/error/9009/uid/" + uid;
            Hosts.answer(exchange, 302, location, "");
        } else if (path.startsWith("/success/") || path.startsWith("/failed/")) {
            Hosts.answer(exchange, 302, "/finished", "");
        } else if (path.equals("/finished")) {
            Hosts.answer(exchange, 200, null, "<html><body>Finished</body></html>");
        } else if (product == null || product.isEmpty()) {
            Hosts.answer(exchange, 200, null, "Wrong product ID");
        } else if (path.equals("/subscriptionInfo")) {
            boolean single = "1".equals(query.get("is_single"));
            boolean everHad = !single && paid.contains(product + "/2");
            Hosts.answer(exchange, 200, null, "{\"has_single\": " + (single && paid.contains(product + "/1"))
                    + ", \"has_subscription\": " + (everHad && !unsubscribed.contains(product))
                    + ", \"ever_had\": " + everHad + "}");
        } else if (path.equals("/unsubscribe")) {
            boolean active = paid.contains(product + "/2") && unsubscribed.add(product);
            Hosts.answer(exchange, 200, null, active ? "YES" : "NO");
        } else {
            Hosts.answer(exchange, 404, null, "Not found");
        }
    }
}
