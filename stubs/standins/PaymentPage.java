/*
 * Stand-in for the WebView's navigation, which Robolectric's WebView does not do: it fetches the
 * page that IAPService's payment dialog was given, tells the dialog's WebViewClient that the page
 * is finished, and, as the user's confirmation, follows the page's one link, handing that URL and
 * each redirect to the client's shouldOverrideUrlLoading until the client takes one over.
 */
package standins;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import bg.dalvilin.iap.IAPService;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PaymentPage {

    private static final Pattern LINK = Pattern.compile("href=\"([^\"]+)\"");

    private PaymentPage() {
    }

    /** The WebView in the payment dialog that IAPService made last. */
    static WebView webView() {
        try {
            Field field = IAPService.class.getDeclaredField("webviewDialog");
            field.setAccessible(true);
            Dialog dialog = (Dialog) field.get(IAPService.getInstance());
            return (WebView) find(dialog.getWindow().getDecorView());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The URL that the dialog's WebView was given, or null before it loads one. */
    public static String loadedUrl() {
        return shadowOf(webView()).getLastLoadedUrl();
    }

    private static View find(View view) {
        if (view instanceof WebView || !(view instanceof ViewGroup)) {
            return view;
        }
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i));
            if (found instanceof WebView) {
                return found;
            }
        }
        return null;
    }

    /** Loads the page and finishes it, which shows the dialog; returns the page's link. */
    public static String open() throws Exception {
        WebView view = webView();
        String url = shadowOf(view).getLastLoadedUrl();
        String page;
        try (InputStream in = new URL(url).openStream()) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // Only this first page gets onPageFinished, and it is fetched by a separate HTTP request;
        // a real WebView loads pages itself and reports onPageFinished for every page it finishes,
        // including those it goes on to load after shouldOverrideUrlLoading returns false.
        shadowOf(view).getWebViewClient().onPageFinished(view, url);
        Matcher link = LINK.matcher(page);
        return link.find() ? new URL(new URL(url), link.group(1)).toString() : null;
    }

    /** Opens the page and confirms the payment as the user would. */
    public static void confirm() throws Exception {
        WebView view = webView();
        String url = open();
        while (!shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url)) {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setInstanceFollowRedirects(false);
            url = new URL(new URL(url), connection.getHeaderField("Location")).toString();
            connection.disconnect();
        }
    }
}
