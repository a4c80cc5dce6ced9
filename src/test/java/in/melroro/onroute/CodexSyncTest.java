/*
 * Checks the data sync against the local server: master data coming down, orders and receipts
 * going up with the server's answer per row, balance refresh by route, and the two screens that
 * report upload state. Most tests build on CodexTest.booked(), which leaves one order and one
 * receipt uploaded and one of each refused because their party, server id 202, was removed on the
 * server. Each sync() runs the sync service once on the test thread, so tables can be queried
 * right after it. Expected values are read back as pipe-joined rows from the local database and
 * from the server's JSON data.
 */
package in.melroro.onroute;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import in.melroro.onroute.activities.CodexUploadStatusDialogFragment;
import in.melroro.onroute.activities.MainActivity;
import in.melroro.onroute.activities.UpdateBalanceAmtFragment;
import in.melroro.onroute.activities.UploadErrorListActivity;
import in.melroro.onroute.base.MyApplication;
import in.melroro.onroute.base.MyDate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;

public class CodexSyncTest extends CodexTest {

    /**
     * J18: a sync brings items, parties and payment modes; the next sends two orders and two receipts
     * and stores what the server answers for each (the ones of a party it no longer knows are refused);
     * an edited order goes again as a change of its server row; a rejected device loses items and parties.
     */
    @Test
    public void syncBringsMasterDataSendsOrdersAndReceiptsAndRejectionClears() throws Exception {
        MainActivity main = start();
        booked(main);
        // Items arrive with server ids 101 to 103 and the server's rates; ordering by id_server
        // fixes the row order.
        assertEquals(Arrays.asList("Tea Powder 250g|TP250|95|101", "Sugar 1kg|SG1K|44.5|102", "Biscuit Box|BB24|240|103"),
                rows("select item_name,item_code,rate,id_server from item order by id_server"));
        // receivable_amount comes from the server's data, and routeid keeps the server's route,
        // which the balance refresh uses later.
        assertEquals(Arrays.asList("Sree Stores|1|1000|201", "City Mart|1|820|202", "Hill View Bakery|2|0|203"),
                rows("select party_name,routeid,receivable_amount,id_server from party order by id_server"));
        assertEquals(Arrays.asList("Cash|N|1", "Cheque|Y|2", "UPI|N|3"),
                rows("select paymentmode_name,collect_additional_details,id_server from paymentmode order by id_server"));
        // An accepted row gets updated_to_server 1 and the server's row id; a refused one gets
        // -500, id_server 0 and the server's message naming the party id it no longer knows.
        List<String> sent = Arrays.asList("Sree Stores|1|1|", "City Mart|-500|0|Unknown party 202");
        assertEquals(sent, rows("select p.party_name,o.updated_to_server,o.id_server,o.update_message"
                + " from itemorder o, party p where p.id=o.partyid order by p.id_server"));
        assertEquals(sent, rows("select p.party_name,r.updated_to_server,r.id_server,r.update_message"
                + " from partyreceipt r, party p where p.id=r.partyid order by p.id_server"));
        // The server stored only the accepted order and receipt, and it holds server ids, not
        // local ones: item 101, party 201, employee 11, payment mode 1.
        JSONObject d = data();
        assertEquals(1, d.getJSONArray("orders").length());
        JSONObject o = d.getJSONArray("orders").getJSONObject(0);
        assertEquals("101|201|5|11", o.getString("itemid") + "|" + o.getString("partyid") + "|" + o.getString("qty") + "|" + o.getString("employeeid"));
        assertEquals(1, d.getJSONArray("receipts").length());
        JSONObject r = d.getJSONArray("receipts").getJSONObject(0);
        assertEquals("201|500|1", r.getString("partyid") + "|" + r.getString("amount") + "|" + r.getString("paymentmodeid"));

        // Setting updated_to_server back to 0 and raising update_count_local above every other row
        // marks the order as changed; since it keeps id_server 1, the next sync sends it as a
        // change of that server row.
        MyApplication.cnn.transaction("update itemorder set qty=7.0,updated_to_server=0,update_count_local="
                + "(select max(update_count_local)+1 from itemorder) where id_server=1");
        sync();
        d = data();
        // Still one order on the server, now with qty 7, so the change replaced the row; locally
        // it is marked sent and stores the server's update_count.
        assertEquals(1, d.getJSONArray("orders").length());
        assertEquals("7", d.getJSONArray("orders").getJSONObject(0).getString("qty"));
        assertEquals(Arrays.asList("1|" + d.getJSONArray("orders").getJSONObject(0).getString("update_count")),
                rows("select updated_to_server,update_count_server from itemorder where id_server=1"));

        // Rejection arrives through a sync as well, not only through authenticate, and clears the
        // same tables.
        device("REJECTED");
        sync();
        assertEquals("R", MyApplication.is_codex_authenticated);
        assertEquals(Arrays.asList("0|0"), rows("select (select count(*) from item),(select count(*) from party)"));
    }

    /**
     * J19: Synchronize asks for fresh balances; the next sync marks the parties of the route list and,
     * when the send fails, they stay marked (the dialog counts them) until a sync stores the balances.
     */
    @Test
    public void updateBalanceMarksRoutePartiesAndStoresTheirBalances() throws Exception {
        // route_list "1" on the first employee limits the balance refresh to parties with routeid
        // 1, the first two.
        JSONObject d = data();
        d.getJSONArray("employees").getJSONObject(0).put("route_list", "1");
        admin(d);
        MainActivity main = start();
        approved(main);
        sync();
        tap(main, R.id.layUpdateBalance);
        UpdateBalanceAmtFragment balance = dialog(main, UpdateBalanceAmtFragment.class);
        View root = balance.getView();
        // Nothing is pending yet, so the button offers Synchronize; tapping it only asks for
        // balances on the next sync.
        assertEquals("Pending Synchronization Count: 0|Synchronize", balanceState(root));
        click(root, R.id.cmdUpdate);
        assertEquals("Receivables details will be synced soon.", last());

        d = data();
        JSONArray parties = d.getJSONArray("parties");
        // New opening balances on the server: 1700 for the first party (route 1) and 50 for the
        // third (route 2).
        parties.getJSONObject(0).put("opening_receivable", "1700.00");
        parties.getJSONObject(2).put("opening_receivable", "50.00");
        admin(d);
        // With the server stopped the sync fails, so the two route-1 parties stay marked and the
        // dialog shows 2 and "Waiting...".
        stop();
        sync();
        click(root, R.id.cmdRefresh);
        assertEquals("Pending Synchronization Count: 2|Waiting...", balanceState(root));
        shot(balance.getDialog(), "update_balance_pending");

        // Restarting on the same port keeps the proxy settings valid. After this sync party 1 has
        // 1700, party 2 keeps 820 because its server value did not change, and party 3 keeps 0
        // because route 2 was never marked, so its 50 is not stored.
        serve(port);
        sync();
        click(root, R.id.cmdRefresh);
        assertEquals("Pending Synchronization Count: 0|Synchronize", balanceState(root));
        // receivable_sync_status 0 on every row shows the marks were cleared.
        assertEquals(Arrays.asList("Sree Stores|1700|0", "City Mart|820|0", "Hill View Bakery|0|0"),
                rows("select party_name,receivable_amount,receivable_sync_status from party order by id_server"));
    }

    private static String balanceState(View root) {
        // Joins the pending-count label and the button text, which together show the dialog's
        // state.
        return ((TextView) root.findViewById(R.id.lblPending)).getText() + "|" + ((TextView) root.findViewById(R.id.cmdUpdate)).getText();
    }

    /** J20: the sync status tile (codex clients only) counts uploaded, pending and refused; Reset makes the refused pending. */
    @Test
    public void syncStatusCountsAndResetsErrors() throws Exception {
        MainActivity main = start();
        // The tile stays hidden while the app is not a Codex client.
        assertEquals(View.GONE, main.findViewById(R.id.laySyncStatus).getVisibility());
        booked(main);
        clearStatics(); // the app starts again, now as a codex client
        // A new MainActivity reads the client flag again, so the tile is now shown.
        main = start();
        assertEquals(View.VISIBLE, main.findViewById(R.id.laySyncStatus).getVisibility());
        shot(main, "home_codex_client");
        tap(main, R.id.laySyncStatus);
        CodexUploadStatusDialogFragment status = dialog(main, CodexUploadStatusDialogFragment.class);
        TextView details = (TextView) status.getView().findViewById(R.id.lblDetails);
        shot(status.getDialog(), "sync_status");
        String collections = "\n\n\nTotal collections 2\nUploaded Collections: 1\npending Collections: ";
        // From booked(): 2 orders, 1 uploaded, none pending and 1 refused, counted under "Others";
        // receipts the same, 2, 1, 0 and 1.
        assertEquals("Total Orders: 2\nUploaded Orders: 1\npending Orders: 0\npending Orders Error: Others.1"
                + collections + "0\nPending Col. Error:Others. 1\n", details.getText().toString());
        // A new local order is pending, so after refresh there are 3 in total and 1 pending, while
        // the refused one is unchanged.
        order("Sree Stores", "Biscuit Box", 1);
        click(status.getView(), R.id.cmdRefresh);
        assertEquals("Total Orders: 3\nUploaded Orders: 1\npending Orders: 1\npending Orders Error: Others.1"
                + collections + "0\nPending Col. Error:Others. 1\n", details.getText().toString());
        // Reset turns every refused row into a pending one: pending orders become 2 and pending
        // collections 1, the error lines vanish, and no row keeps a negative updated_to_server.
        click(status.getView(), R.id.cmdReset);
        yes();
        assertEquals("All transactions will be uploaded again.", last());
        assertEquals("Total Orders: 3\nUploaded Orders: 1\npending Orders: 2" + collections + "1\n", details.getText().toString());
        assertEquals(Arrays.asList("0|0"), rows("select (select count(*) from itemorder where updated_to_server<0),"
                + "(select count(*) from partyreceipt where updated_to_server<0)"));
    }

    /** J21: the upload status list of orders or receipts, by date range and state, with the server's message. */
    @Test
    public void uploadStatusListsRowsByDateAndState() throws Exception {
        MainActivity main = start();
        booked(main);
        order("Sree Stores", "Biscuit Box", 1);
        // Index 0 of the kind list opens the order list, which first shows today's refused rows
        // with the server's message.
        UploadErrorListActivity orders = uploadStatus(main, 0);
        String today = MyDate.toFormatedString(MyDate.getCurrentDate(), "dd/MMM/yyyy");
        assertEquals("Order Status", orders.getTitle().toString());
        assertEquals(Arrays.asList(today + " City Mart|Sugar 1kg 2Kg|Unknown party 202"), listed(orders));
        shot(orders, "upload_status_orders");
        // Pending lists only the order added above, with an empty message; Uploaded lists only the
        // accepted order.
        tap(orders, R.id.optPending);
        tap(orders, R.id.cmdFind);
        assertEquals(Arrays.asList(today + " Sree Stores|Biscuit Box 1Box|"), listed(orders));
        tap(orders, R.id.optUploaded);
        tap(orders, R.id.cmdFind);
        assertEquals(Arrays.asList(today + " Sree Stores|Tea Powder 250g 5Pkt|"), listed(orders));
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);
        // Both ends of the range are set to yesterday through their date pickers, so today's rows
        // fall outside and the list is empty.
        for (int id : new int[]{R.id.cmdFrom, R.id.cmdTo}) {
            tap(orders, id);
            DatePickerDialog pick = (DatePickerDialog) ShadowDialog.getLatestDialog();
            pick.updateDate(yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH), yesterday.get(Calendar.DAY_OF_MONTH));
            pick.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
        }
        tap(orders, R.id.cmdFind);
        assertEquals(0, listed(orders).size());

        // Index 1 opens the receipt list; the refused receipt shows its payment mode and amount.
        UploadErrorListActivity receipts = uploadStatus(main, 1);
        assertEquals("Collection Status", receipts.getTitle().toString());
        assertEquals(Arrays.asList(today + " City Mart|UPI  Amount:300|Unknown party 202"), listed(receipts));
        shot(receipts, "upload_status_receipts");
    }

    private static UploadErrorListActivity uploadStatus(MainActivity main, int which) {
        tap(main, R.id.layUploadStatusReportOrder);
        // The tile first asks which list to show; the item click selects it and yes() confirms,
        // which starts the activity.
        ListView kinds = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        kinds.performItemClick(kinds.getChildAt(which), which, which);
        yes();
        return next(main, UploadErrorListActivity.class);
    }

    /** Rows of the list as shown: title1|title2|the server's message (its time stamp left out). */
    private static List<String> listed(UploadErrorListActivity a) {
        ListView list = (ListView) a.findViewById(R.id.lstDetails);
        ListAdapter adapter = list.getAdapter();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each row view is built straight from the adapter, so every row is read even if the
            // ListView has not laid it out.
            View row = adapter.getView(i, null, list);
            String t3 = ((TextView) row.findViewById(R.id.txtTitle3)).getText().toString();
            // For a row with no message the third part is an empty string; a message without a
            // leading stamp is kept whole apart from trimming.
            out.add(((TextView) row.findViewById(R.id.txtTitle1)).getText() + "|" + ((TextView) row.findViewById(R.id.txtTitle2)).getText()
                    + "|" + t3.replaceFirst("^\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d", "").trim());
        }
        return out;
    }
}
