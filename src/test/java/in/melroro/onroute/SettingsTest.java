/*
 * Drives the Settings screens through Robolectric the way a user would, after settings() has
 * started the app and entered two receipts. It checks decimal-point limits, guarded deletion,
 * database backup, JSON export with sharing, and copying the bundled database. The helpers save,
 * delete, started and answer each wrap one user step. started and answer consume queued activity
 * starts in order, so each call sees only what the app launched after the previous one. The tests
 * share the app database and external storage, so each one deletes the files it makes.
 */
package in.melroro.onroute;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.*;
import android.content.pm.PackageManager;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.view.*;
import android.widget.*;

import in.melroro.onroute.activities.*;
import in.melroro.onroute.base.MyDate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import static in.melroro.onroute.CollectionTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** J11-J15: decimal points, deleting data, backup, export, import of the bundled database. */
public class SettingsTest extends AppTest {
    /**
     * Kept by settings() so a test can go back to the home screen after leaving Settings, as
     * decimalPoints does.
     */
    MainActivity main;

    /** The start, two receipts for two parties entered on the app's screens, the Settings tile. */
    SettingsActivity settings() throws Exception {
        main = start();
        // The two receipts entered after seeding give the collection count of two that deleteData,
        // exportTables and backupDatabase expect.
        CollectionTest.seed();
        CollectionTest.receipt(main, "asha", 0, "100", null);
        CollectionTest.receipt(main, "shah", 1, "200", "C1");
        tap(main, R.id.laySetting);
        return next(main, SettingsActivity.class);
    }

    /**
     * Taps the row, fills its box and confirms with the button; the screenshot is taken in
     * between, so it shows the typed value before it is applied.
     */
    static void save(Activity a, int row, int box, int button, String value) throws Exception {
        tap(a, row);
        ((EditText) a.findViewById(box)).setText(value);
        shot(a, "settings-entry");
        tap(a, button);
    }

    /** J11: an empty entry changes nothing; both decimal points shown, the value's kept in 0-5 and applied to the amount. */
    @Test
    public void decimalPoints() throws Exception {
        SettingsActivity s = settings();
        assertEquals("Qty. Dec. Points:2", text(v(s), R.id.lbldecqty1));
        assertEquals("Value. Dec. Points:2", text(v(s), R.id.lbldecamount1));
        // Nothing is asserted about a toast here; the label still reading 2 is what shows the
        // empty entry was ignored.
        save(s, R.id.layDecPointForQty, R.id.txtdecqty, R.id.cmddecqty, "");
        assertEquals("Qty. Dec. Points:2", text(v(s), R.id.lbldecqty1));
        save(s, R.id.layDecPointForQty, R.id.txtdecqty, R.id.cmddecqty, "3");
        assertEquals("Qty. Dec. Points updated to 3", toast());
        assertEquals("Qty. Dec. Points:3", text(v(s), R.id.lbldecqty1));
        // 9 is above the highest allowed value, so the toast reports 5, the kept value, not the
        // typed one.
        save(s, R.id.layDecPointForAmount, R.id.txtdecamount, R.id.cmddecamount, "9");
        assertEquals("Value. Dec. Points updated to 5", toast());
        // Setting 1 here is the limit the amount field is checked against at the end of this test.
        save(s, R.id.layDecPointForAmount, R.id.txtdecamount, R.id.cmddecamount, "1");
        assertEquals("Value. Dec. Points updated to 1", toast());
        assertEquals("Value Dec. Points:1", text(v(s), R.id.lbldecamount1));
        shot(s, "settings");
        s.onBackPressed();
        tap(main, R.id.layDailyCollection);
        EditText amount = (EditText) next(main, DailyCollectionAddActivity.class).findViewById(R.id.txtAmount);
        // With one decimal place for amounts, "12.3" is already full; the appended 4 would make a
        // second decimal and is refused, leaving 12.3.
        amount.setText("12.3");
        amount.append("4"); // a keystroke goes through the field's filter
        assertEquals("12.3", amount.getText().toString());
    }

    /** Picks an option, taps Delete, answers the confirmation: gives its message, or the warning shown instead. */
    static String delete(View v, int option, int button) {
        // The latest dialog is remembered so that a new one can be told apart from it after the
        // click.
        Dialog before = ShadowDialog.getLatestDialog();
        v.findViewById(option).performClick();
        click(v, R.id.cmdDelete);
        Dialog d = ShadowDialog.getLatestDialog();
        // No new dialog means the app warned with a toast instead of asking for confirmation, so
        // that toast's text is the result.
        if (d == before) return toast();
        String m = text(d.getWindow().getDecorView(), android.R.id.message);
        ((AlertDialog) d).getButton(button).performClick();
        // Runs the work the button posted to the main looper, so deletions and their toasts have
        // happened before the caller asserts.
        idle();
        return m;
    }

    /** J12: orders and collections block what they use; NO keeps, YES deletes each kind. */
    @Test
    public void deleteData() throws Exception {
        SettingsActivity s = settings();
        // an order, put in directly
        in.melroro.onroute.base.MyApplication.cnn.transaction("insert into item(id,item_name,unit_name,rate,max_order_qty,id_server,unit_id,update_count_server) values(1,'Soap','Nos',10,0,31,1,1)");
        // The order uses party 1 and item 1, giving one order that blocks deleting items until
        // orders are gone.
        in.melroro.onroute.base.MyApplication.cnn.transaction("insert into itemorder(partyid,itemid,dot,qty,rate,id_server,updated_to_server,update_count_server) values(1,1,20240101,2,10,0,0,0)");
        tap(s, R.id.layDelete);
        DeleteDetailsDialogFragment del = dialog(s, DeleteDetailsDialogFragment.class);
        shot(del.getDialog(), "settings-delete");
        View v = del.getView();
        int yes = DialogInterface.BUTTON_POSITIVE;
        String receipts = "2 Collections Exist.\nDelete Collection First And Continue.";
        // The order of steps matters: items are blocked by the order, and payment modes and
        // parties by the two receipts, so the answers below clear orders, then collections, then
        // the rest.
        assertEquals("1 Orders Exist.\nDelete Orders First And Continue.", delete(v, R.id.optAllItems, yes));
        assertEquals(receipts, delete(v, R.id.optAllPaymentmode, yes));
        assertEquals("Delete all Order details?\n1 Orders Exist.", delete(v, R.id.optAllOrders, DialogInterface.BUTTON_NEGATIVE));
        // Answering NO must leave the order in place, still one row.
        assertEquals("1;", db("select count(*) from itemorder"));
        assertEquals("Delete all Order details?\n1 Orders Exist.", delete(v, R.id.optAllOrders, yes));
        assertEquals("Data deleted sucessfully", toast());
        // With the order gone, parties are still blocked by the two collections.
        assertEquals(receipts, delete(v, R.id.optAllParties, yes));
        assertEquals("Delete all Collection details?\n2 Collection Exist.", delete(v, R.id.optAllCollections, yes));
        assertEquals("Delete all Paymentmode details?", delete(v, R.id.optAllPaymentmode, yes));
        assertEquals("Delete all Party details?", delete(v, R.id.optAllParties, yes));
        assertEquals("Delete all Item details?", delete(v, R.id.optAllItems, yes));
        // Each union branch gives one row, so five zero counts mean every kind of data went.
        assertEquals("0;0;0;0;0;", db("select count(*) from itemorder union all select count(*) from partyreceipt"
                + " union all select count(*) from paymentmode union all select count(*) from party union all select count(*) from item"));
    }

    /** Takes the activities started for a result up to the one of that class or action. */
    static Intent started(ShadowActivity shadow, String what) {
        // Each call removes entries from the queue until one matches, so a non-matching start
        // queued before it is dropped and no later call sees it; gives null when the queue runs
        // out.
        for (ShadowActivity.IntentForResult r; (r = shadow.getNextStartedActivityForResult()) != null; )
            if (what.equals(r.intent.getAction()) || r.intent.getComponent() != null && what.equals(r.intent.getComponent().getClassName()))
                return r.intent;
        return null;
    }

    /** Answers the latest permission request as the system does; gives the permission asked. */
    static String answer(ShadowActivity shadow, int result) {
        // Requesting a permission starts this system action for a result, so it arrives through
        // the same queue as other started activities.
        Intent ask = started(shadow, "android.content.pm.action.REQUEST_PERMISSIONS");
        String[] names = ask.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        // Granting in the shadow application makes later permission checks pass; a refusal leaves
        // the permission ungranted.
        if (result == PackageManager.PERMISSION_GRANTED) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
        // The result carries the names and a single result code, so only one requested permission
        // is answered.
        shadow.receiveResult(ask, Activity.RESULT_OK, new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result}));
        idle();
        // Only the first name is returned; each request in these tests asks for one permission.
        return names[0];
    }

    /** J13: storage permission asked by the dialog itself (refused once), a folder picked, the database copied there. */
    @Test
    public void backupDatabase() throws Exception {
        SettingsActivity s = settings();
        // the code reads the database where a device keeps it: link it there on this host
        File device = new File("/data/data/in.melroro.onroute/databases/iquaddb");
        // The folder must exist before the link can be made in it.
        device.getParentFile().mkdirs();
        // createSymbolicLink fails if the path already exists, for example a link left by an
        // earlier run.
        device.delete();
        Files.createSymbolicLink(device.toPath(), RuntimeEnvironment.getApplication().getDatabasePath("iquaddb").toPath());
        File folder = new File(Environment.getExternalStorageDirectory(), "backups");
        folder.mkdirs();
        tap(s, R.id.layBackup);
        DatabaseBackupDialogFragment backup = dialog(s, DatabaseBackupDialogFragment.class);
        shot(backup.getDialog(), "settings-backup");
        ShadowActivity shadow = shadowOf(s);
        click(backup.getView(), R.id.cmdBackup);
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, answer(shadow, PackageManager.PERMISSION_DENIED));
        // After the refusal, the picker must not have been opened.
        assertNull(started(shadow, DirectoryPicker.class.getName()));
        click(backup.getView(), R.id.cmdBackup);
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, answer(shadow, PackageManager.PERMISSION_GRANTED));
        Intent pick = started(shadow, DirectoryPicker.class.getName());
        assertNotNull("the picker opens", pick);
        // The picker is built as its own activity from the captured intent, because Robolectric
        // records the start but does not run it.
        DirectoryPicker picker = Robolectric.buildActivity(DirectoryPicker.class, pick).setup().get();
        ViewGroup layout = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        // The picker's layout is read by position: the folder list is the third child, and the
        // child at index 1 is the button that confirms the choice below.
        ListView folders = (ListView) layout.getChildAt(2);
        // Clicking the entry named backups enters that folder before it is confirmed.
        for (int i = folders.getAdapter().getCount() - 1; i >= 0; i--)
            if (folders.getAdapter().getItem(i).equals("backups")) folders.performItemClick(null, i, i);
        idle();
        shot(picker, "settings-backup-folder");
        layout.getChildAt(1).performClick();
        // The picker's own result code and intent are handed back to Settings as if the system
        // returned them.
        shadow.receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // Write permission is asked only after a folder is chosen, and granting it lets the copy
        // run.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, answer(shadow, PackageManager.PERMISSION_GRANTED));
        // The expected name is built the same way as the app's, from the current date in this
        // pattern.
        String name = "onroute" + MyDate.toFormatedString(MyDate.getCurrentDate(), "ddMMMyy") + ".doc";
        Dialog info = ShadowDialog.getLatestDialog();
        shot(info, "settings-backup-done");
        assertEquals("Data backup to " + folder.getAbsolutePath() + "/" + name, text(info.getWindow().getDecorView(), android.R.id.message));
        // Equal lengths show a whole copy; the length of device is read through the link, from the
        // app's database.
        assertEquals(device.length(), new File(folder, name).length());
        // Opening the copy as a database also shows it is a readable SQLite file, not just bytes
        // of the right size.
        SQLiteDatabase copy = SQLiteDatabase.openDatabase(new File(folder, name).getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        assertEquals("the receipts saved just before", 2, DatabaseUtils.queryNumEntries(copy, "partyreceipt"));
        copy.close();
        device.delete();
    }

    /** J14: the ticked tables (payment modes not) as one JSON document in onroute/bk, then to a share chooser. */
    @Test
    public void exportTables() throws Exception {
        SettingsActivity s = settings();
        tap(s, R.id.layBackup);
        DatabaseBackupDialogFragment backup = dialog(s, DatabaseBackupDialogFragment.class);
        View v = backup.getView();
        v.findViewById(R.id.chkPartyDetails).performClick();
        v.findViewById(R.id.chkCollection).performClick();
        v.jumpDrawablesToCurrentState(); // draws the ticks without their animation
        shot(backup.getDialog(), "settings-export");
        File folder = new File(Environment.getExternalStorageDirectory(), "onroute");
        Files.write(folder.toPath(), new byte[0]); // a file where the folder goes: nothing can be saved
        click(v, R.id.cmdSaveToFile);
        // The empty file blocks the onroute folder, so saving fails and the app reports the error.
        assertTrue(toast().startsWith("Error occured:"));
        // Removing the blocker lets the next save create the folder and bk inside it.
        folder.delete();
        click(v, R.id.cmdSaveToFile);
        assertEquals("Data exported to file onroute/bk", toast());
        File file = new File(folder, "bk");
        // The export is a JSON array whose first object holds one array per table under tables.
        JSONObject tables = new JSONArray(new String(Files.readAllBytes(file.toPath()), "UTF-8")).getJSONObject(0).getJSONObject("tables");
        assertEquals(2, tables.getJSONArray("party_master").length());
        // Item and payment-mode tables were left unticked and must not appear.
        assertEquals(false, tables.has("paymentmode_master") || tables.has("item_master"));
        JSONArray receipts = tables.getJSONArray("partyreceipt");
        // Receipts are exported with the party and payment-mode names joined in, so each row shows
        // which party and mode it used.
        assertEquals("Asha Traders Cash", receipts.getJSONObject(0).getString("party_name") + " " + receipts.getJSONObject(0).getString("paymentmode_name"));
        assertEquals("Shah Stores Cheque", receipts.getJSONObject(1).getString("party_name") + " " + receipts.getJSONObject(1).getString("paymentmode_name"));
        click(v, R.id.cmdShare);
        // Share opens a chooser that wraps the actual send intent.
        Intent chooser = shadowOf(s).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND + " */*", send.getAction() + " " + send.getType());
        android.net.Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The file is shared through a content URI, read back here through the resolver and
        // compared with the saved file.
        assertEquals("content", stream.getScheme());
        assertEquals(new String(Files.readAllBytes(file.toPath()), "UTF-8"),
                new String(s.getContentResolver().openInputStream(stream).readAllBytes(), "UTF-8")); // (closing needs java.io opened to Robolectric)
    }

    /** J15: the bundled database copied into place (twice: the second overwrites), each row of its grid shown. */
    @Test
    public void importDatabase() throws Exception {
        SettingsActivity s = settings();
        // The target is deleted first so that its length at the end comes from this run.
        File copied = s.getDatabasePath("onroute02Aug17_amber");
        copied.delete();
        tap(s, R.id.layImportDb);
        CopyDataBase copy = next(s, CopyDataBase.class);
        shot(copy, "import-db");
        // Toasts are counted from here on, because ones shown during setup are already in the
        // total.
        int before = ShadowToast.shownToastCount();
        for (int i = 1; i <= 2; i++) {
            tap(copy, R.id.cmdCopyDatabase);
            // Each copy shows four toasts, so after the second the count is eight above the start,
            // and the last one is the item grid row.
            assertEquals(before + 4 * i, ShadowToast.shownToastCount());
            assertEquals("formname : item\ntblname : item\ncol_no : 3", ShadowToast.getTextOfLatestToast());
        }
        // showedToast searches every toast shown, so Success and the other rows may come from
        // either copy.
        assertEquals(true, ShadowToast.showedToast("Success") && ShadowToast.showedToast("formname : order\ntblname : itemorder\ncol_no : 1")
                && ShadowToast.showedToast("formname : collection\ntblname : partyreceipt\ncol_no : 2"));
        // The copied file must have the same byte count as the asset.
        assertEquals(new File("src/main/assets/onroute02Aug17_amber").length(), copied.length());
        copied.delete();
    }
}
