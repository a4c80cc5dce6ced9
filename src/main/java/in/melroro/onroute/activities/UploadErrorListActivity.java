/*
 * Shows order or collection records with their upload status, read through the app's shared
 * database connection. onCreate reads the "type" extra, which chooses between the order and
 * collection queries for the life of the activity. It then wires the buttons, sets both date
 * bounds to the current date and runs filter once. The from/to date pickers only store a new bound
 * and relabel their button, so the list is rebuilt only when the Find button calls filter again.
 * filter builds SQL from the type, the date bounds and the checked radio button, maps each row to
 * an UploadStatusData and hands the list to one reused adapter.
 */
package in.melroro.onroute.activities;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Toast;

import in.melroro.onroute.R;
import in.melroro.onroute.adapters.UploadErrorListAdapter;
import in.melroro.onroute.adapters.data.UploadStatusData;
import in.melroro.onroute.base.MyApplication;
import in.melroro.onroute.base.MyDate;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class UploadErrorListActivity extends AppCompatActivity implements View.OnClickListener
{
    Button cmdFind, cmdFrom, cmdTo;
    RadioButton optPending, optUploaded, optError;
    ListView lstDetails;
    MyApplication app;
    /**
     * Stays empty unless the launching intent carries a "type" extra; a non-null value other than
     * "ORDER", including empty, selects the collection title and query.
     */
    String type = "";
    /**
     * Inclusive bounds compared in SQL with the stored dot/collecteddot values, which are read
     * back and formatted with MyDate, so both sides use the same long form.
     */
    long datefrom, dateto;

    private static final String TAG = "ERR.LIST.";
    UploadErrorListAdapter uploadErrorListAdapter;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        app = ((MyApplication) this.getApplication());
        setContentView(R.layout.upload_error_list);
        Intent i = getIntent();
        if( i != null && i.getExtras() != null) {
            Bundle extras = i.getExtras();
            type = extras.getString("type");
        }
        if(type.equals("ORDER"))
            setTitle("Order Status");
        else
            setTitle("Collection Status");

        optPending = findViewById(R.id.optPending);
        optUploaded = findViewById(R.id.optUploaded);
        optError = findViewById(R.id.optError);
        lstDetails=findViewById(R.id.lstDetails);
        cmdFind = findViewById(R.id.cmdFind);
        cmdFrom = findViewById(R.id.cmdFrom);
        cmdTo = findViewById(R.id.cmdTo);
        cmdFind.setOnClickListener(this);
        cmdFrom.setOnClickListener(this);
        cmdTo.setOnClickListener(this);
        // Both bounds start at the same value, so the first listing shows only records whose
        // stored date equals what getCurrentDate returns.
        datefrom = MyDate.getCurrentDate();
        dateto = MyDate.getCurrentDate();
        cmdFrom.setText(MyDate.toFormatedString(datefrom, "dd/MMM/yyyy"));
        cmdTo.setText(MyDate.toFormatedString(dateto, "dd/MMM/yyyy"));

        lstDetails.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                if (uploadErrorListAdapter != null)
                    uploadErrorListAdapter.itemlist.size();
            }
        });

            Log.d(TAG,"item adapter adding11");
            Log.d(TAG, "item adapter added");
        // The first load uses whichever radio button the layout checks; if neither error nor
        // pending is checked, the uploaded (=1) condition applies.
        filter();
        ActionBar ab = getSupportActionBar();
        ab.setHomeButtonEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);
    }
    @Override
    public void onClick(View view)
    {
        if(view.getId()==R.id.cmdFind)
        {
            filter();
        }

        else if(view.getId()==R.id.cmdFrom)
        {
            // The picker opens on the stored bound; Calendar.MONTH is zero-based, which is the
            // form DatePickerDialog takes and hands back.
            Calendar cal=MyDate.longToCalender(datefrom);
            new DatePickerDialog(this, from_dateListener, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
                    cal.get(Calendar.DAY_OF_MONTH)).show();
        }
        else if(view.getId()==R.id.cmdTo)
        {
            Calendar cal=MyDate.longToCalender(dateto);
            new DatePickerDialog(this, to_dateListener, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
                    cal.get(Calendar.DAY_OF_MONTH)).show();

        }
    }

    /**
     * Only updates datefrom and the button label; the list keeps its old rows until Find runs
     * filter.
     */
    DatePickerDialog.OnDateSetListener from_dateListener = new DatePickerDialog.OnDateSetListener()
    {
        public void onDateSet(DatePicker view, int year, int month, int day)
        {
            Calendar cal=new GregorianCalendar();
            // set(year, month, day) changes only the date fields, so the calendar keeps the
            // current time of day when it is converted to a long.
            cal.set(year,month,day);
            datefrom = MyDate.calenderToLong(cal);
            Log.d(TAG, "from_dateListener");
            cmdFrom.setText(MyDate.toFormatedString(datefrom, "dd/MMM/yyyy"));
        }
    };

    /**
     * Every menu item, including the up arrow enabled in onCreate, simply goes back.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        onBackPressed();
        return true;
    }

    DatePickerDialog.OnDateSetListener to_dateListener = new DatePickerDialog.OnDateSetListener()
    {
        public void onDateSet(DatePicker view, int year, int month, int day)
        {
            Calendar cal=new GregorianCalendar();
            cal.set(year,month,day);
            dateto = MyDate.calenderToLong(cal);
            Log.d(TAG, "to_dateListener");
            cmdTo.setText(MyDate.toFormatedString(dateto, "dd/MMM/yyyy"));
        }
    };
    public void filter()
    {
        Cursor cur;
        // The adapter is built once and reused across calls, so each Find replaces its items
        // instead of creating a new adapter.
        if (uploadErrorListAdapter == null) {
            Log.d(TAG, "set cursor1");
            uploadErrorListAdapter = new UploadErrorListAdapter(this, R.layout.error_row);

        }
        lstDetails.setAdapter(uploadErrorListAdapter);

        Log.d(TAG,uploadErrorListAdapter.toString());
        // Makes a single attempt to open the shared connection; if it is still closed, the method
        // returns and the list keeps its previous contents.
        if (!MyApplication.cnn.isOpen())
        {
            MyApplication.cnn.open(getBaseContext());
        }

        if (!MyApplication.cnn.isOpen())
        {
            Log.d(TAG, "Database Not Open");
            return;
        }

        if (!MyApplication.cnn.isOpen())
        {
            Toast.makeText(getBaseContext(), "Database Cannot Be Open", Toast.LENGTH_LONG).show();
            Log.d(TAG,"open error" + MyApplication.cnn.last_error);
            return;
        }
        String sql = null;
        if(type.equals("ORDER")) {
            sql = "select  o.ROWID as id,o.dot,p.party_name,i.item_name,o.qty,i.unit_name,o.updated_to_server,update_message,timestamp_server from  itemorder as o, item as i, party as p where o.itemid=i.id and o.partyid=p.id and o.dot>=" + String.valueOf(datefrom) + " and o.dot<=" + String.valueOf(dateto) + " and";
            // The status condition follows the query's trailing "and": below zero means upload
            // error, zero or NULL (through ifnull) means pending, and one means uploaded.
            if(optError.isChecked())
                sql+= " ifnull(updated_to_server,0)<0";
            else if(optPending.isChecked())
                sql+= " ifnull(updated_to_server,0)=0";
            else
                sql+= " ifnull(updated_to_server,0)=1";
            sql+=" order by p.party_name,i.item_name,o.dot";

            cur = MyApplication.cnn.getResult(sql);
        }
        else
        {
            // Same shape as the order query but over partyreceipt, with payment mode joined in and
            // rows ordered by party, then collection date.
            sql = "SELECT r.id,r.collecteddot as dot,p.party_name, pm.paymentmode_name, r.chequeno, r.updated_to_server,update_message,r.amount, timestamp_server FROM partyreceipt AS r, party AS p, paymentmode as pm "+ "WHERE r.partyid=p.id and pm.id=r.paymentmodeid and "+ "r.collecteddot>="+String.valueOf(datefrom)+" and r.collecteddot<="+String.valueOf(dateto)+" and";
            if(optError.isChecked())
                sql+= " ifnull(r.updated_to_server,0)<0";
            else if(optPending.isChecked())
                sql+= " ifnull(r.updated_to_server,0)=0";
            else
                sql+= " ifnull(r.updated_to_server,0)=1";
            sql+=" order by p.party_name,r.collecteddot";

            cur = MyApplication.cnn.getResult(sql);
        }
        // cnt always equals the list size, so add(cnt, item) appends and keeps the query's order.
        List<UploadStatusData> itemList = new ArrayList<UploadStatusData>();itemList.clear();
        int cnt =0;
        Log.d(TAG,"@filter2");
        Log.d(TAG,sql);
        // A null cursor leaves the list empty, and that empty list still replaces the adapter's
        // items below.
        if(cur != null)
        {
            if (cur.moveToFirst())
            {
                do
                {
                    if(type.equals("ORDER")) {
                        Log.d(TAG, "Record");
                        UploadStatusData item = new UploadStatusData();
                        // title1 is the formatted date plus party name, title2 is item, quantity
                        // and unit with no space before the unit, and title3 is the server
                        // timestamp and message; NULL columns come back as null and print as
                        // "null" when concatenated.
                        item.title1 = MyDate.toFormatedString(cur.getLong(cur.getColumnIndex("dot")), "dd/MMM/yyyy")+" "+cur.getString(cur.getColumnIndex("party_name"));
                        item.title2 = cur.getString(cur.getColumnIndex("item_name")) + " " + cur.getString(cur.getColumnIndex("qty")) + "" + cur.getString(cur.getColumnIndex("unit_name"));
                        item.title3 = cur.getString(cur.getColumnIndex("timestamp_server"))+" "+cur.getString(cur.getColumnIndex("update_message"));
                        // For orders "id" is the itemorder ROWID alias, so both branches read the
                        // same column name.
                        item.id = cur.getLong(cur.getColumnIndex("id"));
                        Log.d(TAG, "item.id=" + String.valueOf(item.id));
                        itemList.add(cnt, item);
                        cnt++;
                    }
                    else
                    {
                        Log.d(TAG, "Record");
                        UploadStatusData item = new UploadStatusData();
                        item.title1 = MyDate.toFormatedString(cur.getLong(cur.getColumnIndex("dot")), "dd/MMM/yyyy")+" "+cur.getString(cur.getColumnIndex("party_name"));
                        item.title2 = cur.getString(cur.getColumnIndex("paymentmode_name")) + " " + cur.getString(cur.getColumnIndex("chequeno")) + " Amount:" + cur.getString(cur.getColumnIndex("amount"));
                        item.title3 = cur.getString(cur.getColumnIndex("timestamp_server"))+" "+cur.getString(cur.getColumnIndex("update_message"));
                        item.id = cur.getLong(cur.getColumnIndex("id"));
                        Log.d(TAG, "item.id=" + String.valueOf(item.id));
                        itemList.add(cnt, item);
                        cnt++;
                    }
                } while (cur.moveToNext());
            }
            cur.close();
        }
        // A fresh list is passed on every call, and notifyDataSetChanged redraws the ListView from
        // it.
        uploadErrorListAdapter.loaditems(itemList);
        uploadErrorListAdapter.notifyDataSetChanged();
    }
}
