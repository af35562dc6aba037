package com.blogspot.belratia.wearher.pocketweather;

import static com.blogspot.belratia.wearher.pocketweather.ScreensSupport.openFromDrawer;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

/** The info page (WebInfoFragment): the page at the set address, the offline page when it fails. */
@RunWith(RobolectricTestRunner.class)
public class WebInfoTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        StandIns.newProcess();
        StandIns.server();
        StorageTest.saveLocation(context, "Warsaw", "52229676", "21012229", "");
    }

    @After
    public void tearDown() throws Exception {
        // Closes the screens started by the test, so the next test begins from a fresh app.
        ScreensSupport.finish();
    }

    @Test
    public void infoPageLoadsTheSetAddressAndFallsBackToTheOfflinePage() {
        View page = openFromDrawer(ScreensSupport.start(), R.id.nav_info).getView();
        WebView web = page.findViewById(R.id.webview);
        ShadowWebView shadow = shadowOf(web);
        String address = System.getProperty("pocketweather.info_url");
        assertEquals(address, shadow.getLastLoadedUrl());


        // The page cannot be reached: WebView reports it to the client the app set.
        WebViewClient client = shadow.getWebViewClient();
        // This is the four-argument onReceivedError, so the app's client must handle that form for
        // the fallback to run.
        client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", address);
        // Runs the work the error handler posted to the main thread, so the page load and the
        // dialog exist before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("file:///android_asset/info.html", shadow.getLastLoadedUrl());
        AlertDialog message = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.nointernet),
                ((TextView) message.findViewById(android.R.id.message)).getText().toString());
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.progressBar1).getVisibility());
    }
}
