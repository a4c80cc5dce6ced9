/*
 * A dialog fragment for entering one order line, a qty and a rate for an item, for the party and
 * dot passed in through newInstance. The item is chosen either through the ItemPopup selection or
 * by typing a code and pressing Done or Enter, which load_item looks up in the item table. Both
 * paths set itemid and call fill_data, which loads any existing itemorder row for the same party,
 * item and dot into the qty, rate and amount fields. Text watchers keep amount equal to qty times
 * rate while the user types in whichever field has focus. The save button runs save_item, which
 * inserts or updates that row and recomputes the order counts on party and item in one
 * transaction.
 */
package in.melroro.onroute.activities;

import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import in.melroro.onroute.R;
import in.melroro.onroute.base.DatabaseConnection;
import in.melroro.onroute.base.DecimalDigitsInputFilter;
import in.melroro.onroute.base.MyApplication;
import in.melroro.onroute.base.MyAutoComplete;
import in.melroro.onroute.widgets.ItemPopup;

import java.util.Locale;

public class OrderItemAddActivity extends DialogFragment implements View.OnClickListener{

    private static final String TAG = "O.I.SAVE.";
    /**
     * The application object, set in onCreateView; it supplies the connection cnn, the decimal
     * settings and the warning and information messages.
     */
    MyApplication app;
    /**
     * Read from the arguments in onCreate; save_item refuses to save while dot or partyid is 0.
     */
    long dot;
    long partyid;
    ItemPopup txtItem;
    EditText txtCode;
    EditText txtQty,txtRate,txtAmount;
    Button cmdSave = null;
    Button cmdCancel = null;
    View view;
    /**
     * Id of the currently chosen item, with 0 meaning none; every query and the save use it.
     */
    long itemid;

    /**
     * The item passed to newInstance, kept until onCreateView seeds the popup and itemid with it.
     */
    long init_itemid = 0;
    String init_itemname = "";

    @Override

    public void onStart(){
        // The dialog window only exists once super.onStart has run, so it is widened here to the
        // full screen width while its height follows its content.
        super.onStart();
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public static OrderItemAddActivity newInstance(long partyId,long dot,long itemId,String itemName) {
        // The values travel in the arguments Bundle so they survive the fragment being recreated;
        // onCreate reads them back under the same keys. An itemId of 0 opens the dialog with no
        // item chosen.
        Bundle b = new Bundle();
        OrderItemAddActivity oa = new OrderItemAddActivity();
        b.putLong("partyid", partyId);
        b.putLong("dot", dot);
        b.putLong("itemid", itemId);
        b.putString("itemname", itemName);
        oa.setArguments(b);
        return oa;
    }

    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        FragmentActivity activity = getActivity();
        // The dismissal is passed on only when the hosting activity implements OnDismissListener;
        // other hosts are not told that the dialog closed.
        if(activity instanceof DialogInterface.OnDismissListener) {
            ((DialogInterface.OnDismissListener)activity).onDismiss(dialog);
        }
    }

    public void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);

        Log.d(TAG, "OnCreate");
        // Assumes the fragment was built through newInstance; a missing long argument reads as 0.
        partyid = getArguments().getLong("partyid");
        dot = getArguments().getLong("dot");

        init_itemid = getArguments().getLong("itemid");
        init_itemname = getArguments().getString("itemname");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

        Log.d(TAG, "onCreateView");
        view = inflater.inflate(R.layout.lay_order_item_save, container, false);
        // A window feature must be requested before the window gets its content, which is why this
        // is done here, before the view is returned.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        app = (MyApplication)getActivity().getApplication();


        cmdSave = (Button) view.findViewById(R.id.cmdSave);
        cmdCancel = (Button) view.findViewById(R.id.cmdCancel);
        txtItem = (ItemPopup)view.findViewById(R.id.txtItem);
        txtCode = (EditText)view.findViewById(R.id.txtCode);

        txtCode.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // Done or Enter in the code field looks the item up by code. Returning true
                // consumes the action.
                // An IME action comes with no key event.
                if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)){

                    load_item();

                    return true;
                }


                return false;
            }
        });

        txtItem.setInitData(app,this.getContext(),R.layout.popup_view);
        txtItem.setOnSelectionChangedListener(
                new MyAutoComplete.SelectionChanged(){

                    public void onSelectionDataChanged(long id,String Name){
                        // Choosing the same item again does nothing, so qty and rate the user has
                        // already typed are not overwritten by a reload.
                        if(itemid !=id) {
                            Log.d(TAG, "Itemid:" + String.valueOf(id));
                            itemid = id;
                            fill_data();
                        }
                    }
                }
        );
        txtQty = (EditText)view.findViewById(R.id.txtQty);
        txtRate = (EditText)view.findViewById(R.id.txtRate);
        txtAmount = (EditText)view.findViewById(R.id.txtAmout);
        // Qty uses app.qty_dec_points, while rate and amount share app.value_dec_points.
        txtQty.setFilters(new InputFilter[] {new DecimalDigitsInputFilter(app.qty_dec_points)});
        txtRate.setFilters(new InputFilter[] {new DecimalDigitsInputFilter(app.value_dec_points)});
        txtAmount.setFilters(new InputFilter[] {new DecimalDigitsInputFilter(app.value_dec_points)});


        // The initial item is set on the popup and on itemid alike, so fill_data can show the
        // stored row for it at once.
        txtItem.selected_id = init_itemid;
        txtItem.selected_text = init_itemname;
        txtItem.setText(init_itemname);


        itemid = init_itemid;
        // With no initial item, the fields are left as the layout has them.
        if (itemid != 0)
            fill_data();

        cmdSave.setOnClickListener(this);
        cmdCancel.setOnClickListener(this);

        txtQty.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                Log.d(TAG, "QTY after...");
            }
            public void beforeTextChanged(CharSequence s, int start,int count, int after) {

            }
            public void onTextChanged(CharSequence s,int start, int before, int count) {

                Log.d(TAG, "QTY changed..." + getActivity().getCurrentFocus());

                // Only edits made while this field has focus count, so a change written by another
                // watcher or by fill_data into an unfocused field does not start a second
                // recalculation; without this guard the rate and amount watchers would keep
                // rewriting each other.
                if(!txtQty.isFocused()){
                    return;
                }

                Log.d(TAG, "QTY changed...");

                try{
                    // For example, qty 3 and rate 12.5 give an amount of 37.5; an empty or
                    // non-numeric qty or rate makes Double.valueOf throw, and the amount is
                    // cleared.
                    txtAmount.setText(String.valueOf( Double.valueOf( txtQty.getText().toString()) * Double.valueOf( txtRate.getText().toString())  ));
                }catch (Exception e){
                    txtAmount.setText("");
                }

            }
        });

        txtRate.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {

            }
            public void beforeTextChanged(CharSequence s, int start,int count, int after) {

            }
            public void onTextChanged(CharSequence s,int start, int before, int count) {
                if(!txtRate.isFocused()){
                    return;
                }

                Log.d(TAG, "rate changed...");
                try{
                    txtAmount.setText(String.valueOf( Double.valueOf( txtQty.getText().toString()) * Double.valueOf( txtRate.getText().toString())  ));
                }catch (Exception e){
                    txtAmount.setText("");
                }
            }
        });

        txtAmount.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                Log.d(TAG, "total changed");
            }
            public void beforeTextChanged(CharSequence s, int start,int count, int after) {

            }
            public void onTextChanged(CharSequence s,int start, int before, int count) {

                // Editing the amount works backwards to the rate, so that qty stays as typed.
                if(!txtAmount.isFocused()){
                    return;
                }
                Log.d(TAG, "total changed...");

                try{
                    double t = Double.valueOf(txtAmount.getText().toString());
                    double q = Double.valueOf(txtQty.getText().toString());
                    if(q==0){
                        txtRate.setText("");
                    }else{
                        // The rate is rounded to two places, with Locale.US so the decimal
                        // separator is a point that Double.valueOf can parse; amount 100 and qty 3
                        // give 33.333…, formatted as 33.33. A qty of 0 clears the rate instead of
                        // dividing.
                        double r = Double.valueOf(String.format(Locale.US, "%.2f", t/q) );
                        txtRate.setText( String.valueOf(r));
                    };
                }catch (Exception e){
                    txtRate.setText("");
                }

            }
        });


        return view;

    }


    /**
     * Resolves the code typed in txtCode to an item. With a blank codex_itemtype_list only
     * item_code is matched; otherwise item_type is joined on itemid_server and the list is placed
     * unchanged inside the IN clause, so it must be a comma-separated list of type ids. Single
     * quotes in the code are doubled so that a quote cannot end the SQL literal.
     */
    public void load_item(){

        if(!DatabaseConnection.isOpen()) DatabaseConnection.open(app.getBaseContext());
        if(!DatabaseConnection.isOpen()){ Log.d(TAG, "Database Not Open"); cmdSave.setEnabled(true); return; }
        if(!DatabaseConnection.isOpen()){
            Toast.makeText(app.getBaseContext(), "Database Cannot Be Open", Toast.LENGTH_LONG).show();
            Log.d(TAG, "open error" + DatabaseConnection.last_error);
            cmdSave.setEnabled(true); return;
        }


        String sql = (app.codex_itemtype_list.trim().equals("")) ?

                "select i.id,i.item_name from  item as i " +
                        "where i.item_code='" + txtCode.getText().toString().trim().replace("'","''") + "'" :

                "select i.id,i.item_name from  item as i,item_type as t " +
                " where t.itemid_server=i.id_server " +
                " and t.item_typeid in( " + app.codex_itemtype_list.trim() + " ) " +
                "and i.item_code='" + txtCode.getText().toString().trim().replace("'", "''") + "'";


        Cursor c = app.cnn.getResult(sql);
        String name="";
        long id=0;

        // Only the first matching row is read, so when several items share a code the first one
        // returned is used.
        if(c.moveToFirst())
        {
            // the id is only read once the name was read
            try{
                name = c.getString(c.getColumnIndex("item_name"));
                id = c.getLong(c.getColumnIndex("id"));
            }catch (Exception e){}
        }
        c.close();


        // With no match the popup and itemid are both reset to 0, and fill_data then empties qty,
        // rate and amount.
        if(id!=0){
            txtItem.setData(id,name);
            itemid = id;
            fill_data();
        }else{
            txtItem.setData(0,"");
            itemid = 0;
            fill_data();
        }

    }

    public void onClick(View src) {

        if (src.getId() == R.id.cmdSave) {

            save_item();

        }

        if (src.getId() == R.id.cmdCancel) {
            dismiss();

        }


    }

    private void save_item() {

        // The button stays disabled while this save runs so that a second tap cannot start
        // another; every early return below enables it again.
        cmdSave.setEnabled(false);

        if(!DatabaseConnection.isOpen()) DatabaseConnection.open(app.getBaseContext());
        if(!DatabaseConnection.isOpen()){ Log.d(TAG, "Database Not Open"); cmdSave.setEnabled(true); return; }
        if(!DatabaseConnection.isOpen()){
            Toast.makeText(app.getBaseContext(), "Database Cannot Be Open", Toast.LENGTH_LONG).show();
            Log.d(TAG, "open error" + DatabaseConnection.last_error);
            cmdSave.setEnabled(true); return;
        }

        double qtyVal = 0;
        double rateVal = 0;

        // An empty or unparseable qty or rate counts as 0 and is still saved; a qty of 0 is only
        // reported as a deletion, and the row is kept.
        try {
            qtyVal = Double.parseDouble(txtQty.getText().toString());
        } catch (Exception ignored) { }

        try {
            rateVal = Double.parseDouble(txtRate.getText().toString());
        } catch (Exception ignored) { }


        if (partyid == 0) { app.showWarning("Party Invalid.");
            cmdSave.setEnabled(true); return;
        }

        if (dot == 0) { app.showWarning("Date Invalid."); cmdSave.setEnabled(true); return; }

        // The item check needs both a chosen id and visible text in the popup.
        if ((itemid == 0) || (txtItem.getText().toString().equals(""))) { app.showWarning("Item Cannot Be Null."); cmdSave.setEnabled(true); return; }

        if (qtyVal < 0) { app.showWarning("Qty Invalid."); cmdSave.setEnabled(true); return; }

        if (rateVal < 0) { app.showWarning("Rate Invalid."); cmdSave.setEnabled(true); return; }

        // Everything up to commitTrans runs in one transaction, so the order row and both counts
        // are committed together.
        app.cnn.beginTrans();

        String sql = "";

        long id_local = 0;
        // An existing row for the same dot, item and party is found by ROWID; when there is none,
        // id_local stays 0 and the row is inserted.
        sql = " select ROWID as orderid from itemorder where dot= " + String.valueOf(this.dot) + "  and itemid=" + String.valueOf(this.itemid) + " and partyid=" + String.valueOf(this.partyid);

        Cursor c = app.cnn.getResult(sql);


        if (c.moveToFirst()) {

            id_local += c.getLong(c.getColumnIndex("orderid"));


        }

        // GET MAX COUNT
        sql = "select ifnull(max(update_count_local),0) as update_count_local from itemorder ";

        c = app.cnn.getResult(sql);
        // The stored counter is the highest update_count_local in the whole table plus 1, for
        // example 41 gives 42, and an empty table gives 1 through ifnull, so each save stamps its
        // row above every other row.
        long maxCounter = 1;
        if (c.moveToFirst()) {

            maxCounter += c.getLong(c.getColumnIndex("update_count_local"));

        }


        if (id_local == 0) {

            // A new row starts with id_server, updated_to_server and update_count_server all at 0.
            sql = "insert into itemorder(dot,partyid,itemid,qty,rate,update_count_local,id_server,updated_to_server,update_count_server) "
                    + "values("
                    + String.valueOf(dot) + ","
                    + String.valueOf(partyid) + ","
                    + String.valueOf(itemid) + ","
                    + String.valueOf(qtyVal) + ","
                    + String.valueOf(rateVal) + ","
                    + String.valueOf(maxCounter) + ","
                    + String.valueOf(0) + ","
                    + String.valueOf(0) + ","
                    + String.valueOf(0) + ")";

            Log.d(TAG, sql);

            app.cnn.transaction(sql);


        } else {

            // Edit

            sql = "" +
                    "update itemorder " +
                    "set " +
                    "dot=" + String.valueOf(dot) + "," +
                    "partyid=" + String.valueOf(partyid) + "," +
                    "itemid=" + String.valueOf(itemid) + "," +
                    "qty=" + String.valueOf(qtyVal) + "," +
                    "rate=" + String.valueOf(rateVal) + "," +
                    "update_count_local=" + String.valueOf(maxCounter) + "," +
                    "updated_to_server=0 " +

                    " where ROWID=" + String.valueOf(id_local);

            Log.d(TAG, sql);

            app.cnn.transaction(sql);

        }


        // CALCULATE ORDER COUNT

        sql="select count(*) as cnt from itemorder where partyid= " + this.partyid;
        c = app.cnn.getResult(sql);

        // Counts every itemorder row of the party over all dots, rows with qty 0 included, and
        // stores that count in party.ordercount.
        long ordercount = 0;

        if (c.moveToFirst()) {
            ordercount += c.getLong(c.getColumnIndex("cnt"));
        }

        sql = " update party set ordercount="+ String.valueOf(ordercount)+" where id="+ this.partyid ;
        app.cnn.transaction(sql);
        Log.d(TAG, "sql : " + sql);

        // CALCULATE ORDER COUNT

        sql="select count(*) as cnt from itemorder where itemid= " + this.itemid;
        c = app.cnn.getResult(sql);

        // The same count per item, stored in item.ordercount.
        ordercount = 0;

        if (c.moveToFirst()) {
            ordercount += c.getLong(c.getColumnIndex("cnt"));
        }

        sql = " update item set ordercount="+ String.valueOf(ordercount)+" where id="+ this.itemid ;
        app.cnn.transaction(sql);
        Log.d(TAG, "sql : " + sql);

        String er="";
        // commitTrans returns an error text, and a blank text means the commit succeeded.
        er = app.cnn.commitTrans();

        if(er.trim().equals("")) {
            if (qtyVal == 0) {

                app.showInformation("Order Deleted.");
            } else {
                app.showInformation("Order Saved.");
            }
        }else{
            app.showWarning("Error." + er.trim());
            Toast.makeText(app.getBaseContext(), "Error.", Toast.LENGTH_LONG).show();
            Log.d(TAG, "save.error" + er);
        }

        // The dialog stays open after saving, whether the save succeeded or failed, so more lines
        // can be entered.
        cmdSave.setEnabled(true);

    }

    /**
     * Loads the stored qty and rate for the current party, item and dot, using the first row
     * found, or clears all three fields when there is none, such as when itemid is 0.
     */
    private void fill_data() {


        if(!DatabaseConnection.isOpen()) DatabaseConnection.open(app.getBaseContext());
        if(!DatabaseConnection.isOpen()){ Log.d(TAG, "Database Not Open"); cmdSave.setEnabled(true); return; }
        if(!DatabaseConnection.isOpen()){
            Toast.makeText(app.getBaseContext(), "Database Cannot Be Open", Toast.LENGTH_LONG).show();
            Log.d(TAG, "open error" + DatabaseConnection.last_error);
            cmdSave.setEnabled(true); return;
        }

        String sql = "SELECT '' as item_name,  qty,rate " +
                "FROM  itemorder  " +
                "WHERE partyid=" + String.valueOf(partyid) +
                " AND itemid=" + String.valueOf(itemid) +
                " and  dot=" + String.valueOf(dot);

        Cursor c = app.cnn.getResult(sql);


        if (c.moveToFirst()) {


            txtRate.setText(c.getString(c.getColumnIndex("rate")));
            txtQty.setText(c.getString(c.getColumnIndex("qty")));
            // The amount is computed from the stored values, for example qty 2 and rate 5.5 give
            // 11.0.
            txtAmount.setText(String.valueOf(c.getDouble(c.getColumnIndex("qty"))*c.getDouble(c.getColumnIndex("rate"))));


        } else {

            txtQty.setText("");
            txtAmount.setText("");
            txtRate.setText("");

        }
        c.close();


        // Focus moves to qty so the next keystrokes enter the quantity; with no item chosen the
        // focus stays where it is.
        if (itemid != 0) {

            txtQty.requestFocus();

        }
    }



}
