/*
 * Shows the items that can be ordered for one chosen party on one order date, narrowed by the text
 * typed in the item box. onCreate wires the party popup, the search box, the clear button and the
 * date listener so that any change to party, date or text ends in filter(). filter() runs a SQL
 * query through app.cnn, turns each row into an OrderItem and hands the list to a single reused
 * OrderItemDetailsAdapter. The fields partyid, partyname and dot hold the current selection that
 * every filter() call reads, and the date title in the menu is only set once the options menu
 * exists.
 */
package in.melroro.onroute.activities;

import android.app.DatePickerDialog;
import android.content.Context;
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
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import in.melroro.onroute.R;
import in.melroro.onroute.adapters.OrderItemDetailsAdapter;
import in.melroro.onroute.adapters.data.OrderItem;
import in.melroro.onroute.base.MyApplication;
import in.melroro.onroute.base.MyAutoComplete;
import in.melroro.onroute.base.MyDate;
import in.melroro.onroute.widgets.ItemTextWatcher;
import in.melroro.onroute.widgets.PartyPopup;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class OrderActivity extends AppCompatActivity {
    private static final String TAG = "Order." ;

    MyApplication app;
    PartyPopup partyPopup;
    /**
     * Current filter state: filter() copies partyid and dot into the adapter on every call, and a
     * partyid of zero or less means no party is chosen, which gives an empty list.
     */
    long dot, partyid;
    String  partyname;
    EditText txtItem;
    ListView lstItems;
    /**
     * Built in onCreate and passed to every DatePickerDialog opened from the date menu item, so a
     * picked date always reaches setDate.
     */
    DatePickerDialog.OnDateSetListener dotListener = null;

    ItemTextWatcher itemTextWatcher;
    Button cmdClear;

    OrderItemDetailsAdapter orderItemDetailsAdapter ;


    /**
     * Assigned only when the options menu is inflated; setDate writes its title, and setDate is
     * reached only through the dialog opened from this same menu item.
     */
    MenuItem  menuDOT;
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        Log.d  (TAG, "123onCreateOptionsMenu");
        getMenuInflater().inflate(R.menu.order, menu);

        menuDOT = menu.findItem(R.id.menuDOT);
        // The menu title shows the date held in dot, so it reflects whatever date was set before
        // the menu was built.
        menuDOT.setTitle(MyDate.toFormatedString (dot, "dd/MMM/yyyy"));

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        app = (MyApplication) getApplication();
        setContentView(R.layout.lay_order);

        Log.d  (TAG, "123oncreate");

        // Start on the current date with no party, so the first filter() at the end of onCreate
        // loads an empty list.
        dot = MyDate.getCurrentDate();
        partyid = 0;
        partyname = "";

        partyPopup = (PartyPopup) findViewById(R.id.txtParty);

        partyPopup.setData(partyid, partyname);
        partyPopup.setInitData(app,this,R.layout.popup_view );
        // Keep the soft keyboard closed for the party field when the screen opens.
        InputMethodManager imm =(InputMethodManager)  app.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(partyPopup.getWindowToken(), 0);

        partyPopup.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        InputMethodManager imm2  =(InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm2.showSoftInput(partyPopup, InputMethodManager.SHOW_IMPLICIT);


                        // A click takes whatever the popup currently holds as its selection and
                        // refilters, so the list follows the party shown in the field.
                        partyid = partyPopup.selected_id;
                        partyname = partyPopup.selected_text;

                        filter();
                    }
                }

        );
        partyPopup.setOnSelectionChangedListener( new MyAutoComplete.SelectionChanged () {
            @Override
            public void onSelectionDataChanged(long id,String name) {
                InputMethodManager imm =(InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE);
                // Once a party is picked, the keyboard is hidden again and the new id and name
                // drive the list.
                imm.hideSoftInputFromWindow(partyPopup.getWindowToken(), 0);

                partyid = partyPopup.selected_id;
                partyname = partyPopup.selected_text;

                filter();
            }
        });

                // Pushes the starting party (none) back into the popup after the listeners are
                // attached.
                partyPopup.setData(partyid, partyname);


                txtItem = (EditText) findViewById(R.id.txtItem);
                lstItems = (ListView) findViewById(R.id.lstItems);


                dotListener = new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        setDate(view, year, month, dayOfMonth);
                    }
                };

                cmdClear  = (Button) findViewById(R.id.cmdClear);
                // Clearing the text goes through the same text watcher below, so it also refilters
                // or shows the party warning.
                cmdClear.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        txtItem.setText("");
                    }
                });

                txtItem.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        Log.d  (TAG, "item changed : partyid 1 : "+ String.valueOf(partyid) );


                        // With no party id, or with the party field blank even though an id is
                        // kept, typing only shows a warning and the list is left as it was.
                        if(partyid<=0 ||  partyPopup.getText().toString().trim().equals(""))
                        {
                            app.showWarning(  "Select Party.");
                            return;
                        }
                        else{
                            filter();

                        }
                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                });
                filter();

                ActionBar ab = getSupportActionBar();
                ab.setHomeButtonEnabled(true);
                ab.setDisplayHomeAsUpEnabled(true);
            }

            /**
             * DatePicker and Calendar both count months from zero, so the month is passed through
             * unchanged; the new date updates the menu title and refilters.
             */
            public void setDate (DatePicker view, int year, int month, int dayOfMonth){

                Calendar mycal = new GregorianCalendar();
                mycal.set(year, month, dayOfMonth);

                dot = MyDate.calenderToLong(mycal);
                menuDOT.setTitle(MyDate.toFormatedString (dot, "dd/MMM/yyyy"));
                filter();
            }

            @Override
            public void onBackPressed() {
                Log.d("Order.", "Back Button Pressed (override)");
                // Focus moves to the item box before the normal back handling runs.
                txtItem.requestFocus();
                super.onBackPressed();
            }

            @Override
            public boolean onOptionsItemSelected(android.view.MenuItem item) {
                // Only the date item opens the picker, prefilled from dot; every other item,
                // including the home/up button enabled in onCreate, is handled as back, and true
                // is returned in both cases.
                if(item.getItemId() == R.id.menuDOT)
                {
                    Calendar myCalender ;
                    myCalender = MyDate.longToCalender(dot);
                    DatePickerDialog date = new DatePickerDialog(this, dotListener, myCalender.get(Calendar.YEAR), myCalender.get(Calendar.MONTH), myCalender.get(Calendar.DAY_OF_MONTH));

                    date.show();


                }
                else
                {
                    Log.d("Order.", "Back Button Pressed (normal)");
                    txtItem.requestFocus();
                    onBackPressed();
                }
                return true;
            }

            /**
             * Rebuilds the visible list from scratch on each call; every early exit still pushes
             * partyid, dot and an empty list into the adapter so stale rows are cleared.
             */
            public void filter (){
                String sql="";

                String searchtext = txtItem.getText().toString();
                List<OrderItem> orderItemList = new ArrayList<OrderItem>();
                orderItemList.clear();

                Cursor _cursor ;


                // The adapter is created once and then reused, so its state survives between calls
                // while it is re-attached to the list each time.
                if(orderItemDetailsAdapter ==null)
                {
                    Log.d(TAG, "set cursor1");
                    orderItemDetailsAdapter = new OrderItemDetailsAdapter(OrderActivity.this,R.layout.lay_order_items);
                    orderItemDetailsAdapter.setApplication(app);
                }
                lstItems.setAdapter(orderItemDetailsAdapter);

                Log.d(TAG, orderItemDetailsAdapter.toString() );
                // Tries to open the connection on demand; if it is still closed afterwards, the
                // list is emptied and no query runs.
                if(!app.cnn.isOpen() ) {
                    app.cnn. open(getBaseContext()) ;
                }
                if(!app.cnn.isOpen() )
                {
                    Log.d(TAG, "Database Not Open");

                    orderItemDetailsAdapter.partyid = partyid;
                    orderItemDetailsAdapter.dot =dot;
                    orderItemDetailsAdapter.loaditems(orderItemList);
                    orderItemDetailsAdapter.notifyDataSetChanged();


                    return ;
                }


                if( !app.cnn.isOpen() )
                {
                    Toast.makeText(getBaseContext(),"Database Cannot Be Open",Toast.LENGTH_LONG).show();
                    Log.d(TAG, "open error" + app.cnn.last_error);

                    orderItemDetailsAdapter.partyid = partyid;
                    orderItemDetailsAdapter.dot =dot;
                    orderItemDetailsAdapter.loaditems(orderItemList);
                    orderItemDetailsAdapter.notifyDataSetChanged();


                    return ;
                }



                // No party chosen: nothing is queried.
                if(partyid<=0)
                {
                    orderItemDetailsAdapter.partyid = partyid;
                    orderItemDetailsAdapter.dot =dot;
                    orderItemDetailsAdapter.loaditems(orderItemList);
                    orderItemDetailsAdapter.notifyDataSetChanged();


                    return ;
                }
                // A dot below 20150101 or above 21000101 is not queried and yields an empty list.
                if(dot<20150101 || dot>21000101 )
                {
                    orderItemDetailsAdapter.partyid = partyid;
                    orderItemDetailsAdapter.dot =dot;
                    orderItemDetailsAdapter.loaditems(orderItemList);

                    orderItemDetailsAdapter.notifyDataSetChanged();


                    return ;
                }

                Log.d(TAG, "query ....");


                // With no search text the party and date tests sit in WHERE, so rows are limited
                // to those meeting them there, sorted by item name.
                if(searchtext.trim().equals("")) {

                    sql = "SELECT distinct i.id,i.id_server as itemid_server, i.`item_name`,i.`unit_name`,o.`qty`,o.`rate` as orate," +
                            "o.`itemid`,i.rate as irate, i.item_code " +
                            "FROM  item AS i LEFT JOIN `itemorder` AS o ON(o.`itemid`=i.`id`) " +
                            "WHERE partyid="+String.valueOf(partyid)+" AND dot="+String.valueOf(dot) +
                            " order by  item_name";

                }
                else
                {
                    // exact item code matches are listed first, then items whose name contains the search text
                    if(app.codex_itemtype_list.trim().equals("")){
                        // Row_order 1 holds exact item code matches and 2 holds name matches;
                        // inside a group, names starting with the text come before other names,
                        // then names by case-insensitive order. Quotes are doubled and spaces
                        // become %, so typing red pen searches names LIKE '%red%pen%'. The party
                        // and date tests are in the join condition, so matching items stay listed
                        // even without an itemorder row for this party and date.
                        sql="select distinct * from  ( " +

                                " SELECT 1 as row_order,i.id,i.id_server as itemid_server, i.`item_name`,i.`unit_name`,o.`qty`,o.`rate` as orate,o.`itemid`,i.rate as irate, i.item_code " +
                                "FROM  item AS i LEFT JOIN `itemorder` AS o ON(o.`itemid`=i.`id` " +
                                " and  partyid="+String.valueOf(partyid)+" AND dot="+String.valueOf(dot) +") " +
                                "WHERE i.item_code = '" + searchtext.trim().replace("'","''") + "' " +


                                "union " +

                                " SELECT 2 as row_order,i.id,i.id_server as itemid_server, i.`item_name`,i.`unit_name`,o.`qty`,o.`rate` as orate,o.`itemid`,i.rate as irate, i.item_code " +
                                "FROM  item AS i LEFT JOIN `itemorder` AS o ON(o.`itemid`=i.`id` " +
                                " and  partyid="+String.valueOf(partyid)+" AND dot="+String.valueOf(dot) +") " +
                                "WHERE " +
                                "(  i.`item_name` LIKE '%" + searchtext.trim().replace("'","''").replace(" ","%") + "%' )" +
                                " ) " +
                                " order by row_order,  " +
                                "CASE  WHEN item_name LIKE '" + searchtext.trim().replace("'","''") + "%' THEN 1  ELSE 2  END, " +
                                "item_name COLLATE NOCASE";
                    }else{
                        // When codex_itemtype_list is not empty it is pasted into IN (...), so it
                        // must already be a valid SQL value list; items are then kept only if
                        // their type is in that list or they already have an ordered qty above
                        // zero.
                        sql="select distinct * from  ( " +

                                " SELECT 1 as row_order,i.id,i.id_server as itemid_server, i.`item_name`,i.`unit_name`,o.`qty`,o.`rate` as orate,o.`itemid`,i.rate as irate, i.item_code " +
                                "FROM  item AS i LEFT JOIN `itemorder` AS o ON(o.`itemid`=i.`id` " +
                                " and  partyid="+String.valueOf(partyid)+" AND dot="+String.valueOf(dot) +")  " +
                                "left join item_type as t on  (t.itemid_server=i.id_server ) " +
                                "WHERE i.item_code = '" + searchtext.trim().replace("'","''") + "' " +
                                "and  ( t.item_typeid in ("+app.codex_itemtype_list+") or o.qty>0  ) "+

                                "union " +

                                " SELECT 2 as row_order,i.id,i.id_server as itemid_server, i.`item_name`,i.`unit_name`,o.`qty`,o.`rate` as orate,o.`itemid`,i.rate as irate, i.item_code " +
                                "FROM  item AS i LEFT JOIN `itemorder` AS o ON(o.`itemid`=i.`id` " +
                                " and  partyid="+String.valueOf(partyid)+" AND dot="+String.valueOf(dot) +")  " +
                                "left join item_type as t on  t.itemid_server=i.id_server " +
                                " WHERE " +
                                "(  i.`item_name` LIKE '%" + searchtext.trim().replace("'","''").replace(" ","%") + "%' )" +
                                " and  ( t.item_typeid in ("+app.codex_itemtype_list+") or o.qty>0  ) " +
                                ") " +
                                " order by row_order,  " +
                                "CASE  WHEN item_name LIKE '" + searchtext.trim().replace("'","''") + "%' THEN 1  ELSE 2  END, " +
                                "item_name COLLATE NOCASE";
                    }
                }

                // Columns are read by name below, so the select lists must keep the aliases id,
                // item_name, unit_name, irate, orate, qty and item_code.
                _cursor = app.cnn.getResult(sql);
                Log.d(TAG, "sql : " +sql);
                Log.d(TAG, "@filter2" + _cursor);

                // An empty result skips the loop and leaves the list empty.
                if(_cursor.moveToFirst())
                {
                    int i = 0;
                    do{
                        Log.d(TAG, "Record");
                        OrderItem orderItem = new OrderItem();
                        // The item id comes from the item table, while rate is the order's rate
                        // (orate) and itemrate the item's own rate (irate).
                        orderItem.itemid =  _cursor.getLong( _cursor.getColumnIndex("id"));
                        orderItem.itemname = _cursor.getString(_cursor.getColumnIndex("item_name"));
                        orderItem.unitname = _cursor.getString(_cursor.getColumnIndex("unit_name"));
                        orderItem.itemrate = _cursor.getDouble(_cursor.getColumnIndex("irate"));
                        orderItem.rate = _cursor.getDouble(_cursor.getColumnIndex("orate"));
                        orderItem.qty = _cursor.getDouble(_cursor.getColumnIndex("qty"));
                        // A non-blank item code is added to the shown name, so item Pen with code
                        // P1 is listed as Pen [ P1].
                        if(_cursor.getString(_cursor.getColumnIndex("item_code")).trim().length()>0)
                        {
                            orderItem.itemname+=" [ "+ _cursor.getString(_cursor.getColumnIndex("item_code")) +"]";
                        }
                        Log.d(TAG, "qty :" +orderItem.qty);
                        // i always equals the current list size, so each row is appended in query
                        // order.
                        orderItemList.add(i,orderItem);

                        i++;
                    } while (_cursor.moveToNext());
                }
                _cursor.close();

                // The adapter gets the same party and date that were used for the query along with
                // the new rows, then redraws.
                orderItemDetailsAdapter.partyid = partyid;
                orderItemDetailsAdapter.dot =dot;
                orderItemDetailsAdapter.loaditems(orderItemList);
                orderItemDetailsAdapter.notifyDataSetChanged();
                Log.d(TAG, "@filter3" );
            }
        }
