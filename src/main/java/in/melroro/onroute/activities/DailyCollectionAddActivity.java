/*
 * Records a payment collected from a party into the local database. The user picks a party from a
 * popup, a payment mode from a dialog, and dates from date pickers, and types an amount and
 * optional cheque details. These choices are kept in activity fields that save_dailycollection
 * reads. Saving validates the fields, inserts one partyreceipt row, recomputes the collection
 * counts on party and paymentmode inside one transaction, and then leaves the screen. The chosen
 * payment mode decides whether the cheque fields are enabled and checked. The party's receivable
 * amount is redisplayed whenever the party selection changes.
 */
package in.melroro.onroute.activities;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.InputFilter;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import in.melroro.onroute.R;
import in.melroro.onroute.base.DecimalDigitsInputFilter;
import in.melroro.onroute.base.MyApplication;
import in.melroro.onroute.base.MyAutoComplete;
import in.melroro.onroute.base.MyDate;
import in.melroro.onroute.widgets.PartyPopup;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Acts as click listener for its own buttons, and as PartyPopup's SelectionChanged callback so
 * party picks arrive through onSelectionDataChanged.
 */
public class DailyCollectionAddActivity extends AppCompatActivity implements View.OnClickListener , MyAutoComplete.SelectionChanged{

    private static final String TAG="DC.SAVE.";

    /**
     * Source of the shared database connection cnn and of settings such as value_dec_points and
     * codex_pm_list.
     */
    MyApplication app;
    Button cmdCollectedDOT=null, cmdChequeDOT=null, cmdSave=null;
    PartyPopup txtParty;
    EditText txtAmount=null , txtChequeno=null, txtBank=null, txtBranch=null;
    TextView lblTotalAmt;
    /**
     * Dates are long values produced by MyDate. A partyid or paymentmodeid of 0 means nothing
     * chosen yet, and save rejects it.
     */
    long collecteddot=0,partyid=0, chequedot=0, paymentmodeid=0;
    String paymentmode_name="";
    Button cmdPaymentmode=null;
    /**
     * Parallel arrays filled by show_paymentmode: index i of each describes the same paymentmode
     * row, and the dialog handler reads all three with the tapped index.
     */
    String[] pm_name, pm_id, pm_collectaddtionaldetails;
    /**
     * "Y" means the chosen mode needs a cheque number and date. It starts as "N", so cheque checks
     * are skipped until a mode requiring them is picked.
     */
    String collect_additional_details="N";
    /**
     * Built once in onCreate and reused by every DatePickerDialog that onClick opens.
     */
    private DatePickerDialog.OnDateSetListener listenerCollectedDate,listenerChequeDate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must run before setContentView so the activity is initialised.
        super.onCreate(savedInstanceState);
        Log.d(TAG,"OnCreate");
        setContentView(R.layout.lay_dailycollection_add);
        app=(MyApplication) getApplication();
        cmdCollectedDOT=(Button) findViewById(R.id.cmdCollectedDOT);
        txtParty=(PartyPopup) findViewById(R.id.txtParty);
        txtAmount=(EditText) findViewById(R.id.txtAmount);
        txtChequeno=(EditText) findViewById(R.id.txtChequeNo);
        txtBank=(EditText) findViewById(R.id.txtBank);
        txtBranch=(EditText) findViewById(R.id.txtBranch);
        cmdChequeDOT=(Button) findViewById(R.id.cmdChequeDOT);
        cmdSave=(Button) findViewById(R.id.cmdSave);
        cmdPaymentmode=(Button) findViewById(R.id.cmdPaymentmode);
        lblTotalAmt=(TextView) findViewById(R.id.lblTotalAmount);
        cmdCollectedDOT.setOnClickListener(this);
        cmdChequeDOT.setOnClickListener(this);
        cmdSave.setOnClickListener(this);
        cmdPaymentmode.setOnClickListener(this);
        // Both dates default to today, so the collected-date check in save passes without the user
        // opening a picker.
        collecteddot= MyDate.getCurrentDate();
        chequedot= MyDate.getCurrentDate();
        // Limits how many digits may follow the decimal point to app.value_dec_points.
        txtAmount.setFilters(new InputFilter[] {new DecimalDigitsInputFilter(app.value_dec_points)});
        // The default date is shown as a hint; the date listeners later replace it with real
        // button text.
        cmdCollectedDOT.setHint("Collected Date : " +  MyDate.toFormatedString(collecteddot,"dd.MMM.yy"));
        cmdChequeDOT.setHint("Cheque Date : " +  MyDate.toFormatedString(chequedot,"dd.MMM.yy"));
        partyid=0;
        txtParty.setOnSelectionChangedListener(this);
        txtParty.setInitData (app , this, R.layout.popup_view);
        // Hides the soft keyboard from the party field when the screen opens.
        InputMethodManager mgr = (InputMethodManager) app.getSystemService (Context.INPUT_METHOD_SERVICE);
        mgr.hideSoftInputFromWindow(txtParty.getWindowToken(), 0);
        // Tapping the party field shows the keyboard, copies the popup's current selected_id into
        // partyid and refreshes the receivable label.
        txtParty.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager mgr = (InputMethodManager) app.getSystemService (getApplicationContext().INPUT_METHOD_SERVICE);
                mgr.showSoftInput(txtParty , InputMethodManager.SHOW_IMPLICIT);
                partyid = txtParty.selected_id;
                show_receivable_amt();
            }
        });

        // Converts the picked day into MyDate's long form and shows it on the cheque date button.
        listenerChequeDate=new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
                Log.d(TAG," collected date changed...");
                Calendar cal= Calendar.getInstance();
                // cal.set keeps the current time of day and takes the month zero-based, as
                // DatePicker delivers it. For example, month=0 means January.
                cal.set(year,month,dayOfMonth);
                chequedot= MyDate.calenderToLong(cal);
                cmdChequeDOT.setText("Cheque Date : " + MyDate.toFormatedString(chequedot,"dd.MMM.yy"));
            }
        };
        // Same conversion as the cheque listener, stored in collecteddot and shown on its own
        // button.
        listenerCollectedDate=new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
                Log.d(TAG,"date changed...");
                Calendar cal= Calendar.getInstance();
                cal.set(year,month,dayOfMonth);
                collecteddot= MyDate.calenderToLong(cal);
                cmdCollectedDOT.setText("Collected Date : " + MyDate.toFormatedString(collecteddot,"dd.MMM.yy"));
            }
        };

 // enabling action bar with a backward arrow
        ActionBar bar=getSupportActionBar();
        // Shows the up arrow; onOptionsItemSelected turns its tap into a back press.
        bar.setHomeButtonEnabled(true);
        bar.setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Every menu item, the up arrow included, acts as back, and returning true marks the event as
     * handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onBackPressed();
        return true;
    }


    /**
     * Dispatches on the clicked view's id. The ids are distinct, so at most one branch runs per
     * click.
     */
    @Override
    public void onClick(View view) {
        Log.d(TAG,"OnClick");
        if(view.getId()==R.id.cmdSave) {
            save_dailycollection();
        }
        if(view.getId()==R.id.cmdCollectedDOT){
            // Opens the picker on the stored date. Calendar.MONTH is zero-based, which is what
            // DatePickerDialog expects.
            Calendar cal=  MyDate.longToCalender(collecteddot);
            new DatePickerDialog(DailyCollectionAddActivity.this, listenerCollectedDate, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show();
        }
        if(view.getId()==R.id.cmdChequeDOT){
            Calendar cal=  MyDate.longToCalender(chequedot);
            new DatePickerDialog(DailyCollectionAddActivity.this, listenerChequeDate, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show();
        }
        if(view.getId()==R.id.cmdPaymentmode){
            show_paymentmode();
        }
    }

    /**
     * Runs the checks in order (database, party, date, amount, mode, cheque, duplicate), then
     * writes everything in one transaction. Save is disabled first so a second tap cannot start
     * another save while this one runs.
     */
    private void save_dailycollection(){
        Log.d(TAG,"collectdot : " + collecteddot);
        Log.d(TAG,"Partyid : " + partyid);
        Log.d(TAG,"Cheque No : " + txtChequeno.getText());
        Log.d(TAG,"Bank : " + txtBank.getText());
        Log.d(TAG,"Branch : " + txtBranch.getText());
        double amount=0;
        cmdSave.setEnabled(false);

        // Opens the shared connection lazily if an earlier screen closed it.
        if(!app.cnn.isOpen())
            app.cnn.open(app.getBaseContext());

        if(!app.cnn.isOpen())
        {
            Log.d(TAG,"Database Not Open");
            cmdSave.setEnabled(true);
            return;
        }

        if(!app.cnn.isOpen())
        {
            Toast.makeText(app.getBaseContext(), "Database Cannot Be Open", Toast.LENGTH_LONG).show();
            Log.d(TAG,"open error" + app.cnn.last_error);
            cmdSave.setEnabled(true);
            return;
        }


// check partyid,,collecteddot
        if(partyid==0 || txtParty.getText().toString().trim().equals("") ) {
            // Needs both a nonzero partyid and visible party text, since the two are held
            // separately.
            app.showWarning("Party Invalid.");
            cmdSave.setEnabled(true);
            return;
        }

        if(collecteddot==0) {
            app.showWarning("Collected Date Invalid.");
            return;
        }

        // Blank or non-numeric text throws and becomes 0, which the next check rejects. For
        // example "" gives 0 and "12.50" gives 12.5.
        try
        { amount=Double.parseDouble( txtAmount.getText().toString()); }
        catch(Exception e)
        { amount=0;  }

        Log.d(TAG,"amount : " + amount);

        // Only exact zero is rejected here.
        if(amount ==0 ) {
            app.showWarning("Amount Invalid");
            cmdSave.setEnabled(true);
            return;
        }

        // paymentmodeid is set only by the payment mode dialog, so a mode must have been picked.
        if(paymentmodeid ==0 ) {
            app.showWarning("Paymentmode Invalid");
            cmdSave.setEnabled(true);
            return;
        }




//check cheque no,cheque date,bank,branch

        Log.d(TAG,"collect_additional_details : " + collect_additional_details);
        Log.d(TAG,"ChequeNo : " + txtChequeno.getText().toString());
        Log.d(TAG,"Bank : " + txtBank.getText().toString());
        Log.d(TAG,"Branch : " + txtBranch.getText().toString());
        Log.d(TAG,"Length : " + txtChequeno.getText().toString().length());

        // The raw text is stored as typed. Trimming is used only in the checks below.
        String s_chequeno=txtChequeno.getText().toString();
        String s_bank=txtBank.getText().toString();
        String s_branch=txtBranch.getText().toString();

        // Cheque number and date are required only for modes flagged "Y". Bank and branch are
        // never required.
        if(collect_additional_details.equals("Y") ) {

            if (s_chequeno.trim().equals("")){
                app.showWarning("Cheque No. Invalid.");
                cmdSave.setEnabled(true);
                return;
            }

            // Picking a "Y" mode resets chequedot to today, so this mainly catches a zero date.
            if (chequedot == 0){
                app.showWarning("Cheque Date Invalid.");
                cmdSave.setEnabled(true);
                return;
            }
        }

// find receipt_id
        long receipt_id=0;
        // The next id is the highest existing id plus one, e.g. ids 1 to 7 give 8. On an empty
        // table ifnull yields 0, so the id becomes 1.
        String sql="select ifnull(max(id),0) as receipt_id from partyreceipt ";
        Cursor c= app.cnn.getResult(sql);
        if(c.moveToFirst())
        { receipt_id=c.getLong(c.getColumnIndex("receipt_id"))+1; }
        else
        { receipt_id=1; }
        c.close();

// chk duplicate entry
        sql="select count(*) as cnt from partyreceipt where partyid="+ partyid + " and collecteddot=" + collecteddot + " and paymentmodeid=" + paymentmodeid +
                " and amount<>0 and id<>" + receipt_id + " and chequeno= '" + s_chequeno.trim().replace("'","''") +"'" ;
        // Counts rows with the same party, collected date, mode and cheque number and a nonzero
        // amount. The amount value itself is not compared. Single quotes are doubled so the cheque
        // number stays inside the SQL string literal.
        Log.d(TAG,sql);
        c= app.cnn.getResult(sql);
        if(c.moveToFirst() )
        {
            if(c.getLong(c.getColumnIndex("cnt"))>0) {
                c.close();
                app.showWarning("Trasaction Already Exist.");
                cmdSave.setEnabled(true);
                return;
            }
        }
        c.close();

// get update count


        long update_count=0;
        // Same max-plus-one pattern as the receipt id, giving this row the next local update
        // counter.
        sql="select ifnull(max(update_count_local),0) as update_count_local from partyreceipt ";
        c= app.cnn.getResult(sql);
        if(c.moveToFirst())
        { update_count=c.getLong(c.getColumnIndex("update_count_local"))+1; }
        else
        { update_count=1; }
        c.close();

// save the data in local db
        app.cnn.beginTrans();

        // Builds the insert with every value inlined. id_server, updated_to_server and
        // update_count_server are written as 0, and quotes in text fields are doubled. For
        // non-cheque modes chequedot is 0 here.
        sql="insert into partyreceipt(id,partyid,collecteddot,amount,paymentmodeid,chequeno,chequedot" +
                ",update_count_local,id_server,updated_to_server,update_count_server,bank,branch)" +
                " values(" + String.valueOf(receipt_id) + "," + String.valueOf(partyid) + "," +
                String.valueOf(collecteddot) + "," + String.valueOf(amount) + "," +
                String.valueOf(paymentmodeid) + ",'" +
                s_chequeno.replace("'","''") +"'," + String.valueOf(chequedot) + "," +
                String.valueOf(update_count) + ",0,0,0,'" + s_bank.replace("'","''") + "','" + s_branch.replace("'","''") +"')";

        // Runs the insert through the connection's transaction method, between beginTrans and
        // commitTrans.
        app.cnn.transaction(sql);

        Log.d(TAG,"sql : " + sql);

        // update party collection count

        sql="select count(*) as cnt from partyreceipt where partyid= " + partyid;
        // The party's count is recomputed from partyreceipt instead of being incremented, so it
        // always reflects the table's contents.
        c= app.cnn.getResult(sql);
        long collectcount=0;
        if(c.moveToFirst())
        { collectcount=c.getLong(c.getColumnIndex("cnt"))+0; }
        c.close();

        sql=" update party set collectioncount=" + String.valueOf(collectcount) + " where id=" + partyid;
        app.cnn.transaction(sql);
        Log.d(TAG,"sql : " + sql);


        // update paymentmode collection count

        sql="select count(*) as cnt from partyreceipt where paymentmodeid= " + paymentmodeid;
        // Recomputes the payment mode's count the same way.
        c= app.cnn.getResult(sql);
        collectcount=0;
        if(c.moveToFirst())
        { collectcount=c.getLong(c.getColumnIndex("cnt"))+0; }
        c.close();

        sql=" update paymentmode set collectioncount=" + String.valueOf(collectcount) + " where id=" + paymentmodeid;
        app.cnn.transaction(sql);

        Log.d(TAG,"sql : " + sql);

        // commitTrans reports failure as error text, and blank text means success.
        String error = app.cnn.commitTrans();

        if(error.trim().equals("")) {
            app.showInformation("Collection Saved.");
        }
        else {
            app.showWarning("Error." + error.trim());
            Toast.makeText(app.getBaseContext(), "Error.", Toast.LENGTH_LONG).show();
            Log.d(TAG,"save.error" + error);
        }

        cmdSave.setEnabled(true);
        // The screen closes after either outcome, returning to the previous screen.
        DailyCollectionAddActivity.super.onBackPressed();

    }



    @Override
    public void onSelectionDataChanged(long id, String name) {
        partyid=id;
        Log.d(TAG, "aaaaaa  partyid " + partyid);
        InputMethodManager mgr = (InputMethodManager) this.getSystemService(getApplicationContext().INPUT_METHOD_SERVICE);
        mgr.hideSoftInputFromWindow(txtParty.getWindowToken(), 0);
        show_receivable_amt();
    }

    /**
     * Loads the payment modes into the parallel arrays and shows a single-choice dialog. Picking
     * an item sets the mode fields and toggles the cheque inputs.
     */
    private void show_paymentmode(){
        List<String> names = new ArrayList<String>();
        List<String> ids = new ArrayList<String>();
        List<String> colalldtls = new ArrayList<String>();
        if(!app.cnn.isOpen())
            app.cnn.open(app.getBaseContext());

        if(!app.cnn.isOpen())
        {
            Log.d(TAG,"Database Not Open");
            cmdSave.setEnabled(true);
            return;
        }

        if(!app.cnn.isOpen())
        {
            Toast.makeText(app.getBaseContext(), "Database Cannot Be Open", Toast.LENGTH_LONG).show();
            Log.d(TAG,"open error" + app.cnn.last_error);
            cmdSave.setEnabled(true);
            return;
        }

        String sql="";

        // A blank codex_pm_list lists every mode. Otherwise its text goes into an IN clause on
        // id_server, e.g. "2,5" becomes in( 2,5 ).
        if(app.codex_pm_list.trim().equals("")) { sql="select * from paymentmode "; }
        else { sql="select * from paymentmode  where  id_server in( "+ app.codex_pm_list.trim() +" )"; }

        Cursor cdr=app.cnn.getResult(sql);
        if (cdr.moveToFirst()){
            do{
                names.add(cdr.getString(cdr.getColumnIndex("paymentmode_name")));
                ids.add(cdr.getString(cdr.getColumnIndex("id")));
                colalldtls.add(cdr.getString(cdr.getColumnIndex("collect_additional_details")));
            } while(cdr.moveToNext());
        }
        cdr.close();

        // toArray fills the presized array and returns it, keeping all three arrays in query
        // order.
        pm_name=new String[names.size()];
        pm_name= names.toArray(pm_name);
        pm_id=new String[ids.size()];
        pm_id= ids.toArray(pm_id);
        pm_collectaddtionaldetails=new String[colalldtls.size()];
        pm_collectaddtionaldetails= colalldtls.toArray(pm_collectaddtionaldetails);

        AlertDialog.Builder choicebox= new AlertDialog.Builder(this);
        // Index 0 is only highlighted at first; no field changes until the user taps an item.
        choicebox.setTitle("Paymentmode")
                .setSingleChoiceItems(pm_name,0,new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) { // in this which is the selected item
                        Log.d(TAG,"Item Pos : " + String.valueOf(which));
                        Log.d(TAG,"pmname  : " + pm_name[which]);
                        Log.d(TAG,"id  : " + pm_id[which]);
                        Log.d(TAG,"collect_additional  : " + pm_collectaddtionaldetails[which]);
                        // which indexes all three arrays, and the stored id string is parsed to a
                        // long.
                        paymentmodeid = Long.parseLong(pm_id[which]);
                        cmdPaymentmode.setText(pm_name[which].toString());
                        collect_additional_details = pm_collectaddtionaldetails[which];
                        // Cheque modes reset the cheque date to today, clear the detail fields,
                        // enable them and move focus to the cheque number.
                        if(   collect_additional_details.trim().equals("Y") ) {
                            Log.d(TAG, "enabled : true");
                            long cheque_date = MyDate.getCurrentDate();
                            chequedot = cheque_date;
                            cmdChequeDOT.setText("Cheque Date : " + MyDate.toFormatedString(cheque_date,"dd.MMM.yy"));
                            txtChequeno.setText("");
                            txtBank.setText("");
                            txtBranch.setText("");
                            txtChequeno.setEnabled(true);
                            cmdChequeDOT.setEnabled(true);
                            txtBank.setEnabled(true);
                            txtBranch.setEnabled(true);
                            txtChequeno.requestFocus();
                        }
                        else {
                            // Other modes clear and disable the cheque inputs and set chequedot to
                            // 0, although the button text still shows today's date.
                            Log.d(TAG, "enabled : false");
                            long cheque_date = MyDate.getCurrentDate();
                            cmdChequeDOT.setText("Cheque Date : " + MyDate.toFormatedString(cheque_date,"dd.MMM.yy"));
                            txtChequeno.setText("");
                            txtBank.setText("");
                            txtBranch.setText("");
                            chequedot = 0;
                            txtChequeno.setEnabled(false);
                            cmdChequeDOT.setEnabled(false);
                            txtBank.setEnabled(false);
                            txtBranch.setEnabled(false);
                            cmdSave.requestFocus();
                        }
                        // Closes the dialog as soon as an item is picked, with no OK button.
                        dialog.dismiss();
                    }
                });
        AlertDialog choiceboxs= choicebox.create();
        choiceboxs.show();

    }

    /**
     * Reads the party's stored receivable figures and shows them as a two-line label.
     */
    private void show_receivable_amt() {
        Log.d(TAG,"show receivable amt");
        if(!app.cnn.isOpen())
            app.cnn.open(app.getBaseContext());

        if(!app.cnn.isOpen())
        {
            Log.d(DailyCollectionAddActivity.TAG,"Database Not Open");
            return;
        }
        String sql="";
        Cursor cdr;
        String amount_details =null;

        Log.d(DailyCollectionAddActivity.TAG,"partyid : " + String.valueOf(partyid));
        // With no party chosen, amount_details stays null and the label shows nothing.
        if(partyid !=0) {
            sql="select receivable_amount,ledger_amount,receivable_updateddot from  party where id=" + partyid;
            cdr=app.cnn.getResult(sql);
            if(cdr.moveToFirst()){
                Log.d(DailyCollectionAddActivity.TAG,"receivable_updateddot : " + cdr.getString(cdr.getColumnIndex("receivable_updateddot")));
                Log.d(DailyCollectionAddActivity.TAG,"receivable amount : " + cdr.getString(cdr.getColumnIndex("receivable_amount")));
                Log.d(DailyCollectionAddActivity.TAG,"ledger amount : " + cdr.getString(cdr.getColumnIndex("ledger_amount")));
                // Column values are shown exactly as stored, e.g. "Rec. ason:" followed by the raw
                // receivable_updateddot, then "R : " and the amount with "/-".
                amount_details="Rec. ason:" + cdr.getString(cdr.getColumnIndex("receivable_updateddot"));
                amount_details=amount_details + "\nR : "  + cdr.getString(cdr.getColumnIndex("receivable_amount"))+ "/-";
            }
            else {
                amount_details="";
            }
            cdr.close();
        }

        Log.d(TAG,"amount_details : " +  amount_details);
        lblTotalAmt.setText(amount_details);

    }
}
