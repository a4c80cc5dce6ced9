/*
 * Lists parties from the local party table and searches them as the user types, using the
 * application's shared database connection. Every text change calls filter, which reruns the query
 * and reloads the single PartyListAdapter, and onCreate calls filter with an empty string for the
 * first load. Tapping a row opens PartyAddActivity for that party, and the New button opens it
 * empty. When is_codex_client is "Y", the New button is hidden and the search box is given a new
 * width.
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
import in.melroro.onroute.adapters.PartyListAdapter;
import in.melroro.onroute.adapters.data.Party;
import in.melroro.onroute.base.MyApplication;
import in.melroro.onroute.widgets.PartyTextWatcher;

import java.util.ArrayList;
import java.util.List;

public class PartyListActivity extends AppCompatActivity
    {
    private static final String TAG = "PARTY.LIST.";

    MyApplication app;
    ListView lstParty;
    EditText txtSearch;
    Button cmdNew;
    PartyTextWatcher partyTextWatcher;
    PartyListAdapter partyListAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (MyApplication) this.getApplication();
        setContentView(R.layout.lay_party_list);
        txtSearch = (EditText) findViewById(R.id.txtSearch);
        lstParty = (ListView) findViewById(R.id.lstParty);
        cmdNew = (Button) findViewById(R.id.cmdNew);
        // New is shown unless is_codex_client is exactly "Y".
        if ( MyApplication.is_codex_client.equals("Y")==false){cmdNew.setVisibility(View.VISIBLE);}
        else{
            cmdNew.setVisibility(View.GONE);
            txtSearch.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        }
        cmdNew.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent i = new Intent(getApplicationContext(), PartyAddActivity.class);
                // REORDER_TO_FRONT brings a PartyAddActivity already in the task forward instead
                // of stacking a new one.
                i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(i);
            }
        });
        /**
         * Add Party Click to get Party Details
         */
        lstParty.setOnItemClickListener(new AdapterView.OnItemClickListener()
           {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                if (partyListAdapter == null) return;
                // Ignores positions past the last loaded party; for example, with 3 parties,
                // position 3 gives 2 < 3 and returns.
                if  ( partyListAdapter.partylist.size()-1 < position)  return;

                Intent i = new Intent(getApplicationContext(), PartyAddActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                // Passes the row id the adapter reports under "partyid" as a long, which
                // PartyAddActivity reads with getLong; a non-zero id opens that party for editing.
                i.putExtra("partyid",id);
                startActivity(i);
            }
        }
        );

        /**
         * Add party adapter with Partylist BAsed on Filter
         */
        Log.d(TAG,"party adapter adding11");
        txtSearch.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // Every keystroke reruns the full query with the whole current text.
                filter(s.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void afterTextChanged(Editable s)
            {

            }
        });
        Log.d(TAG,"item adapter adding");
        Log.d(TAG,"item adapter added");
        // Initial load: an empty search becomes like '%%', which matches every party name.
        filter("");
        /**
         * Enable Back Button
         */
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

    }

    public boolean onOptionsItemSelected(MenuItem item)
    {
        this.onBackPressed();
        return true;
    }

    /**
     * Filter Party based on Search String
     *
     * @param charText
     */
    public void filter(String charText)
    {
        /**
         * First Prepare Item
         */
        if (partyListAdapter == null)
        {
            Log.d(TAG, "set cursor1");
            partyListAdapter = new PartyListAdapter(this.getBaseContext(), R.layout.party_list_row);
        }
        lstParty.setAdapter(partyListAdapter);
        Log.d(TAG, partyListAdapter.toString());
        /**
         * Check Database connection
         */
        if (!app.cnn.isOpen())
        {
            app.cnn.open(getBaseContext());
        }
        if (!app.cnn.isOpen())
        {
            Log.d(TAG, "Database Not Open");
            return;
        }//First Open Database then Filter
        if (!app.cnn.isOpen())
        {
            Log.d(TAG, "open error" + app.cnn.last_error);
            Toast.makeText(getBaseContext(), "Database Cannot Be Open", Toast.LENGTH_LONG).show();
            return;
        }
        Cursor cur1;
        // With no route list, every name match is listed. Otherwise, only parties on the listed
        // routes, or with orders or collections, are listed.
        if (MyApplication.codex_route_list.trim().equals("")) {
            // Names that start with the text sort before names that only contain it, and each
            // group is in case-insensitive name order; for example, "an" puts "Andes Traders"
            // before "Grand Stores".
            cur1 = app.cnn.getResult(" select *  from party " +
                    " where  party_name  like '%" + charText.trim().replace("'", "''") + "%' order by  CASE " +
                    "           WHEN party_name LIKE '" + charText.trim().replace("'", "''") + "%' THEN 1 " +
                    "           ELSE 2 " +
                    "         END, party_name COLLATE NOCASE");
        } else
        {
            // codex_route_list is placed inside IN ( ) as it stands, so it must already be a
            // comma-separated list of route ids.
            cur1 = app.cnn.getResult(" select distinct *  from party " +
                    " where  (routeid in( " + MyApplication.codex_route_list.trim() + " ) or ordercount > 0 " +
                    " or collectioncount > 0 ) and   party_name  like '%" + charText.trim().replace("'", "''") + "%' order by  CASE " +
                    "           WHEN party_name LIKE '" + charText.trim().replace("'", "''") + "%' THEN 1 " +
                    "           ELSE 2 " +
                    "         END, party_name COLLATE NOCASE");
        }

        List<Party> partylist = new ArrayList<Party>();
        Party party;
        int r = 0;
        Log.d(TAG, "@filter2");
        if (cur1.moveToFirst() == true)
        {

            while (cur1.isAfterLast() == false)
            {
                Log.d(TAG, "Record");
                party = new Party();
                party.party_name = cur1.getString(cur1.getColumnIndex("party_name"));
                party.party_address = cur1.getString(cur1.getColumnIndex("party_address"));
                party.party_phone = cur1.getString(cur1.getColumnIndex("party_phone"));
                party.receivable_amount = cur1.getDouble(cur1.getColumnIndex("receivable_amount"));
                party.id = cur1.getLong(cur1.getColumnIndex("id"));
                party.id_server = cur1.getLong(cur1.getColumnIndex("id_server"));
                party.update_count_server = cur1.getLong(cur1.getColumnIndex("update_count_server"));
                Log.d(TAG, "party.id=" + String.valueOf(party.id));
                // r always equals the list size at this point, so each add appends in query order.
                partylist.add(r, party);
                r++;
                cur1.moveToNext();
            }
        }
        cur1.close();
        // An empty list is loaded as well, so a search with no matches clears the rows on screen.
        partyListAdapter.loadPartyList(partylist);
        partyListAdapter.notifyDataSetChanged();

    }
}
