package ua.renlalix.paylibliqpay;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/**
 * Plays the parts of the Android host that Robolectric leaves to its caller: the main looper's
 * loop, and the browser, with the payer in front of it, on the card page that Pay opens.
 */
public final class Host {

    private static final long TIMEOUT_MS = 10000;

    private Host() {
    }

    /** Runs the main looper, as Android's own would, until the condition holds. */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("Nothing came in " + TIMEOUT_MS + " ms");
            Thread.sleep(10);
        }
    }

    /** Waits for the next intent that Pay starts, builds BrowserActivity from it; returns its WebView. */
    public static WebView openCardPage() throws InterruptedException {
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        idleUntil(() -> application.peekNextStartedActivity() != null);
        Intent intent = application.getNextStartedActivity();
        BrowserActivity activity = Robolectric.buildActivity(BrowserActivity.class, intent).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        return (WebView) content.getChildAt(0);
    }

    /** Sends the page the WebView was given a card number, and hands its redirect to the client. */
    public static void submitCard(WebView page, String cardNumber) throws IOException {
        URL url = new URL(shadowOf(page).getLastLoadedUrl() + "&card=" + cardNumber);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setInstanceFollowRedirects(false);
        String location = connection.getHeaderField("Location");
        connection.disconnect();
        shadowOf(page).getWebViewClient().onLoadResource(page, location);
    }
}
