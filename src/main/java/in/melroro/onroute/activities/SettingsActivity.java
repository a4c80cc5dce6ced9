/*
 * Settings screen that shows connection status, edits the quantity and value decimal places,
 * checks a remote version number, downloads and installs a newer package, and opens the
 * connection, deletion, backup and database-import screens. onCreate fills labels from fields on
 * the shared MyApplication object, and onClick dispatches on view id. The update runs as a chain:
 * check_for_update sends a POST through DataVehicle, and datavehicle_result compares the reply
 * with the installed version code. On confirmation, update_to_new_version queues a DownloadManager
 * request whose completion broadcast reaches app_received, which starts the package installer.
 * downloadReference, downloadManager and downloadReceiver carry state between these steps.
 */
package in.melroro.onroute.activities;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.InputFilter;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import in.melroro.onroute.R;
import in.melroro.onroute.base.DataVehicle;
import in.melroro.onroute.base.DataVehicleParameters;
import in.melroro.onroute.base.DecimalDigitsInputFilter;
import in.melroro.onroute.base.DialogDismissListener;
import in.melroro.onroute.base.MyApplication;

/**
 * onCreate sets this activity as click listener only on the two decimal save buttons; the other
 * ids tested in onClick reach it only if the layout or other code routes those clicks here.
 */
public class SettingsActivity extends AppCompatActivity implements View.OnClickListener,DialogDismissListener,
        DataVehicle.ResultListerner
{
    private static final String TAG="#SET.";

    MyApplication app;
    TextView lblCodexConnectivityTitle;
    TextView lblCodexConnectivityDescription;
    TextView lbldecqty1;
    LinearLayout layDecPointForQty2;
    LinearLayout layDecPointForQty1;
    Button cmddecqty;
    EditText txtdecqty;

    TextView lbldecamount1;
    LinearLayout layDecPointForAmount2;
    LinearLayout layDecPointForAmount1;
    Button cmddecamount;
    EditText txtdecamount;
    TextView lblUpdate1;
    TextView lblUpdate2;
    /**
     * Holds the id that enqueue returns; app_received matches a broadcast's download id against
     * it, so other finished downloads are ignored. It stays 0 until a download is queued.
     */
    long  downloadReference=0;
    /**
     * Set only once a download has been queued; app_received gives up with a warning while it is
     * null.
     */
    DownloadManager downloadManager=null;
    /**
     * One receiver per update attempt; it is kept so a later attempt can unregister the earlier
     * one, and so app_received can drop it once its download matches.
     */
    BroadcastReceiver downloadReceiver =null;

    LinearLayout layImportDb;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lay_settings);

        app=(MyApplication) getApplication();

        lblCodexConnectivityTitle = (TextView) findViewById(R.id.lblCodexConnectivityTitle);
        lblCodexConnectivityDescription=(TextView) findViewById(R.id.lblCodexConnectivityDescription);

        // Only the exact value "Y" selects the connected text; any other value, empty included,
        // shows the disconnected text.
        if(app.is_codex_client.equals("Y"))
        {
            lblCodexConnectivityTitle.setText("Connected To Codex.");
            lblCodexConnectivityDescription.setText("Act as client for codexERP.");
        }
        else
        {
            lblCodexConnectivityTitle.setText("Not Connected To Codex.");
            lblCodexConnectivityDescription.setText("This can act as codex client if connnected to CodexERP.");
        }
        //defining objects for quantity decimal points
        lbldecqty1=(TextView)findViewById(R.id.lbldecqty1);
        layDecPointForQty2=(LinearLayout) findViewById(R.id.layDecPointForQty2);
        layDecPointForQty1=(LinearLayout)findViewById(R.id.layDecPointForQty);
        cmddecqty=(Button) findViewById(R.id.cmddecqty);
        txtdecqty=(EditText) findViewById(R.id.txtdecqty);
        cmddecqty.setOnClickListener(this);
        txtdecqty.setText(String.valueOf(app.qty_dec_points));
        lbldecqty1.setText("Qty. Dec. Points:"+String.valueOf(app.qty_dec_points));
        // Each decimal setting has two rows: the layDecPointFor... row shows the current value and
        // the ...2 row holds the editor. The screen opens with the editor hidden.
        layDecPointForQty2.setVisibility(View.GONE);
        layDecPointForQty1.setVisibility(View.VISIBLE);

        // The save handler in onClick clamps to 0..5 whatever this filter lets through, so the
        // range does not rest on the filter.
        txtdecqty.setFilters(new InputFilter[] {  new DecimalDigitsInputFilter(0) });

        //defining objects for amount decimal points
        lbldecamount1=(TextView)findViewById(R.id.lbldecamount1);
        layDecPointForAmount2=(LinearLayout) findViewById(R.id.layDecPointForAmount2);
        layDecPointForAmount1=(LinearLayout)findViewById(R.id.layDecPointForAmount);
        layImportDb=(LinearLayout)findViewById(R.id.layImportDb);
        cmddecamount=(Button) findViewById(R.id.cmddecamount);
        txtdecamount=(EditText) findViewById(R.id.txtdecamount);
        cmddecamount.setOnClickListener(this);
        txtdecamount.setText(String.valueOf(app.value_dec_points));
        lbldecamount1.setText("Value. Dec. Points:"+String.valueOf(app.value_dec_points));
        layDecPointForAmount2.setVisibility(View.GONE);
        layDecPointForAmount1.setVisibility(View.VISIBLE);
        txtdecamount.setFilters(new InputFilter[] {  new DecimalDigitsInputFilter(0) });

        lblUpdate1=(TextView)findViewById(R.id.lblUpdate1);
        lblUpdate2=(TextView)findViewById(R.id.lblUpdate2);
        lblUpdate1.setText("Check For Updates");
        // Shows the installed version code, with the version name on a second line in brackets.
        lblUpdate2.setText(new StringBuilder()
                .append("Currrent Version:")
                .append(app.getVersionCode(getBaseContext()))
                .append("\n(").append(app.getVersionName(getBaseContext()))
                .append(")")
                .toString());

        // The up arrow enabled here is handled by onOptionsItemSelected, which treats every menu
        // item as back.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // No item id is checked, so any menu item closes the screen.
        onBackPressed();
        return true;
    }

    /**
     * Receives the reply to the get_version request from check_for_update. A non-blank
     * errormessage means failure: it is logged and shown, and no dialog appears. Otherwise
     * jsonresult should be a bare integer version code.
     */
    @Override
    public void datavehicle_result(String vehicleName, String jsonresult, String errormessage)
    {
        // The answer comes after the request; a screen closed meanwhile shows nothing.
        if(isFinishing())
            return;

        lblUpdate1.setText("Check For Updates");

        if(!errormessage.trim().equals(""))
        {
            Log.d(TAG, errormessage);
            // If showWarning throws, the exception is swallowed, so the label reset above still
            // stands and the method returns normally.
            try {
                app.showWarning("Error occured:" + errormessage);
            }
            catch(Exception er )
            {

            }

            return;
        }
        // A reply that does not parse leaves version at 0, which is not greater than a valid
        // installed code, so it ends in the "no new version" dialog. Example: reply "12" with
        // installed code 11 offers the update; "11" or "abc" does not.
        long version=0;
        try
        {
            version= Long.parseLong(jsonresult);
        }
        catch(Exception er)
        { }
        Log.d(TAG, "Version......." + jsonresult);
        if(version>app.getVersionCode(getBaseContext()))
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Confirm");
            builder.setMessage("New version exist for this app.\nDo you want to update.");

            builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                    // Closes the dialog first, then starts the download chain, which reports
                    // progress on lblUpdate1.
                    update_to_new_version();
                }
            });

            builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Do nothing
                    dialog.dismiss();
                }
            });

            AlertDialog alert = builder.create();
            alert.show();
        }
        else
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Version Info");
            builder.setMessage("No new version exist for this app.");

            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which)
                 {
                     dialog.dismiss();

                }
            });

            AlertDialog alert = builder.create();
            alert.show();
        }
    }
    /**
     * Picks the package address by build flavor ("chilli" has its own file), registers a fresh
     * completion receiver, and queues a download limited to Wi-Fi with no roaming. If any step
     * throws, the label shows an error and the address is opened with ACTION_VIEW so another app
     * can fetch it. If that also fails, the label goes back to its idle text.
     */
    public void update_to_new_version()
    {
        String url="";
        if(app.getFlavor_AllLowercase().equals("chilli"))
        {
            url = "https://updates.example/codex/app/onroute/onroute_chilli.apk";
        }
        else
        {
            url = "https://updates.example/codex/app/onroute/onroute.apk";
        }
        lblUpdate1.setText("Updating .");
        try
        {
            lblUpdate1.setText("Updating..");
            // Removes the receiver left by an earlier attempt, so only one listens and the field
            // can be overwritten.
            if(downloadReceiver!=null)
                unregisterReceiver(downloadReceiver);
            downloadReceiver=new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    lblUpdate1.setText("Downloaded ...");
                    Toast.makeText(getBaseContext(), "New version downloaded....",
                            Toast.LENGTH_SHORT).show();
                    app_received(context, intent);
                }
            };
            // Registered before enqueue, so the receiver is in place before the download can
            // finish.
            registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
            downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            Uri Download_Uri = Uri.parse(url);
            DownloadManager.Request request = new DownloadManager.Request(Download_Uri);
            //Restrict the types of networks over which this download may proceed.
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
            //Set whether this download may proceed over a roaming connection.
            request.setAllowedOverRoaming(false);
            request.setTitle("Codex Onroute App.");
            // Both flavors save to the same file name in the app-specific external Downloads
            // directory.
            request.setDestinationInExternalFilesDir(getBaseContext(), Environment.DIRECTORY_DOWNLOADS, "onroute.apk");
            // The returned id is what app_received compares against EXTRA_DOWNLOAD_ID.
            downloadReference = downloadManager.enqueue(request);
            lblUpdate1.setText("Updating...");

        }
        catch(Exception e)
        {
            lblUpdate1.setText("Download err.");
            app.showWarning("Download manager error.Update Manually From Downloads." + e.toString(),Toast.LENGTH_LONG);
            // fall back to opening the download link in a browser
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
            catch(Exception ed)
            {
                app.showWarning("Dowload error:" + ed.toString());
                lblUpdate1.setText("Check For Updates.");
            }
        }
    }
    /**
     * Called by the completion receiver for each finished download broadcast. Only the download
     * whose id equals downloadReference goes on; others just set the label to "Ref invalid". On a
     * match it unregisters and clears the receiver, then asks DownloadManager for the file's URI
     * and opens it with the package-archive MIME type, so the system installer handles it.
     */
    public void app_received(Context context,Intent intent)
    {
        if(downloadManager==null)
        {
            app.showWarning("Dowload error:Download manager null");
            return;
        }
        lblUpdate1.setText("Init app intallation....");
        // -1 is the fallback when the broadcast carries no id.
        long referenceId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
        if(downloadReference == referenceId)
        {
            // This download is done with, so its receiver goes.
            unregisterReceiver(downloadReceiver);
            downloadReceiver=null;
            lblUpdate1.setText("Installing app....");
            Log.v(TAG, "Downloading of the new app version complete");
            Intent installIntent = new Intent(Intent.ACTION_VIEW);
            installIntent.setDataAndType(downloadManager.getUriForDownloadedFile(downloadReference),"application/vnd.android.package-archive");
            // FLAG_ACTIVITY_NEW_TASK starts the installer in its own task.
            installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // getUriForDownloadedFile returns null when the download did not complete
            // successfully, so a null data URI is reported as a failed download.
            if(installIntent.getData()==null)
            {
                lblUpdate1.setText("Download err.");
                app.showWarning("Dowload error:Download failed.");
                return;
            }
            intent.setClassName("com.android.packageinstaller", "com.android.packageinstaller.PackageInstallerActivity");
            startActivity(installIntent);
        }
        else
        {
            lblUpdate1.setText("Ref invalid");
        }
    }
    /**
     * Starts the version check by sending a POST with no parameters under the vehicle name
     * "get_version", with this activity as listener. The reply goes to datavehicle_result, which
     * replaces "please wait..." on the label.
     */
    public void check_for_update()
    {
        lblUpdate1.setText("please wait...");
        String url="http://updates.example/codex/app/onroute/version.php";

            DataVehicle datavehicle=new DataVehicle();
            datavehicle.setResultListerner(this);
            DataVehicleParameters vehiclepara=new DataVehicleParameters();
            vehiclepara.setUrl(url );


            vehiclepara.connectionType="POST";
            datavehicle.setVehicleName("get_version");
            datavehicle.sendRequest(vehiclepara);
    }

    /**
     * Separate ifs test distinct ids, so at most one branch runs. Tapping a decimal row swaps in
     * its editor, and the matching button saves the value and swaps back.
     */
    @Override
    public void onClick(final View view)
    {
        if(view.getId()==R.id.layUpdate)
        {
            check_for_update();
        }
        if(view.getId()==R.id.layDecPointForQty)
        {
            layDecPointForQty2.setVisibility(View.VISIBLE);
            layDecPointForQty1.setVisibility(View.GONE);
            txtdecqty.requestFocus();
        }
        if(view.getId()==R.id.cmddecqty)
        {

            try
            {
                Log.d("XXx",txtdecqty.getText().toString());
                // Empty or non-numeric input throws here and skips the save. The code after the
                // catch still redisplays the stored value, so the editor reverts.
                long rec_qty_dec_points=Long.parseLong(txtdecqty.getText().toString().trim());
                Log.d("XXx","--");
                // Keeps the value within 0..5: 9 is saved as 5, -2 as 0.
                if(rec_qty_dec_points<0)
                    rec_qty_dec_points=0;
                if(rec_qty_dec_points>5)
                    rec_qty_dec_points=5;
                app.setDataLong("qty_dec_points",rec_qty_dec_points);
                app.showInformation("Qty. Dec. Points updated to "+String.valueOf(rec_qty_dec_points));
            }
            catch(Exception er)
            { er.printStackTrace();
            }
            // The label and editor then read app.qty_dec_points after init_data(), so they show
            // what that call leaves there, not the number just parsed.
            app.init_data();
            txtdecqty.setText(String.valueOf(app.qty_dec_points));
            lbldecqty1.setText("Qty. Dec. Points:"+String.valueOf(app.qty_dec_points));
            layDecPointForQty2.setVisibility(View.GONE);
            layDecPointForQty1.setVisibility(View.VISIBLE);
        }
        if(view.getId()==R.id.layDecPointForAmount)
        {
            layDecPointForAmount2.setVisibility(View.VISIBLE);
            layDecPointForAmount1.setVisibility(View.GONE);
            txtdecamount.requestFocus();
        }
        if(view.getId()==R.id.cmddecamount)
        {

            try
            {
                Log.d("XXx",txtdecamount.getText().toString());
                // The same 0..5 clamp as the quantity branch, written with min and max: 7 becomes
                // 5, and -3 becomes 0.
                long rec_value_dec_points=Math.max(0,Math.min(5,Long.parseLong(txtdecamount.getText().toString().trim())));
                app.setDataLong("value_dec_points",rec_value_dec_points);
                app.showInformation("Value. Dec. Points updated to "+String.valueOf(rec_value_dec_points));
            }
            catch(Exception er)
            { er.printStackTrace();
            }
            app.init_data();
            txtdecamount.setText(String.valueOf(app.value_dec_points));
            lbldecamount1.setText("Value Dec. Points:"+String.valueOf(app.value_dec_points));
            layDecPointForAmount2.setVisibility(View.GONE);
            layDecPointForAmount1.setVisibility(View.VISIBLE);

        }

        // The connection, deletion and backup branches each show a dialog fragment with this
        // activity as dismiss listener, under a fixed fragment tag.
        if(view.getId() == R.id.layCodexConnectivity)
        {
            FragmentManager fm = getSupportFragmentManager();
            ConnectCodexDialogFragment dialogFragment = ConnectCodexDialogFragment.newInstance();
            dialogFragment.setDialogDismissListener(this);
            dialogFragment.show(fm, "Codex Connection");
        }
        if(view.getId() == R.id.layDelete)
        {
            FragmentManager fm = getSupportFragmentManager();
            DeleteDetailsDialogFragment dialogFragment = DeleteDetailsDialogFragment.newInstance();
            dialogFragment.setDialogDismissListener(this);
            dialogFragment.show(fm, "Delete Details");
        }
        if(view.getId() == R.id.layBackup)
        {
            FragmentManager fm = getSupportFragmentManager();
            DatabaseBackupDialogFragment dialogFragment = DatabaseBackupDialogFragment.newInstance();
            dialogFragment.setDialogDismissListener(this);
            dialogFragment.show(fm, "Backup");
        }
        if(view.getId() == R.id.layImportDb)
        {
            Log.d(TAG,"Hai.......");
            // REORDER_TO_FRONT brings an existing CopyDataBase instance forward instead of
            // stacking a new one.
            Intent mainmenuselect_intent =new Intent(getBaseContext(),CopyDataBase.class);
            mainmenuselect_intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(mainmenuselect_intent);
        }
    }

    /**
     * Left empty, so closing any of the three dialogs does not change this screen.
     */
    @Override
    public void dialogDismissed()
    {


    }


}
