/*
 * Drives the settings screens end to end against a local Python server process, which the base
 * class starts and which the app reaches through the JVM's HTTP proxy settings. Each test opens
 * the connect dialog or the settings page through MainActivity, types or taps, and confirms the
 * AlertDialogs the app raises. It then checks the last toast, the fragment's labels and buttons,
 * and the static fields of MyApplication, the server's JSON data or the local tables. What the
 * server answers is steered by editing its data file between steps with admin() and device(), so
 * the order of those edits and the taps matters.
 */
package in.melroro.onroute;

import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import in.melroro.onroute.activities.ConnectCodexDialogFragment;
import in.melroro.onroute.activities.MainActivity;
import in.melroro.onroute.activities.SettingsActivity;
import in.melroro.onroute.base.MyApplication;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static java.nio.charset.StandardCharsets.UTF_8;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CodexSettingsTest extends CodexTest {

    /** J17: product code (with an empty Code1 and a wrong code first), company, auth code, approval, disconnect. */
    @Test
    public void connectAuthenticateApproveDisconnect() throws Exception {
        // start() gives a fresh MainActivity; each call to codexDialog reaches the connect dialog
        // through Settings again.
        MainActivity main = start();
        ConnectCodexDialogFragment codex = codexDialog(main);
        View root = codex.getView();
        // An empty first box gives the app's own null-code toast; with "35" as the fourth part the
        // server refuses registration, while "34" is the code its data accepts.
        connect(root, "", "MO", "12", "34");
        assertEquals("Code1 cannot be null", last());
        connect(root, "DE", "MO", "12", "35");
        assertEquals("Registration With Server Failed.Contact Administrator.", last());

        connect(root, "DE", "MO", "12", "34");
        assertEquals("Connected to codex", last());
        TextView label = (TextView) root.findViewById(R.id.lblConnected);
        // startsWith is used because the label goes on with more lines after "Not authenticated.".
        assertTrue(label.getText().toString().startsWith("Connected to Codex ERP Demo\nNot authenticated."));

        click(root, R.id.cmdAuthenticate);
        // The first yes() confirms the authenticate question; the company list that follows is
        // cancelled with its negative button, and the button must be enabled again so the flow can
        // be retried.
        yes();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue("Cancel on the company list", root.findViewById(R.id.cmdAuthenticate).isEnabled());
        click(root, R.id.cmdAuthenticate);
        yes();
        AlertDialog companies = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = companies.getListView();
        // The server returns two companies; position 1 is the second, and clicking it then
        // confirming with yes() sends the choice.
        assertEquals(2, list.getCount());
        assertEquals("DEMO FOODS", list.getItemAtPosition(1));
        shot(companies, "codex_companies");
        list.performItemClick(list.getChildAt(1), 1, 1);
        yes();
        // The server records the chosen company on its only device as irefid 72 and keeps it
        // NOT_AUTHENTICATED until approval; the auth code it issued must appear in the label.
        JSONObject dev = data().getJSONArray("devices").getJSONObject(0);
        assertEquals("72", dev.getString("irefid"));
        assertEquals("NOT_AUTHENTICATED", dev.getString("status"));
        assertTrue(toasts().contains("DEMO FOODS selected."));
        assertEquals("Not Authenticated", last());
        assertTrue(label.getText().toString().contains("Auth.Code:" + dev.getString("auth_code")));
        shot(codex.getDialog(), "codex_not_authenticated");

        // Approval is done by editing the data file; the next authenticate gets the approved
        // answer, and the button turns into Reauthenticate.
        device("AUTHENTICATED");
        click(root, R.id.cmdAuthenticate);
        yes();
        assertEquals("Connected to Codex ERP Demo\nCompany DF\nUser Ravi Kumar @ Van North", label.getText().toString());
        assertEquals("Reauthenticate", ((TextView) root.findViewById(R.id.cmdAuthenticate)).getText().toString());
        shot(codex.getDialog(), "codex_authenticated");

        // Disconnect swaps the layouts back to the not-connected one and resets both client flags
        // to "N".
        click(root, R.id.cmdDisConnect);
        yes();
        assertEquals("System disconnected.", last());
        assertEquals(View.VISIBLE, root.findViewById(R.id.layNotConnected).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.layConnected).getVisibility());
        assertEquals("N", MyApplication.is_codex_client);
        assertEquals("N", MyApplication.is_codex_authenticated);
        // Joining the three strings and expecting "" shows each is empty, since a null would add
        // the text "null".
        assertEquals("", MyApplication.server + MyApplication.application_path_sub + MyApplication.product_code);
    }

    /** J17's other answers: an approval naming an unknown employee is "Node Not Set"; a rejection deletes items and parties. */
    @Test
    public void reauthenticateAnswersNodeNotSetAndRejected() throws Exception {
        // approved() leaves the device authenticated with employee 11, and the sync fills items
        // and parties so a later deletion can be seen.
        View root = approved(start());
        sync();
        JSONObject d = data();
        // Employee 99 has no match on the server, which answers "Node Not Set"; that answer keeps
        // the local items and parties, 3 and 3.
        d.getJSONArray("devices").getJSONObject(0).put("employeeid", "99");
        admin(d);
        click(root, R.id.cmdAuthenticate);
        yes();
        assertEquals("Node Not Set", last());
        assertTrue(((TextView) root.findViewById(R.id.lblConnected)).getText().toString().contains("Not authenticated.\nStatus:Node Not Set"));
        assertEquals(Arrays.asList("3|3"), rows("select (select count(*) from item),(select count(*) from party)"));

        // device() also puts employeeid back to 11, so the only change here is the REJECTED
        // status, which sets the flag to "R" and empties both tables.
        device("REJECTED");
        click(root, R.id.cmdAuthenticate);
        yes();
        assertEquals("REJECTED", last());
        assertEquals("R", MyApplication.is_codex_authenticated);
        assertEquals(Arrays.asList("0|0"), rows("select (select count(*) from item),(select count(*) from party)"));
    }

    /** A product-code answer that names a base server is stored (set_base_path is compared by value). */
    @Test
    public void connectStoresTheBaseServerTheAnswerNames() throws Exception {
        // The product-code answer now carries a base server on this test's own port; connecting
        // must copy all three values into MyApplication.
        admin(data().put("base_server", "127.0.0.1").put("base_port", String.valueOf(port))
                .put("base_app_path", "codexclients/codex_server_details.php"));
        connect(codexDialog(start()).getView(), "DE", "MO", "12", "34");
        assertEquals("Connected to codex", last());
        assertEquals("127.0.0.1|" + port + "|codexclients/codex_server_details.php",
                MyApplication.base_server + "|" + MyApplication.base_port + "|" + MyApplication.base_path);
    }

    /** J16: version.php's 40 (above the app's 39) asks to update and enqueues the download; 39 is no new version; no answer is an error. */
    @Test
    public void checkForUpdatesOffersANewerVersionAndDownloadsIt() throws Exception {
        // The version check runs from Settings; the server's data answers 40, above the app's 39,
        // so the update question appears.
        MainActivity main = start();
        tap(main, R.id.laySetting);
        SettingsActivity settings = next(main, SettingsActivity.class);
        tap(settings, R.id.layUpdate);
        assertEquals("New version exist for this app.\nDo you want to update.", message());
        shot(ShadowDialog.getLatestDialog(), "update_offer");
        yes();
        // The DownloadManager shadow records enqueued requests, so their count and URI can be
        // checked without a real download.
        ShadowDownloadManager downloads = shadowOf((DownloadManager) settings.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, downloads.getRequestCount());
        // The id of the enqueued download is held in the private downloadReference field, read by
        // reflection both to find the request and to address the completion broadcast.
        Field enqueued = SettingsActivity.class.getDeclaredField("downloadReference");
        enqueued.setAccessible(true);
        DownloadManager.Request request = downloads.getRequest(enqueued.getLong(settings));
        assertEquals("https://updates.example/codex/app/onroute/onroute.apk", shadowOf(request).getUri().toString());
        assertEquals("Updating...", ((TextView) settings.findViewById(R.id.lblUpdate1)).getText().toString());
        // Marking the request failed and broadcasting ACTION_DOWNLOAD_COMPLETE with its id makes
        // the activity's receiver report the failure as a toast.
        shadowOf(request).setStatus(DownloadManager.STATUS_FAILED);
        settings.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, enqueued.getLong(settings)));
        idle();
        assertEquals("Dowload error:Download failed.", last());

        // Version 39 equals the app's own, so no update is offered; an empty version counts as no
        // data. The request count staying 1 shows neither answer enqueued a download.
        admin(data().put("version", "39"));
        tap(settings, R.id.layUpdate);
        assertEquals("No new version exist for this app.", message());
        admin(data().put("version", ""));
        tap(settings, R.id.layUpdate);
        assertEquals("Error occured:No Data Returned", last());
        assertEquals(1, downloads.getRequestCount());
        // With the server process stopped the request is refused; the toast count rising by
        // exactly one shows the failure is reported once.
        stop();
        int shown = toasts().size();
        tap(settings, R.id.layUpdate);
        assertEquals("Error occured:Connection refused", last());
        assertEquals(shown + 1, toasts().size());
    }

    /** J16 while version.php has not answered yet: the screen stays free and says "please wait...". */
    @Test
    public void checkForUpdatesLeavesTheScreenFreeUntilTheAnswer() throws Exception {
        MainActivity main = start();
        tap(main, R.id.laySetting);
        SettingsActivity settings = next(main, SettingsActivity.class);
        // The latch holds back the HTTP answer so the screen can be checked while the request is
        // still open.
        CountDownLatch answer = new CountDownLatch(1);
        try (ServerSocket host = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(host.getLocalPort()));
            new Thread(() -> {
                try (Socket s = host.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), UTF_8));
                    // Reads header lines up to the blank line that ends the request, then writes a
                    // minimal HTTP/1.0 answer whose body is "40" once the latch opens, or nothing
                    // after 10 seconds.
                    while (!in.readLine().isEmpty()) { }
                    if (answer.await(10, TimeUnit.SECONDS)) s.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\n40".getBytes(UTF_8));
                } catch (Exception e) { }
            }).start();
            settings.findViewById(R.id.layUpdate).performClick();
            // The label already reads "please wait..." while the answer is held, which shows the
            // click did not block on the request.
            assertEquals("please wait...", ((TextView) settings.findViewById(R.id.lblUpdate1)).getText().toString());
            answer.countDown();
            // idle() lets the main looper handle the answer before the try block closes the
            // socket.
            idle();
        }
        assertEquals("New version exist for this app.\nDo you want to update.", message());
    }

    /** J17 with the screen recreated (the phone turned) while an answer is on its way: no company list; the authentication answer kept. */
    @Test
    public void screenRecreatedBeforeTheAnswer() throws Exception {
        MainActivity main = start();
        ConnectCodexDialogFragment codex = codexDialog(main);
        connect(codex.getView(), "DE", "MO", "12", "34");
        click(codex.getView(), R.id.cmdAuthenticate);
        // turnOn confirms and recreates the activity before the answer is handled, so the answer
        // reaches a recreated screen and no company list appears.
        turnOn(codex, ShadowDialog.getLatestDialog()); // YES: the company list is asked for
        // The fragment is looked up again because recreation replaced the old one.
        codex = codexDialog(main);
        click(codex.getView(), R.id.cmdAuthenticate);
        yes();
        // Now the latest dialog is the company list; its positive button accepts the selected
        // company, and the authentication answer must still be stored after recreation.
        turnOn(codex, ShadowDialog.getLatestDialog()); // Ok on the company: authentication is asked for
        assertEquals("Not Authenticated", last());
        // The auth code kept in MyApplication must equal the one the server issued for its device.
        assertEquals(data().getJSONArray("devices").getJSONObject(0).getString("auth_code"), MyApplication.codex_authenticated_code);
    }

    /** Presses the dialog's positive button; the screen is recreated before the answer is handled. */
    private static void turnOn(ConnectCodexDialogFragment codex, android.app.Dialog d) {
        ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // idle() comes only after recreate(), so any work the click posted runs against the new
        // activity.
        codex.getActivity().recreate();
        idle();
    }

    /**
     * AlertDialog puts its message in the standard android.R.id.message view, read here from the
     * latest dialog.
     */
    private static String message() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }
}
