/*
 * Loads one party's receipts within an inclusive date range and shows them with their total. The
 * party id, its name and the range arrive as Intent extras and are kept in fields. fill_data()
 * reads only those fields, so every change goes through updating them and calling it again,
 * whether the change comes from the filter dialog or from the add/edit dialog closing. The screen
 * reuses the add layout, with the party field hidden and the date button acting as the filter
 * button.
 */
package in.melroro.onroute.activities;

import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import in.melroro.onroute.R;
import in.melroro.onroute.adapters.DailyCollectionListRowAdapter;
import in.melroro.onroute.adapters.data.DailyCollectionListRow;
import in.melroro.onroute.base.MyApplication;
import in.melroro.onroute.base.MyDate;

import java.util.ArrayList;
import java.util.List;

/**
 * One party's receipts in a date range, opened from a row of the collection report. Filter changes
 * the range and the party; a receipt opens the add/edit dialog, and the list reloads when it
 * closes.
 */
public class rptDailyCollectionDetailed extends AppCompatActivity implements View.OnClickListener,
        DailyCollectionFilterDialogFragmentDetailed.DialogDismissListener, DialogInterface.OnDismissListener {
    MyApplication app;
    Button cmdFilter;
    TextView lblTotalAmount;
    ListView lstCollections;
    /**
     * Dates are long values that the query compares as numbers and MyDate formats for display; a
     * missing extra gives 0.
     */
    long partyid, datefrom, dateto;
    String partyname;
    DailyCollectionListRowAdapter dailycollectionlistrowadapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lay_dailycollection_view_add);
        app = (MyApplication) getApplication();
        partyid = getIntent().getLongExtra("partyid", 0);
        partyname = getIntent().getStringExtra("partyname");
        datefrom = getIntent().getLongExtra("datefrom", 0);
        dateto = getIntent().getLongExtra("dateto", 0);

        // The party is fixed by the extras, so its entry field is hidden.
        findViewById(R.id.txtParty).setVisibility(View.GONE);
        // The add layout's date button serves as the filter button; fill_data writes the current
        // range into its text.
        cmdFilter = (Button) findViewById(R.id.cmdCollectedDOT);
        cmdFilter.setOnClickListener(this);
        lblTotalAmount = (TextView) findViewById(R.id.lblTotalAmount);
        lstCollections = (ListView) findViewById(R.id.lstCollections);
        dailycollectionlistrowadapter = new DailyCollectionListRowAdapter(this, R.layout.lay_dailycollection_list_row);
        dailycollectionlistrowadapter.setApplication(app);
        lstCollections.setAdapter(dailycollectionlistrowadapter);
        lstCollections.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows are looked up by position in the adapter's list, which loaditems fills in
                // query order.
                DailyCollectionListRow row = dailycollectionlistrowadapter.collectionlist.get(position);
                // The dialog gets the receipt's id and date along with the current party and
                // range.
                DailyCollectionAddDialogFragment.newInstance(row.partyreceipt_id, partyid, row.collecteddot, datefrom, dateto)
                        .show(getSupportFragmentManager(), "Collection");
            }
        });
        ActionBar ab = getSupportActionBar();
        // The Up arrow this enables is handled in onOptionsItemSelected.
        ab.setDisplayHomeAsUpEnabled(true);
        fill_data();
    }

    void fill_data() {
        getSupportActionBar().setTitle(partyname);
        cmdFilter.setText(MyDate.toFormatedString(datefrom, "dd.MMM.yy") + " - " + MyDate.toFormatedString(dateto, "dd.MMM.yy") + " : Filter");
        // The shared connection is reopened if it was closed, because every reload queries through
        // it.
        if (!app.cnn.isOpen()) app.cnn.open(getBaseContext());
        List<DailyCollectionListRow> list = new ArrayList<DailyCollectionListRow>();
        double total = 0;
        // Both range ends are inclusive, and receipts with amount 0 are skipped. A receipt whose
        // payment mode id matches no paymentmode row is dropped by the join. Sorting by date and
        // then id keeps same-day receipts in entry order.
        Cursor cur = app.cnn.getResult("select r.*, m.paymentmode_name from partyreceipt as r, paymentmode as m"
                + " where r.partyid=? and r.collecteddot>=? and r.collecteddot<=? and m.id=r.paymentmodeid and r.amount<>0"
                + " order by r.collecteddot, r.id",
                new String[]{String.valueOf(partyid), String.valueOf(datefrom), String.valueOf(dateto)});
        while (cur.moveToNext()) {
            DailyCollectionListRow p = new DailyCollectionListRow();
            p.partyreceipt_id = cur.getLong(cur.getColumnIndex("id"));
            p.collecteddot = cur.getLong(cur.getColumnIndex("collecteddot"));
            p.partyid = partyid;
            p.partyname = partyname;
            p.amount = cur.getDouble(cur.getColumnIndex("amount"));
            // The row label is the receipt date in dd.MMM.yy, a space, then the payment mode name.
            p.pm_name = MyDate.toFormatedString(p.collecteddot, "dd.MMM.yy") + " " + cur.getString(cur.getColumnIndex("paymentmode_name"));
            p.chequeno = cur.getString(cur.getColumnIndex("chequeno"));
            p.chequedot = cur.getLong(cur.getColumnIndex("chequedot"));
            total += p.amount;
            list.add(p);
        }
        cur.close();
        dailycollectionlistrowadapter.loaditems(list);
        // The total is the sum of the loaded amounts, printed as Java's default double text:
        // amounts 100 and 50.5 give "Total Amount : 150.5".
        lblTotalAmount.setText("Total Amount : " + total);
    }

    @Override
    public void onClick(View view) {
        DailyCollectionFilterDialogFragmentDetailed filter = DailyCollectionFilterDialogFragmentDetailed.newInstance(datefrom, dateto, partyid, partyname);
        filter.setDialogDismissListener(this);
        filter.show(getSupportFragmentManager(), "Filter");
    }

    @Override
    public void dialogDismissed(long datefrom, long dateto, long partyid, String partyname) {
        // Close hands back a zero start date: the filter stays as it was.
        if (datefrom == 0) return;
        this.datefrom = datefrom;
        this.dateto = dateto;
        this.partyid = partyid;
        this.partyname = partyname;
        fill_data();
    }

    /**
     * Called when the add/edit dialog closes, since that dialog may have changed a receipt. The
     * list reloads with the current filter.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        fill_data();
    }

    /**
     * Every menu item, including the Up arrow, acts as Back.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        onBackPressed();
        return true;
    }
}
