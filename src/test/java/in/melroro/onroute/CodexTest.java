/*
 * Base for the tests that talk to the sync server: before each test a temporary copy of
 * stubs/codex_data.json is made and a Python server process is started on it, and after each test
 * the process is stopped and the copy deleted. The app reaches that process because serve() points
 * the JVM's HTTP proxy at it, so plain-HTTP requests to any host land there. Tests change what the
 * server answers by rewriting the data file with admin() or device(), and read what it stored with
 * data(). Helpers drive the connect and authenticate dialogs, run the sync service once, insert
 * orders and receipts as the app writes them, and read toasts and query rows.
 */
package in.melroro.onroute;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import in.melroro.onroute.activities.ConnectCodexDialogFragment;
import in.melroro.onroute.activities.MainActivity;
import in.melroro.onroute.activities.SettingsActivity;
import in.melroro.onroute.base.MyApplication;
import in.melroro.onroute.base.MyDate;
import in.melroro.onroute.service.DataSyncIntentService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Tests against the Codex stand-in (stubs/codex_server.py), started on a free port with a copy of its data. */
public abstract class CodexTest extends AppTest {
    /**
     * The server reads and writes this file, so edits here change its later answers.
     */
    protected File data;
    /**
     * Port the running server listens on, parsed from its first line of output.
     */
    protected int port;
    private Process server;
    /**
     * Intent of the sync service the app started; captured on the first sync() and reused after
     * that.
     */
    private Intent service;

    @Before
    public void startStandIn() throws Exception {
        // Copying per test keeps each test's edits out of the shared file.
        data = File.createTempFile("codex", ".json");
        Files.copy(new File("stubs/codex_data.json").toPath(), data.toPath(), StandardCopyOption.REPLACE_EXISTING);
        serve(0);
    }

    @After
    public void stopStandIn() throws Exception {
        stop();
        // Clearing the proxy properties gives later tests in this JVM direct connections again.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        data.delete();
    }

    /** Starts the stand-in on the port (0: a free one) and points the JVM's HTTP proxy at it. */
    protected void serve(int on) throws Exception {
        new File("target").mkdirs();
        // Arguments are the port (0 lets the server choose) and the data file path; stderr is
        // appended to target/codex_server.log, which is why target is created first.
        server = new ProcessBuilder("python3", "stubs/codex_server.py", String.valueOf(on), data.getPath())
                .redirectError(ProcessBuilder.Redirect.appendTo(new File("target/codex_server.log"))).start();
        // Blocks until the server prints its first line, of the form "listening on N", so the port
        // is known before any request is made.
        String line = new BufferedReader(new InputStreamReader(server.getInputStream(), UTF_8)).readLine();
        port = Integer.parseInt(line.replace("listening on ", "").trim());
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    protected void stop() throws Exception {
        // waitFor makes sure the process has ended, so the next request finds the port closed and
        // fails with connection refused.
        server.destroy();
        server.waitFor();
    }

    /** The stand-in's data, as its admin reads it. */
    protected JSONObject data() throws Exception {
        // Reads the file anew on each call, so the result includes what the server wrote.
        return new JSONObject(new String(Files.readAllBytes(data.toPath()), UTF_8));
    }

    /** Writes the stand-in's data, as its admin edits it. */
    protected void admin(JSONObject d) throws Exception {
        // toString(1) writes indented JSON and replaces the whole file.
        Files.write(data.toPath(), d.toString(1).getBytes(UTF_8));
    }

    /** The admin sets the status of the (only) device. */
    protected void device(String status) throws Exception {
        JSONObject d = data();
        // employeeid is set back to 11 on every call, undoing any earlier change to it.
        d.getJSONArray("devices").getJSONObject(0).put("status", status).put("employeeid", "11");
        admin(d);
    }

    /** Texts of all toasts shown so far. */
    protected static List<String> toasts() {
        List<String> out = new ArrayList<>();
        for (Toast t : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
            // Toasts are read through the app's own layout; one with no view, or with no
            // txtMessage TextView, is skipped.
            TextView v = t.getView() == null ? null : (TextView) t.getView().findViewById(R.id.txtMessage);
            if (v != null) out.add(v.getText().toString());
        }
        return out;
    }

    /**
     * Text of the most recent toast; throws when none was shown.
     */
    protected static String last() {
        List<String> t = toasts();
        return t.get(t.size() - 1);
    }

    /** Presses the positive button of the latest AlertDialog. */
    protected static AlertDialog yes() {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // idle() runs the work the button posted, so its effects can be checked right away.
        idle();
        return d;
    }

    protected static ConnectCodexDialogFragment codexDialog(MainActivity main) {
        // Opens Settings from the home screen on every call, so each call returns a newly shown
        // dialog.
        tap(main, R.id.laySetting);
        SettingsActivity settings = next(main, SettingsActivity.class);
        tap(settings, R.id.layCodexConnectivity);
        return dialog(settings, ConnectCodexDialogFragment.class);
    }

    /** Types the product code in Code1..Code4 and taps Connect. */
    protected static void connect(View root, String... code) {
        int[] ids = {R.id.txtCode1, R.id.txtCode2, R.id.txtCode3, R.id.txtCode4};
        // code must hold at least four entries, one per box.
        for (int i = 0; i < ids.length; i++) ((EditText) root.findViewById(ids[i])).setText(code[i]);
        click(root, R.id.cmdConnect);
    }

    /** Connects, authenticates with the first company and, once the admin approved the device, reauthenticates. */
    protected View approved(MainActivity main) throws Exception {
        View root = codexDialog(main).getView();
        connect(root, "DE", "MO", "12", "34");
        click(root, R.id.cmdAuthenticate);
        // The first yes() confirms authentication and the second accepts the company list; the
        // approval then lets the reauthentication succeed.
        yes();
        yes();
        device("AUTHENTICATED");
        click(root, R.id.cmdAuthenticate);
        yes();
        assertEquals("Y", MyApplication.is_codex_authenticated);
        return root;
    }

    /** One run of the sync service that the start asked for; running it is the host's part. */
    protected void sync() throws Exception {
        // The intent is taken once from the shadow's queue of started services; later calls reuse
        // it because the queue no longer holds it.
        if (service == null) service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        DataSyncIntentService s = Robolectric.buildIntentService(DataSyncIntentService.class, service).create().get();
        Method run = DataSyncIntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        run.setAccessible(true);
        // onHandleIntent is protected, so it is called by reflection; it runs on the test thread
        // and returns when the sync ends, so results can be queried straight away.
        run.invoke(s, service);
    }

    /** Rows of a query, columns joined by "|". */
    protected static List<String> rows(String sql) {
        List<String> out = new ArrayList<>();
        Cursor c = MyApplication.cnn.getResult(sql);
        while (c.moveToNext()) {
            StringBuilder b = new StringBuilder();
            // Every column is read with getString and joined with "|", so two count columns give
            // e.g. "3|3".
            for (int i = 0; i < c.getColumnCount(); i++) b.append(i > 0 ? "|" : "").append(c.getString(i));
            out.add(b.toString());
        }
        c.close();
        return out;
    }

    /** An order line of today, written as OrderItemDetailsAdapter.save_item writes a new one. */
    protected static void order(String party, String item, double qty) {
        // update_count_local is one above the table's highest (1 for an empty table), and
        // id_server 0 with updated_to_server 0 leaves the row pending upload; party, item and rate
        // are looked up by name.
        MyApplication.cnn.transaction("insert into itemorder(dot,partyid,itemid,qty,rate,update_count_local,id_server,"
                + "updated_to_server,update_count_server) values(" + MyDate.getCurrentDate()
                + ",(select id from party where party_name='" + party + "'),(select id from item where item_name='" + item
                + "')," + qty + ",(select rate from item where item_name='" + item + "'),"
                + "(select ifnull(max(update_count_local),0)+1 from itemorder),0,0,0)");
    }

    /** A receipt of today, written as DailyCollectionAddActivity.save_dailycollection writes it. */
    protected static void receipt(String party, double amount, String mode) {
        // The local id is given explicitly as max(id)+1 (1 for an empty table); cheque number,
        // bank and branch stay empty and the cheque date 0.
        MyApplication.cnn.transaction("insert into partyreceipt(id,partyid,collecteddot,amount,paymentmodeid,chequeno,chequedot,"
                + "update_count_local,id_server,updated_to_server,update_count_server,bank,branch) values("
                + "(select ifnull(max(id),0)+1 from partyreceipt),(select id from party where party_name='" + party + "'),"
                + MyDate.getCurrentDate() + "," + amount + ",(select id from paymentmode where paymentmode_name='" + mode
                + "'),'',0,(select ifnull(max(update_count_local),0)+1 from partyreceipt),0,0,0,'','')");
    }

    /**
     * An approved device syncs, books two orders and two receipts, the admin removes City Mart on the
     * server, and the next sync sends them: the City Mart ones are refused.
     */
    protected void booked(MainActivity main) throws Exception {
        approved(main);
        sync();
        order("Sree Stores", "Tea Powder 250g", 5);
        order("City Mart", "Sugar 1kg", 2);
        receipt("Sree Stores", 500, "Cash");
        receipt("City Mart", 300, "UPI");
        JSONObject d = data();
        JSONArray parties = d.getJSONArray("parties");
        // The party with server id 202 is removed from the server's list before the second sync,
        // so its order and receipt are refused.
        for (int i = 0; i < parties.length(); i++)
            if (parties.getJSONObject(i).getString("id").equals("202")) parties.remove(i);
        admin(d);
        sync();
    }
}
