/*
 * Exports the app's local SQLite data from a dialog with three buttons and five checkboxes. The
 * backup button checks storage permission, opens DirectoryPicker to choose a folder, and backup_db
 * then copies the raw database file iquaddb into that folder under a dated name. The save and
 * share buttons read tables into a DataTransaction, turn it into JSON and write it to the private
 * file "bk". Save then copies it to an "onroute" folder on external storage, and share offers it
 * through a share chooser. The checkboxes choose which master tables are included and whether
 * order and receipt rows go raw or joined with names. The path field carries the chosen folder
 * from the picker result to the later permission callback, and three delete methods each empty one
 * table.
 */
package in.melroro.onroute.activities;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Toast;

import in.melroro.onroute.R;
import in.melroro.onroute.base.DataTransaction;
import in.melroro.onroute.base.DialogDismissListener;
import in.melroro.onroute.base.MyApplication;
import in.melroro.onroute.base.MyDate;
import in.melroro.onroute.base.Record;
import in.melroro.onroute.base.Table;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.channels.FileChannel;

/**
 * One onClick serves all three buttons, because the fragment registers itself as their listener.
 * Permission and picker results come back through onRequestPermissionsResult and onActivityResult,
 * using request codes 100 and 101.
 */
public class DatabaseBackupDialogFragment extends DialogFragment implements View.OnClickListener {
    /**
     * Log tag used by onClick and the delete methods; other log lines use "xxx".
     */
    public static String TAG = "bk.";
    /**
     * Set in onCreate; its cnn connection runs every query and delete below, so nothing here may
     * run before onCreate.
     */
    MyApplication app;
    Button cmdSaveToFile,cmdBackup,cmdShare;
    CheckBox chkOrder,chkItem,chkParty,chkCollection,chkPaymentmode;
    /**
     * Arguments are an empty bundle; the fragment reads nothing from them.
     */
    public static DatabaseBackupDialogFragment newInstance() {
        DatabaseBackupDialogFragment frag = new DatabaseBackupDialogFragment();
        Bundle args = new Bundle();
        frag.setArguments(args);
        return frag;
    }
    /**
     * Root of the inflated layout; every button and checkbox is looked up from it.
     */
    private View view;
    @Override
    public void onStart()
    {
        super.onStart();

       // Runs in onStart, once the dialog window exists, so the dialog fills the screen width and
       // its height follows the content.
       getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast requires the application class to be MyApplication, or a ClassCastException is
        // thrown here.
        app = (MyApplication) getActivity().getApplication();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.lay_backup, container, false);
        // Get field from view
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        cmdSaveToFile=(Button)view.findViewById(R.id.cmdSaveToFile);
        cmdSaveToFile.setOnClickListener(this);
        cmdBackup=(Button)view.findViewById(R.id.cmdBackup);
        cmdBackup.setOnClickListener(this);
        cmdShare=(Button)view.findViewById(R.id.cmdShare);

        // All three buttons share this fragment as listener, so onClick tells them apart by view
        // id.
        cmdShare.setOnClickListener(this);
        // The checkboxes are only read inside onClick, so their state at click time decides what
        // is exported.
        chkOrder=(CheckBox)view.findViewById((R.id.chkOrderDetails));
        chkItem=(CheckBox)view.findViewById((R.id.chkItemDetails));
        chkParty=(CheckBox)view.findViewById((R.id.chkPartyDetails));
        chkCollection=(CheckBox)view.findViewById((R.id.chkCollection));
        chkPaymentmode=(CheckBox)view.findViewById((R.id.chkPaymentmode));

        return view;
        }
    DialogDismissListener dialogDismissListener=null;
    public void setDialogDismissListener(DialogDismissListener listener){
        dialogDismissListener=listener;
    }
    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
         }
    @Override
    public void onDetach() {
        super.onDetach();
    }
    /**
     * Folder chosen in DirectoryPicker, kept here so the backup can still run when write
     * permission is granted later in onRequestPermissionsResult. It starts empty.
     */
    public String path="";
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 100 is the DirectoryPicker result, whose chosen folder arrives in the "chosenDir"
        // extra. On API 23 and up without write permission, the folder is stored and permission is
        // requested with code 101, and the backup then runs from the permission callback.
        if(requestCode==100 && resultCode == Activity.RESULT_OK) {
                    String newDir = (String) data.getExtras().get("chosenDir");
                    path=newDir;
                    Log.d("xxx","Path"+newDir);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            Log.d("xxx","request permissioon2");
                            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 101);
                            return;
                    }
                    Log.d("xxx","write request present");
                    this.backup_db(path);
        } else if(requestCode==101 && resultCode == Activity.RESULT_OK) {
                        String newDir = (String) data.getExtras().get("chosenDir");
                        Log.d("xxx","Path"+newDir);
                        String path1=backup_db(newDir);
                        String[] TO = {"support@vendor.example"};
                        String[] CC = {"mail@vendor.example"};
                        Intent emailIntent = new Intent(Intent.ACTION_SEND);
                        emailIntent.setData(Uri.parse("mailto:"));
                        emailIntent.setType("text/plain");

                        emailIntent.putExtra(Intent.EXTRA_EMAIL, TO);
                        emailIntent.putExtra(Intent.EXTRA_CC, CC);
                        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "OnRoute Backup");
                        emailIntent.putExtra(Intent.EXTRA_TEXT, path1);
                        emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(path1));

                        // If no activity can handle the chooser, the exception is swallowed and
                        // nothing is shown.
                        try {
                            startActivity(Intent.createChooser(emailIntent, "Send mail..."));

                        } catch (ActivityNotFoundException ex) {

                        }
        }
    }
    /**
     * Copies the live database file into the given folder and shows an alert with the result. It
     * returns folder plus file name, or "" after an error alert. For example, path
     * "/sdcard/Backups" with an empty date string yields "/sdcard/Backups/onroute.doc". A backup
     * taken again on the same day overwrites the earlier one.
     */
    public String backup_db(String path){
        Log.d("xxx","backup_db");
        // Starts as the bare folder so the error alert has a path to show even if the failure
        // happens before the full name is built.
        File backupDB =new File(path);
        FileChannel source=null;
        FileChannel destination=null;
        String backupDBPath = "";
        try {
            File sd = new File(path);
            File data = Environment.getDataDirectory();
            // Relative to getDataDirectory(), so it resolves to the app's databases/iquaddb file.
            // java.io.File collapses the doubled slashes.
            String currentDBPath = "//data//" + getContext().getPackageName() + "//databases//iquaddb";
            String datatime="";
            // A failure while formatting the date is swallowed, which leaves datatime empty and
            // selects the undated file name below.
            try {
                datatime=MyDate.toFormatedString( MyDate.getCurrentDate(), "ddMMMyy");
            }catch (Exception e){

            }
            // An empty or blank date gives "onroute.doc"; otherwise the "ddMMMyy" text is placed
            // between "onroute" and ".doc".
            if(datatime.trim().equals("")) {
                backupDBPath = "/onroute.doc";
            }else
                backupDBPath = "/onroute"+datatime.trim()+".doc";

            File currentDB = new File(data, currentDBPath);
            // backupDBPath begins with "/", so the child resolves inside sd, and the returned
            // path+backupDBPath string also gets its separator from it.
            backupDB =new File(sd, backupDBPath);
            Log.d("xxx",backupDB.getPath());
            Log.d("xxx",backupDB.getAbsolutePath());
            Log.d("xxx","exist"+backupDB.exists());
            // Write-ahead logging keeps recent rows in iquaddb-wal: fold them into the file first.
            Cursor checkpoint=app.cnn.getResult("PRAGMA wal_checkpoint(FULL)");
            checkpoint.moveToFirst();
            checkpoint.close();
            // FileOutputStream truncates an existing file, and transferFrom copies source.size()
            // bytes from position 0, so the copy replaces any older file in full.
            source = new FileInputStream(currentDB).getChannel();
            destination = new FileOutputStream(backupDB).getChannel();
            destination.transferFrom(source, 0, source.size());
            source.close();
            destination.close();

            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
            alert.setTitle("Information");
            alert.setMessage("Data backup to "+path+backupDBPath);
            alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }});
            alert.create().show();
        } catch (Exception e) {
            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
            alert.setTitle("Error");
            alert.setMessage(e.toString()+" "+backupDB.getAbsolutePath().toString());
            alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }});
            alert.create().show();
            return "";
        }
        return path+backupDBPath;
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        Log.d("xxx","Permission response");
        if(requestCode==100) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Intent intent = new Intent(getActivity(), DirectoryPicker.class);
                startActivityForResult(intent, 100);
            } else {
                Log.d("xxx", "No Permission");

            }
        }
        if(requestCode==101) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                backup_db(path);
            } else {
                Log.d("xxx", "No Permission");

            }
        }
    }
    @Override
    public void onClick(View v) {
        // On API 23 and up, read permission is checked first and the picker opens only once it is
        // held. Below API 23 permissions are granted at install, so the picker opens at once. The
        // return keeps the backup button out of the JSON export below.
        if(v.getId()==R.id.cmdBackup){
            Log.d("xxx","backup");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if(ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    Log.d("xxx","request permissioon");
                    requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 100);
                }else{
                    Intent intent = new Intent(getActivity(), DirectoryPicker.class);
                    startActivityForResult(intent, 100);
                }

            }else{
            Intent in=new Intent(getActivity(),DirectoryPicker.class);
            startActivityForResult(in,100);}
            return;
        }
        // One table and one record object are reused for every table and row; each is cleared
        // before it is refilled.
        DataTransaction trans=new DataTransaction();
        Table table=new Table();
        Record record=new Record();
        // Reopens the shared connection if needed. If it is still closed, the click ends after a
        // log line and nothing is exported or shared.
        if(! app.cnn.isOpen()) {
            app.cnn.open(getContext());
        }
        if(! app.cnn.isOpen()){
           Log.d(TAG,"Database Not Open");
            return;
        }
        if(!app.cnn.isOpen()){
            Toast.makeText(getContext(),"Database Cannot Be Open",Toast.LENGTH_LONG).show();
            Log.d(TAG,"open error"+app.cnn.last_error);
            return;
        }
        trans.setName("codex");
        // version_info, with vno and svno, is exported on every save or share whatever the
        // checkboxes say.
        Cursor cursor=app.cnn.getResult("select * from version_info");
        table.clear();
        // When a query returns no rows, moveToFirst is false and the table is still added, but
        // empty.
        if (cursor.moveToFirst()) {
            do {
                record.clear();
                record.addField("vno",cursor.getString(cursor.getColumnIndex("vno")));
                record.addField("svno",cursor.getString(cursor.getColumnIndex("svno")));
                table.addRecord(record);

            } while (cursor.moveToNext());
        }
        trans.addTable("version_info", table);
        // Item rows go under the key "item_master" only when the item box is checked.
        if(chkItem.isChecked()) {
            cursor = app.cnn.getResult("select * from item");
            table.clear();
            if (cursor.moveToFirst()) {
                do {
                    record.clear();
                    record.addField("id", cursor.getString(cursor.getColumnIndex("id")));
                    record.addField("item_name", cursor.getString(cursor.getColumnIndex("item_name")));
                    record.addField("unit_name", cursor.getString(cursor.getColumnIndex("unit_name")));
                    record.addField("rate", cursor.getString(cursor.getColumnIndex("rate")));
                    record.addField("max_order_qty", cursor.getString(cursor.getColumnIndex("max_order_qty")));
                    record.addField("id_server", cursor.getString(cursor.getColumnIndex("id_server")));
                    record.addField("unit_id", cursor.getString(cursor.getColumnIndex("unit_id")));
                    record.addField("update_count_server", cursor.getString(cursor.getColumnIndex("update_count_server")));
                    table.addRecord(record);

                } while (cursor.moveToNext());
            }
            trans.addTable("item_master", table);
        }
        // Party rows go under "party_master" only when the party box is checked.
        if(chkParty.isChecked()) {
            cursor = app.cnn.getResult("select * from party");
            table.clear();
            if (cursor.moveToFirst()) {
                do {
                    record.clear();
                    record.addField("id", cursor.getString(cursor.getColumnIndex("id")));
                    record.addField("party_name", cursor.getString(cursor.getColumnIndex("party_name")));
                    record.addField("party_address", cursor.getString(cursor.getColumnIndex("party_address")));
                    record.addField("party_phone", cursor.getString(cursor.getColumnIndex("party_phone")));
                    record.addField("receivable_amount", cursor.getString(cursor.getColumnIndex("receivable_amount")));
                    record.addField("id_server", cursor.getString(cursor.getColumnIndex("id_server")));
                    record.addField("update_count_server", cursor.getString(cursor.getColumnIndex("update_count_server")));

                    table.addRecord(record);

                } while (cursor.moveToNext());
            }
            trans.addTable("party_master", table);
        }
        // Payment mode rows go under "paymentmode_master" only when the payment mode box is
        // checked.
        if(chkPaymentmode.isChecked()) {
            cursor = app.cnn.getResult("select * from paymentmode");
            table.clear();
            if (cursor.moveToFirst()) {
                do {
                    record.clear();
                    record.addField("id", cursor.getString(cursor.getColumnIndex("id")));
                    record.addField("paymentmode_name", cursor.getString(cursor.getColumnIndex("paymentmode_name")));
                    record.addField("collect_additional_details", cursor.getString(cursor.getColumnIndex("collect_additional_details")));
                    record.addField("id_server", cursor.getString(cursor.getColumnIndex("id_server")));
                    record.addField("update_count_server", cursor.getString(cursor.getColumnIndex("update_count_server")));

                    table.addRecord(record);

                } while (cursor.moveToNext());
            }
            trans.addTable("paymentmode_master", table);
        }
        // Order rows are exported in both branches. Only when item, party and order are all
        // checked do they go with ids alone. In any other case, for example item and order checked
        // but party unchecked, they come from the join below, which adds item_name, party_name and
        // unit_name.
        if((chkItem.isChecked())&&(chkParty.isChecked())&&(chkOrder.isChecked())) {
            cursor = app.cnn.getResult("select * from itemorder");
            table.clear();
            if (cursor.moveToFirst()) {
                do {
                    record.clear();
                    record.addField("partyid", cursor.getString(cursor.getColumnIndex("partyid")));
                    record.addField("itemid", cursor.getString(cursor.getColumnIndex("itemid")));
                    record.addField("dot", cursor.getString(cursor.getColumnIndex("dot")));
                    record.addField("qty", cursor.getString(cursor.getColumnIndex("qty")));
                    record.addField("rate", cursor.getString(cursor.getColumnIndex("rate")));
                    record.addField("id_server", cursor.getString(cursor.getColumnIndex("id_server")));
                    record.addField("updated_to_server", cursor.getString(cursor.getColumnIndex("updated_to_server")));
                    record.addField("update_count_server", cursor.getString(cursor.getColumnIndex("update_count_server")));

                    table.addRecord(record);

                } while (cursor.moveToNext());
            }
            trans.addTable("itemorder", table);
        }else{
            // An inner join: an order whose itemid or partyid has no matching row is left out of
            // this export.
            cursor = app.cnn.getResult("select o.*,i.item_name,p.party_name,i.unit_name from itemorder as o,item as i,party as p where o.itemid=i.id and o.partyid=p.id");
            table.clear();
            if (cursor.moveToFirst()) {
                do {
                    record.clear();
                    record.addField("unit_name",cursor.getString(cursor.getColumnIndex("unit_name")) ) ;
                    record.addField("item_name",cursor.getString(cursor.getColumnIndex("item_name")) ) ;
                    record.addField("party_name",cursor.getString(cursor.getColumnIndex("party_name")) ) ;
                    record.addField("partyid",cursor.getString(cursor.getColumnIndex("partyid")) ) ;
                    record.addField("itemid",cursor.getString(cursor.getColumnIndex("itemid")) ) ;
                    record.addField("dot",cursor.getString(cursor.getColumnIndex("dot")) ) ;
                    record.addField("qty",cursor.getString(cursor.getColumnIndex("qty")) ) ;
                    record.addField("rate",cursor.getString(cursor.getColumnIndex("rate")) ) ;
                    record.addField("id_server", cursor.getString(cursor.getColumnIndex("id_server")));
                    record.addField("updated_to_server", cursor.getString(cursor.getColumnIndex("updated_to_server")));
                    record.addField("update_count_server", cursor.getString(cursor.getColumnIndex("update_count_server")));

                    table.addRecord(record);

                } while (cursor.moveToNext());
            }
            trans.addTable("itemorder", table);

        }
        // Receipts follow the same rule. They go raw only when payment mode, party and collection
        // are all checked; otherwise they come joined with paymentmode_name and party_name.
        if((chkPaymentmode.isChecked())&&(chkParty.isChecked())&&(chkCollection.isChecked())) {
            cursor = app.cnn.getResult("select * from partyreceipt");
            table.clear();
            if (cursor.moveToFirst()) {
                do {
                    record.clear();
                    record.addField("id", cursor.getString(cursor.getColumnIndex("id")));
                    record.addField("partyid", cursor.getString(cursor.getColumnIndex("partyid")));
                    record.addField("collecteddot", cursor.getString(cursor.getColumnIndex("collecteddot")));
                    record.addField("amount", cursor.getString(cursor.getColumnIndex("amount")));
                    record.addField("paymentmodeid", cursor.getString(cursor.getColumnIndex("paymentmodeid")));
                    record.addField("chequeno", cursor.getString(cursor.getColumnIndex("chequeno")));
                    record.addField("chequedot", cursor.getString(cursor.getColumnIndex("chequedot")));
                    record.addField("id_server", cursor.getString(cursor.getColumnIndex("id_server")));
                    record.addField("updated_to_server", cursor.getString(cursor.getColumnIndex("updated_to_server")));
                    record.addField("update_count_server", cursor.getString(cursor.getColumnIndex("update_count_server")));
                    record.addField("update_count_local", cursor.getString(cursor.getColumnIndex("update_count_local")));
                    record.addField("update_message", cursor.getString(cursor.getColumnIndex("update_message")));


                    table.addRecord(record);

                } while (cursor.moveToNext());
            }
            trans.addTable("partyreceipt", table);
        }else{
            // An inner join: a receipt without a matching payment mode or party row is dropped
            // from this export.
            cursor = app.cnn.getResult("select r.*, m.paymentmode_name, p.party_name  from  partyreceipt as r, paymentmode as m, party as p  where  m.id=r.paymentmodeid  and  p.id=r.partyid");
            table.clear();
            if (cursor.moveToFirst()) {
                do {
                    record.clear();
                    record.addField("id", cursor.getString(cursor.getColumnIndex("id")));
                    record.addField("party_name", cursor.getString(cursor.getColumnIndex("party_name")));
                    record.addField("paymentmode_name", cursor.getString(cursor.getColumnIndex("paymentmode_name")));
                    record.addField("partyid", cursor.getString(cursor.getColumnIndex("partyid")));
                    record.addField("collecteddot", cursor.getString(cursor.getColumnIndex("collecteddot")));
                    record.addField("amount", cursor.getString(cursor.getColumnIndex("amount")));
                    record.addField("paymentmodeid", cursor.getString(cursor.getColumnIndex("paymentmodeid")));
                    record.addField("chequeno", cursor.getString(cursor.getColumnIndex("chequeno")));
                    record.addField("chequedot", cursor.getString(cursor.getColumnIndex("chequedot")));
                    record.addField("id_server", cursor.getString(cursor.getColumnIndex("id_server")));
                    record.addField("updated_to_server", cursor.getString(cursor.getColumnIndex("updated_to_server")));
                    record.addField("update_count_server", cursor.getString(cursor.getColumnIndex("update_count_server")));
                    record.addField("update_count_local", cursor.getString(cursor.getColumnIndex("update_count_local")));
                    record.addField("update_message", cursor.getString(cursor.getColumnIndex("update_message")));


                    table.addRecord(record);

                } while (cursor.moveToNext());
            }
            trans.addTable("partyreceipt", table);

        }
        // The JSON is written to the app-private file "bk" and replaces its old contents; both
        // save and share read from this file. A write failure is only logged, and the click
        // carries on.
        String data = trans.getJSONString();
        try {
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(getContext().openFileOutput("bk", Context.MODE_PRIVATE));
            outputStreamWriter.write(data);
            outputStreamWriter.close();
        }
        catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
        }
        // Save copies the same JSON to "onroute/bk" under the external storage root. A write error
        // shows a warning and returns before the success message.
        if(v.getId()==R.id.cmdSaveToFile){
            String sdcard = Environment.getExternalStorageDirectory().toString();
            File file1 = new File(sdcard + "/onroute");
            file1.mkdirs();
            File file = new File(file1, "bk");
            if( file.exists()){
                file.delete();  // just to make sure that file saved will not be appended into previous file.
            }
            try {
                FileOutputStream stream = new FileOutputStream(file);
                stream.write(data.getBytes());
                stream.flush();
                stream.close();
            } catch (Exception e) {
                app.showWarning("Error occured:" + e.toString());
                return;
            }

            app.showInformation("Data exported to file onroute/bk");

        }else {
            // Any click that is neither backup nor save lands here and opens a share chooser with
            // the file "bk" as the stream, a content URI of the app's FileProvider.
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            // The authority string must match a FileProvider declared by the app whose paths cover
            // the private files directory; otherwise getUriForFile throws
            // IllegalArgumentException.
            Uri uri = FileProvider.getUriForFile(getContext(), "in.melroro.onroute.fileprovider", getContext().getFileStreamPath("bk"));
            // The wildcard type lets any app that accepts a stream appear in the chooser.
            sendIntent.setType("*/*");
            sendIntent.putExtra(Intent.EXTRA_STREAM , uri) ;

            startActivity(Intent.createChooser(sendIntent, "Data"));


        }
    }
    /**
     * Opens the connection if needed and shows a warning if it still cannot be opened. Otherwise
     * it removes every itemorder row inside one begin/commit pair.
     */
    public void delete_order(){

        if(! app.cnn.isOpen()){
            app.cnn.open(getActivity());
        }
        if(! app.cnn.isOpen()){
            Log.d(TAG,"Database Not Open");
            app.showWarning("Database Cannot Be Open");
            return;
        }
        if(!app.cnn.isOpen()){
            app.showWarning("Database Cannot Be Open");
            Log.d(TAG,"open error"+app.cnn.last_error);
            return;
        }

        app.cnn.beginTrans();
        app.cnn.transaction("delete from itemorder");
        app.cnn.commitTrans();
        app.showInformation("Data deleted sucessfully");
    }
    /**
     * Same steps as delete_order, but it empties the item table.
     */
    public void delete_item(){

        if(! app.cnn.isOpen()){
            app.cnn.open(getActivity());
        }
        if(! app.cnn.isOpen()){
            Log.d(TAG,"Database Not Open");
            app.showWarning("Database Cannot Be Open");
            return;
        }
        if(!app.cnn.isOpen()){
            app.showWarning("Database Cannot Be Open");
            Log.d(TAG,"open error"+app.cnn.last_error);
            return;
        }

        app.cnn.beginTrans();
        app.cnn.transaction("delete from item");
        app.cnn.commitTrans();
        app.showInformation("Data deleted sucessfully");
        }
    /**
     * Same steps as delete_order, but it empties the party table.
     */
    public void delete_party(){

        if(! app.cnn.isOpen()){
            app.cnn.open(getActivity());
        }
        if(! app.cnn.isOpen()){
            Log.d(TAG,"Database Not Open");
            app.showWarning("Database Cannot Be Open");
            return;
        }
        if(!app.cnn.isOpen()){
            app.showWarning("Database Cannot Be Open");
            Log.d(TAG,"open error"+app.cnn.last_error);
            return;
        }

        app.cnn.beginTrans();
        app.cnn.transaction("delete from party");
        app.cnn.commitTrans();
        app.showInformation("Data deleted sucessfully");
    }
}
