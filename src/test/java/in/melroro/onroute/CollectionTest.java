package in.melroro.onroute;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import in.melroro.onroute.activities.DailyCollectionAddActivity;
import in.melroro.onroute.activities.DailyCollectionAddDialogFragment;
import in.melroro.onroute.activities.DailyCollectionFilterDialogFragment;
import in.melroro.onroute.activities.DailyCollectionFilterDialogFragmentDetailed;
import in.melroro.onroute.activities.DailyCollectionListActivity;
import in.melroro.onroute.activities.DailyCollectionViewAddActivity;
import in.melroro.onroute.activities.MainActivity;
import in.melroro.onroute.activities.rptDailyCollectionDetailed;
import in.melroro.onroute.adapters.MyPageAdapter;
import in.melroro.onroute.base.MyApplication;
import in.melroro.onroute.base.MyDate;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J8-J10: receipts, the collection report and a day's collections. */
public class CollectionTest extends AppTest {

    /** Payment modes come from the server's sync, parties from sync or the party screen: put them in. */
    static void seed() {
        if (!MyApplication.cnn.isOpen()) MyApplication.cnn.open(RuntimeEnvironment.getApplication());
        MyApplication.cnn.transaction("insert into paymentmode(id,paymentmode_name,collect_additional_details,id_server,update_count_server)"
                + " values(1,'Cash','N',11,1),(2,'Cheque','Y',12,1)");
        MyApplication.cnn.transaction("insert into party(id,party_name,party_address,party_phone,receivable_amount,id_server,update_count_server)"
                + " values(1,'Asha Traders','','',500,21,1),(2,'Shah Stores','','',900,22,1)");
    }

    static String sql(String query) {
        Cursor c = MyApplication.cnn.getResult(query);
        StringBuilder s = new StringBuilder();
        while (c.moveToNext()) {
            for (int i = 0; i < c.getColumnCount(); i++) s.append(i == 0 ? "" : ",").append(c.getString(i));
            s.append(";");
        }
        c.close();
        return s.toString();
    }

    static String toast() {
        View v = ShadowToast.getLatestToast().getView();
        TextView m = v == null ? null : (TextView) v.findViewById(R.id.txtMessage);
        return m != null ? m.getText().toString() : ShadowToast.getTextOfLatestToast();
    }

    static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    /** Types into a party box, waits for its list and picks the first row of the dropdown. */
    static void pick(View root, String text) throws Exception {
        AutoCompleteTextView box = (AutoCompleteTextView) root.findViewById(R.id.txtParty);
        box.requestFocus();
        box.setText(text);
        for (int i = 0; i < 300 && box.getAdapter().getCount() == 0; i++) {
            Thread.sleep(10);
            idle();
        }
        Thread.sleep(50);
        idle();
        Field f = AutoCompleteTextView.class.getDeclaredField("mPopup");
        f.setAccessible(true);
        ListPopupWindow popup = (ListPopupWindow) f.get(box);
        box.showDropDown(); // the host's window has no focus, which the device's would have
        idle();
        popup.performItemClick(0);
        idle();
    }

    /** Taps a row of the latest choice dialog (payment modes). */
    static void choose(int position) {
        android.support.v7.app.AlertDialog d = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = d.getListView();
        list.performItemClick(list.getChildAt(position), position, position);
        idle();
    }

    /** J8: two receipts for two parties, after the screen refused what was missing. */
    @Test
    public void addReceipts() throws Exception {
        MainActivity main = start();
        seed();
        tap(main, R.id.layDailyCollection);
        DailyCollectionAddActivity add = next(main, DailyCollectionAddActivity.class);
        View root = add.getWindow().getDecorView();
        tap(add, R.id.cmdSave);
        assertEquals("Party Invalid.", toast());
        pick(root, "sha");
        assertEquals("Shah Stores", ((TextView) add.findViewById(R.id.txtParty)).getText().toString());
        shot(add, "collection-add-party");
        tap(add, R.id.cmdSave);
        assertEquals("Amount Invalid", toast());
        type(root, R.id.txtAmount, "250.5");
        tap(add, R.id.cmdSave);
        assertEquals("Paymentmode Invalid", toast());
        tap(add, R.id.cmdPaymentmode);
        choose(1);
        tap(add, R.id.cmdSave);
        assertEquals("Cheque No. Invalid.", toast());
        type(root, R.id.txtChequeNo, "CH-77");
        type(root, R.id.txtBank, "State Bank");
        shot(add, "collection-add");
        tap(add, R.id.cmdSave);
        assertEquals("Collection Saved.", toast());
        assertTrue(add.isFinishing());
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(2).select();
        idle();
        MyPageAdapter.collectionListFragment.getView().findViewById(R.id.cmdAddCollection).performClick();
        add = next(main, DailyCollectionAddActivity.class);
        pick(add.getWindow().getDecorView(), "asha");
        tap(add, R.id.cmdPaymentmode);
        choose(0);
        assertTrue(!add.findViewById(R.id.txtChequeNo).isEnabled());
        type(add.getWindow().getDecorView(), R.id.txtAmount, "75");
        tap(add, R.id.cmdSave);
        assertEquals("Collection Saved.", toast());
        assertEquals("2,250.5,2,CH-77,State Bank;1,75,1,,;", sql("select partyid,amount,paymentmodeid,chequeno,bank from partyreceipt order by id"));
        assertEquals("1,1;2,1;", sql("select id,collectioncount from party order by id"));
    }

    /** Adds a receipt through the Daily Collection tile: party, payment mode, amount, cheque no. */
    static void receipt(MainActivity main, String party, int mode, String amount, String cheque) throws Exception {
        tap(main, R.id.layDailyCollection);
        DailyCollectionAddActivity add = next(main, DailyCollectionAddActivity.class);
        View root = add.getWindow().getDecorView();
        pick(root, party);
        tap(add, R.id.cmdPaymentmode);
        choose(mode);
        type(root, R.id.txtAmount, amount);
        if (cheque != null) type(root, R.id.txtChequeNo, cheque);
        tap(add, R.id.cmdSave);
        assertEquals("Collection Saved.", toast());
    }

    static String rows(ListView list) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView name = (TextView) row.findViewById(R.id.lblDetails);
            if (name == null) name = (TextView) row.findViewById(R.id.lblPM);
            s.append(name.getText()).append(" ").append(((TextView) row.findViewById(R.id.lblAmount)).getText()).append(";");
        }
        return s.toString();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** J9: the Collection Details tab's totals, its filter, one party's receipts, edit and delete one, the detailed filter. */
    @Test
    public void collectionReport() throws Exception {
        MainActivity main = start();
        seed();
        receipt(main, "asha", 0, "100", null);
        receipt(main, "asha", 1, "200", "C1");
        receipt(main, "shah", 0, "450", null);
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(2).select();
        idle();
        View report = MyPageAdapter.collectionListFragment.getView();
        ListView list = (ListView) report.findViewById(R.id.lstCollections);
        shot(main, "collection-report");
        assertEquals("Asha Traders 300.0;Shah Stores 450.0;", rows(list));
        assertEquals("Total Amount : 750.0", text(report, R.id.lblTotalAmount));
        report.findViewById(R.id.cmdFilter).performClick();
        DailyCollectionFilterDialogFragment filter = dialog(main, DailyCollectionFilterDialogFragment.class);
        pick(filter.getView(), "asha");
        shot(filter.getDialog(), "collection-report-filter");
        filter.getView().findViewById(R.id.cmdDone).performClick();
        idle();
        assertEquals("Asha Traders 300.0;", rows(list));
        assertTrue(text(report, R.id.lblTitle).endsWith("\nAsha Traders"));

        list.performItemClick(list.getChildAt(0), 0, 0);
        rptDailyCollectionDetailed detail = next(main, rptDailyCollectionDetailed.class);
        ListView receipts = (ListView) detail.findViewById(R.id.lstCollections);
        String today = MyDate.toFormatedString(MyDate.getCurrentDate(), "dd.MMM.yy");
        assertEquals(today + " Cash 100.0;" + today + " Cheque 200.0;", rows(receipts));
        shot(detail, "collection-report-party");
        receipts.performItemClick(receipts.getChildAt(1), 1, 1);
        DailyCollectionAddDialogFragment edit = dialog(detail, DailyCollectionAddDialogFragment.class);
        assertEquals("C1", text(edit.getView(), R.id.txtChequeNo));
        type(edit.getView(), R.id.txtAmount, "250");
        shot(edit.getDialog(), "collection-report-edit");
        edit.getView().findViewById(R.id.cmdSave).performClick();
        assertEquals("Collection Saved.", toast());
        edit.getView().findViewById(R.id.cmdCancel).performClick();
        idle();
        assertEquals("Total Amount : 350.0", text(detail.getWindow().getDecorView(), R.id.lblTotalAmount));
        receipts.performItemClick(receipts.getChildAt(0), 0, 0);
        edit = dialog(detail, DailyCollectionAddDialogFragment.class);
        type(edit.getView(), R.id.txtAmount, "0");
        edit.getView().findViewById(R.id.cmdSave).performClick();
        assertEquals("Collection Deleted.", toast());
        edit.getView().findViewById(R.id.cmdCancel).performClick();
        idle();
        assertEquals(today + " Cheque 250.0;", rows(receipts));
        assertEquals("1,250;2,450;", sql("select partyid,amount from partyreceipt order by id"));

        detail.findViewById(R.id.cmdCollectedDOT).performClick();
        DailyCollectionFilterDialogFragmentDetailed other = dialog(detail, DailyCollectionFilterDialogFragmentDetailed.class);
        pick(other.getView(), "shah");
        shot(other.getDialog(), "collection-report-party-filter");
        other.getView().findViewById(R.id.cmdDone).performClick();
        idle();
        assertEquals("Shah Stores", detail.getSupportActionBar().getTitle());
        assertEquals(today + " Cash 450.0;", rows(receipts));
    }

    /** J10: a day's totals per party, search, date; one party's receipts that day: add, refuse a double, delete; back. */
    @Test
    public void dayCollections() throws Exception {
        MainActivity main = start();
        seed();
        receipt(main, "asha", 0, "100", null);
        receipt(main, "shah", 1, "200", "C1");
        DailyCollectionListActivity day = Robolectric.buildActivity(DailyCollectionListActivity.class).setup().get();
        ListView list = (ListView) day.findViewById(R.id.lstCollections);
        assertEquals("Asha Traders 100.0;Shah Stores 200.0;", rows(list));
        shot(day, "collection-day");
        type(day.getWindow().getDecorView(), R.id.txtParty, "sha");
        assertEquals("Asha Traders 100.0;Shah Stores 200.0;", rows(list));
        type(day.getWindow().getDecorView(), R.id.txtParty, "shah");
        assertEquals("Shah Stores 200.0;", rows(list));
        tap(day, R.id.cmdClear);
        shadowOf(day).clickMenuItem(R.id.menuDOT);
        android.app.DatePickerDialog date = (android.app.DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(2020, 0, 15);
        date.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("", rows(list));
        shadowOf(day).clickMenuItem(R.id.menuDOT);
        date = (android.app.DatePickerDialog) ShadowDialog.getLatestDialog();
        java.util.Calendar now = java.util.Calendar.getInstance();
        date.updateDate(now.get(java.util.Calendar.YEAR), now.get(java.util.Calendar.MONTH), now.get(java.util.Calendar.DAY_OF_MONTH));
        date.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(2, list.getAdapter().getCount());

        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent asked = shadowOf(day).peekNextStartedActivityForResult().intent;
        DailyCollectionViewAddActivity party = next(day, DailyCollectionViewAddActivity.class);
        ListView receipts = (ListView) party.findViewById(R.id.lstCollections);
        assertEquals("Cash 100.0;", rows(receipts));
        shadowOf(party).clickMenuItem(R.id.addButton);
        DailyCollectionAddDialogFragment add = dialog(party, DailyCollectionAddDialogFragment.class);
        View root = add.getView();
        root.findViewById(R.id.cmdSave).performClick();
        assertEquals("Amount Invalid", toast());
        type(root, R.id.txtAmount, "50");
        root.findViewById(R.id.cmdSave).performClick();
        assertEquals("Paymentmode Invalid", toast());
        root.findViewById(R.id.cmdPaymentmode).performClick();
        choose(0);
        root.findViewById(R.id.cmdSave).performClick();
        assertEquals("Trasaction Already Exist.", toast());
        root.findViewById(R.id.cmdPaymentmode).performClick();
        choose(1);
        root.findViewById(R.id.cmdSave).performClick();
        assertEquals("Cheque No. Invalid.", toast());
        type(root, R.id.txtChequeNo, "C9");
        shot(add.getDialog(), "collection-day-add");
        root.findViewById(R.id.cmdSave).performClick();
        assertEquals("Collection Saved.", toast());
        root.findViewById(R.id.cmdCancel).performClick();
        idle();
        assertEquals("Cash 100.0;Cheque 50.0;", rows(receipts));
        assertTrue(text(party.getWindow().getDecorView(), R.id.lblTotalAmount).endsWith("Coll. Amt: 150.0/-"));
        shot(party, "collection-day-party");
        receipts.performItemClick(receipts.getChildAt(0), 0, 0);
        add = dialog(party, DailyCollectionAddDialogFragment.class);
        type(add.getView(), R.id.txtAmount, "");
        add.getView().findViewById(R.id.cmdSave).performClick();
        assertEquals("Collection Deleted.", toast());
        add.getView().findViewById(R.id.cmdCancel).performClick();
        idle();
        assertEquals("Cheque 50.0;", rows(receipts));

        party.onBackPressed();
        shadowOf(day).receiveResult(asked, shadowOf(party).getResultCode(), shadowOf(party).getResultIntent());
        assertEquals("Asha Traders 50.0;Shah Stores 200.0;", rows(list));
    }
}
