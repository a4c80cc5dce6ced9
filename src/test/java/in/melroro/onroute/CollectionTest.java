/*
 * Drives the receipt screens through their views on an app with no server: adding receipts from
 * the tile and from the Collection page, the party-wise collection report with its edits and
 * deletes, and a day's collections opened directly. Each test seeds two payment modes and two
 * parties and creates receipts through the UI with receipt(). It then checks list rows, total
 * labels, toasts and the partyreceipt and party tables. Results of child activities are handed
 * back to the caller with receiveResult before its lists are checked.
 */
package in.melroro.onroute;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.*;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.view.*;
import android.widget.*;

import in.melroro.onroute.activities.*;
import in.melroro.onroute.base.MyApplication;
import in.melroro.onroute.base.MyDate;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Calendar;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** J8-J10: receipts, the collection report and a day's collections. */
public class CollectionTest extends AppTest {

    /** Payment modes come only from the server's sync: put two in, and two parties. */
    static void seed() {
        // The database may not be open yet in a fresh app, so it is opened on the application
        // context before inserting.
        if (!MyApplication.cnn.isOpen()) MyApplication.cnn.open(RuntimeEnvironment.getApplication());
        // Local ids 1 and 2 are what the partyreceipt checks below expect, distinct from the
        // server ids; only Cheque has collect_additional_details 'Y', which makes a cheque number
        // required.
        MyApplication.cnn.transaction("insert into paymentmode(id,paymentmode_name,collect_additional_details,id_server,update_count_server)"
                + " values(1,'Cash','N',11,1),(2,'Cheque','Y',12,1)");
        MyApplication.cnn.transaction("insert into party(id,party_name,party_address,party_phone,receivable_amount,id_server,update_count_server)"
                + " values(1,'Asha Traders','','',500,21,1),(2,'Shah Stores','','',900,22,1)");
    }

    static View v(Activity a) {
        // The decor view is the root of the activity's whole window, so findViewById from it
        // reaches every view.
        return a.getWindow().getDecorView();
    }

    static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Types into a party box, waits for its list (filtered off the main thread), picks the first row. */
    static void pick(View root, String text) throws Exception {
        AutoCompleteTextView box = (AutoCompleteTextView) root.findViewById(R.id.txtParty);
        box.requestFocus();
        box.setText(text);
        // Waits up to 300 rounds of 10 ms, about 3 s, for the adapter's first suggestion to
        // contain the typed text; the item is lower-cased before the check, so callers pass
        // lower-case text.
        for (int i = 0; i < 300 && !(box.getAdapter().getCount() > 0 && box.getAdapter().getItem(0).toString().toLowerCase().contains(text)); i++) {
            Thread.sleep(10);
            idle();
        }
        // One more pause and idle let the filter's last result settle before the popup is shown.
        Thread.sleep(20);
        idle();
        box.showDropDown(); // shown by itself on a device; the host's window has no focus
        idle();
        // The popup is a private field of AutoCompleteTextView, reached by reflection to click its
        // first row, which fills the box and selects the party.
        Field popup = AutoCompleteTextView.class.getDeclaredField("mPopup");
        popup.setAccessible(true);
        ((ListPopupWindow) popup.get(box)).performItemClick(0);
        idle();
    }

    /** Taps a row of the payment-mode choice dialog. */
    static void choose(int position) {
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // position is the row index in the dialog: 0 is Cash and 1 is Cheque, from seed().
        list.performItemClick(list.getChildAt(position), position, position);
        idle();
    }

    /** Adds a receipt from the Daily Collection tile: party, payment mode, amount, cheque no. */
    static void receipt(MainActivity main, String party, int mode, String amount, String cheque) throws Exception {
        tap(main, R.id.layDailyCollection);
        DailyCollectionAddActivity add = next(main, DailyCollectionAddActivity.class);
        pick(v(add), party);
        tap(add, R.id.cmdPaymentmode);
        choose(mode);
        type(v(add), R.id.txtAmount, amount);
        // cheque is null for a mode without extra details, and only then is the cheque box left
        // alone.
        if (cheque != null) type(v(add), R.id.txtChequeNo, cheque);
        tap(add, R.id.cmdSave);
        assertEquals("Collection Saved.", toast());
    }

    /** A list's rows as "name amount;" (party totals or receipts). */
    static String rows(ListView list) {
        String s = "";
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // Party-total rows have lblDetails and receipt rows have lblPM, so the same helper
            // serves both lists.
            s += text(row, row.findViewById(R.id.lblDetails) != null ? R.id.lblDetails : R.id.lblPM) + " " + text(row, R.id.lblAmount) + ";";
        }
        return s;
    }

    /** J8: what is missing is refused, then two receipts for two parties, from the tile and from the Collection page. */
    @Test
    public void addReceipts() throws Exception {
        MainActivity main = start();
        seed();
        tap(main, R.id.layDailyCollection);
        DailyCollectionAddActivity add = next(main, DailyCollectionAddActivity.class);
        // Checks run in order, party, amount, payment mode, then cheque number, and each save
        // names the first that fails.
        tap(add, R.id.cmdSave);
        assertEquals("Party Invalid.", toast());
        pick(v(add), "sha");
        assertEquals("Shah Stores", text(v(add), R.id.txtParty));
        shot(add, "collection-add-party");
        tap(add, R.id.cmdSave);
        assertEquals("Amount Invalid", toast());
        type(v(add), R.id.txtAmount, "250.5");
        tap(add, R.id.cmdSave);
        assertEquals("Paymentmode Invalid", toast());
        tap(add, R.id.cmdPaymentmode);
        // Mode 1, Cheque, requires a cheque number, so the save is refused until one is typed.
        choose(1);
        tap(add, R.id.cmdSave);
        assertEquals("Cheque No. Invalid.", toast());
        type(v(add), R.id.txtChequeNo, "CH-77");
        type(v(add), R.id.txtBank, "State Bank");
        shot(add, "collection-add");
        tap(add, R.id.cmdSave);
        assertEquals("Collection Saved.", toast());
        tap(main, R.id.layCollectionPartyWise);
        // The second receipt comes from the Collection page's add button; with Cash chosen the
        // cheque box is disabled.
        click(pages(main).collectionListFragment.getView(), R.id.cmdAddCollection);
        add = next(main, DailyCollectionAddActivity.class);
        pick(v(add), "asha");
        tap(add, R.id.cmdPaymentmode);
        choose(0);
        assertFalse(add.findViewById(R.id.txtChequeNo).isEnabled());
        type(v(add), R.id.txtAmount, "75");
        tap(add, R.id.cmdSave);
        assertEquals("Collection Saved.", toast());
        // Rows store local ids: the first receipt is party 2 with mode 2, cheque and bank, and the
        // Cash one keeps both text fields empty.
        assertEquals("2,250.5,2,CH-77,State Bank;1,75,1,,;", db("select partyid,amount,paymentmodeid,chequeno,bank from partyreceipt order by id"));
        // Each party's collectioncount rose to 1 with its one receipt.
        assertEquals("1,1;2,1;", db("select id,collectioncount from party order by id"));
    }

    /** J9: the Collection tab's totals, filter; a party's receipts: edit, delete (amount 0), another party by its filter; Back reloads the totals. */
    @Test
    public void collectionReport() throws Exception {
        MainActivity main = start();
        seed();
        receipt(main, "asha", 0, "100", null);
        receipt(main, "asha", 1, "200", "C1");
        receipt(main, "shah", 0, "450", null);
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(2).select();
        // Tab 2 holds the collection report, and idle() lets it load.
        idle();
        View report = pages(main).collectionListFragment.getView();
        ListView list = (ListView) report.findViewById(R.id.lstCollections);
        shot(main, "collection-report");
        // Party 1 totals 100 + 200 = 300, party 2 has 450, 750 in all.
        assertEquals("Asha Traders 300.0;Shah Stores 450.0;", rows(list));
        assertEquals("Total Amount : 750.0", text(report, R.id.lblTotalAmount));
        click(report, R.id.cmdFilter);
        DailyCollectionFilterDialogFragment filter = dialog(main, DailyCollectionFilterDialogFragment.class);
        pick(filter.getView(), "asha");
        shot(filter.getDialog(), "collection-report-filter");
        click(filter.getView(), R.id.cmdDone);
        // Filtering on the first party leaves only its row.
        assertEquals("Asha Traders 300.0;", rows(list));

        list.performItemClick(list.getChildAt(0), 0, 0);
        // The started intent is kept so the detail's result can be fed back to main later.
        Intent asked = shadowOf(main).peekNextStartedActivityForResult().intent;
        rptDailyCollectionDetailed detail = next(main, rptDailyCollectionDetailed.class);
        ListView receipts = (ListView) detail.findViewById(R.id.lstCollections);
        String today = MyDate.toFormatedString(MyDate.getCurrentDate(), "dd.MMM.yy");
        assertEquals(today + " Cash 100.0;" + today + " Cheque 200.0;", rows(receipts));
        shot(detail, "collection-report-party");
        receipts.performItemClick(receipts.getChildAt(1), 1, 1);
        View edit = dialog(detail, DailyCollectionAddDialogFragment.class).getView();
        assertEquals("C1", text(edit, R.id.txtChequeNo));
        // Changing the cheque receipt from 200 to 250 makes the party's total 100 + 250 = 350.
        type(edit, R.id.txtAmount, "250");
        click(edit, R.id.cmdSave);
        assertEquals("Collection Saved.", toast());
        click(edit, R.id.cmdCancel);
        assertEquals("Total Amount : 350.0", text(v(detail), R.id.lblTotalAmount));
        receipts.performItemClick(receipts.getChildAt(0), 0, 0);
        edit = dialog(detail, DailyCollectionAddDialogFragment.class).getView();
        // An amount of 0 deletes the receipt instead of saving it.
        type(edit, R.id.txtAmount, "0");
        click(edit, R.id.cmdSave);
        assertEquals("Collection Deleted.", toast());
        click(edit, R.id.cmdCancel);
        assertEquals(today + " Cheque 250.0;", rows(receipts));
        // Party 1 keeps one receipt of 250, and party 2's 450 is untouched.
        assertEquals("1,250;2,450;", db("select partyid,amount from partyreceipt order by id"));

        // The date button opens a filter that can switch the party; the title and list follow the
        // chosen one.
        click(v(detail), R.id.cmdCollectedDOT);
        DailyCollectionFilterDialogFragmentDetailed other = dialog(detail, DailyCollectionFilterDialogFragmentDetailed.class);
        pick(other.getView(), "shah");
        shot(other.getDialog(), "collection-report-party-filter");
        click(other.getView(), R.id.cmdDone);
        assertEquals("Shah Stores", detail.getSupportActionBar().getTitle());
        assertEquals(today + " Cash 450.0;", rows(receipts));
        detail.onBackPressed();
        // Delivering the result makes main reload its report; the filter on the first party still
        // applies, so only its 250 is listed and the total is 250.
        shadowOf(main).receiveResult(asked, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
        idle();
        shot(main, "collection-report-after-edit");
        assertEquals("Asha Traders 250.0;", rows(list));
        assertEquals("Total Amount : 250.0", text(report, R.id.lblTotalAmount));
    }

    static void date(DailyCollectionListActivity day, Calendar c) {
        // The date comes from the options menu; the picker's positive button applies it, and
        // idle() lets the list reload.
        shadowOf(day).clickMenuItem(R.id.menuDOT);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** J10 (by intent): a day's totals, search, date; a party's receipts that day: add, double refused, delete; Back. */
    @Test
    public void dayCollections() throws Exception {
        MainActivity main = start();
        seed();
        receipt(main, "asha", 0, "100", null);
        receipt(main, "shah", 1, "200", "C1");
        // Opened directly with no extras, the activity lists today's receipts per party.
        DailyCollectionListActivity day = Robolectric.buildActivity(DailyCollectionListActivity.class).setup().get();
        ListView list = (ListView) day.findViewById(R.id.lstCollections);
        assertEquals("Asha Traders 100.0;Shah Stores 200.0;", rows(list));
        shot(day, "collection-day");
        // Typing into the party box filters the list, and cmdClear removes the filter.
        type(v(day), R.id.txtParty, "shah");
        assertEquals("Shah Stores 200.0;", rows(list));
        tap(day, R.id.cmdClear);
        Calendar when = Calendar.getInstance();
        when.add(Calendar.DATE, -1);
        // Yesterday has no receipts, so the list is empty; back on today both parties show again.
        date(day, when);
        assertEquals("", rows(list));
        date(day, Calendar.getInstance());
        assertEquals(2, list.getAdapter().getCount());

        // Row 0 is the first party, with its one Cash receipt of 100.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent asked = shadowOf(day).peekNextStartedActivityForResult().intent;
        DailyCollectionViewAddActivity party = next(day, DailyCollectionViewAddActivity.class);
        ListView receipts = (ListView) party.findViewById(R.id.lstCollections);
        assertEquals("Cash 100.0;", rows(receipts));
        shadowOf(party).clickMenuItem(R.id.addButton);
        DailyCollectionAddDialogFragment add = dialog(party, DailyCollectionAddDialogFragment.class);
        View root = add.getView();
        click(root, R.id.cmdSave);
        assertEquals("Amount Invalid", toast());
        type(root, R.id.txtAmount, "50");
        click(root, R.id.cmdSave);
        assertEquals("Paymentmode Invalid", toast());
        click(root, R.id.cmdPaymentmode);
        choose(0);
        click(root, R.id.cmdSave);
        // A second Cash receipt for the same party and day is refused; switching to Cheque with a
        // cheque number saves 50.
        assertEquals("Trasaction Already Exist.", toast());
        click(root, R.id.cmdPaymentmode);
        choose(1);
        type(root, R.id.txtChequeNo, "C9");
        shot(add.getDialog(), "collection-day-add");
        click(root, R.id.cmdSave);
        assertEquals("Collection Saved.", toast());
        click(root, R.id.cmdCancel);
        assertEquals("Cash 100.0;Cheque 50.0;", rows(receipts));
        // endsWith is used because the label has more text before the amount, here 100 + 50 = 150.
        assertEquals(true, text(v(party), R.id.lblTotalAmount).endsWith("Coll. Amt: 150.0/-"));
        shot(party, "collection-day-party");
        receipts.performItemClick(receipts.getChildAt(0), 0, 0);
        root = dialog(party, DailyCollectionAddDialogFragment.class).getView();
        // An empty amount deletes the receipt, as 0 did in the report.
        type(root, R.id.txtAmount, "");
        click(root, R.id.cmdSave);
        assertEquals("Collection Deleted.", toast());
        click(root, R.id.cmdCancel);
        assertEquals("Cheque 50.0;", rows(receipts));

        party.onBackPressed(); // the system Back key: no result data
        // Once the result is delivered, the day list shows the first party at 50, the Cheque
        // receipt that remains.
        shadowOf(day).receiveResult(asked, shadowOf(party).getResultCode(), shadowOf(party).getResultIntent());
        assertEquals("Asha Traders 50.0;Shah Stores 200.0;", rows(list));
    }
}
