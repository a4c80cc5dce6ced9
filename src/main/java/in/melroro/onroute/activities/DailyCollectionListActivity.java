/*
 * Shows, for one selected date, the total collected per party and lets the user narrow the list by
 * party name or pick another date from the action bar. Every change (typed text, a new date, or a
 * return from the detail screen) goes through filter(), which rebuilds the rows with a SQL query
 * over parties and their receipts and hands them to a single reused adapter. The selected date
 * lives in dot, which is shared by the query, the menu title and the intent sent when a row is
 * tapped.
 */
package in.melroro.onroute.activities;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import in.melroro.onroute.R;
import in.melroro.onroute.adapters.DailyCollectionListAdapter;
import in.melroro.onroute.adapters.data.DailyCollectionList;
import in.melroro.onroute.base.MyApplication;
import in.melroro.onroute.base.MyDate;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Screen listing daily collections; a tap on a row opens DailyCollectionViewAddActivity for that
 * party and date.
 */
public class DailyCollectionListActivity extends AppCompatActivity {
    private final static String TAG = "DCLIST";
    MyApplication app;

    EditText txtParty;
    ListView lstCollections;
    Button cmdClear;
    TextView lblTotalAmt;
    MenuItem menuDOT;
    long partyid, dot;
    String partyname;
    /**
     * Created lazily by the first filter() call and then reused, so later reloads only swap its
     * items.
     */
    DailyCollectionListAdapter dailyCollectionListAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lay_dailycollection_list);

        app = (MyApplication) getApplication();

        // The list starts on today's date, and the menu title shows this value once the menu is
        // built.
        dot = MyDate.getCurrentDate();
        partyid = 0;
        partyname = "";
        dot = MyDate.getCurrentDate();
        txtParty = (EditText) findViewById(R.id.txtParty);
        lstCollections = (ListView) findViewById(R.id.lstCollections);
        cmdClear = (Button) findViewById(R.id.cmdClear);
        lblTotalAmt = (TextView) findViewById(R.id.lblTotalAmount);

        // Clearing the text fires onTextChanged, which calls filter(), so the list reloads without
        // its own call here.
        cmdClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                txtParty.setText("");
            }
        });

        //PartyDatePicker
        dotListener = new DatePickerDialog.OnDateSetListener() {
            // when dialog box is closed, below method will be called.
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // Only the date picker opened from the menu item uses this listener, so menuDOT
                // already exists when setDate runs.
                setDate(view, year, monthOfYear, dayOfMonth);
            }
        };


        //txtParty
        txtParty.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Log.d(TAG, "Party Changed");
                // Every keystroke re-runs the whole query, so the list follows the text as it is
                // typed.
                filter();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });


        //List View
        lstCollections.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.d(TAG, "Clicked...");
                // The position must lie inside the adapter's current list before get() is called
                // on it.
                if (dailyCollectionListAdapter != null && dailyCollectionListAdapter.collectionlist.size() - 1 >= position) {
                    Log.d(TAG, "Collection click ID" + String.valueOf(id) + " Position " + String.valueOf(position));
                    DailyCollectionList dc = dailyCollectionListAdapter.collectionlist.get(position);
                    Intent intent;
                    intent = new Intent(getBaseContext(), DailyCollectionViewAddActivity.class);
                    intent.putExtra("partyid", dc.partyid);
                    intent.putExtra("partyname", dc.partyname);

                    // A party that matched the name search but has no receipt on the chosen date
                    // comes from the left join with a null collecteddot, which the cursor reads as
                    // 0. The selected dot is sent instead, and it is also written back onto the
                    // cached row.
                    if (dc.collecteddot == 0) {
                        dc.collecteddot = dot;
                        intent.putExtra("collecteddot", dc.collecteddot);
                    } else {
                        intent.putExtra("collecteddot", dc.collecteddot);
                    }

                    // Brings an existing instance of the detail screen to the front instead of
                    // stacking a new one.
                    intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    // Whatever the detail screen returns, onActivityResult reloads this list.
                    startActivityForResult(intent, 100);//100 request code
                }
            }
        });


        Log.d(TAG, "Oncreate...");
        filter();
        final ActionBar ab = getSupportActionBar();
        ab.setHomeButtonEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "result......");
        Log.d(TAG, String.valueOf(requestCode));
        Log.d(TAG, String.valueOf(resultCode));
        if (data != null) Log.d(TAG, data.getExtras().getString("valueName"));

        // Reloads so totals changed on the detail screen show up, whatever the result code.
        filter();
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Assigned in onCreate, before any date dialog can be opened.
     */
    DatePickerDialog.OnDateSetListener dotListener = null;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The date item opens a picker; any other item, including the home/up arrow, acts as back.
        if (item.getItemId() == R.id.menuDOT) {
        /* Get Selected Date */
            Calendar c = MyDate.longToCalender(dot);
            // Calendar months are zero-based, the same as DatePickerDialog expects, so they pass
            // straight through.
            DatePickerDialog dpd = new DatePickerDialog(this,
                    dotListener,
                    c.get(Calendar.YEAR),
                    c.get(Calendar.MONTH),
                    c.get(Calendar.DAY_OF_MONTH));
/* Show Date Dialog */
            dpd.show();
        } else {
            onBackPressed();
        }
        return true;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Log.d(TAG, "Create Menu dot");
        getMenuInflater().inflate(R.menu.order, menu);
        menuDOT = menu.findItem(R.id.menuDOT);
        menuDOT.setTitle(MyDate.toFormatedString(dot, "dd/MMM/yyyy"));
        return super.onCreateOptionsMenu(menu);
    }


    public void setDate(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // store the values selected into a Calendar instance
        Calendar c = new GregorianCalendar();
        // set() changes only the year, month and day, so the calendar keeps the current time of
        // day before MyDate converts it.
        c.set(year, monthOfYear, dayOfMonth);
        dot = MyDate.calenderToLong(c);
        Log.d(TAG, String.valueOf(dot));
        // The title uses the same format as onCreateOptionsMenu, so both show the new date the
        // same way.
        menuDOT.setTitle(MyDate.toFormatedString(dot,"dd/MMM/yyyy"));
        filter();
    }

    /**
     * Rebuilds the rows from the name filter and dot, and always ends by pushing a list to the
     * adapter, which is empty when the database is closed or the date is out of range.
     */
    public void filter() {
        String partyfilter = txtParty.getText().toString();

        // A new list is built on every call, so rows from the previous query never carry over.
        List<DailyCollectionList> listItem = new ArrayList<DailyCollectionList>();
        listItem.clear();

        if (dailyCollectionListAdapter == null) {
            Log.d(TAG, "set cursor1");
            dailyCollectionListAdapter = new DailyCollectionListAdapter(this, R.layout.lay_dailycollection_adapter_list);
            dailyCollectionListAdapter.setApplication(app);
        }
        lstCollections.setAdapter(dailyCollectionListAdapter);
        Log.d(TAG, "DCA: " + dailyCollectionListAdapter.toString());
        Log.d(TAG, "partyid: " + partyid);


        // One attempt is made to open the shared connection before giving up for this call.
        if (!app.cnn.isOpen()) {
            app.cnn.open(getBaseContext());
        }
        // If the connection still is not open, an empty list is pushed so no stale rows stay on
        // screen.
        if (!app.cnn.isOpen()) {
            Log.d(TAG, "Database Not Open");
            dailyCollectionListAdapter.partyid = partyid;
            dailyCollectionListAdapter.dot = dot;
            dailyCollectionListAdapter.loaditems(listItem);
            dailyCollectionListAdapter.notifyDataSetChanged();
            return;
        } else {
            if (!app.cnn.isOpen()) {
                Toast.makeText(getBaseContext(), "Database Cannot Be Open", Toast.LENGTH_LONG).show();
                Log.d(TAG, "open error" + app.cnn.last_error);
                dailyCollectionListAdapter.partyid = partyid;
                dailyCollectionListAdapter.dot = dot;
                dailyCollectionListAdapter.loaditems(listItem);
                dailyCollectionListAdapter.notifyDataSetChanged();
                return;
            }
        }


        // dates outside the supported range show an empty list
        if (!(dot >= 20150101 && dot <= 21000101)) {
            dailyCollectionListAdapter.partyid = partyid;
            dailyCollectionListAdapter.dot = dot;
            dailyCollectionListAdapter.loaditems(listItem);
            dailyCollectionListAdapter.notifyDataSetChanged();
            return;
        }


        String sql = null;
        Log.d(TAG, "query ....");
        // With no filter text only receipts are listed: the inner join and amount<>0 keep parties
        // holding a nonzero receipt on dot, one row per party with its amounts summed.
        if (partyfilter.trim().equals("")) {
            sql = "SELECT p.party_name AS partyname,r.partyid,p.id_server as partyid_server, SUM(r.amount) as total_amount,r.collecteddot,r.id " +
                    "FROM partyreceipt AS r, party AS p " +
                    "WHERE p.id=r.`partyid` AND collecteddot=" + String.valueOf(dot) + " " +
                    "AND r.amount<>0  " +
                    "GROUP BY r.`partyid`,r.`collecteddot` " +
                    "order by  partyname";
        } else {
            // With filter text every party whose name matches is listed, even one without
            // receipts, through the left join on dot. Single quotes are doubled and spaces become
            // wildcards, so "ram kumar" gives LIKE '%ram%kumar%'.
            if (app.codex_route_list.trim().equals("")) {
                sql = "SELECT p.party_name AS partyname,p.id as partyid,p.id_server as partyid_server, SUM(r.amount) as total_amount,r.collecteddot,r.id  " +
                        "FROM party AS p left join partyreceipt AS r on (r.partyid=p.id and collecteddot=" + String.valueOf(dot) + ") " +
                        "WHERE p.party_name LIKE '%" + partyfilter.trim().replace("'", "''").replace(" ", "%") + "%' " +
                        "GROUP BY p.`id`  " +
                        "order by  partyname";
            } else {
                // A non-empty route list keeps only parties on those routes, unless the party has
                // a receipt above zero on dot.
                sql = "SELECT p.party_name AS partyname,p.id as partyid,p.id_server as partyid_server, SUM(r.amount) as total_amount,r.collecteddot,r.id  " +
                        "FROM party AS p left join partyreceipt AS r on (r.partyid=p.id and collecteddot=" + String.valueOf(dot) + ") " +
                        "WHERE p.party_name LIKE '%" + partyfilter.trim().replace("'", "''").replace(" ", "%") + "%' " +
                        "and  (p.routeid in( " + app.codex_route_list.trim() + " ) or r.amount>0 ) " +
                        "GROUP BY p.`id`  " +
                        "order by  partyname";
            }
        }
        Log.d(TAG, "sql : " + sql);
        Cursor cur = app.cnn.getResult(sql);
        Log.d(TAG, "@filter2" + cur);

        // moveToFirst() is false for an empty result, so the loop is skipped and an empty list is
        // loaded.
        if (cur.moveToFirst()) {
            int i = 0;
            do {
                Log.d(TAG, "Record");
                DailyCollectionList dcl = new DailyCollectionList();
                dcl.id = cur.getLong(cur.getColumnIndex("id"));
                dcl.collecteddot = cur.getLong(cur.getColumnIndex("collecteddot"));
                dcl.partyid = cur.getLong(cur.getColumnIndex("partyid"));
                dcl.partyname = cur.getString(cur.getColumnIndex("partyname"));
                // Parties from the left join without receipts have a null sum, which the cursor
                // reads as 0.0.
                dcl.total_amount = cur.getDouble(cur.getColumnIndex("total_amount"));
                Log.d(TAG, "total amt : " + cur.getDouble(cur.getColumnIndex("total_amount")));
                listItem.add(i++, dcl);
            } while (cur.moveToNext());
        }
        // The cursor is closed once every row has been copied into plain objects, and only those
        // objects reach the adapter.
        cur.close();
        // The adapter gets partyid, dot and the rows together, then notifyDataSetChanged redraws
        // the list.
        dailyCollectionListAdapter.partyid = partyid;
        dailyCollectionListAdapter.dot = dot;
        dailyCollectionListAdapter.loaditems(listItem);
        dailyCollectionListAdapter.notifyDataSetChanged();
        Log.d(TAG, "@filter3");
    }
}
