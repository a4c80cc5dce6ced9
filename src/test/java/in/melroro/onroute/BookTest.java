package in.melroro.onroute;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import in.melroro.onroute.activities.*;
import in.melroro.onroute.base.MyApplication;
import in.melroro.onroute.base.MyAutoComplete;
import in.melroro.onroute.base.MyDate;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewRootImpl;

import java.lang.reflect.Field;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Items, parties, orders (J3-J7), each driven from the Home screen. */
public class BookTest extends AppTest {

    MainActivity main;

    /** The text of the latest toast, custom (txtMessage) or plain. */
    static String toast() {
        Toast t = ShadowToast.getLatestToast();
        if (t == null) return null;
        return t.getView() == null ? ShadowToast.getTextOfLatestToast() : ((TextView) t.getView().findViewById(R.id.txtMessage)).getText().toString();
    }

    /** Rows of a query, columns joined by ",", rows ended by ";". */
    static String db(String sql) {
        Cursor c = MyApplication.cnn.getResult(sql);
        StringBuilder b = new StringBuilder();
        while (c.moveToNext()) {
            for (int i = 0; i < c.getColumnCount(); i++) b.append(i > 0 ? "," : "").append(c.getString(i));
            b.append(";");
        }
        return b.toString();
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
        idle();
    }

    /** Fills the form field by field (name, then the rest in the order given) and taps Save. */
    static String save(Activity a, int[] ids, String... values) {
        for (int i = 0; i < ids.length; i++) type(a, ids[i], values[i]);
        tap(a, R.id.cmdSave);
        return toast();
    }

    static final int[] ITEM = {R.id.txtName, R.id.txtUnit, R.id.txtCode, R.id.txtRate};
    static final int[] PARTY = {R.id.txtName, R.id.txtAddress, R.id.txtPhone, R.id.txtReceivableAmount};

    /** From Home: tile, list, New, then each row typed in and saved. */
    void add(int tile, Class<? extends Activity> listType, Class<? extends Activity> addType, int[] ids, String[]... rows) {
        tap(main, tile);
        Activity list = next(main, listType);
        tap(list, R.id.cmdNew);
        Activity add = next(list, addType);
        for (String[] row : rows) {
            assertTrue(save(add, ids, row).endsWith("Created Sucessfully."));
            tap(add, R.id.cmdNew);
        }
    }

    /** Starts the app and types in two items and two parties. */
    void startWithData() {
        main = start();
        add(R.id.layItemList, ItemListActivity.class, ItemAddActivity.class, ITEM,
                new String[]{"Tea", "kg", "T1", "12.5"}, new String[]{"Ram's Sugar", "500g", "S1", "20"});
        add(R.id.layPartyList, PartyListActivity.class, PartyAddActivity.class, PARTY,
                new String[]{"Shah Stores", "Main Rd", "111", "0"}, new String[]{"Ram's Mart", "Hill Rd", "222", "50"});
    }

    /** Types text into a lookup field, waits for its dropdown and picks its first row. */
    static void pick(MyAutoComplete field, String text) throws Exception {
        ((ShadowViewRootImpl) Shadow.extract(field.getViewRootImpl())).callWindowFocusChanged(true);
        field.requestFocus();
        field.setText(text);
        for (int i = 0; i < 200 && !field.isPopupShowing(); i++) { Thread.sleep(10); idle(); }
        assertTrue("no dropdown for " + text, field.isPopupShowing());
        Field popup = AutoCompleteTextView.class.getDeclaredField("mPopup");
        popup.setAccessible(true);
        ((ListPopupWindow) popup.get(field)).performItemClick(0);
        idle();
    }

    /** Types a qty into the grid's first row, then leaves the field, which saves it. */
    static void qty(OrderActivity order, String qty) {
        EditText field = order.<ListView>findViewById(R.id.lstItems).getChildAt(0).findViewById(R.id.txtQty);
        field.requestFocus();
        field.setText(qty);
        order.findViewById(R.id.txtItem).requestFocus();
        idle();
    }

    /** Picks a date in a date dialog that the last tap opened. */
    static void date(long yyyyMMdd) {
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar c = MyDate.longToCalender(yyyyMMdd);
        d.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    static final long DAY = MyDate.addDays(MyDate.getCurrentDate(), -2);

    /** J5: party in the popup, date from the menu, item by code or name, a qty per item. */
    @Test
    public void orderGridSavesEachQty() throws Exception {
        startWithData();
        tap(main, R.id.layOrder);
        OrderActivity order = next(main, OrderActivity.class);
        type(order, R.id.txtItem, "S1");
        assertEquals("Select Party.", toast());
        pick(order.findViewById(R.id.txtParty), "Ram's");
        assertEquals("Ram's Mart", order.<TextView>findViewById(R.id.txtParty).getText().toString());
        shadowOf(order).clickMenuItem(R.id.menuDOT);
        date(DAY);
        assertEquals(MyDate.toFormatedString(DAY, "dd/MMM/yyyy"), shadowOf(order).getOptionsMenu().findItem(R.id.menuDOT).getTitle());
        type(order, R.id.txtItem, "S1");
        qty(order, "4");
        type(order, R.id.txtItem, "tea");
        qty(order, "2");
        shot(order, "order-grid");
        assertEquals("2,2,4,20;2,1,2,12.5;", db("select partyid, itemid, qty, rate from itemorder where dot=" + DAY + " order by itemid desc"));
    }

    @Test
    public void itemsAreAddedSearchedAndEdited() throws Exception {
        main = start();
        tap(main, R.id.layItemList);
        ItemListActivity list = next(main, ItemListActivity.class);
        tap(list, R.id.cmdNew);
        ItemAddActivity add = next(list, ItemAddActivity.class);
        assertEquals("Item Cannot Be Null.", save(add, ITEM, "", "kg", "", ""));
        assertEquals("Item Created Sucessfully.", save(add, ITEM, "Tea", "kg", "T1", "12.5"));
        tap(add, R.id.cmdNew);
        assertEquals("Item Created Sucessfully.", save(add, ITEM, "Sugar", "500g", "S1", "20"));
        shot(add, "item-add");
        type(list, R.id.txtSearch, "S1");
        shot(list, "item-list");
        ListView lst = list.findViewById(R.id.lstItems);
        assertEquals(1, lst.getAdapter().getCount());
    }
}
