/*
 * Replacement for the notification server (https://notifications.example/booksforge/): it records
 * each mark_recieved and mark_clicked report with its imsi and message id, and answers 200.
 */
package standins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class NotificationServer implements HttpHandler {

    private static final List<String> reports = new ArrayList<>();

    /** Each report as "mark_recieved imsi message_id". */
    public static synchronized List<String> reports() {
        return new ArrayList<>(reports);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        Map<String, String> query = Hosts.query(exchange);
        synchronized (NotificationServer.class) {
            reports.add(path[path.length - 1] + " " + query.get("imsi") + " " + query.get("message_id"));
        }
        Hosts.answer(exchange, 200, null, "OK");
    }
}
