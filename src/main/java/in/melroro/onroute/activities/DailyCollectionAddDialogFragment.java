/*
 * Shows a full-width dialog for entering, editing or clearing one receipt row of the local
 * partyreceipt table through the shared MyApplication.cnn connection. newInstance packs the
 * receipt id, party and collected date into the arguments. onCreate reads them, and onCreateView
 * wires the buttons and, for an id above zero, loads the row with fill_data. The payment-mode
 * chooser sets paymentmodeid and collect_additional_details, which save_dailycollection then uses
 * to decide whether cheque number and date are required. Saving validates the fields and writes an
 * insert, update or delete inside one transaction, together with recounted collectioncount values
 * on party and paymentmode, and reloads the row on success.
 */
package in.melroro.onroute.activities;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.text.InputFilter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Toast;

import in.melroro.onroute.R;
import in.melroro.onroute.base.DecimalDigitsInputFilter;
import in.melroro.onroute.base.MyApplication;
import in.melroro.onroute.base.MyDate;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Serves as its own click listener, so one onClick handles all four buttons. The fields below
 * carry the receipt being edited between fill_data, the payment-mode chooser and the save.
 */
public class DailyCollectionAddDialogFragment extends DialogFragment implements View.OnClickListener {
    final private static String TAG="DC.DF.SAVE.";

View view;
    /**
     * 0 means a new receipt and a positive value is an existing partyreceipt id. After a
     * successful insert it is set to the new id, so a later save updates that row instead of
     * inserting again.
     */
    long partyreceiptid=0;
    /**
     * id_server of the loaded row. A new receipt is inserted with 0 here.
     */
    long partyreceiptid_server=0;
    Button cmdChequeDOT=null;
    Button cmdSave=null;
    Button cmdCancel=null;
    EditText txtAmount=null;
    EditText txtChequeno=null;
    EditText txtBank=null;
    EditText txtBranch=null;
    Button cmdPaymentmode=null;
    /**
     * Date values are longs produced by MyDate. 0 counts as missing, and save rejects a collected
     * date of 0.
     */
    long collecteddot=0;
    long partyid=0;
    /**
     * Stays 0 for payment modes that do not collect cheque details. Such modes have it cleared
     * both in the chooser and in save.
     */
    long chequedot=0;
    long paymentmodeid=0;
    /**
     * "Y" makes cheque number and cheque date mandatory in save. Any other value makes save store
     * an empty cheque number and a 0 cheque date.
     */
    String collect_additional_details="N";
    String paymentmode_name="";

    MyApplication app;
    /**
     * Parallel arrays filled by show_paymentmode, where index i of each array describes the same
     * paymentmode row. The chooser's item click reads all three at the picked index.
     */
    String pm_name[];
    String pm_id[];
    String pm_collectaddtionaldetails[];

    /**
     * Built in onCreateView and handed to the date picker that cmdChequeDOT opens.
     */
    private DatePickerDialog.OnDateSetListener listenerChequeDate;

    @Override
    public void onStart() {
        super.onStart();

        // stretch the dialog to the full width
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
    /**
     * Pass receipt id 0 to create a receipt for partyid dated datecollected. A positive id loads
     * that row for editing instead. The values travel in the argument bundle, so they survive the
     * fragment being recreated.
     */
    public static DailyCollectionAddDialogFragment newInstance(long partyreceiptid, long partyid, long datecollected, long datefrom, long dateto ) {
        Bundle args = new Bundle();
        DailyCollectionAddDialogFragment frag = new DailyCollectionAddDialogFragment();
        args.putLong("partyreceiptid",partyreceiptid);
        args.putLong("partyid",partyid);
        args.putLong("collecteddot",datecollected);
        args.putLong("datefrom",datefrom);
        args.putLong("dateto",dateto);


        frag.setArguments(args);
        return frag;
    }
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // pass the dismiss on to the hosting activity
        final FragmentActivity activity = getActivity();
        // Activities that do not implement OnDismissListener get no notice of the dismiss.
        if (activity instanceof DialogInterface.OnDismissListener) {
            ((DialogInterface.OnDismissListener) activity).onDismiss(dialog);
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(TAG,"OnCreate");

        // getArguments() is null unless the fragment was built through newInstance, and these
        // reads would then throw.
        partyreceiptid=getArguments().getLong("partyreceiptid");
        partyid =getArguments().getLong("partyid");

        // For an existing receipt, fill_data later overwrites this with the stored collected date.
        collecteddot=getArguments().getLong("collecteddot");
        Log.d(TAG,"partyreceiptid :" +partyreceiptid);

    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        Log.d(TAG,"onCreateView");

        view=inflater.inflate(R.layout.lay_dailycollection_add_dialog_fragment, container, false);
        // The title feature has to be requested before the dialog gets its content. DialogFragment
        // sets that content only after onCreateView returns.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        app =(MyApplication) getActivity().getApplication();
        cmdSave=(Button)view.findViewById(R.id.cmdSave);
        cmdCancel=(Button)view.findViewById(R.id.cmdCancel);
        cmdPaymentmode=(Button)view.findViewById(R.id.cmdPaymentmode);

        txtAmount=(EditText)view.findViewById(R.id.txtAmount);
        txtChequeno=(EditText)view.findViewById(R.id.txtChequeNo);
        cmdChequeDOT=(Button)view.findViewById(R.id.cmdChequeDOT);
        txtBank=(EditText)view.findViewById(R.id.txtBank);
        txtBranch=(EditText)view.findViewById(R.id.txtBranch);


        // Defaults the cheque date to today. It is shown as a hint, so the button text stays empty
        // until a date is picked or fill_data fills it.
        chequedot=MyDate.getCurrentDate();
        cmdChequeDOT.setHint("Cheque Date : " + MyDate.toFormatedString(chequedot,"dd.MMM.yy"));
        cmdChequeDOT.setOnClickListener(this);
        cmdCancel.setOnClickListener(this);
        cmdSave.setOnClickListener(this);
        cmdPaymentmode.setOnClickListener(this);

        // setFilters replaces any filters the layout put on the field, such as a maximum length.
        txtAmount.setFilters(new InputFilter[] {new DecimalDigitsInputFilter(MyApplication.value_dec_points)});

        listenerChequeDate = new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                Log.d(TAG, " collected date changed...");
                Calendar calendar = Calendar.getInstance();
                // Only year, month and day come from the picker, and the picker and Calendar share
                // the zero-based month. The time-of-day fields keep the current clock time from
                // getInstance.
                calendar.set(year, monthOfYear, dayOfMonth);
                chequedot = MyDate.calenderToLong(calendar);

                cmdChequeDOT.setText("Cheque Date : " + MyDate.toFormatedString(chequedot,"dd.MMM.yy"));

            }
        };
          // Only an existing receipt is loaded. For a new one the fields stay blank and
          // paymentmodeid stays 0 until a mode is picked, which save requires.
          if (partyreceiptid>0)
          {
              fill_data();

          }
          txtAmount.setFocusable(true);

        return  view ;

    }

    @Override
    public void onClick(View view) {

        // Each button id is tested separately. The ids differ, so at most one branch runs per
        // click.
        if (view.getId()==R.id.cmdSave)
        {
            save_dailycollection();
        }
        if (view.getId()==R.id.cmdChequeDOT)
        {
            // The picker opens on the currently held cheque date rather than on today.
            Calendar cal=MyDate.longToCalender(chequedot);
            DatePickerDialog datedialog =new DatePickerDialog(getContext(),listenerChequeDate, cal.get(Calendar.YEAR) ,cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
            datedialog.show();
        }




        if (view.getId()==R.id.cmdCancel)
        {
            dismiss();
        }
        if (view.getId()==R.id.cmdPaymentmode)
        {
            show_paymentmode();
        }
    }




       /**
        * Loads the receipt partyreceiptid into the fields and views. When no row matches, it
        * resets every value to new-receipt defaults but leaves partyreceiptid itself unchanged, so
        * a following save takes the update path and stops at "Party Invalid." because partyid
        * becomes 0.
        */
       private void fill_data()
    {

        // The connection is a static member of MyApplication shared by other code. It is opened on
        // demand here, and the same guard appears in save and in the chooser.
        if(MyApplication.cnn.isOpen()==false)
            MyApplication.cnn.open(app.getBaseContext());
        if(MyApplication.cnn.isOpen()==false) {
            Log.d(TAG, "Database Not Open");
            cmdSave.setEnabled(true);
            return;
        }

        if (MyApplication.cnn.isOpen()==false)
        {
            Toast.makeText(app.getBaseContext(), "Database Cannot Be Open", Toast.LENGTH_LONG).show();
            Log.d(TAG,"open error" + MyApplication.cnn.last_error);

            cmdSave.setEnabled(true);
            return;
        }

        // The where clause joins to paymentmode and party, so a receipt whose paymentmodeid or
        // partyid has no matching row returns nothing and falls into the reset branch.
        String sql="select r.*,m.paymentmode_name,p.party_name ,r.id as partyreceipt_id , m.collect_additional_details from  partyreceipt as r, paymentmode as m, party as p where r.id="+ String.valueOf(partyreceiptid) +" and m.id=r.paymentmodeid and p.id=r.partyid";
        Log.d(TAG, "sql : " + sql);
        Cursor cr = MyApplication.cnn.getResult(sql);

          if (cr.moveToFirst()) {
        partyid = cr.getLong(cr.getColumnIndex("partyid"));
        // The amount is shown through String.valueOf(double), so a stored 150 appears as "150.0".
        txtAmount.setText(String.valueOf(cr.getDouble(cr.getColumnIndex("amount"))));
        paymentmodeid =cr.getLong(cr.getColumnIndex("paymentmodeid"));
        paymentmode_name =  cr.getString(cr.getColumnIndex("paymentmode_name"));
        cmdPaymentmode.setText(paymentmode_name);
        txtChequeno.setText( cr.getString(cr.getColumnIndex("chequeno")) );

        txtBank.setText(cr.getString(cr.getColumnIndex("bank")));
        txtBranch.setText( cr.getString(cr.getColumnIndex("branch")) );


        collecteddot = cr.getLong(cr.getColumnIndex("collecteddot"));
        chequedot =  cr.getLong(cr.getColumnIndex("chequedot"));
        cmdChequeDOT.setText("Cheque Date : " + MyDate.toFormatedString(chequedot,"dd.MMM.yy"));
        partyreceiptid_server = cr.getLong(cr.getColumnIndex("id_server"));
        // Taken from the joined paymentmode row, so the cheque rules in save follow the stored
        // mode without the chooser being opened.
        collect_additional_details = cr.getString(cr.getColumnIndex("collect_additional_details"));
        Log.d(TAG, "fill :  collect_additional_details : " +  collect_additional_details);

        }
        else
        {
            partyid = 0;
            txtAmount.setText("");
            paymentmodeid =0;
            paymentmode_name = "";
            txtChequeno.setText( "" );
            txtBank.setText("");
            txtBranch.setText( "" );


            collecteddot = 0;
            chequedot =  0;
            long currentdate =  MyDate.getCurrentDate();
            // Today's date is only displayed. chequedot stays 0, so a cheque-mode save would still
            // fail the cheque date check until a date is picked.
            cmdChequeDOT.setText("Cheque Date : " + MyDate.toFormatedString(currentdate,"dd.MMM.yy"));
            partyreceiptid_server = 0;
            collect_additional_details = "N";
        }
        cr.close();
    }

    /**
     * Validates first, and each failed check re-enables Save and returns before anything is
     * written. The method then assigns the update counter and, for a new receipt, checks for
     * duplicates and takes the next id. Only after that does it write everything in one
     * transaction.
     */
    private void save_dailycollection()

    {

        double amount=0;
        Cursor cr;



        Log.d(TAG, "collectdot : " + collecteddot);
        Log.d(TAG, "Partyid : " + partyid);
        Log.d(TAG, "Cheque No : " + txtChequeno.getText());
        Log.d(TAG, "Bank : " + txtBank.getText());
        Log.d(TAG, "Branch : " + txtBranch.getText());

        // Disabling Save blocks a second tap while this runs. Every return path below, and the
        // normal end, enables it again.
        cmdSave.setEnabled(false);

        if(MyApplication.cnn.isOpen()==false)
            MyApplication.cnn.open(app.getBaseContext());
        if(MyApplication.cnn.isOpen()==false) {
            Log.d(TAG, "Database Not Open");
            cmdSave.setEnabled(true);
            return;
        }

        if (MyApplication.cnn.isOpen()==false)
        {
            Toast.makeText(app.getBaseContext(), "Database Cannot Be Open", Toast.LENGTH_LONG).show();
            Log.d(TAG,"open error" + MyApplication.cnn.last_error);

            cmdSave.setEnabled(true);
            return;
        }
        // partyid is 0 when the caller passed 0, or when fill_data found no row.
        if (partyid==0)
        {
            app.showWarning("Party Invalid.");
            cmdSave.setEnabled(true);
            return;
        }

        if (collecteddot==0)
        {
            app.showWarning("Collected Date Invalid.");
            cmdSave.setEnabled(true);
            return;
        }


        try
        {
            // An empty or unparsable amount leaves the amount at 0. For a new receipt that is
            // rejected, and for an existing receipt it turns the save into a delete.
            amount=Double.parseDouble(txtAmount.getText().toString());
        }
        catch (Exception ex)
        {

        }

        // Stays 0 for an update and becomes 1 below for an insert. The value 2 marks an existing
        // receipt cleared to amount 0, but the write step chooses the delete by testing amount ==
        // 0 itself.
        int insfalg=0;

        Log.d(TAG, "collect_additional_details : " + collect_additional_details);
        Log.d(TAG, "ChequeNo : " + txtChequeno.getText().toString());
        Log.d(TAG, "bank : " + txtBank.getText().toString());
        Log.d(TAG, "branch : " + txtBranch.getText().toString());

        Log.d(TAG, "Length : " + txtChequeno.getText().toString().length());
        String tempchequeno=txtChequeno.getText().toString() ;
        String tempbank=txtBank.getText().toString();
        String tempbranch=txtBranch.getText().toString();

        if (this.partyreceiptid==0)
        {

            if (amount==0)
            {
                app.showWarning("Amount Invalid");
                cmdSave.setEnabled(true);
                return;
            }
            if ( this.paymentmodeid==0)
            {
                app.showWarning("Paymentmode Invalid");
                cmdSave.setEnabled(true);
                return;
            }
            // For example, with a cheque mode, an empty or all-space cheque number stops the save.
            // A picked mode always leaves chequedot at today, so the date check only fails after a
            // reset to 0.
            if (collect_additional_details.equals("Y"))
            {
                if( tempchequeno.trim().equals("") )
                {
                    app.showWarning("Cheque No. Invalid.");
                    cmdSave.setEnabled(true);
                    return;
                }
                if (chequedot==0)
                {
                    app.showWarning("Cheque Date Invalid.");
                    cmdSave.setEnabled(true);
                    return;
                }

            }
            else
            {
                // Non-cheque modes store cheque date 0 and an empty cheque number. Bank and branch
                // are still saved as typed.
                this.chequedot=0;
                tempchequeno="";
            }


        }
        else
        {

            // An existing receipt with amount 0 skips the mode and cheque checks, because the row
            // is about to be deleted.
            if (amount==0)
            {
                insfalg=2;

            }
            else
            {
                if ( this.paymentmodeid==0)
                {
                    app.showWarning("Paymentmode Invalid");
                    cmdSave.setEnabled(true);
                    return;
                }

                if (collect_additional_details.equals("Y"))
                {

                    if( tempchequeno.trim().equals("") )
                    {
                        app.showWarning("Cheque No. Invalid.");
                        cmdSave.setEnabled(true);
                        return;
                    }
                    if (chequedot==0)
                    {
                        app.showWarning("Cheque Date Invalid.");
                        cmdSave.setEnabled(true);
                        return;
                    }
                }
                else
                {   this.chequedot=0;
                    tempchequeno="";
                }


            }

        }
        Log.d(TAG, "Cheque No : " + tempchequeno);
        Log.d(TAG, "amount : " + amount  );
        Log.d(TAG, "partyreceiptid : " + this.partyreceiptid);



        // The counter is one above the highest update_count_local in the whole table, so each save
        // gets a higher value than any earlier one. For example, a maximum of 7 gives 8, and an
        // empty table gives 0 + 1 = 1.
        cr=MyApplication.cnn.getResult("select ifnull(max(update_count_local),0) as update_count_local from partyreceipt ");
        long update_cnt=0;
        if (cr.moveToFirst())
        {
            update_cnt=cr.getLong(cr.getColumnIndex("update_count_local"))+1;
        }
        else
        {
            update_cnt++;

        }
        cr.close();
        // a new receipt id stays local until the save has succeeded
        long partyreceiptid=this.partyreceiptid;
        if (partyreceiptid==0)

        {
            // Rejects a new receipt matching an existing non-zero one on party, collected date,
            // mode and trimmed cheque number. Because non-cheque modes store an empty cheque
            // number, a second cash-style receipt for the same party on the same day is refused.
            // Single quotes are doubled to keep the SQL literal intact.
            String sql="select count(*) as cnt from partyreceipt where partyid="+ String.valueOf(partyid)+" and collecteddot="+ String.valueOf(collecteddot)+" and paymentmodeid="+String.valueOf(paymentmodeid) +" and amount<>0"+" and id<>0"+" and chequeno= '" + tempchequeno.trim().replace("'","''") +"'";
            Log.d(TAG, sql);
            cr=MyApplication.cnn.getResult(sql);

            if (cr.moveToFirst()) {     if (cr.getLong(cr.getColumnIndex("cnt"))>0)

            {
                cr.close();
                app.showWarning("Trasaction Already Exist.");
                cmdSave.setEnabled(true);
                return;
            }}
            cr.close();
            partyreceiptid=0;
            insfalg=1;

            // The new id is one above the current maximum, so it is 1 on an empty table. It is
            // read before the transaction begins.
            sql="select ifnull(max(id),0) as receipt_id from partyreceipt ";
            cr=MyApplication.cnn.getResult(sql);


            if (cr.moveToFirst())
            {
                partyreceiptid=cr.getLong(cr.getColumnIndex("receipt_id"))+1;
            }
            else
            {
                partyreceiptid++;
            }
            cr.close();
            this.partyreceiptid_server=0;

        }

       // The receipt write and both collectioncount updates below commit or fail together at
       // commitTrans.
       MyApplication.cnn.beginTrans();
       if (insfalg==1)
       {
           // New rows start with updated_to_server and update_count_server at 0. The amount is
           // written through String.valueOf(double), for example 150.0.
           String sql="insert into partyreceipt(id,partyid,collecteddot,amount,paymentmodeid,chequeno,chequedot,update_count_local,id_server,updated_to_server,update_count_server,bank,branch) values(" + String.valueOf(partyreceiptid) + "," + String.valueOf(this.partyid) + ", " +String.valueOf(this.collecteddot) + "," + String.valueOf(amount) + "," + String.valueOf(this.paymentmodeid) + "," + "'"+  tempchequeno.replace("'","''") +  "',"+ String.valueOf(this.chequedot)+"," +String.valueOf(update_cnt) +","+String.valueOf(this.partyreceiptid_server) +",0,0,'" + tempbank.replace("'","''") +  "','"+ tempbranch.replace("'","''") +  "' )" ;

                 Log.d(TAG,sql);

           MyApplication.cnn.transaction(sql);
       }
       else{
           if (amount==0)
           {
               String sql="delete from  partyreceipt  where id=" + String.valueOf(partyreceiptid);

               Log.d(TAG,sql);
               MyApplication.cnn.transaction(sql);
           }
           else
           {
               // An update sets updated_to_server back to 0 and stores the new local counter.
               // id_server is left as it was.
               String sql="update partyreceipt set " +
                       "partyid=" + String.valueOf(this.partyid) +",collecteddot=" + String.valueOf(this.collecteddot) + "," +
                       "amount="+ String.valueOf(amount)+"," +
                       "paymentmodeid="+ String.valueOf(this.paymentmodeid)+"," +
                       "chequeno='" + tempchequeno.replace("'","''") +  "'," +
                       "chequedot="+ String.valueOf(this.chequedot)+"," +
                       "update_count_local=" + String.valueOf(update_cnt) +"," +
                       "updated_to_server=0 " + ",bank='"+tempbank.replace("'","''")+"',branch='"+tempbranch.replace("'","''")+"' " +
                       " where id=" + String.valueOf(partyreceiptid) ;
               Log.d(TAG,sql);

               MyApplication.cnn.transaction(sql);
           }


       }

        // collectioncount is recomputed as a full count of the party's receipts rather than
        // incremented, so inserts and deletes both end with the current total.
        cr=MyApplication.cnn.getResult("select count(*) as cnt from partyreceipt where partyid= " + partyid )   ;
        long cnt=0;
        if (cr.moveToFirst())
        {
            cnt=0;
            cnt=cnt+cr.getLong(cr.getColumnIndex("cnt"));
        }
        cr.close();
        String sql=" update party set collectioncount="+ String.valueOf(cnt) + " where id=" + partyid;
        MyApplication.cnn.transaction(sql);
        Log.d(TAG, "sql : "+sql);

        // Only the currently selected payment mode is recounted.
        cr=MyApplication.cnn.getResult("select count(*) as cnt from partyreceipt where paymentmodeid= " + paymentmodeid )   ;
        cnt=0;
        if (cr.moveToFirst())
        {
            cnt=0;
            cnt=cnt+cr.getLong(cr.getColumnIndex("cnt"));
        }
        cr.close();
         sql=" update paymentmode set collectioncount="+ String.valueOf(cnt) + " where id=" + paymentmodeid;
        MyApplication.cnn.transaction(sql);
        Log.d(TAG, "sql : "+sql);



        // commitTrans reports failure as a non-blank message, and success as an empty one.
        String errmsg= MyApplication.cnn.commitTrans();

        if (errmsg.trim().equals(""))
        { if (amount==0) {   app.showInformation("Collection Deleted.");}
            else
        {app.showInformation("Collection Saved.");
            // Adopting the saved id and reloading means the dialog now edits the stored row, so a
            // second Save updates it instead of inserting a duplicate.
            this.partyreceiptid=partyreceiptid;
            fill_data();
        }

        } else
        {    app.showWarning("Error." + errmsg.trim());
            Toast.makeText(app.getBaseContext(), "Error.", Toast.LENGTH_LONG).show();
            Log.d(TAG, "save.error" + errmsg);
        }


        cmdSave.setEnabled(true);

    }

    /**
     * Builds the payment-mode list from the paymentmode table and shows it as a single-choice
     * dialog. Picking a mode sets paymentmodeid, collect_additional_details and the state of the
     * cheque fields.
     */
    private void show_paymentmode(){
        String sql;
        Cursor cr;

        final List<String> spm_name=new ArrayList<String>();
        final List<String> spm_id=new ArrayList<String>();
        final List<String> scollectadditionaldetails=new ArrayList<String>();

        if(MyApplication.cnn.isOpen()==false)
            MyApplication.cnn.open(app.getBaseContext());
        if(MyApplication.cnn.isOpen()==false) {
            Log.d(TAG, "Database Not Open");
            cmdSave.setEnabled(true);
            return;
        }

        if (MyApplication.cnn.isOpen()==false)
        {
            Toast.makeText(app.getBaseContext(), "Database Cannot Be Open", Toast.LENGTH_LONG).show();
            Log.d(TAG,"open error" + MyApplication.cnn.last_error);

            cmdSave.setEnabled(true);
            return;
        }

        // A non-blank MyApplication.codex_pm_list is pasted inside IN (...) on id_server, so it
        // must already be a valid SQL value list.
        if (MyApplication.codex_pm_list.trim().equals(""))
            sql="select * from paymentmode ";
        else
            sql="select * from paymentmode  where  id_server in( " + MyApplication.codex_pm_list.trim() +" )";

        cr=MyApplication.cnn.getResult(sql);

        if (cr.moveToFirst())

        {
            do
            {
                spm_name.add( cr.getString(cr.getColumnIndex("paymentmode_name")));
                spm_id.add(cr.getString(cr.getColumnIndex("id")));
                scollectadditionaldetails.add(cr.getString(cr.getColumnIndex("collect_additional_details")));

            }while (cr.moveToNext());

        }
        cr.close();

        pm_name = new String[spm_name.size()];
        pm_name = spm_name.toArray(pm_name);

        pm_id = new String[spm_id.size()];
        pm_id = spm_id.toArray(pm_id);

        pm_collectaddtionaldetails=new String[scollectadditionaldetails.size()];
        pm_collectaddtionaldetails=scollectadditionaldetails.toArray(pm_collectaddtionaldetails);

        // Preselects the entry whose trimmed name equals the current mode name, and a later match
        // wins over an earlier one. A blank name or no match leaves the first entry selected.
        int isel=0;
        if (paymentmode_name.trim().equals(""))
        {

        }
        else
        {
            for(int ix=0;ix<pm_name.length;ix++)
            {
                if (pm_name[ix].trim().equals(paymentmode_name))
                    isel=ix;
            }
        }

        final AlertDialog.Builder builder= new AlertDialog.Builder(getActivity());
        builder.setTitle("Paymentmode");


        // A tap applies the choice at once and closes the list, so there is no separate OK button.
        builder.setSingleChoiceItems(pm_name, isel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {

                Log.d(TAG, "Item Pos : " + String.valueOf(item));
                Log.d(TAG, "pmname  : " + pm_name[item]);
                Log.d(TAG, "id  : " + pm_id[item]);
                Log.d(TAG, "collect_additional  : " +pm_collectaddtionaldetails[item] );


                // Ids were read as strings, so they are parsed back to long here.
                paymentmodeid=Long.parseLong(pm_id[item]);
                cmdPaymentmode.setText(pm_name[item].toString() );
                collect_additional_details =  pm_collectaddtionaldetails[item];

                // A cheque mode resets the cheque date to today, clears and enables the cheque
                // fields, and moves focus to the cheque number. Any other mode clears and disables
                // them with chequedot at 0, matching what save stores for such modes.
                if (collect_additional_details.trim().equals("Y"))
                { Log.d(TAG, "enabled : true");

                    long tempdate=MyDate.getCurrentDate();
                    chequedot=tempdate;
                    cmdChequeDOT.setText("Cheque Date : " + MyDate.toFormatedString(tempdate,"dd.MMM.yy"));
                    txtChequeno.setText( "" );
                    txtBranch.setText("");
                    txtBank.setText("");

                txtChequeno.setEnabled(true);
                cmdChequeDOT.setEnabled(true);
                txtBranch.setEnabled(true);
                txtBank.setEnabled(true);
                txtChequeno.requestFocus();

                }else
                { Log.d(TAG, "enabled : false");
                    long tempdate=MyDate.getCurrentDate();
                    cmdChequeDOT.setText("Cheque Date : " + MyDate.toFormatedString(tempdate,"dd.MMM.yy"));
                    txtChequeno.setText("");
                    txtBranch.setText("");
                    txtBank.setText("");
                    chequedot=0;
                    txtChequeno.setEnabled(false);
                    cmdChequeDOT.setEnabled(false);
                    txtBranch.setEnabled(false);
                    txtBank.setEnabled(false);
                    cmdSave.requestFocus();



                }


                dialog.dismiss();
            }
        });


        AlertDialog d=builder.create();
        d.show();

    }

}
