/*
 * Robolectric scenarios for items, parties and orders, each starting from an empty database
 * through AppTest. Most tests first call startWithData(), which types in two items and two parties
 * through the real screens. Items and parties therefore get ids 1 and 2 in that order, and later
 * SQL checks rely on those ids. The static helpers type text, pick dropdown rows, set grid
 * quantities, choose dates, tap list rows and read the rows on screen; each idles afterwards so
 * the next assertion sees a settled screen. Tests check both what is shown and what the database
 * holds.
 */
package in.melroro.onroute;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import in.melroro.onroute.activities.*;
import in.melroro.onroute.base.MyAutoComplete;
import in.melroro.onroute.base.MyDate;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowViewRootImpl;

import java.lang.reflect.Field;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Items, parties, orders (J3-J7), each driven from the Home screen. */
public class BookTest extends AppTest {

    /**
     * Home screen of the running test, set by start() or startWithData().
     */
    MainActivity main;

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
        // Idling lets text watchers, and any lookup the change starts, finish.
        idle();
    }

    /** Types the values into the first fields of ids and taps Save; returns the toast. */
    static String save(Activity a, int[] ids, String... values) {
        // Only the first values.length fields are typed and the rest keep their text, so
        // save(edit, PARTY, "Shah Stores") changes just the name.
        for (int i = 0; i < values.length; i++) type(a, ids[i], values[i]);
        tap(a, R.id.cmdSave);
        return toast();
    }

    /**
     * Field order for save(): name, unit, code and rate for items; name, address, phone and
     * receivable amount for parties.
     */
    static final int[] ITEM = {R.id.txtName, R.id.txtUnit, R.id.txtCode, R.id.txtRate};
    static final int[] PARTY = {R.id.txtName, R.id.txtAddress, R.id.txtPhone, R.id.txtReceivableAmount};

    /** From Home: tile, list, New, then each row typed in and saved. */
    void add(int tile, Class<? extends Activity> listType, Class<? extends Activity> addType, int[] ids, String[]... rows) {
        tap(main, tile);
        Activity list = next(main, listType);
        // One add screen serves every row: after each save, New clears it for the next one.
        tap(list, R.id.cmdNew);
        Activity add = next(list, addType);
        for (String[] row : rows) {
            // Item and party success messages both end with this text.
            assertTrue(save(add, ids, row).endsWith("Created Sucessfully."));
            tap(add, R.id.cmdNew);
        }
    }

    /** Starts the app and types in two items and two parties. */
    void startWithData() {
        main = start();
        // Tea gets id 1 and Ram's Sugar id 2; Shah Stores gets id 1 and Ram's Mart id 2, which the
        // db() checks below expect. The apostrophes carry a quote through searches and saves.
        add(R.id.layItemList, ItemListActivity.class, ItemAddActivity.class, ITEM,
                new String[]{"Tea", "kg", "T1", "12.5"}, new String[]{"Ram's Sugar", "500g", "S1", "20"});
        add(R.id.layPartyList, PartyListActivity.class, PartyAddActivity.class, PARTY,
                new String[]{"Shah Stores", "Main Rd", "111", "0"}, new String[]{"Ram's Mart", "Hill Rd", "222", "50"});
    }

    /** Types text into a lookup field, waits for its dropdown and picks its first row. */
    static void pick(MyAutoComplete field, String text) throws Exception {
        ((ShadowViewRootImpl) Shadow.extract(field.getViewRootImpl())).callWindowFocusChanged(true);
        // Once the window has focus, which the dropdown needs before it can show, the field takes
        // focus so that the typed text filters.
        field.requestFocus();
        field.setText(text);
        // Filtering runs off the main thread, so this polls up to 200 times at 10 ms each, about 2
        // s, idling each time until the dropdown shows.
        for (int i = 0; i < 200 && !field.isPopupShowing(); i++) { Thread.sleep(10); idle(); }
        assertTrue("no dropdown for " + text, field.isPopupShowing());
        // The popup is AutoCompleteTextView's private mPopup field. Clicking its row 0 selects
        // that row as a user tap would, which runs the field's item-click handling.
        Field popup = AutoCompleteTextView.class.getDeclaredField("mPopup");
        popup.setAccessible(true);
        ((ListPopupWindow) popup.get(field)).performItemClick(0);
        idle();
    }

    /** Types a qty into the grid's first row, then leaves the field, which saves it. */
    static void qty(OrderActivity order, String qty) {
        // Only the grid's first row is set, so the preceding search must leave the wanted item at
        // the top.
        EditText field = order.<ListView>findViewById(R.id.lstItems).getChildAt(0).findViewById(R.id.txtQty);
        field.requestFocus();
        field.setText(qty);
        // Moving focus to the search field takes focus away from the qty field.
        order.findViewById(R.id.txtItem).requestFocus();
        idle();
    }

    /** Picks a date in a date dialog that the last tap opened. */
    static void date(long yyyyMMdd) throws Exception {
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // MyDate.longToCalender turns the yyyyMMdd value into a Calendar. Calendar months are
        // zero-based, like updateDate's, so the month passes straight through.
        Calendar c = MyDate.longToCalender(yyyyMMdd);
        d.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        shot(d, "date-picker");
        // The positive button hands the date back to the screen that opened the dialog.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Two days before today, so the picked date cannot match today's date.
     */
    static final long DAY = MyDate.addDays(MyDate.getCurrentDate(), -2);

    /** J5: party in the popup, date from the menu, item by code or name, a qty per item. */
    @Test
    public void orderGridSavesEachQty() throws Exception {
        startWithData();
        tap(main, R.id.layOrder);
        OrderActivity order = next(main, OrderActivity.class);
        // With no party picked, typing an item is refused with a toast.
        type(order, R.id.txtItem, "S1");
        assertEquals("Select Party.", toast());
        // "Ram's" matches only Ram's Mart.
        pick(order.findViewById(R.id.txtParty), "Ram's");
        assertEquals("Ram's Mart", order.<TextView>findViewById(R.id.txtParty).getText().toString());
        shadowOf(order).clickMenuItem(R.id.menuDOT);
        date(DAY);
        // The picked date becomes the menu item's title in dd/MMM/yyyy form.
        assertEquals(MyDate.toFormatedString(DAY, "dd/MMM/yyyy"), shadowOf(order).getOptionsMenu().findItem(R.id.menuDOT).getTitle());
        type(order, R.id.txtItem, "S1");
        qty(order, "4");
        // Lower-case "tea" finds Tea, so the item search ignores case.
        type(order, R.id.txtItem, "tea");
        qty(order, "2");
        // An empty search leaves the grid listing the items ordered so far, each with its qty.
        type(order, R.id.txtItem, "");
        shot(order, "order-grid");
        assertEquals("Ram's Sugar [ S1]|4.0;Tea [ T1]|2.0;", shown(order.getWindow().getDecorView(), R.id.lstItems, R.id.lblItem, R.id.txtQty));
        // Each qty is already saved once its field loses focus: party 2 has item 2 at 4 x 20 and
        // item 1 at 2 x 12.5, each at its item's rate.
        assertEquals("2,2,4,20;2,1,2,12.5;", db("select partyid, itemid, qty, rate from itemorder where dot=" + DAY + " order by itemid desc"));
        MyAutoComplete party = order.findViewById(R.id.txtParty);
        party.requestFocus();
        party.setText("zzz");
        // Waits until the party lookup finds no match for "zzz".
        for (int i = 0; i < 200 && party.getAdapter().getCount() > 0; i++) { Thread.sleep(10); idle(); }
        // Leaving the field without a match clears the party and the grid, so the check expects
        // empty text and no rows.
        order.findViewById(R.id.txtItem).requestFocus();
        idle();
        assertEquals("|", party.getText() + "|" + shown(order.getWindow().getDecorView(), R.id.lstItems, R.id.lblItem, R.id.txtQty));
    }

    /** From Home: Order tile, the party, then each search text and the qty for its first row. */
    void order(String party, String... searchAndQty) throws Exception {
        tap(main, R.id.layOrder);
        OrderActivity order = next(main, OrderActivity.class);
        pick(order.findViewById(R.id.txtParty), party);
        // Arguments come in pairs of search text and qty; an odd count runs past the end of the
        // array.
        for (int i = 0; i < searchAndQty.length; i += 2) {
            type(order, R.id.txtItem, searchAndQty[i]);
            qty(order, searchAndQty[i + 1]);
        }
    }

    /** The Order Details tab, reached by its Home tile. */
    OrderListFragment orderList() {
        tap(main, R.id.layOrderListPartyWise);
        // The tap lands on the Home tile, and the fragment is read from a field of the pager
        // adapter.
        return pages(main).orderListFragment;
    }

    /** Opens the list's Filter dialog. */
    OrderFilterDialogFragment filter(OrderListFragment f) {
        f.getView().findViewById(R.id.cmdFilter).performClick();
        // dialog() idles, so the filter dialog is already showing when it is returned.
        return dialog(main, OrderFilterDialogFragment.class);
    }

    static void tap(DialogFragment d, int id) {
        d.getDialog().findViewById(id).performClick();
        idle();
    }

    /** The labels of each shown row of a list, "|" between labels, ";" after each row. */
    static String shown(View root, int list, int... labels) {
        idle();
        ListView l = root.findViewById(list);
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < l.getChildCount(); i++) {
            // A row ends after the label whose id equals the last id given, so labels lblPartyName
            // and lblItemCount give "Shah Stores|2;". Only rows laid out as child views are read.
            for (int id : labels) b.append(((TextView) l.getChildAt(i).findViewById(id)).getText()).append(id == labels[labels.length - 1] ? ";" : "|");
        }
        return b.toString();
    }

    /** J6: the list by day and party; Filter by a party, then cleared, then a later From date (Close, then Done). */
    @Test
    public void orderListIsFilteredByPartyAndDate() throws Exception {
        startWithData();
        // Shah Stores orders Tea 1 and Ram's Sugar 2; Ram's Mart orders Ram's Sugar 4.
        order("Shah", "T1", "1", "S1", "2");
        order("Ram's", "S1", "4");
        OrderListFragment f = orderList();
        // Done with the default filter loads the list.
        tap(filter(f), R.id.cmdDone);
        // Each party row shows its number of ordered items: 2 for Shah Stores and 1 for Ram's
        // Mart.
        String both = "Shah Stores|2;Ram's Mart|1;";
        assertEquals(both, shown(f.getView(), R.id.lstOrders, R.id.lblPartyName, R.id.lblItemCount));
        OrderFilterDialogFragment d = filter(f);
        pick(d.getDialog().findViewById(R.id.txtParty), "Shah");
        shot(d.getDialog(), "order-filter");
        tap(d, R.id.cmdDone);
        assertEquals("Shah Stores|2;", shown(f.getView(), R.id.lstOrders, R.id.lblPartyName, R.id.lblItemCount));
        shot(main, "order-list");
        d = filter(f);
        // Emptying the party field removes the party filter.
        d.getDialog().<TextView>findViewById(R.id.txtParty).setText("");
        tap(d, R.id.cmdDone);
        assertEquals(both, shown(f.getView(), R.id.lstOrders, R.id.lblPartyName, R.id.lblItemCount));
        for (int button : new int[]{R.id.cmdClose, R.id.cmdDone}) {
            d = filter(f);
            tap(d, R.id.cmdDateFrom);
            // A From date of tomorrow falls after every order made in this test.
            date(MyDate.addDays(MyDate.getCurrentDate(), 1));
            tap(d, button);
            // Close leaves the list as it was; Done applies the new From date, and the list
            // empties.
            assertEquals(button == R.id.cmdClose ? both : "", shown(f.getView(), R.id.lstOrders, R.id.lblPartyName, R.id.lblItemCount));
        }
    }

    /** J7: a row of the order list opens that day's order; a line added by code, qty, rate, amount; a line set to 0. */
    @Test
    public void oneOrderLinesAreAddedAndEdited() throws Exception {
        startWithData();
        order("Ram's", "S1", "4");
        OrderListFragment f = orderList();
        tap(filter(f), R.id.cmdDone);
        // Row 0 is Ram's Mart's only order.
        row(f.getActivity(), R.id.lstOrders, 0);
        OrderAddActivity one = next(main, OrderAddActivity.class);
        assertEquals("Ram's Mart", text(one, R.id.txtParty));
        assertEquals("Ram's Sugar|4.0|20.0|80.0;", shown(one.getWindow().getDecorView(), R.id.lstItems, R.id.lblItem, R.id.lblQty, R.id.lblRate, R.id.lblAmount));
        tap(one, R.id.cmdNewItem);
        OrderItemAddActivity d = dialog(one, OrderItemAddActivity.class);
        // Saving before an item is chosen is refused.
        tap(d, R.id.cmdSave);
        assertEquals("Item Cannot Be Null.", toast());
        d.getDialog().<TextView>findViewById(R.id.txtCode).setText("T1");
        // Next and Go from the keyboard come with no key event.
        for (int action : new int[]{EditorInfo.IME_ACTION_NEXT, EditorInfo.IME_ACTION_GO})
            d.getDialog().<TextView>findViewById(R.id.txtCode).onEditorAction(action);
        // After these editor actions, code T1 has been resolved and the item name shows Tea.
        d.getDialog().<TextView>findViewById(R.id.txtCode).onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("Tea", d.getDialog().<TextView>findViewById(R.id.txtItem).getText().toString());
        typeFocused(d, R.id.txtQty, "3");
        typeFocused(d, R.id.txtRate, "12.5");
        // The amount is qty times rate: 3 x 12.5 = 37.5.
        assertEquals("37.5", d.getDialog().<TextView>findViewById(R.id.txtAmout).getText().toString());
        typeFocused(d, R.id.txtAmout, "40");
        // Editing the amount recomputes the rate as 40 / 3 = 13.333..., shown to two places as
        // 13.33.
        assertEquals("13.33", d.getDialog().<TextView>findViewById(R.id.txtRate).getText().toString());
        shot(d.getDialog(), "order-line");
        tap(d, R.id.cmdSave);
        assertEquals("Order Saved.", toast());
        tap(d, R.id.cmdCancel);
        // The saved line keeps the two-place rate, so its amount is 3 x 13.33 = 39.99 rather than
        // 40. The new line is listed first.
        assertEquals("Tea|3.0|13.33|39.99;Ram's Sugar|4.0|20.0|80.0;", shown(one.getWindow().getDecorView(), R.id.lstItems, R.id.lblItem, R.id.lblQty, R.id.lblRate, R.id.lblAmount));
        shot(one, "order-one");
        // Row 1 is Ram's Sugar with qty 4.
        row(one, R.id.lstItems, 1);
        d = dialog(one, OrderItemAddActivity.class);
        assertEquals("4", d.getDialog().<TextView>findViewById(R.id.txtQty).getText().toString());
        typeFocused(d, R.id.txtQty, "0");
        tap(d, R.id.cmdSave);
        assertEquals("Order Deleted.", toast());
        // Party 2 now has item 1 at 3 x 13.33 and a qty 0 row for item 2 at rate 20.
        assertEquals("1,3,13.33;2,0,20;", db("select itemid, qty, rate from itemorder where partyid=2 order by itemid"));
    }

    /** J7's checks: Add Order's + with no party picked, another date, an item picked by a name with a quote, a negative qty. */
    @Test
    public void orderLineChecks() throws Exception {
        startWithData();
        // Add Order on the Order Details tab opens an order with no party.
        orderList().getView().findViewById(R.id.cmdAddOrder).performClick();
        OrderAddActivity one = next(main, OrderAddActivity.class);
        tap(one, R.id.cmdNewItem);
        assertEquals("Select Party.", toast());
        pick(one.findViewById(R.id.txtParty), "Shah");
        tap(one, R.id.cmdDOT);
        date(DAY);
        // The date button shows the picked date as dd.MMM.yy.
        assertEquals(MyDate.toFormatedString(DAY, "dd.MMM.yy"), text(one, R.id.cmdDOT));
        tap(one, R.id.cmdNewItem);
        OrderItemAddActivity d = dialog(one, OrderItemAddActivity.class);
        pick(d.getDialog().findViewById(R.id.txtItem), "Ram's");
        assertEquals("Ram's Sugar", d.getDialog().<TextView>findViewById(R.id.txtItem).getText().toString());
        // A negative qty is refused; 5 is then accepted.
        typeFocused(d, R.id.txtQty, "-1");
        tap(d, R.id.cmdSave);
        assertEquals("Qty Invalid.", toast());
        typeFocused(d, R.id.txtQty, "5");
        tap(d, R.id.cmdSave);
        assertEquals("Order Saved.", toast());
        // The single line holds date DAY, party 1 (Shah Stores), item 2 (Ram's Sugar) and qty 5.
        assertEquals(DAY + ",1,2,5;", db("select dot, partyid, itemid, qty from itemorder"));
    }

    static void typeFocused(DialogFragment d, int id, String text) {
        TextView field = d.getDialog().findViewById(id);
        // The field takes focus before its text changes, as when a user types, so the dialog's
        // handlers treat it as the field being edited.
        field.requestFocus();
        field.setText(text);
        idle();
    }

    /** Taps row i of a list as a user would. */
    static void row(Activity a, int list, int i) {
        ListView l = a.findViewById(list);
        idle();
        // Passes the row's view, position and adapter id as a real tap does; the idle before it
        // makes sure the rows exist as children.
        l.performItemClick(l.getChildAt(i), i, l.getAdapter().getItemId(i));
        idle();
    }

    static String text(Activity a, int id) {
        return a.<TextView>findViewById(id).getText().toString();
    }

    /** J3: two items typed in (one first without a name), found by code and by name, one edited. */
    @Test
    public void itemsAreAddedSearchedAndEdited() throws Exception {
        main = start();
        tap(main, R.id.layItemList);
        ItemListActivity list = next(main, ItemListActivity.class);
        tap(list, R.id.cmdNew);
        ItemAddActivity add = next(list, ItemAddActivity.class);
        // A name made of one space is refused as empty.
        assertEquals("Item Cannot Be Null.", save(add, ITEM, " ", "kg", "T1", "12.5"));
        assertEquals("Item Created Sucessfully.", save(add, ITEM, "Tea", "kg", "T1", "12.5"));
        tap(add, R.id.cmdNew);
        assertEquals("Item Created Sucessfully.", save(add, ITEM, "Ram's Sugar", "500g", "S1", "20"));
        shot(add, "item-add");
        type(list, R.id.txtSearch, "S1");
        ListView lst = list.findViewById(R.id.lstItems);
        // "S1" matches by item code.
        assertEquals(1, lst.getAdapter().getCount());
        // The search matches names regardless of case and accepts a quote.
        type(list, R.id.txtSearch, "ram's");
        shot(list, "item-list");
        assertEquals(1, lst.getAdapter().getCount());
        row(list, R.id.lstItems, 0);
        ItemAddActivity edit = next(list, ItemAddActivity.class);
        assertEquals("Ram's Sugar", text(edit, R.id.txtName));
        type(edit, R.id.txtRate, "21");
        tap(edit, R.id.cmdSave);
        assertEquals("Item Updated Sucessfully.", toast());
        // Ids follow insert order, and only Ram's Sugar's rate changed.
        assertEquals("1,Tea,kg,T1,12.5;2,Ram's Sugar,500g,S1,21;", db("select id, item_name, unit_name, item_code, rate from item order by id"));
    }

    /** J3's checks: no unit, a name or a code that another item has; a blank code may repeat. */
    @Test
    public void itemChecks() throws Exception {
        startWithData();
        tap(main, R.id.layItemList);
        ItemListActivity list = next(main, ItemListActivity.class);
        tap(list, R.id.cmdNew);
        ItemAddActivity add = next(list, ItemAddActivity.class);
        // An empty unit is refused.
        assertEquals("Unit Cannot Be Null.", save(add, ITEM, "Salt", "", "", ""));
        // Ram's Sugar already exists from startWithData.
        assertEquals("Data already Present", save(add, ITEM, "Ram's Sugar", "kg", "", ""));
        // Code T1 already belongs to Tea.
        assertEquals("Item code already present", save(add, ITEM, "Salt", "kg", "T1", ""));
        assertEquals("Item Created Sucessfully.", save(add, ITEM, "Salt", "kg", "", ""));
        tap(add, R.id.cmdNew);
        // Rice's code is as blank as Salt's and is still accepted, so blank codes are not checked
        // for repeats: 2 items + Salt + Rice = 4.
        assertEquals("Item Created Sucessfully.", save(add, ITEM, "Rice", "kg", "", ""));
        assertEquals("4", db("select count(*) from item").replace(";", ""));
    }

    /** J4: two parties typed in (one first without a name), searched, one edited; a taken name is refused. */
    @Test
    public void partiesAreAddedSearchedAndEdited() throws Exception {
        main = start();
        tap(main, R.id.layPartyList);
        PartyListActivity list = next(main, PartyListActivity.class);
        tap(list, R.id.cmdNew);
        PartyAddActivity add = next(list, PartyAddActivity.class);
        // An empty name is refused.
        assertEquals("Name Cannot Be Null.", save(add, PARTY, "", "Main Rd", "111", "10"));
        assertEquals("Party Created Sucessfully.", save(add, PARTY, "Shah Stores", "Main Rd", "111", "10"));
        tap(add, R.id.cmdNew);
        assertEquals("Party Created Sucessfully.", save(add, PARTY, "Ram's Mart", "Hill Rd", "222", "50.5"));
        tap(add, R.id.cmdNew);
        // A repeated name is refused even when the other fields are blank.
        assertEquals("Data already Present", save(add, PARTY, "Shah Stores", "", "", ""));
        shot(add, "party-add");
        type(list, R.id.txtSearch, "ram's");
        shot(list, "party-list");
        assertEquals(1, list.<ListView>findViewById(R.id.lstParty).getAdapter().getCount());
        row(list, R.id.lstParty, 0);
        PartyAddActivity edit = next(list, PartyAddActivity.class);
        assertEquals("Hill Rd", text(edit, R.id.txtAddress));
        // Renaming Ram's Mart to another party's name is refused.
        assertEquals("Data already Present", save(edit, PARTY, "Shah Stores"));
        // The phone changes to 333; the receivable field keeps 50.5 because only three values are
        // typed.
        assertEquals("Party Updated Sucessfully.", save(edit, PARTY, "Ram's Mart", "Hill Rd", "333"));
        assertEquals("1,Shah Stores,111,10;2,Ram's Mart,333,50.5;", db("select id, party_name, party_phone, receivable_amount from party order by id"));
    }
}
