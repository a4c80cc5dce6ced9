/*
 * Shows a form for creating or editing one row of the local item table. The row is read and
 * written through the shared database connection app.cnn. On start the form is cleared, and if the
 * launching intent carries a nonzero "itemid" extra, that row's values are loaded into the fields.
 * Saving checks that name and unit are filled in and that the name, and any non-blank code, are
 * not used by another row. It then inserts a new row under the next free id, or updates the loaded
 * row, inside one transaction. The field itemid links these steps: 0 means a new item, and any
 * other value is the row being edited.
 */
package in.melroro.onroute.activities;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.InputFilter;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import in.melroro.onroute.R;
import in.melroro.onroute.base.DecimalDigitsInputFilter;
import in.melroro.onroute.base.MyApplication;

public class ItemAddActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG = "ITEM.SAVE.";
    MyApplication app;
    /**
     * Zero makes save_item insert a new row; a nonzero value makes it update that id. new_item and
     * a failed insert both set it back to 0.
     */
    long itemid;

    Button cmdSave=null;
    Button cmdNew=null;
    EditText txtName=null;
    EditText txtUnit=null;
    EditText txtRate=null;
    EditText txtMaxQty=null;
    EditText txtCode=null;
    RelativeLayout layButtons;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.item_add_layout);
        app = (MyApplication) getApplication();

        cmdNew= (Button)findViewById(R.id.cmdNew);
        cmdSave= (Button)findViewById(R.id.cmdSave);
        txtMaxQty= (EditText)findViewById(R.id.txtMaxQty);
        txtName= (EditText)findViewById(R.id.txtName);
        txtCode= (EditText)findViewById(R.id.txtCode);
        txtRate= (EditText)findViewById(R.id.txtRate);
        txtUnit= (EditText)findViewById(R.id.txtUnit);
        layButtons= (RelativeLayout)findViewById(R.id.layButtons);
        // Both fields get a DecimalDigitsInputFilter: rate is built with the app's configured
        // decimal-point count, and max quantity is built with 0.
        txtRate.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(app.value_dec_points)});
        txtMaxQty.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(0L)});

        // For a codex client the button layout is hidden, so cmdNew and cmdSave are not shown.
        if(app.is_codex_client.equals("Y"))
            layButtons.setVisibility(View.GONE);
        else
            layButtons.setVisibility(View.VISIBLE);
        // The form is cleared before the intent is read, so a valid extra can then overwrite
        // itemid and the fields, and a missing extra leaves a blank new item.
        itemid=0;
        new_item();

        Intent intent = getIntent();
        if(intent!=null) {

            if(intent.getExtras()!=null)
                itemid = intent.getExtras().getLong("itemid");
            if(itemid!=0)
                view_item();

        }
        cmdNew.setOnClickListener(this);
        cmdSave.setOnClickListener(this);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, including the home/up arrow enabled below, simply goes back.
        onBackPressed();
        return true;
    }

    @Override
    public void onClick(View v) {
        if(v.getId()==R.id.cmdSave) {
            save_item();
            Log.d("TESTINHG", "hai");
        }
        else if(v.getId()==R.id.cmdNew)
            new_item();

    }

    /**
     * Only stores the id. The fields are not reloaded here, and the next save_item uses this id to
     * choose between insert and update.
     */
    public void setData(long itemid){
        this.itemid =  itemid;
    }

    private void save_item(){
        // Save is disabled while the work runs, and every early return below enables it again
        // before leaving.
        cmdSave.setEnabled(false);
        if (!app.cnn.isOpen())
            app.cnn.open(getBaseContext());

        if (!app.cnn.isOpen()) {

            Log.d(TAG, "Database Not Open");
            cmdSave.setEnabled(true);
            return;
        }

        if (!app.cnn.isOpen()) {

            Toast.makeText(getBaseContext(),"Database Cannot Be Open",Toast.LENGTH_LONG).show();

            Log.d(TAG, "open error" + app.cnn.last_error);
            cmdSave.setEnabled(true);
            return;
        }
        // Blank or whitespace-only names and units are refused before any query runs.
        if(txtName.getText().toString().trim().equals("")){
            app.showWarning("Item Cannot Be Null.");
            cmdSave.setEnabled(true);
            return;
        }
        if(txtUnit.getText().toString().trim().equals("")){
            app.showWarning("Unit Cannot Be Null.");
            cmdSave.setEnabled(true);
            return;
        }

        // Text that does not parse, including an empty field, leaves the value at 0. For example,
        // "12.5" gives 12.5 and "" gives 0.
        double rate=0;
        double qty=0;
        try {
            rate=Double.valueOf(txtRate.getText().toString());
        } catch (Exception ex) {
        }
        try {
            qty = Double.valueOf(txtMaxQty.getText().toString());
        } catch (Exception ex) {
        }


        // Single quotes are doubled so the name fits in the SQL literal. Any row with the same
        // name and a different id counts as a duplicate, so an edited item does not clash with
        // itself.
        Cursor cursor = app.cnn.getResult("select id from item where id<>" + String.valueOf(itemid) + " and item_name ='" + txtName.getText().toString().replace("'", "''") + "'  and id <>" + String.valueOf( itemid));

        if(cursor.moveToFirst()) {
            cursor.close();
            app.showWarning("Data already Present");
            cmdSave.setEnabled(true);
            return;
        }
        cursor.close();

        // The code uniqueness check runs only when a code was typed, so any number of items can
        // keep a blank code.
        if(!txtCode.getText().toString().trim().equals("")){
            cursor = app.cnn.getResult("select id from item where item_code ='" +txtCode.getText().toString().replace("'", "''") + "'  and id <>" + String.valueOf( itemid));
            if(cursor.moveToFirst()){
                cursor.close();
                app.showWarning("Item code already present");
                cmdSave.setEnabled(true);
                return;

            }
            cursor.close();
        }
        String trx = "";
        // The id lookup and the insert or update run between beginTrans and commitTrans.
        app.cnn.beginTrans();
        boolean new_record = false;
        if (itemid == 0) {

            // next local id is one past the current maximum
            Cursor c = app.cnn.getResult("select max(id) as cnt from item");
            if (c.moveToFirst())
                itemid = c.getInt(c.getColumnIndex("cnt"))+1;
            else
                itemid = 1;
            c.close();
            // A new row is stored with unit_id, id_server and update_count_server set to 0. Rate
            // and quantity are written as plain numbers taken from the parsed doubles.
            trx = "insert into item(id,unit_id,item_name,item_code,unit_name,rate,max_order_qty,id_server,update_count_server) values(" + String.valueOf(itemid) + ",0,'" + txtName.getText().toString().replace("'", "''") + "','" +txtCode.getText().toString().replace("'", "''") + "','" + txtUnit.getText().toString().replace("'", "''") + "'," + String.valueOf(rate) + "," + String.valueOf(qty) + ",0, 0)";
            new_record = true;
        } else
            trx = "update  item set item_name='" + txtName.getText().toString().replace("'", "''") + "', item_code='" +txtCode.getText().toString().replace("'", "''") + "', unit_name='" + txtUnit.getText().toString().replace("'", "''") + "', rate=" + String.valueOf(rate) + ", max_order_qty=" + String.valueOf(qty) + " where id=" + String.valueOf(itemid);


        // When updating, only name, code, unit, rate and max quantity change; the other columns
        // keep their stored values.
        app.cnn.transaction(trx);
        // commitTrans returns a message string, and an empty or blank result is treated as
        // success.
        String res = app.cnn.commitTrans();


        if (res.trim().equals("")) {
            if(new_record){
                app.showInformation("Item Created Sucessfully.");
            }
            else {
                app.showInformation("Item Updated Sucessfully.");
            }
        } else {
            // Nothing was stored, so a new item goes back to id 0 and the next save inserts again.
            if(new_record)
                itemid = 0;

            app.showWarning("Error." + res.trim());
            Toast.makeText(getBaseContext(), "Error.", Toast.LENGTH_LONG).show();
            Log.d(TAG,"save.error"+res);
        }
        cmdSave.setEnabled(true);

    }

    /**
     * Resets the form to a new item by setting itemid to 0 and clearing name, code, rate and max
     * quantity. The unit field keeps its current text.
     */
    private void new_item(){
        itemid = 0;
        txtMaxQty.setText("");
        txtRate.setText("");
        txtName.setText("");
        txtCode.setText("");
        txtName.requestFocus();
    }

    /**
     * Fills the form from the row whose id is itemid, opening the connection first if needed. If
     * no row has that id, the form falls back to a new, empty item.
     */
    private void view_item(){
        MyApplication app = (MyApplication) getApplication();

        if (!app.cnn.isOpen())
            app.cnn.open(getBaseContext());

        if (!app.cnn.isOpen()) {

            Log.d(TAG, "Database Not Open");
            cmdSave.setEnabled(true);
            return;
        }

        if (!app.cnn.isOpen()) {

            Toast.makeText(getBaseContext(),"Database Cannot Be Open",Toast.LENGTH_LONG).show();

            Log.d(TAG, "open error" + app.cnn.last_error);
            cmdSave.setEnabled(true);
            return;
        }

        Cursor cursor = app.cnn.getResult("select * from item where id=" + String.valueOf(itemid));

        if(cursor.moveToFirst()) {

            txtName.setText(cursor.getString(cursor.getColumnIndex("item_name")));
            txtCode.setText(cursor.getString(cursor.getColumnIndex("item_code")));
            txtUnit.setText(cursor.getString(cursor.getColumnIndex("unit_name")));
            // Rate and max quantity are read as strings, so the stored numbers appear in the
            // fields exactly as the cursor formats them.
            txtRate.setText(cursor.getString(cursor.getColumnIndex("rate")));
            txtMaxQty.setText(cursor.getString(cursor.getColumnIndex("max_order_qty")));

        }
        else{
            new_item();
        }
        cursor.close();
    }
}
