/*
 * Shows how far locally saved orders (itemorder) and collections (partyreceipt) have got in
 * uploading, and lets the user put failed ones back in the queue. onCreateView wires three buttons
 * and calls init_data, which runs count queries through the shared app.cnn connection held on
 * MyApplication and renders the totals as HTML in lblDetails. Refresh reruns init_data. Reset asks
 * for confirmation, then reset_upload_status sets every negative updated_to_server back to 0 and
 * calls init_data again. app is set in onCreate, which the fragment lifecycle runs before
 * onCreateView, so every later use of app.cnn depends on that cast.
 */
package in.melroro.onroute.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import in.melroro.onroute.R;
import in.melroro.onroute.base.DialogDismissListener;
import in.melroro.onroute.base.MyApplication;

public class CodexUploadStatusDialogFragment extends DialogFragment implements View.OnClickListener {

    /**
     * Log tag for the messages written by init_data and reset_upload_status when the database
     * cannot be opened.
     */
    public static String TAG = "codex.status";

    private View view;
    TextView lblDetails;
    Button cmdClose;
    Button cmdReset;
    Button cmdRefresh;

    /**
     * Builds the dialog with an empty argument bundle; nothing in this class reads arguments back.
     */
    public static CodexUploadStatusDialogFragment newInstance(){
        CodexUploadStatusDialogFragment dialog = new CodexUploadStatusDialogFragment();
        Bundle args = new Bundle();
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Public no-argument constructor, which the framework uses to recreate the fragment after a
     * configuration change, so it must stay empty and public.
     */
    public CodexUploadStatusDialogFragment() {

    }

    DialogDismissListener dialogDismissListener = null;
    /**
     * Application object cast in onCreate; its cnn field is the single database connection that
     * every query and update here goes through.
     */
    MyApplication app;

    @Override
    public void onStart() {
        super.onStart();
        // Stretches the dialog to full screen width while keeping its height to the content; this
        // runs in onStart, when the dialog's window exists and is being shown.
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires the host application class to be MyApplication, otherwise this cast throws
        // ClassCastException.
        app = (MyApplication)getActivity().getApplication();
    }

    @Override
    public View onCreateView(LayoutInflater inflator, ViewGroup container, Bundle savedInstanceState) {

        view = inflator.inflate(R.layout.lay_codex_upload_status, container, false);
        // Hides the title bar; requestFeature must run before the window's content is set, which
        // the DialogFragment does only after onCreateView returns, so this call cannot move to
        // onStart.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        cmdClose = (Button)view.findViewById(R.id.cmdClose);
        cmdClose.setOnClickListener(this);
        cmdReset = (Button)view.findViewById(R.id.cmdReset);
        cmdReset.setOnClickListener(this);
        cmdRefresh = (Button)view.findViewById(R.id.cmdRefresh);
        cmdRefresh.setOnClickListener(this);
        lblDetails = (TextView)view.findViewById(R.id.lblDetails);
        // Fills lblDetails straight away, so all view lookups above must happen first or init_data
        // would write to a null label.
        init_data();

        return view;
    }

    public void setDialogDismissListener(DialogDismissListener dialogDismissListener){
        this.dialogDismissListener = dialogDismissListener;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }


    /**
     * Dispatches on the clicked view id; the three checks are separate ifs, but the ids differ, so
     * only one branch runs for each click.
     */
    @Override
    public void onClick(View view) {
        if(view.getId()==R.id.cmdClose){
            dismiss();

        }
        if(view.getId()==R.id.cmdRefresh){
            init_data();

        }
        if(view.getId()==R.id.cmdReset){
            // Reset is guarded by a confirmation AlertDialog on the host activity: only YES calls
            // reset_upload_status, and NO just closes the prompt with no change.
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Confirm");
            builder.setMessage("Clear All Errors And Try ReUpload Them?");
            builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    reset_upload_status();
                }
            });
            builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            AlertDialog alertDialog = builder.create();
            alertDialog.show();

        }
    }

    /**
     * Runs sixteen count(*) queries, eight on orders and eight on collections. Each one reads
     * column cnt from the first row and falls back to 0 when no row comes back. It then builds one
     * HTML string and sets it on lblDetails. It returns early, leaving the label unchanged, if the
     * connection cannot be opened.
     */
    public void init_data(){
        Cursor cur;
        // Every counter starts at 0 and is overwritten by its query result.
        long total_orders = 0;
        long total_orders_receipt = 0;
        long uploaded_orders = 0;
        long uploaded_orders_receipt = 0;
        long changed_orders = 0;
        long existing_orders = 0;
        long db_error_orders = 0;
        long closed_orders = 0;
        long others = 0;
        long changed_orders_receipt = 0;
        long existing_orders_receipt = 0;
        long db_error_orders_receipt = 0;
        long closed_orders_receipt = 0;
        long others_receipt = 0;
        long pending_orders = 0;
        long pending_orders_receipt = 0;


        String s = "";
        // Opens the shared connection only if it is closed; if it is still closed afterwards, the
        // method logs and gives up.
        if(!app.cnn.isOpen()){
            app.cnn.open(getContext());
        }
        if(!app.cnn.isOpen()){
            Log.d(TAG,"Database Not Open");
            return;
        }
        if(!app.cnn.isOpen()){
            Toast.makeText(getContext(),"Database Cannot Be Open",Toast.LENGTH_LONG).show();
            Log.d(TAG,"open error" + app.cnn.last_error);
            return;
        }

        // Counts every itemorder row without joins, so it can exceed the sum of the categories
        // below. Those count only orders whose item and party both have a positive id_server.
        cur = app.cnn.getResult("select count(*) as cnt from itemorder");
        total_orders = cur.moveToFirst() ? cur.getLong(cur.getColumnIndex("cnt")) : 0;
        cur.close();

        // Counts orders marked uploaded (updated_to_server=1); a NULL status never equals 1, so no
        // ifnull is needed here.
        cur = app.cnn.getResult(
                  " select count(*) as cnt "
                + " from  itemorder as o, item as i,party as p "
                + " where  p.id=o.partyid and  i.id=o.itemid and "
                + " ifnull(i.id_server,0)>0 and  ifnull(p.id_server,0)>0 and  o.updated_to_server=1"
        );
        uploaded_orders = cur.moveToFirst() ? cur.getLong(cur.getColumnIndex("cnt")) : 0;
        cur.close();

        // upload error codes: -100 changed on server, -200 already exists, -300 db error, -400 closed
        cur = app.cnn.getResult(
                " select count(*) as cnt "
              + " from  itemorder as o, item as i,party as p "
              + " where  p.id=o.partyid and  i.id=o.itemid and "
              + " ifnull(i.id_server,0)>0 and  ifnull(p.id_server,0)>0 and  ifnull(o.updated_to_server,0)" + "=-100");
        // ifnull turns a NULL status into 0, so orders with no status are counted as pending,
        // never as an error.
        changed_orders = cur.moveToFirst() ? cur.getLong(cur.getColumnIndex("cnt")) : 0;
        cur.close();

        cur = app.cnn.getResult(
                " select count(*) as cnt "
                        + " from  itemorder as o, item as i,party as p "
                        + " where  p.id=o.partyid and  i.id=o.itemid and "
                        + " ifnull(i.id_server,0)>0 and  ifnull(p.id_server,0)>0 and  ifnull(o.updated_to_server,0)=-200");
        existing_orders = cur.moveToFirst() ? cur.getLong(cur.getColumnIndex("cnt")) : 0;
        cur.close();

        cur = app.cnn.getResult(
                " select count(*) as cnt "
                        + " from  itemorder as o, item as i,party as p "
                        + " where  p.id=o.partyid and  i.id=o.itemid and "
                        + " ifnull(i.id_server,0)>0 and  ifnull(p.id_server,0)>0 and  ifnull(o.updated_to_server,0)=-300");
        db_error_orders = cur.moveToFirst() ? cur.getLong(cur.getColumnIndex("cnt")) : 0;
        cur.close();

        cur = app.cnn.getResult(
                " select count(*) as cnt "
                        + " from  itemorder as o, item as i,party as p "
                        + " where  p.id=o.partyid and  i.id=o.itemid and "
                        + " ifnull(i.id_server,0)>0 and  ifnull(p.id_server,0)>0 and  ifnull(o.updated_to_server,0)=-400");
        closed_orders = cur.moveToFirst() ? cur.getLong(cur.getColumnIndex("cnt")) : 0;
        cur.close();

        cur = app.cnn.getResult(
                " select count(*) as cnt "
              + " from  itemorder as o, item as i,party as p "
              + " where  p.id=o.partyid and  i.id=o.itemid and "
              + " ifnull(i.id_server,0)>0 and  ifnull(p.id_server,0)>0 and  ifnull(o.updated_to_server,0) not in(-100,-200,-300,-400)"
                + " and ifnull(o.updated_to_server,0) <0");
        // Catches any other negative status. For example, -500 lands here, while -100 is counted
        // only as changed on the server.
        others = cur.moveToFirst() ? cur.getLong(cur.getColumnIndex("cnt")) : 0;
        cur.close();

        cur = app.cnn.getResult(
                " select count(*) as cnt "
                        + " from  itemorder as o, item as i,party as p "
                        + " where  p.id=o.partyid and  i.id=o.itemid and "
                        + " ifnull(i.id_server,0)>0 and  ifnull(p.id_server,0)>0 and  ifnull(o.updated_to_server,0) =0" );
        // Pending means a status of 0 or NULL. A positive status other than 1, such as 2, falls in
        // no category and shows up only in the total.
        pending_orders = cur.moveToFirst() ? cur.getLong(cur.getColumnIndex("cnt")) : 0;
        cur.close();

        // Collections use the same scheme, but join partyreceipt to paymentmode and party, and
        // need a positive id_server on both.
        cur = app.cnn.getResult("select count(*) as cnt from partyreceipt");
        total_orders_receipt = cur.moveToFirst() ? cur.getLong(cur.getColumnIndex("cnt")) : 0;
        cur.close();
        cur = app.cnn.getResult(
                " select count(*) as cnt "
                        + " from  partyreceipt as t, paymentmode as m,party as p "
                        + " where  p.id=t.partyid and  m.id=t.paymentmodeid and "
                        + " ifnull(m.id_server,0)>0 and  ifnull(p.id_server,0)>0 and  t.updated_to_server=1" );
        uploaded_orders_receipt = cur.moveToFirst() ? cur.getLong(cur.getColumnIndex("cnt")) : 0;
        cur.close();

        cur = app.cnn.getResult(
                " select count(*) as cnt "
                        + " from  partyreceipt as t, paymentmode as m,party as p "
                        + " where  p.id=t.partyid and  m.id=t.paymentmodeid and "
                        + " ifnull(m.id_server,0)>0 and  ifnull(p.id_server,0)>0 and  ifnull(t.updated_to_server,0)=-100");
        changed_orders_receipt = cur.moveToFirst() ? cur.getLong(cur.getColumnIndex("cnt")) : 0;
        cur.close();

        cur = app.cnn.getResult(
                " select count(*) as cnt "
                        + " from  partyreceipt as t, paymentmode as m,party as p "
                        + " where  p.id=t.partyid and  m.id=t.paymentmodeid and "
                        + " ifnull(m.id_server,0)>0 and  ifnull(p.id_server,0)>0 and  ifnull(t.updated_to_server,0)=-200");
        existing_orders_receipt = cur.moveToFirst() ? cur.getLong(cur.getColumnIndex("cnt")) : 0;
        cur.close();

        cur = app.cnn.getResult(
                " select count(*) as cnt "
                        + " from  partyreceipt as t, paymentmode as m,party as p "
                        + " where  p.id=t.partyid and  m.id=t.paymentmodeid and "
                        + " ifnull(m.id_server,0)>0 and  ifnull(p.id_server,0)>0 and  ifnull(t.updated_to_server,0)=-300");
        db_error_orders_receipt = cur.moveToFirst() ? cur.getLong(cur.getColumnIndex("cnt")) : 0;
        cur.close();

        cur = app.cnn.getResult(
                " select count(*) as cnt "
                        + " from  partyreceipt as t, paymentmode as m,party as p "
                        + " where  p.id=t.partyid and  m.id=t.paymentmodeid and "
                        + " ifnull(m.id_server,0)>0 and  ifnull(p.id_server,0)>0 and  ifnull(t.updated_to_server,0)=-400");
        closed_orders_receipt = cur.moveToFirst() ? cur.getLong(cur.getColumnIndex("cnt")) : 0;
        cur.close();

        cur = app.cnn.getResult(
                " select count(*) as cnt "
                        + " from  partyreceipt as t, paymentmode as m,party as p "
                        + " where  p.id=t.partyid and  m.id=t.paymentmodeid and "
                        + " ifnull(m.id_server,0)>0 and  ifnull(p.id_server,0)>0 and  ifnull(t.updated_to_server,0) not in (-100,-200,-300,-400)"
                        + " and ifnull(t.updated_to_server,0) <0");
        others_receipt = cur.moveToFirst() ? cur.getLong(cur.getColumnIndex("cnt")) : 0;
        cur.close();

        cur = app.cnn.getResult(
                " select count(*) as cnt "
                        + " from  partyreceipt as t, paymentmode as m,party as p "
                        + " where  p.id=t.partyid and  m.id=t.paymentmodeid and "
                        + " ifnull(m.id_server,0)>0 and  ifnull(p.id_server,0)>0 and  ifnull(t.updated_to_server,0) =0" );
        pending_orders_receipt = cur.moveToFirst() ? cur.getLong(cur.getColumnIndex("cnt")) : 0;
        cur.close();

        // The total, uploaded and pending lines always appear, while each error line is added only
        // when its count is above 0. For example, closed=0 and existing=3 give just one error
        // line, "Already Exist.3".
        s = "Total Orders: <b>" + String.valueOf(total_orders) + "</b><br>";
        s = s + "Uploaded Orders: <b>" + String.valueOf(uploaded_orders) + "</b><br>";
        s = s + "pending Orders: <b>" + String.valueOf(pending_orders) + "</b><br>";
        if(closed_orders>0) {
            s = s + "pending Orders Error: <b>Closed." + String.valueOf(closed_orders) + "</b><br>";
        }

        if(existing_orders>0) {
            s = s + "pending Orders Error: <b>Already Exist." + String.valueOf(existing_orders) + "</b><br>";
        }

        if(changed_orders>0) {
            s = s + "pending Orders Error: <b>Chg. At Svr." + String.valueOf(changed_orders) + "</b><br>";
        }
        if(db_error_orders>0) {
            s = s + "pending Orders Error: <b>Db Err." + String.valueOf(db_error_orders) + "</b><br>";
        }

        if(others>0) {
            s = s + "pending Orders Error: <b>Others." + String.valueOf(others) + "</b><br>";
        }

        // Two line breaks separate the orders block from the collections block.
        s = s + "<br><br>";
        s = s + "Total collections <b>" + String.valueOf(total_orders_receipt) + "</b><br>";
        s = s + "Uploaded Collections: <b>" + String.valueOf(uploaded_orders_receipt) + "</b><br>";
        s = s + "pending Collections: <b>" + String.valueOf(pending_orders_receipt) + "</b><br>";

        if(closed_orders_receipt>0) {
            s = s + "Pending Col. Error:<b>Closed. " + String.valueOf(closed_orders_receipt) + "</b><br>";
        }
        if(existing_orders_receipt>0) {
            s = s + "Pending Col. Error:<b>Already Exist. " + String.valueOf(existing_orders_receipt) + "</b><br>";
        }
        if(changed_orders_receipt>0) {
            s = s + "Pending Col. Error:<b>Chg. At Svr. " + String.valueOf(changed_orders_receipt) + "</b><br>";
        }
        if(db_error_orders_receipt>0) {
            s = s + "Pending Col. Error:<b>Db Err. " + String.valueOf(db_error_orders_receipt) + "</b><br>";
        }
        if(others_receipt>0) {
            s = s + "Pending Col. Error:<b>Others. " + String.valueOf(others_receipt) + "</b><br>";
        }

        // Below API 24 the one-argument Html.fromHtml is used; from API 24 the overload taking a
        // mode flag is needed, and compact mode separates block elements with single line breaks.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            lblDetails.setText(Html.fromHtml(s));
        } else {
            lblDetails.setText(Html.fromHtml(s, Html.FROM_HTML_MODE_COMPACT));
        }
    }

    /**
     * Uses the same open check as init_data, so a connection that cannot be opened leaves both
     * tables unchanged.
     */
    public void reset_upload_status(){
        if(!app.cnn.isOpen()){
            app.cnn.open(getContext());
        }
        if(!app.cnn.isOpen()){
            Log.d(TAG,"Database Not Open");
            return;
        }
        if(!app.cnn.isOpen()){
            Toast.makeText(getContext(),"Database Cannot Be Open",Toast.LENGTH_LONG).show();
            Log.d(TAG,"open error" + app.cnn.last_error);
            return;
        }

        // Both updates run between beginTrans and commitTrans on the shared connection. Only
        // negative statuses, meaning any error code, are moved to 0 (pending); uploaded rows (1)
        // and NULL rows are untouched. For example, statuses -200, 1 and 0 become 0, 1 and 0.
        app.cnn.beginTrans();
        app.cnn.transaction(
                "update itemorder set updated_to_server=0"
                        + " where updated_to_server<0");
        app.cnn.transaction(
                "update partyreceipt  "
                        +" set updated_to_server=0"
                        + " where updated_to_server<0");

        app.cnn.commitTrans();
        // Recounts at once, so rows that were just reset now show under pending instead of as
        // errors.
        init_data();
        app.showInformation("All transactions will be uploaded again.");
    }
}
