/*
 * Tests how GameInstaller handles the carrier's answer and a missing network, using Harness
 * helpers to serve files from a local server, launch the activity and wait on conditions. Network
 * state is set by replacing the active NetworkInfo on the activity's ConnectivityManager shadow,
 * either with a connected mobile network or with none. The tests read the installer's requests
 * back from server.requests, and they click through the question screens in the order the
 * installer shows them.
 */
package com.quarinix.oac;

import static com.quarinix.oac.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.net.ConnectivityManager;
import android.net.NetworkInfo.DetailedState;
import android.view.View;

import com.quarinix.oac.installer.GameInstaller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/** The carrier's answer and the screens shown without a network. */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
    /**
     * Path of the asset archive on the local server; the no-network tests either serve it or check
     * that it was never fetched.
     */
    private static final String ZIP = "game/game_assets.zip";

    /** determineWifiMode: the carrier's answer gives the mode that the tracking request reports. */
    @Test
    public void carrierAnswerSetsTheWifiMode() throws Exception {
        // Each pair is the carrier answer served and the wifi_mode digit expected in the tracking
        // request; null serves no answer, and the expected mode is then 0, as with WIFI_3G.
        String[][] cases = {{"WIFI_ONLY", "1"}, {"WIFI_3G_ORANGE_IL", "2"}, {"WIFI_3G", "0"}, {null, "0"}};
        for (String[] c : cases) {
            reset();
            if (c[0] != null) {
                serve("android/3g_carrier.php", c[0]);
            }
            GameInstaller installer = launch();
            // The tracking request that carries the mode is awaited first, and by then the carrier
            // query must already be among the requests.
            await(() -> sent("http://ads.example/redir/hdloading.php?game=MMHP&") != null);
            assertNotNull(sent("http://confirmation.publisher.example/android/3g_carrier.php?version=2&game=MMHP&"));
            // The carrier answer is the failure message, so a failing case names itself.
            assertTrue(c[0], sent("http://ads.example/").contains("&wifi_mode=" + c[1] + "&event=0&"));
            stop(installer);
        }
    }

    /** STATE_NO_INTERNET: the no-Wi-Fi question's No in Wi-Fi-only mode, its Yes, the wait sent to the back after 30 s and the resume online. */
    @Test
    public void noWifiQuestionGoesToAnytimeOrWifiSettings() throws Exception {
        reset();
        serve("android/3g_carrier.php", "WIFI_ONLY");
        // First part: in Wi-Fi-only mode with no network, answering No to the Wi-Fi question goes
        // straight to the download-later screen.
        GameInstaller first = start(false);
        click(first, R.id.bt_ly_download_files_no_wifi_question_no);
        await(() -> shows(first, R.id.bt_ly_download_anytime_ok));
        stop(first);

        reset();
        // Second part: the archive is served, but answering Yes while offline must leave it
        // unfetched while the installer waits in state 7.
        serveZip(ZIP, "readme.txt", "hello");
        GameInstaller installer = start(false);
        once(installer, R.id.bt_ly_download_files_no_wifi_question_yes);
        await(() -> installer.currentState == 7);
        assertFalse(server.requests.contains("GET /" + ZIP));
        // Regaining focus before 30 s have passed must not send the task to the back; the 200 ms
        // sleep gives the installer time to act.
        installer.onWindowFocusChanged(true);
        Thread.sleep(200);
        assertFalse(shadowOf(installer).isTaskMovedToBack());
        installer.networkWaitStartTime -= 30000; // the host's clock is real: the 30 s are taken as passed
        await(() -> shadowOf(installer).isTaskMovedToBack());
        // Once back online, a pause and resume must bring up the download question showing the
        // archive's size.
        network(installer, true);
        Instrumentation in = ShadowInstrumentation.getInstrumentation();
        in.callActivityOnPause(installer);
        in.callActivityOnResume(installer);
        await(() -> shows(installer, R.id.txtDownloadQ));
        assertEquals("The game needs 1 MB of data. Download it now?", text(installer, R.id.txtDownloadQ));
        stop(installer);
    }

    /** STATE_WIFI_DECLINED: the mobile-data confirmation's No, and its Yes resuming a broken download with Wi-Fi off until Game starts. */
    @Test
    public void mobileDataConfirmationCancelsOrResumes() throws Exception {
        reset();
        // First part: offline, declining the Wi-Fi question and then the mobile-data confirmation
        // ends on the download-later screen.
        GameInstaller first = start(false);
        click(first, R.id.bt_ly_download_files_no_wifi_question_no);
        once(first, R.id.bt_ly_confirm_3g_no);
        await(() -> shows(first, R.id.bt_ly_download_anytime_ok));
        stop(first);

        reset();
        byte[] zip = serveZip(ZIP, "readme.txt", "hello");
        GameInstaller installer = start(true);
        await(() -> shows(installer, R.id.txtDownloadQ));
        // Only half the archive is served, so the first download breaks and the error screen
        // appears; the full archive is served again before the retry.
        file(server.root, ZIP, Arrays.copyOf(zip, zip.length / 2));
        click(installer, R.id.bt_ly_download_files_question_yes);
        await(() -> shows(installer, R.id.bt_ly_download_files_error_yes));
        file(server.root, ZIP, zip);
        // The retry runs with no network, through the Wi-Fi question's No and the mobile-data Yes.
        // Wi-Fi stays on until that Yes, is off during the download, and is on again once Game has
        // started.
        network(installer, false);
        click(installer, R.id.bt_ly_download_files_error_yes);
        click(installer, R.id.bt_ly_download_files_no_wifi_question_no);
        assertTrue(installer.wifiManager.isWifiEnabled());
        click(installer, R.id.bt_ly_confirm_3g_yes);
        await(() -> shows(installer, R.id.bt_ly_success_downloaded_ok));
        assertFalse(installer.wifiManager.isWifiEnabled());
        // The file unpacked after the retry must hold the full content.
        assertEquals("hello", new String(Files.readAllBytes(new File(dataDir(), "readme.txt").toPath())));
        click(installer, R.id.bt_ly_success_downloaded_ok);
        await(() -> "com.quarinix.oac.Game".equals(started(installer)));
        assertTrue(installer.wifiManager.isWifiEnabled());
    }

    private static String sent(String prefix) {
        // Returns the first request line that starts with "GET " followed by the prefix, or null
        // if there is none.
        return server.requests.stream().filter(r -> r.startsWith("GET " + prefix)).findFirst().orElse(null);
    }

    private static GameInstaller start(boolean online) throws Exception {
        GameInstaller installer = launch();
        // The network is set right after launch; with online false there is no active network.
        network(installer, online);
        return installer;
    }

    private static void network(GameInstaller installer, boolean on) {
        // When on, the active network is a connected, available mobile network; when off, it is
        // null.
        shadowOf(installer.connectivityManager).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(
                DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, true) : null);
    }

    /** Waits for the button's screen, checks that it is not shown anew, then clicks it. */
    private static void once(GameInstaller installer, int id) throws InterruptedException {
        await(() -> shows(installer, id));
        View button = installer.findViewById(id);
        // Waits 300 ms of wall time so that a screen shown again would replace the button;
        // assertSame then proves the view is still the one first found.
        long start = System.currentTimeMillis();
        await(() -> System.currentTimeMillis() > start + 300);
        assertSame(button, installer.findViewById(id));
        button.performClick();
    }
}
