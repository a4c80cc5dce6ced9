/*
 * Shows a searchable list of items from the local item table and opens the add/edit form for a new
 * item or for the one tapped. Each change to the search text calls filter, which runs a query and
 * loads the resulting rows into a single ItemListAdapter that is created on first use. Name or
 * code may contain the search text, and names that begin with it are listed first. When the app
 * has a list of item types configured, only items of those types or items with a positive order
 * count are returned.
 */
package in.melroro.onroute.activities;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import in.melroro.onroute.R;
import in.melroro.onroute.adapters.ItemListAdapter;
import in.melroro.onroute.adapters.data.Item;
import in.melroro.onroute.base.MyApplication;
import in.melroro.onroute.widgets.ItemTextWatcher;

import java.util.ArrayList;
import java.util.List;

public class ItemListActivity extends AppCompatActivity {
    private static final String TAG = "ITEM.LIST.";
    EditText txtSearch;
    ListView lstItems;
    Button cmdNew;
    ItemListAdapter itemListAdapter;
    ItemTextWatcher itemTextWatcher;
    MyApplication app;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (MyApplication) getApplication();

        setContentView(R.layout.lay_item_list);
        txtSearch= (EditText)findViewById(R.id.txtSearch);
        lstItems= (ListView)findViewById(R.id.lstItems);
        cmdNew= (Button)findViewById(R.id.cmdNew);

        // For a codex client the new-item button is hidden and the search box is widened in its
        // place.
        if(!app.is_codex_client.equals("Y")){
            cmdNew.setVisibility(View.VISIBLE);
        }
        else {
            cmdNew.setVisibility(View.GONE);
            txtSearch.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        }
        cmdNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent i = new Intent(getApplicationContext(), ItemAddActivity.class);
                // If an ItemAddActivity already exists in the task it is brought to the front
                // instead of being created, and in that case its onCreate does not run again.
                i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(i);
            }
        });

        lstItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taps are ignored while no adapter exists, or when the position is past the end
                // of the loaded list.
                if(itemListAdapter == null)return;
                if(itemListAdapter.itemlist.size()-1 < position)return;

                Intent i = new Intent(getApplicationContext(), ItemAddActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                // The list's row id for the tapped position is sent as "itemid", and
                // ItemAddActivity reads it to load that row for editing.
                i.putExtra("itemid",id);
                startActivity(i);

            }
        });
        Log.d(TAG,"item adapter adding11");


        txtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The list is re-queried on every keystroke, using the full current text.
                filter(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        Log.d(TAG,"item adapter adding");

        Log.d(TAG,"item adapter added");
        // An empty search at startup fills the list: every item whose name or code is not null
        // matches '%%'.
        filter("");
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        onBackPressed();
        return true;
    }


    /**
     * Rebuilds the list for the given search text. The adapter is created only once and attached
     * again on each call. The query depends on whether app.codex_itemtype_list is blank, and each
     * result row becomes an Item that replaces the adapter's contents.
     */
    public void filter(String charText) {

        if(itemListAdapter==null){
            Log.d(TAG,"set cursor1");

            itemListAdapter=new ItemListAdapter(this,R.layout.item_list_row);
        }
        lstItems.setAdapter(itemListAdapter);
        Log.d(TAG,itemListAdapter.toString());

        if (!app.cnn.isOpen())
            app.cnn.open(getBaseContext());

        if (!app.cnn.isOpen()) {

            Log.d(TAG, "Database Not Open");
            return;
        }

        if (!app.cnn.isOpen()) {

            Toast.makeText(getBaseContext(),"Database Cannot Be Open",Toast.LENGTH_LONG).show();

            Log.d(TAG, "open error" + app.cnn.last_error);
            return;
        }
        Cursor cursor;
        String trx;

        // The ORDER BY puts names that start with the text first, then sorts by name ignoring
        // case. For example, searching "Sug" lists "Sugar" (rank 1) before "Brown Sugar" (rank 2).
        if(app.codex_itemtype_list.trim().equals("")) {
        trx =
        "select * from item  where item_name like '%" + charText.trim().replace("'","''") + "%' or   item_code like '%" + charText.trim().replace("'","''") + "%'   " +
        "order by  CASE  WHEN item_name LIKE '" + charText.trim().replace("'", "''") + "%' THEN 1  ELSE 2  END, item_name COLLATE NOCASE";
        cursor = app.cnn.getResult(trx);

        }
        else {
            // items of the configured types, plus items that have already been ordered
            trx =
            "select distinct * from  ( " +
                    " select  i.* from item as i, item_type as t  where  t.itemid_server=i.id_server  and  t.item_typeid in( " + app.codex_itemtype_list.trim()  + " ) and " +
                    " (i.item_name like '%" + charText.trim().replace("'","''") + "%' or   i.item_code like '%" + charText.trim().replace("'","''") + "%'  ) " +
                    "union  select distinct i.* from item as i  where   i.ordercount > 0  and " +
                    " (i.item_name like '%" + charText.trim().replace("'","''") + "%' or   i.item_code like '%" + charText.trim().replace("'","''") + "%'  ) " +
            ")" +
            "  order by  CASE  WHEN item_name LIKE '" + charText.trim().replace("'","''") + "%' THEN 1  ELSE 2  END, item_name COLLATE NOCASE";


            cursor = app.cnn.getResult(trx);
        }
        List<Item> adapterlist = new ArrayList<Item>();
        int i = 0;
        Log.d(TAG,"@filter2");
    Log.d(TAG,trx);
        if(cursor.moveToFirst()){
            do{
                Log.d(TAG, "Record");
                Item item=new Item();
                item.item_code=cursor.getString(cursor.getColumnIndex("item_code"));
                item.item_name=cursor.getString(cursor.getColumnIndex("item_name"));
                item.unit_name=cursor.getString(cursor.getColumnIndex("unit_name"));
                item.rate=cursor.getDouble(cursor.getColumnIndex("rate"));
                item.max_order_qty=cursor.getDouble(cursor.getColumnIndex("max_order_qty"));
                // Keeps both the local id, which is passed on to the edit form, and the id_server
                // and update_count_server values stored with the row.
                item.id=cursor.getLong(cursor.getColumnIndex("id"));
                item.id_server=cursor.getLong(cursor.getColumnIndex("id_server"));
                item.update_count_server=cursor.getLong(cursor.getColumnIndex("update_count_server"));
                Log.d(TAG, "item.id="+String.valueOf(item.id));
                adapterlist.add(i, item);
                i++;
            }while (cursor.moveToNext());

        }
        cursor.close();
        // The new rows replace the adapter's contents, and notifyDataSetChanged makes the ListView
        // redraw them.
        itemListAdapter.loaditems(adapterlist);
        itemListAdapter.notifyDataSetChanged();

    }
}
