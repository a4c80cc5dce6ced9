/*
 * Shows one party's collection receipts for one date and opens a dialog fragment to add or edit
 * them. Choosing a date in the picker or a party in the PartyPopup updates the fields collecteddot
 * and partyid, and each choice then calls filter(). filter() rebuilds the list from the database
 * and writes the party's receivable and collected totals into the bottom label. Intent extras can
 * preset the date and party when the screen starts. The activity is also a dialog dismiss
 * listener, and its onDismiss reruns filter() so the list is reloaded after a dialog closes.
 */
package in.melroro.onroute.activities;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import in.melroro.onroute.R;
import in.melroro.onroute.adapters.DailyCollectionListRowAdapter;
import in.melroro.onroute.adapters.data.DailyCollectionListRow;
import in.melroro.onroute.base.MyApplication;
import in.melroro.onroute.base.MyAutoComplete;
import in.melroro.onroute.base.MyDate;
import in.melroro.onroute.widgets.PartyPopup;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class DailyCollectionViewAddActivity extends AppCompatActivity implements View.OnClickListener, MyAutoComplete.SelectionChanged, DialogInterface.OnDismissListener {
    MenuItem addButton;
    Button cmdCollectedDOT = null;
    LinearLayout layBottom;
    TextView lblTotalAmt;
    PartyPopup txtParty;
    /**
     * Date of the collection as a long, built and formatted through MyDate helpers; onCreate and
     * filter() check it against numeric range bounds before using it.
     */
    long collecteddot = 0;
    /**
     * Zero means no party is chosen, and onOptionsItemSelected refuses to open the add dialog
     * then; filter() shows an empty list for negative ids.
     */
    long partyid = 0;
    ListView lstCollections = null;

    /**
     * Built once in onCreate and handed to every DatePickerDialog that onClick opens.
     */
    private DatePickerDialog.OnDateSetListener listenerCollectedDate;

    private static final String TAG = "DCViewAdd";
    MyApplication app;

    /**
     * Stays null until the first filter() call creates it, which is why the item click handler
     * checks for null.
     */
    DailyCollectionListRowAdapter dailycollectionlistrowadapter;
    /**
     * Wires the views and listeners, starts on today's date with no party, then lets intent extras
     * replace the date and party.
     */
    @Override


    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "OnCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lay_dailycollection_view_add);
        app = (MyApplication) getApplication();
        cmdCollectedDOT = (Button) findViewById(R.id.cmdCollectedDOT);
        txtParty = (PartyPopup) findViewById(R.id.txtParty);
        lstCollections = (ListView) findViewById(R.id.lstCollections);
        layBottom = (LinearLayout) findViewById(R.id.layBottom);
        lblTotalAmt = (TextView)findViewById(R.id.lblTotalAmount);

        cmdCollectedDOT.setOnClickListener(this);
        layBottom.setOnClickListener(this);
        // Today's date is only the default; a valid collecteddot extra below replaces both the
        // value and the button text.
        collecteddot = MyDate.getCurrentDate();
        cmdCollectedDOT.setText("Collected Date : " + MyDate.toFormatedString(collecteddot, "dd.MMM.yy"));
        partyid = 0;

        txtParty.setOnSelectionChangedListener(this);
        txtParty.setInitData(app, this, R.layout.popup_view);

        //date changed listener
        listenerCollectedDate = new DatePickerDialog.OnDateSetListener() {
            // called when a date is set in the dialog
            @Override
            public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay) {
                Log.d(TAG, "date changed...");
                Calendar dt = Calendar.getInstance();
                // Calendar.set keeps the current time of day and takes a zero-based month, the
                // same form DatePicker passes in.
                dt.set(selectedYear, selectedMonth, selectedDay);
                collecteddot = MyDate.calenderToLong(dt);
                cmdCollectedDOT.setText("Collected Date : " + MyDate.toFormatedString(collecteddot, "dd.MMM.yy"));
                // Changing the date reloads the list for the party that is already chosen.
                filter();
            }
        };
        Intent intent = getIntent();
        if (intent != null && intent.getExtras() != null) {
            // getLong returns 0 for a missing key, which fails the range check below, so the party
            // extras are then not read.
            collecteddot = intent.getExtras().getLong("collecteddot");
            String partyname = "";
            if(collecteddot >20100101 && collecteddot <=30000101 ){
                cmdCollectedDOT.setText("Collected Date : " + MyDate.toFormatedString(collecteddot, "dd.MMM.yy"));
                partyid = intent.getExtras().getLong("partyid");
                partyname = intent.getExtras().getString("partyname");
                txtParty.setData(partyid, partyname);
                // Loads the list at once only for a real party; with id 0 the list waits for a
                // selection.
                if (partyid > 0) filter();
            }
            Log.d(TAG, "collecteddot : " + collecteddot);
            Log.d(TAG, "partyid : " + partyid);
            Log.d(TAG, "partyname : " + partyname);
        }

        lstCollections.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.d(TAG, "Edit Collection Clicked...");
                // Ignores taps that come before the adapter exists or at positions beyond the
                // loaded list, where get() would throw.
                if (dailycollectionlistrowadapter == null || (dailycollectionlistrowadapter.collectionlist.size()-1)<position) return;
                Log.d(TAG, "Collection click partyreceiptid" + String.valueOf(id) + " Position " + String.valueOf(position));
                DailyCollectionListRow row = dailycollectionlistrowadapter.collectionlist.get(position);
                Log.d(TAG,"partyreciptid"+row.partyreceipt_id);
                Log.d(TAG,"Partyid"+row.partyid);
                FragmentManager fm = getSupportFragmentManager();
                // The add path passes 0 as the first argument, and this one passes the tapped
                // row's receipt id, so the dialog gets the existing receipt.
                DailyCollectionAddDialogFragment p = DailyCollectionAddDialogFragment.newInstance(row.partyreceipt_id, row.partyid, row.collecteddot, 0, 0);
                p.setCancelable(true);
                p.show(fm, "Add Order");
            }
        });

        ActionBar ab=getSupportActionBar();
        ab.setHomeButtonEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every other item, including the home/up arrow enabled in onCreate, falls to the else
        // branch, which sets result code 101 and leaves the screen.
        if (item.getItemId() == R.id.addButton) {
            Log.d(TAG, "New Collection Clicked...");
            // Needs both a nonzero id and non-blank popup text, so text typed without picking a
            // party is still refused.
            if (partyid == 0 || txtParty.getText().toString().trim().equals("")) {
                app.showWarning("Select Party");
                return false;
            }
            FragmentManager fm = getSupportFragmentManager();
            DailyCollectionAddDialogFragment p = DailyCollectionAddDialogFragment.newInstance(0, partyid, collecteddot, 0, 0);
            p.setCancelable(true);
            p.show(fm, "Collection");
        }
        else {
            Intent intent = new Intent();
            intent.putExtra("valueName", "collection");
            setResult(101, intent);
            onBackPressed();
        }
        return true;
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Log.d(TAG, "Create Menu Add Button");
        getMenuInflater().inflate(R.menu.add_button, menu);
        addButton=menu.findItem(R.id.menuDOT);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onClick(View view) {
        Log.d(TAG, "OnClick");
        // Only the date button opens anything here; clicks on layBottom reach this method but only
        // log.
        if (view.getId() == R.id.cmdCollectedDOT) {
            Calendar dt = MyDate.longToCalender(collecteddot);
            // Opens the picker on the current collecteddot; Calendar.MONTH is zero-based like
            // DatePicker expects.
            DatePickerDialog dialog = new DatePickerDialog(this, listenerCollectedDate, dt.get(Calendar.YEAR), dt.get(Calendar.MONTH), dt.get(Calendar.DAY_OF_MONTH));
            dialog.show();
        }
    }

    @Override
    public void onSelectionDataChanged(long id, String data) {
        // Stores the id chosen in the popup, and filter() then uses it in its queries.
        partyid = id;
        Log.d(TAG, "aaaaaa  partyid " + partyid);
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the soft keyboard so it no longer covers the list once a party is picked.
        inputManager.hideSoftInputFromWindow(txtParty.getWindowToken(), 0);
        filter();
    }

    /**
     * Loads the receipts for partyid and collecteddot into the adapter, then fills the totals
     * label; each early exit pushes an empty list so old rows are not left on screen.
     */
    public void filter() {
        List<DailyCollectionListRow> list = new ArrayList<DailyCollectionListRow>();
        list.clear();
        if (dailycollectionlistrowadapter == null) {
            Log.d("DCViewAdd", "set cursor1");
            dailycollectionlistrowadapter = new DailyCollectionListRowAdapter(this, R.layout.lay_dailycollection_list_row);
            dailycollectionlistrowadapter.setApplication(app);
        }
        // The adapter is attached again on every call; its contents come only from loaditems
        // below.
        if (lstCollections != null) lstCollections.setAdapter(dailycollectionlistrowadapter);
        Log.d(TAG, "DCA: " + dailycollectionlistrowadapter.toString());
        Log.d(TAG, "partyid: " + partyid);

        // Opens the shared application connection on first use; if it still fails to open, the
        // branch below shows an empty list.
        if (!app.cnn.isOpen()) app.cnn.open(getBaseContext());
        if (app.cnn.isOpen() == false) {
            Log.d(TAG, "Database Not Open");
            dailycollectionlistrowadapter.partyid = partyid;
            dailycollectionlistrowadapter.collecteddot = collecteddot;
            dailycollectionlistrowadapter.loaditems(list);
            dailycollectionlistrowadapter.notifyDataSetChanged();
            return;
        }
        if (app.cnn.isOpen() == false) {
            Toast.makeText(getBaseContext(), "Database Cannot Be Open", Toast.LENGTH_LONG).show();
            Log.d(TAG, "open error" + app.cnn.last_error);
            dailycollectionlistrowadapter.partyid = partyid;
            dailycollectionlistrowadapter.collecteddot = collecteddot;
            dailycollectionlistrowadapter.loaditems(list);
            dailycollectionlistrowadapter.notifyDataSetChanged();
            return;
        }
        // A negative id gives an empty list without any query, and the totals label keeps its old
        // text.
        if (partyid < 0) {
            dailycollectionlistrowadapter.partyid = partyid;
            dailycollectionlistrowadapter.collecteddot = collecteddot;
            dailycollectionlistrowadapter.loaditems(list);
            dailycollectionlistrowadapter.notifyDataSetChanged();
            return;
        }
        // Dates are compared as plain longs against bounds in the same numeric form. Outside them,
        // the list and the totals label are cleared instead of queried.
        if (collecteddot < 20150101 || collecteddot > 21000101) {
            dailycollectionlistrowadapter.partyid = partyid;
            dailycollectionlistrowadapter.collecteddot = collecteddot;
            dailycollectionlistrowadapter.loaditems(list);
            dailycollectionlistrowadapter.notifyDataSetChanged();
            lblTotalAmt.setText("");
            return;
        }


        Log.d(TAG, "query ....");
        // Joins each receipt to its payment mode and party by id, with the long values placed
        // straight into the SQL, and skips rows whose amount is zero.
        String sql = "select r.*,m.paymentmode_name,p.party_name ,r.id as partyreceipt_id from  partyreceipt as r, paymentmode as m, party as p where r.partyid=" + String.valueOf(partyid) + " and r.collecteddot=" + String.valueOf(collecteddot) + " and m.id=r.paymentmodeid and p.id=r.partyid and r.amount<>0";

        Log.d(TAG, "sql : " + sql);

        Cursor cur = app.cnn.getResult(sql);
        Log.d(TAG, "@filter2" + cur);
        int i = 0;

        // Columns are read by name; partyreceipt_id is the alias for r.id given in the select
        // list.
        if (cur.moveToFirst()) {
            do {
                Log.d(TAG, "Record.....");

                Log.d(TAG, "chequeno : " + cur.getString(cur.getColumnIndex("chequeno")));
                Log.d(TAG, "amount1 : " + cur.getString(cur.getColumnIndex("amount")));

                DailyCollectionListRow p = new DailyCollectionListRow();
                p.partyreceipt_id = cur.getLong(cur.getColumnIndex("partyreceipt_id"));
                p.collecteddot = cur.getLong(cur.getColumnIndex("collecteddot"));
                p.partyid = cur.getLong(cur.getColumnIndex("partyid"));
                p.partyname = cur.getString(cur.getColumnIndex("party_name"));
                p.amount = cur.getDouble(cur.getColumnIndex("amount"));
                p.pm_name = cur.getString(cur.getColumnIndex("paymentmode_name"));
                p.chequeno = cur.getString(cur.getColumnIndex("chequeno"));
                p.chequedot = cur.getLong(cur.getColumnIndex("chequedot"));
                // i counts the loaded rows, and the collected-sum query below runs only when it is
                // above zero.
                list.add(i++, p);
            } while (cur.moveToNext());
        }
        cur.close();
        // The adapter gets the same party and date fields as on the empty paths, together with the
        // new rows.
        dailycollectionlistrowadapter.partyid = partyid;
        dailycollectionlistrowadapter.collecteddot = collecteddot;
        dailycollectionlistrowadapter.loaditems(list);
        dailycollectionlistrowadapter.notifyDataSetChanged();
        //receivable and collected totals for the party
        Log.d(TAG, "@filter3");
        // Reads the receivable figures saved on the party row, which are separate from the
        // receipts listed above.
        String sqlt = "select receivable_amount,ledger_amount,receivable_updateddot from  party where id=" + partyid;

        Cursor curt = app.cnn.getResult(sqlt);
        String receivable_amount = "";
        // With no party row, receivable_amount stays empty, and the label may start with the
        // newline of the collected line.
        if (curt.moveToFirst()) {
            Log.d(TAG, "receivable_updateddot : " + curt.getString(curt.getColumnIndex("receivable_updateddot")));
            receivable_amount = "Rec. ason:"+curt.getString(curt.getColumnIndex("receivable_updateddot"))+"\n";
            receivable_amount += "R : " + curt.getString(curt.getColumnIndex("receivable_amount"))+"/-";
        }
        curt.close();
        // Example: receipts of 500 and 250 give "Coll. Amt: 750.0/-", because String.valueOf on a
        // double always writes a decimal part.
        if (i>0) {
            sqlt = "select sum(amount) as total_amt from partyreceipt ";
            sqlt += " where partyid=" + partyid + " and collecteddot=" + collecteddot;
            Log.d(TAG, "sql : " + sqlt);

            Cursor curtt = app.cnn.getResult(sqlt);

            if (curtt.moveToFirst()) {
                Log.d(TAG, "Record Total amt");
                receivable_amount += "\nColl. Amt: " + String.valueOf(curtt.getDouble(curtt.getColumnIndex("total_amt")))+"/-";
            }
            curtt.close();
        }
        // An empty string clears the label when the party row is missing and no receipts were
        // found.
        lblTotalAmt.setText(receivable_amount);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        Log.d(TAG, "onDismiss DC view/Add");
        filter();
    }

}
