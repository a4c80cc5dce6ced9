/*
 * Shows the order lines saved for one party on one date and lets the user add or edit them. The
 * party popup and the date button set partyid and dot. Each change of either, and each onDismiss
 * callback, reruns fill_data, which reads itemorder joined to item through the application's
 * connection and reloads the list adapter. The floating button and the list rows open
 * OrderItemAddActivity as a dialog fragment for the current party and date. Intent extras can
 * preset the date, the party id and the party name at start.
 */
package in.melroro.onroute.activities;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.Toast;

import in.melroro.onroute.R;
import in.melroro.onroute.adapters.OrderItemListAdapter;
import in.melroro.onroute.adapters.data.OrderItem;
import in.melroro.onroute.base.MyApplication;
import in.melroro.onroute.base.MyAutoComplete;
import in.melroro.onroute.base.MyDate;
import in.melroro.onroute.widgets.PartyPopup;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class OrderAddActivity extends AppCompatActivity implements View.OnClickListener, DatePickerDialog.OnDateSetListener, DialogInterface.OnDismissListener {
    private final static String TAG = "Order.SAVE.";
    MyApplication app;
    PartyPopup txtParty = null;
    ListView lstItem = null;
    Button cmdDot = null;
    FloatingActionButton cmdNewItem = null;
    /**
     * Order date as a long, built and read through MyDate. It starts as today, and onClick refuses
     * to open the item dialog while it is 0.
     */
    long dot = 0;
    long partyid = 0;
    String partyName = "";
    private OrderItemListAdapter orderItemListAdapter;
    /**
     * Flipped by each long click on the floating button. While it is true, the touch listener
     * drags the button around.
     */
    boolean long_clicked = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lay_order_view);

        app = (MyApplication) getApplication();
        orderItemListAdapter = new OrderItemListAdapter(this, R.layout.lay_order_itemlist_row);
        lstItem = (ListView) findViewById(R.id.lstItems);
        lstItem.setAdapter(orderItemListAdapter);

        txtParty = (PartyPopup) findViewById(R.id.txtParty);
        cmdDot = (Button) findViewById(R.id.cmdDOT);
        cmdNewItem = (FloatingActionButton) findViewById(R.id.cmdNewItem);

        cmdDot.setOnClickListener(this);
        cmdNewItem.setOnClickListener(this);

        // A long click toggles drag mode for the floating button
        cmdNewItem.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (long_clicked) {
                    long_clicked = false;
                } else {
                    long_clicked = true;
                }
                return true;
            }
        });
        cmdNewItem.setOnTouchListener(new View.OnTouchListener() {
            // Touch point in button-local coordinates, recorded at ACTION_DOWN and used as the
            // origin for each later move.
            float x, y;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false leaves the event unconsumed, so the normal click and long-click
                // listeners still receive it both here and after a drag.
                if (long_clicked == false) return false;

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        x = event.getX();
                        y = event.getY();
                        break;


                    // The button is shifted by the finger's offset from the down point. For
                    // example, down at (10,20) and a move at (15,26) shift the button 5 right and
                    // 6 down.
                    case MotionEvent.ACTION_MOVE:
                        float dx = event.getX() - x;
                        float dy = event.getY() - y;
                        cmdNewItem.setX(cmdNewItem.getX() + dx);
                        cmdNewItem.setY(cmdNewItem.getY() + dy);
                        break;
                }

                return false;
            }
        });

        dot = MyDate.getCurrentDate();
        partyid = 0;
        cmdDot.setText(MyDate.toFormatedString(dot, "dd.MMM.yy"));

        txtParty.setInitData(app, this, R.layout.popup_view);
        InputMethodManager imm = (InputMethodManager) getSystemService(getApplicationContext().INPUT_METHOD_SERVICE);
        // Hides the keyboard at start. It is shown again only when the party field is tapped.
        imm.hideSoftInputFromWindow(txtParty.getWindowToken(), 0);
        txtParty.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm2 = (InputMethodManager) getSystemService(getApplicationContext().INPUT_METHOD_SERVICE);
                imm2.showSoftInput(txtParty, InputMethodManager.SHOW_IMPLICIT);

            }
        });


        txtParty.setOnSelectionChangedListener(new MyAutoComplete.SelectionChanged() {
            @Override
            public void onSelectionDataChanged(long id, String value) {
                // Stores the chosen party and reloads the list at once for that party and the
                // current date.
                partyid = id;
                fill_data();
                Log.d(TAG, "after fill");
                InputMethodManager imm = (InputMethodManager) getSystemService(getApplicationContext().INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(txtParty.getWindowToken(), 0);
            }
        });

        lstItem.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                if (orderItemListAdapter == null) return;
                // Ignores positions past the last loaded item. With 3 items, position 3 or higher
                // returns without opening anything.
                if (orderItemListAdapter.itemList.size() - 1 < position) return;
                Log.d(TAG, "ITEM click ID" + String.valueOf(id) + " Position " + String.valueOf(position));
                OrderItem ord = orderItemListAdapter.itemList.get(position);
                FragmentManager fm = getSupportFragmentManager();
                // Opens the item dialog prefilled with this row's item id and name, for the
                // current party and date.
                OrderItemAddActivity modalitem = OrderItemAddActivity.newInstance(partyid, dot, ord.itemid, ord.itemname);
                modalitem.setCancelable(true);
                modalitem.show(fm, "Add Order");
            }
        });


        Intent it = getIntent();
        if (it != null) {
            if (it.getExtras() != null) {
                long dt = it.getExtras().getLong("dot");
                // Bundle.getLong gives 0 for a missing key, so without a "dot" extra the check
                // fails and today stays. Party id and name are read only when the date passes.
                if (dt > 20100101 && dt <= 30000101) {
                    dot = dt;
                    cmdDot.setText(MyDate.toFormatedString(dot, "dd.MMM.yy"));
                    partyid = it.getExtras().getLong("partyid");
                    String PartyName = it.getExtras().getString("partyname");
                    txtParty.setData(partyid, PartyName);
                    // The list is loaded only for a real party id. With 0 it stays empty until a
                    // party is chosen.
                    if (partyid > 0) fill_data();
                }

            }
        }
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

    }

    /**
     * Every menu item, including the home/up arrow, acts as the back button.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.d(TAG, "Back Button Pressed");
        onBackPressed();
        return true;
    }

    @Override
    public void onClick(View view) {

        if (view.getId() == R.id.cmdNewItem) {
            Log.d(TAG, "new Item");
            // Needs a party id, a date and non-blank party text before a new line can be added.
            // Otherwise it warns and stops.
            if (partyid == 0 || dot == 0 || txtParty.getText().toString().trim().equals("")) {
                app.showWarning("Select Party.");
                return;
            }

            FragmentManager fm = getSupportFragmentManager();
            // Item id 0 and an empty name open the dialog with no item chosen.
            OrderItemAddActivity modalitem = OrderItemAddActivity.newInstance(partyid, dot, 0, "");
            modalitem.setCancelable(true);
            modalitem.show(fm, "Add Order");
        }
        if (view.getId() == R.id.cmdDOT) {
            Calendar cal = MyDate.longToCalender(dot);
            // The picker opens on the current dot. Its result comes back through onDateSet,
            // because this activity is the listener.
            DatePickerDialog d = new DatePickerDialog(this, this, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
            d.show();

        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        Log.d(TAG, "OnDismiss order add activity");
        // Reloads the list so lines added or changed in a dismissed dialog appear.
        fill_data();
    }


    @Override
    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
        Calendar cal = Calendar.getInstance();
        // cal.set takes the zero-based month exactly as DatePicker delivers it, so no adjustment
        // is needed.
        cal.set(year, month, day);
        long d_start = dot;
        dot = MyDate.calenderToLong(cal);
        // Reloads only when the converted date really changed. Picking the same day again does
        // nothing.
        if (d_start != dot) {
            cmdDot.setText(MyDate.toFormatedString(dot, "dd.MMM.yy"));
            fill_data();
        }
    }

    private void fill_data() {
        MyApplication mapp = ((MyApplication) getApplication());
        // Opens the shared connection on demand, then returns quietly if it still is not open.
        if (!mapp.cnn.isOpen()) {
            mapp.cnn.open(getBaseContext());
        }
        if (!mapp.cnn.isOpen()) {
            Log.d(TAG, "Database Not Open");
            return;
        }
        if (!mapp.cnn.isOpen()) {
            Toast.makeText(getBaseContext(), "Database Cannot Be Open", Toast.LENGTH_LONG).show();
            Log.d(TAG, "open error" + mapp.cnn.last_error);
            return;
        }
        // Joins each order row to its item by item id, filtered by the current party and date.
        // Both are numbers concatenated straight into the SQL.
        String query = "SELECT o.updated_to_server,o.update_message, i.id as itemid, i.item_name,o.rate, o.qty,i.unit_name FROM itemorder AS o, item AS i " +
                "WHERE  i.`id`=o.itemid" +
                " AND partyid=" + String.valueOf(partyid) + " AND dot=" + String.valueOf(dot);
        Cursor cur = mapp.cnn.getResult(query);
        List<OrderItem> Orderlist = new ArrayList<OrderItem>();
        int i = 0;
        Log.d(TAG, "@filter2 " + query);
        if (cur.moveToFirst()) {
            do {
                Log.d(TAG, "Record");
                OrderItem orderItem = new OrderItem();
                // Line amount is rate times quantity. For example, rate 12.5 and qty 4 give 50.0.
                orderItem.amount = cur.getDouble(cur.getColumnIndex("rate")) * cur.getDouble(cur.getColumnIndex("qty"));
                orderItem.itemid = cur.getLong(cur.getColumnIndex("itemid"));
                orderItem.itemname = cur.getString(cur.getColumnIndex("item_name"));
                orderItem.qty = cur.getDouble(cur.getColumnIndex("qty"));
                orderItem.rate = cur.getDouble(cur.getColumnIndex("rate"));
                orderItem.updated_to_server = cur.getLong(cur.getColumnIndex("updated_to_server"));
                orderItem.update_message = cur.getString(cur.getColumnIndex("update_message"));
                Log.d(TAG, "orderItem.id=" + String.valueOf(orderItem.itemid));
                // i always equals the list size here, so each row is appended in cursor order.
                Orderlist.add(i, orderItem);
                i++;
            } while (cur.moveToNext());
        }
        // The cursor is closed before the adapter is touched, because all values have already been
        // copied into OrderItem objects.
        cur.close();
        if (orderItemListAdapter != null) {
            // Replaces the adapter's items and then notifies it so the ListView redraws.
            orderItemListAdapter.loaditems(Orderlist);
            orderItemListAdapter.notifyDataSetChanged();
        }
    }


}
