/*
 * Creates or edits one row of the local party table through the application's shared database
 * connection. partyid holds the row being edited, and 0 means a new party. onCreate starts from a
 * blank form, reads a partyid extra and, when it is non-zero, loads that row through view_party.
 * save_party requires a name, rejects a name already used by another party, then inserts with the
 * next id or updates inside one transaction and reports success or the returned error. The New
 * button clears the form back to id 0.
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

public class PartyAddActivity extends AppCompatActivity implements View.OnClickListener  {
    private static final String TAG = "PARTY.SAVE.";
    MyApplication app;
    /**
     * 0 means the next save inserts a new row; any other value means the save updates the row with
     * that id.
     */
    long partyid;

    Button cmdSave=null;
    Button cmdNew=null;
    EditText txtName=null;
    EditText txtAddress=null;
    EditText txtPhoneNo=null;
    EditText txtReceivableAmount=null;
    RelativeLayout layButtons;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.party_add_layout);
        app=(MyApplication) this.getApplication();

        cmdNew=(Button) findViewById(R.id.cmdNew);
        cmdSave=(Button) findViewById(R.id.cmdSave);
        txtAddress=(EditText)  findViewById(R.id.txtAddress);
        txtName=(EditText) findViewById(R.id.txtName);
        txtPhoneNo=(EditText)findViewById(R.id.txtPhone);
        txtReceivableAmount=(EditText)findViewById(R.id.txtReceivableAmount);
        layButtons=(RelativeLayout) findViewById(R.id.layButtons);
        // The receivable amount field is limited through DecimalDigitsInputFilter, using the
        // app-wide value_dec_points setting.
        txtReceivableAmount.setFilters(new InputFilter[] {new DecimalDigitsInputFilter(MyApplication.value_dec_points)});
        // When is_codex_client is "Y", the layButtons area is hidden; otherwise it is shown.
        if ( MyApplication.is_codex_client.equals("Y")){layButtons.setVisibility(View.GONE);}
        else{layButtons.setVisibility(View.VISIBLE);}
        /**
         * Retrive Parameter if calling for update
         */
        partyid=0;
        // The form is cleared before any load, so it stays blank when no id is passed or the id is
        // not found.
        this.new_party();

        Intent i = getIntent();
        if ( i!=null){
            // Bundle.getLong returns 0 when the key is absent, so extras without "partyid" still
            // mean a new party.
            if ( i.getExtras()!=null) { partyid = i.getExtras().getLong("partyid"); }
            if ( partyid!=0) {
                this.view_party();
            }
        }
        cmdNew.setOnClickListener(PartyAddActivity.this);
        cmdSave.setOnClickListener(PartyAddActivity.this);

        /**
         * Enable Back Button
         */
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

    }
    /**
     * Every menu item, including the home arrow enabled below, acts as back.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        this.onBackPressed();
        return true;
    }
    public void onClick(View v)
    {
        if (v.getId()==R.id.cmdSave)
        {
            save_party();
        }
        else if (v.getId()==R.id.cmdNew)
        {
            this.new_party();
        }
    }
    /**
     * Only sets the id. The fields are not reloaded, and the next save uses this id for its
     * duplicate check and its update.
     */
    public   void setData(long partyid)
    {
        this.partyid=partyid;
    }

    private void save_party() {

        // Disabled to block a second tap during the save. Each return path below enables it again.
        cmdSave.setEnabled(false);
        if (!app.cnn.isOpen())
        {
            app.cnn.open(getBaseContext());
        }
        if (!app.cnn.isOpen()) {
            Log.d(TAG, "Database Not Open");
            cmdSave.setEnabled(true);
            return;
        }
        if (!app.cnn.isOpen()) {
            Toast.makeText(getBaseContext(), "Database Cannot Be Open", Toast.LENGTH_LONG).show();
            Log.d(TAG, "open error" + app.cnn.last_error);
            cmdSave.setEnabled(true);
            return;
        }

        /**
         * Required Field Name Not Null
         */
        if ( txtName.getText().toString().trim().equals(""))
        {
            app.showWarning("Name Cannot Be Null.");
            cmdSave.setEnabled(true);
            return;
        }
        // An empty or unparsable amount stays 0; for example, an empty field makes Double.valueOf
        // throw, and 0 is saved.
        double receivable_amount=0;
        try {
            receivable_amount=Double.valueOf(txtReceivableAmount.getText().toString());
        }catch (Exception ex){}
        /*
        Duplicate Checking
         */
        Cursor cur=app.cnn.getResult("select id from party where id<>"+ String.valueOf(partyid) +" and party_name ='"+ txtName.getText().toString().replace("'","''")+"'");
        // The check skips the party's own id, so re-saving an edited party under its own name
        // passes. For a new party, partyid is 0 and every row is compared. Names must match
        // exactly after single quotes are doubled.
        if (cur.moveToFirst())
        {
            /*
            Partyname Already Present
             */
            cur.close();
            app.showWarning("Data already Present");
            cmdSave.setEnabled(true);
            return;
        }
        cur.close();

        /**
         * Begin Record Save
         */
        int isinsert=0;
        // The transaction starts before max(id) is read, so the id is computed and inserted inside
        // the same transaction.
        app.cnn.beginTrans();
        String query="";
        if (partyid==0 )
        {
            // The new id is the highest existing id plus one; for example, a max of 17 gives 18.
            // On an empty table, max(id) is NULL, which getInt reads as 0, giving 1.
            Cursor cur1=app.cnn.getResult("select max(id) as cnt from party");
            long m=0;
            if (cur1.moveToFirst()==true)
            {
                m=cur1.getInt(cur1.getColumnIndex("cnt"));
                m=m+1;

            }else
            {
                m=1;
            }
            cur1.close();
            // partyid is set before the commit, so later saves on this screen update this row; the
            // failure branch below resets it.
            partyid=m;
            isinsert=1;
            // New rows start with id_server and update_count_server at 0. The text fields have
            // single quotes doubled for the SQL literal.
            query="insert into party(id,party_name,party_address,party_phone,receivable_amount,id_server,update_count_server" +
                    ") values("+String.valueOf(partyid)+",'"+txtName.getText().toString().replace("'","''")+"','"+txtAddress.getText().toString().replace("'","''")+
                    "','"+txtPhoneNo.getText().toString().replace("'","''")+"',"+ String.valueOf(receivable_amount)+", 0, 0)";
        }else
        {
            // An update leaves id_server and update_count_server unchanged.
            query="update  party set party_name='"+ txtName.getText().toString().replace("'","''") +
                    "', party_address='"+ txtAddress.getText().toString().replace("'","''")+
                    "', party_phone='"+ txtPhoneNo.getText().toString().replace("'","''")+
                    "', receivable_amount="+String.valueOf(receivable_amount)+
                    " where id="+String.valueOf(partyid);
        }
        app.cnn.transaction(query);
        // commitTrans returns error text, and an empty or blank result means success.
        String err=app.cnn.commitTrans();

        if (err.trim().equals("")) {
            if ( isinsert==1) {
                if ( this.app==null) Log.d(TAG,"--------");

                app.showInformation("Party Created Sucessfully.");
            }else
            {
                app.showInformation("Party Updated Sucessfully.");
            }
        } else
        {
            // Nothing was stored, so a new party goes back to id 0 and the next save inserts again.
            if ( isinsert==1) partyid=0;
            app.showWarning("Error."+err.trim());
            Toast.makeText(getBaseContext(), "Error.", Toast.LENGTH_LONG).show();
            Log.d(TAG, "save.error" + err);
        }
        cmdSave.setEnabled(true);
    }

    /**
     * Also resets partyid, so the next save inserts rather than updates.
     */
    private void new_party() {
        partyid = 0;
        txtName.setText("");
        txtAddress.setText("");
        txtPhoneNo.setText("");
        txtReceivableAmount.setText("");
        txtName.requestFocus();
    }
    /**
     * Fills the form from the row with the current partyid. If no row matches, the form is reset
     * as a new party.
     */
    private void view_party() {
        /**
         * check database opening
         */
        if (!app.cnn.isOpen()) {
            app.cnn.open(getBaseContext());
        }
        if (!app.cnn.isOpen()) {
            Log.d(TAG, "Database Not Open");
            cmdSave.setEnabled(true);
            return;
        }
        if (!app.cnn.isOpen()) {
            Toast.makeText(getBaseContext(), "Database Cannot Be Open", Toast.LENGTH_LONG).show();
            Log.d(TAG, "open error" + app.cnn.last_error);
            cmdSave.setEnabled(true);
            return;
        }

        Cursor cursor = app.cnn.getResult("select * from party where id=" + String.valueOf(partyid));
        if (cursor.moveToFirst() == true)
        {
            txtName.setText(cursor.getString(cursor.getColumnIndex("party_name")));
            txtAddress.setText(cursor.getString(cursor.getColumnIndex("party_address")));
            txtPhoneNo.setText(cursor.getString(cursor.getColumnIndex("party_phone")));
            // The numeric amount is read as a string and shown as text.
            txtReceivableAmount.setText(cursor.getString(cursor.getColumnIndex("receivable_amount")));
        }
        else
        {
            this.new_party();
        }
        cursor.close();

    }
}
