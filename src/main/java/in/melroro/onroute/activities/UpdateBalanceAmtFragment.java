/*
 * Dialog that shows how many party rows still await receivable synchronization and lets the user
 * request a sync. onCreateView inflates the layout, wires three buttons and calls init_data.
 * init_data opens the shared database connection if needed and counts party rows with
 * receivable_sync_status -1, limited to app.codex_route_list when that is non-blank. The
 * Synchronize button only sets the stored flag sync_party_balance to "Y" and recounts; it does not
 * touch the party rows itself.
 */
package in.melroro.onroute.activities;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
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

public class UpdateBalanceAmtFragment extends DialogFragment implements View.OnClickListener
{
    public static String TAG="UBAMT.";
    private  View view;
    DialogDismissListener dialogDismissListener=null;
    TextView lblPending;
    MyApplication app;
    Button cmdUpdate=null;
    Button cmdRefresh=null;
    Button cmdClose=null;

    public UpdateBalanceAmtFragment() {
        // Required empty public constructor
    }
    /**
     * The arguments bundle is empty, so nothing is passed in.
     */
    public static UpdateBalanceAmtFragment newInstance()
    {
        UpdateBalanceAmtFragment fragment = new UpdateBalanceAmtFragment();
        Bundle args = new Bundle();

        fragment.setArguments(args);
        return fragment;
    }
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // init_data needs app, and onCreateView calls it, so app must be set here; onCreate runs
        // before onCreateView.
        app=(MyApplication)getActivity().getApplication();
    }
    @Override
    public void onStart()
    {
        super.onStart();
        // Makes the dialog window full width, with its height fitted to the content.
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        view =inflater.inflate(R.layout.lay_update_balanceamt, container, false);
        // requestFeature has to run before the window shows content, which is why it sits in
        // onCreateView.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        lblPending=(TextView) view.findViewById(R.id.lblPending);
        cmdUpdate=(Button) view.findViewById(R.id.cmdUpdate);
        cmdRefresh=(Button) view.findViewById(R.id.cmdRefresh);
        cmdClose=(Button) view.findViewById(R.id.cmdClose);
        cmdUpdate.setOnClickListener(this);
        cmdRefresh.setOnClickListener(this);
        cmdClose.setOnClickListener(this);
        init_data();
        return view;
    }


    public void setDialogDismissListener(DialogDismissListener dialogDismissListener)
    {
        this.dialogDismissListener=dialogDismissListener;
    }
    @Override
    public void onClick(View v)
    {
        // Refresh reruns the count without changing any data, and Close dismisses the dialog.
        if(v.getId()==R.id.cmdUpdate)
        {
            sysnchronize_recamt();
        }
        else if(v.getId()==R.id.cmdRefresh)
        {
            init_data();
        }
        else if(v.getId()==R.id.cmdClose)
        {
            dismiss();
        }
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
    }

    @Override
    public void onDetach()
    {
        super.onDetach();

    }
    private void init_data()
    {
        // Opens the shared connection on demand. If it is still closed, the method returns before
        // counting and the label keeps its previous text.
        if(!app.cnn.isOpen())
        {
            app.cnn.open(app.getBaseContext());
        }
        if(! app.cnn.isOpen())
        {
            Log.d(TAG, "Database Not Open");
            return;
        }
        if(! app.cnn.isOpen())
        {
            Toast.makeText(app.getBaseContext(),"Database Cannot Be Open", Toast.LENGTH_LONG).show();
            Log.d(TAG, "open error" + app.cnn.last_error);
            return;
        }
        long data_pending_count=0;
        String sql="";
        // A blank route list counts every party. Otherwise the list is placed verbatim inside IN
        // (...), so it must already be a comma-separated list of SQL values.
        if(app.codex_route_list.trim().equals(""))
        {
            sql="select count(*) as pending_count from party where receivable_sync_status=-1 ";
        }
        else
        {
            sql="select count(*) as pending_count from party where receivable_sync_status=-1 " +
                    " and  routeid in (" + app.codex_route_list+")";
        }
        Cursor mCur = app.cnn.getResult(sql);
        // If no row comes back, the count stays 0.
        if (mCur.moveToFirst())
        {
            data_pending_count=mCur.getLong(mCur.getColumnIndex("pending_count"));

        }
        mCur.close();
        lblPending.setText("Pending Synchronization Count: " + String.valueOf(data_pending_count));
        // Any pending rows set the button text to "Waiting...", and a zero count restores
        // "Synchronize". The button is not disabled either way.
        if(data_pending_count>0)
        {
            cmdUpdate.setText("Waiting...");
        }
        else
        {
            cmdUpdate.setText("Synchronize");
        }
    }
    private void sysnchronize_recamt()
    {


        // Acts only while the flag is not yet "Y": it sets the flag, tells the user and recounts.
        // Taps made while the flag is already "Y" do nothing.
        if(!app.getDataString("sync_party_balance").equals("Y")) {
            app.setDataString("sync_party_balance", "Y");
            app.showInformation("Receivables details will be synced soon.");
           init_data();
        }
    }
    private void sysnchronize_recamt_old()
    {
        if(!app.cnn.isOpen())
        {
            app.cnn.open(app.getBaseContext());
        }
        if(! app.cnn.isOpen())
        {
            Log.d(TAG, "Database Not Open");
            return;
        }
        if(! app.cnn.isOpen())
        {
            Toast.makeText(app.getBaseContext(),"Database Cannot Be Open", Toast.LENGTH_LONG).show();
            Log.d(TAG, "open error" + app.cnn.last_error);
            return;
        }
        if(app.codex_route_list.trim().equals(""))
        {
            app.cnn.transaction("update party set receivable_sync_status=-1 ");
        }
        else
        {
            app.cnn.transaction("update party set receivable_sync_status=-1 " +
                    " where  routeid in (" + app.codex_route_list+")");
        }
        String sql="";
        long data_pending_count=0;
        if(app.codex_route_list.trim().equals(""))
        {
            sql="select count(*) as pending_count from party where receivable_sync_status=-1 ";

        }
        else
        {
            sql="select count(*) as pending_count from party where receivable_sync_status=-1 "+
                    " and  routeid in (" + app.codex_route_list+")";
        }
        Cursor mCur = app.cnn.getResult(sql);
        if (mCur.moveToFirst())
        {
            data_pending_count=mCur.getLong(mCur.getColumnIndex("pending_count"));

        }
        lblPending.setText("Pending Synchronization Count : " + String.valueOf(data_pending_count));
        cmdUpdate.setText("Waitig...");
        mCur.close();
    }
}
