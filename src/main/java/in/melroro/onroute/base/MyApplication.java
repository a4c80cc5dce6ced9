/*
 * Holds app-wide settings as static fields mirrored from the default SharedPreferences, with
 * helpers for storage, hashing, version lookup and toasts. On first launch init_data creates an
 * installation id and seeds every setting with a default. On each launch it then copies the stored
 * values into the statics. Code that changes a setting writes it with setDataString or setDataLong
 * and then calls init_data so the statics match, as update_authenticaton_details does after
 * reading a server reply. The constructor creates the shared DatabaseConnection, and onCreate
 * loads the settings before registering the sync broadcast receiver.
 */
package in.melroro.onroute.base;

import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import in.melroro.onroute.BuildConfig;
import in.melroro.onroute.R;
import in.melroro.onroute.receiver.DataSyncServiceStartReceiver;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

/**
 * Every field except receiver is static, so values loaded by init_data are reachable as
 * MyApplication.field from anywhere in the process.
 */
public class MyApplication extends Application {

    //------------------------------------------------------------------------------------------------------------
    public static String TAG="#.MyApplication";
    /**
     * Created in the constructor, registered in onCreate for the sync service action, and
     * unregistered in finalize.
     */
    public DataSyncServiceStartReceiver receiver;
    /**
     * Static connection shared through MyApplication.cnn; MyAutoComplete opens it on demand before
     * it runs a query.
     */
    public static DatabaseConnection cnn;
    public static String product_code;
    public static String product_name;
    public static String guid;
    public static String myName ="company.example";
    public static String application_path;
    public static String application_path_sub;
    public static String application_title;
    public static String application_db;

    /**
     * Session and authentication values copied from SharedPreferences by init_data. Each one is
     * overwritten on every reload, so a value assigned directly lasts only until the next
     * init_data call.
     */
    public static String is_codex_client;
    public static String codex_tenentid;
    public static String codex_instanceid;
    public static String is_codex_authenticated;
    public static String codex_authenticated_status;
    public static String codex_authenticated_code;
    /**
     * Stored as strings and parsed to long in init_data; see the shared fallback to 0 there.
     */
    public static long codex_companyid;
    public static String codex_company_code;
    public static long codex_empid;
    public static String codex_empname;
    public static long codex_nodeid;
    public static String codex_nodename;
    public static String codex_itemtype_list;
    /**
     * Stored as longs and seeded with -100 on first run.
     */
    public static long codex_items_pending;
    public static long codex_party_pending;
    public static long codex_paymentmode_pending;
    public static String codex_stop_sync;
    public static String codex_route_list;
    public static String codex_pm_list;

    /**
     * Decimal place counts, stored as longs and seeded with 2 on first run.
     */
    public static long value_dec_points;
    public static long qty_dec_points;

    //------------------------------------------------------------------------------------------------------------

    /**
     *
     * Base Server for All Application
     */
    public static String base_server;
    public static String base_port;
    public static String base_path;
    public static String server;
    public static String port;

    //------------------------------------------------------------------------------------------------------------

    public String getFlavor_AllLowercase(){
        String s="";
        try
        {
            // Always returns "basic"; the catch cannot be reached with a constant.
            s = BuildConfig.FLAVOR.trim().toLowerCase();
        }catch(Exception e)
        {
            s="";
        }
        return s;
    }

    //------------------------------------------------------------------------------------------------------------


    // -------- CONSTRUCTOR -----------------------------------
    public MyApplication() {
        Log.d(TAG, "myApplication..Creating");
        // The connection is static, so it is created once and then reused by any later instance in
        // the same process.
        if (cnn == null) {
            cnn = new DatabaseConnection();
        }
        Log.d("@@@","created");
        receiver = new DataSyncServiceStartReceiver();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Settings are loaded into the statics before the receiver is registered for the sync
        // service action.
        init_data();
        registerReceiver(receiver, new IntentFilter("in.melroro.onroute.service.DataSynService"));
    }

    //------------------------------------------------------------------------------------------------------------
    public String getMd5Hash(String input) {
        try {
            // Returns the lowercase hex MD5 of the input's bytes in the platform default charset,
            // or null if the MD5 digest is unavailable.
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] messageDigest = md.digest(input.getBytes());
            // Signum 1 keeps the 128-bit digest positive. Because toString(16) drops leading
            // zeros, the loop pads back to 32 hex digits: a digest starting with byte 0x0a gives
            // 31 digits and gets one '0' prepended, and one starting with 0x00 gets two.
            BigInteger number = new BigInteger(1, messageDigest);
            String md5 = number.toString(16);

            while (md5.length() < 32)
                md5 = "0" + md5;

            return md5;

        } catch (NoSuchAlgorithmException e) {
            Log.e("MD5", e.getLocalizedMessage());
            return null;
        }
    }


    //------------------------------------------------------------------------------------------------------------
    public String getTenentGUID()
    {
        // Hashes codex_tenentid wrapped between fixed prefix and suffix strings, so the same
        // tenant id always gives the same 32-character value.
        String tguid=getMd5Hash("TENANT_SALT_PREFIX" + codex_tenentid + "TENANT_SALT_SUFFIX");

        Log.d(TAG,"tguid");
        Log.d(TAG,tguid);

        return tguid;
    }

    //------------------------------------------------------------------------------------------------------------
    public String getInstanceGUID()
    {
        // Same scheme as getTenentGUID, applied to codex_instanceid with its own prefix and
        // suffix.
        String iguid=getMd5Hash("INSTANCE_SALT_PREFIX" + codex_instanceid + "INSTANCE_SALT_SUFFIX");

        Log.d(TAG,"instanceid : " + codex_instanceid);
        Log.d(TAG,"iguid");
        Log.d(TAG,iguid);

        return  iguid;
    }




    //------------------------------------------------------------------------------------------------------------
    public void init_data()
    {
        // getDataString gives empty text until an id has been stored, so an empty value marks the
        // first run and triggers id generation and default seeding.
        guid= getDataString("guid");
        if(guid =="")
        {
            //Generation Of Unique ID For Installation-------------------------------------
            SimpleDateFormat tt = new SimpleDateFormat("ddMMyyyyhhmmss");
            String date = tt.format(new Date());
            UUID u1 = UUID.randomUUID();
            date = date + u1.toString();
            // The result is OR:APP: followed by one character and then five colon-prefixed groups
            // of four, 33 characters in all, upper-cased before it is stored.
            date = "OR:APP:"
                    + date.charAt(7)
                    + ":" + date.charAt(12)
                    + UUID.randomUUID().toString().charAt(0)
                    + UUID.randomUUID().toString().charAt(3)
                    + date.charAt(0)
                    + ":" + date.charAt(13)
                    + UUID.randomUUID().toString().charAt(1)
                    + date.charAt(2)
                    + UUID.randomUUID().toString().charAt(3)
                    + ":" + date.charAt(11) + date.charAt(8)
                    + date.charAt(3) + UUID.randomUUID().toString().charAt(0)
                    + ":" + UUID.randomUUID().toString().charAt(2)
                    + UUID.randomUUID().toString().charAt(1)
                    + date.charAt(13)
                    + date.charAt(1)
                    + ":" + date.charAt(10) + UUID.randomUUID().toString().charAt(1) + date.charAt(9) + date.charAt(6);
            //end-----------------------------------------------------------------------
            setDataString("guid", date.toUpperCase());

            // First-run defaults: empty strings for server, application and list settings, N for
            // the client and authentication flags, 0 for the numeric ids, 2 decimal places and
            // -100 for the pending counts.
            setDataString("base_server","");      // set the base server
            setDataString("base_port","");       //port

            setDataString("base_path",""); // base_path of advanced server

            setDataString("server", "");     // set the default server from base server
            setDataString("port", "");
            setDataString("application_path", "");       // set the default server from base server
            setDataString("application_sub","");
            setDataString("application_title", "");      // set the default server from base server
            setDataString("application_db", "");         // set the db name

            setDataString("product_code", "");
            setDataString("codex_tenentid", "");
            setDataString("codex_instanceid", "");
            setDataString("product_name", "");
            setDataString("is_codex_client", "N");
            setDataString("is_codex_authenticated", "N");   //is Authenticated
            setDataString("codex_authenticated_status", "Not Authenticated");
            setDataString("codex_authenticated_code", "");

            setDataString("codex_companyid", "0");
            setDataString("codex_company_code", "");
            setDataString("codex_empid", "0");
            setDataString("codex_empname", "");
            setDataString("codex_nodeid", "0");
            setDataString("codex_nodename", "");
            setDataLong("value_dec_points", 2);
            setDataLong("qty_dec_points", 2);
            setDataString("codex_itemtype_list","");
            setDataString("codex_route_list","");
            setDataString("codex_pm_list","");
            setDataLong("codex_items_pending", -100);
            setDataLong("codex_party_pending",-100);
            setDataLong("codex_paymentmode_pending",-100);
        }
        // Reads the id back, so on both first and later runs the static holds the stored
        // upper-case value.
        guid=getDataString("guid");

        value_dec_points= getDataLong("value_dec_points");
        qty_dec_points= getDataLong("qty_dec_points");

        base_path =getDataString("base_path");
        base_port =getDataString("base_port");
        base_server = getDataString("base_server");
        server = getDataString("server");
        port = getDataString("port");

        application_path = getDataString("application_path");
        application_path_sub=getDataString("application_path_sub");
        application_title = getDataString("application_title");
        application_db = getDataString("application_db");

        product_code = getDataString("product_code");
        codex_tenentid = getDataString("codex_tenentid");
        codex_instanceid = getDataString("codex_instanceid");

        product_name = getDataString("product_name");
        is_codex_client = getDataString("is_codex_client");
        is_codex_authenticated = getDataString("is_codex_authenticated");
        codex_authenticated_status = getDataString("codex_authenticated_status");
        codex_authenticated_code = getDataString("codex_authenticated_code");
        codex_itemtype_list = getDataString("codex_itemtype_list");
        codex_route_list = getDataString("codex_route_list");
        codex_pm_list = getDataString("codex_pm_list");

        // All three ids are parsed in one try block. One unparsable value, such as an empty
        // codex_empid, therefore sets all three to 0, even a companyid that parsed before it.
        try {
            codex_companyid = Long.valueOf(getDataString("codex_companyid").toString());
            codex_empid = Long.valueOf( getDataString("codex_empid") );
            codex_nodeid = Long.valueOf(getDataString("codex_nodeid") );
        } catch (Exception e){
            codex_companyid = 0;
            codex_empid = 0;
            codex_nodeid = 0;
        }

        codex_company_code = getDataString("codex_company_code");
        codex_empname= getDataString("codex_empname");
        codex_nodename= getDataString("codex_nodename");
        // These three were stored with setDataLong, so they are read with getDataLong rather than
        // parsed from strings.
        codex_items_pending = getDataLong("codex_items_pending");
        codex_party_pending = getDataLong("codex_party_pending");
        codex_paymentmode_pending = getDataLong("codex_paymentmode_pending");

        Log.d("APP",is_codex_client);
        Log.d("APP",product_name);


    }
    //------------------------------------------------------------------------------------------------------------
    static public int getVersionCode(Context context) {
        PackageManager packageManager = context.getPackageManager();
        // Both paths replace the initial 1: the real version code when the package is found, 0
        // when it is not.
        int versionCode =1;
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            versionCode =packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            versionCode=0;
        }
        return versionCode;
    }
    //------------------------------------------------------------------------------------------------------------
    static public String getVersionName(Context context) {
        PackageManager packageManager = context.getPackageManager();
        // Returns an empty string when the package lookup fails.
        String versionName="";
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            versionName="";
        }
        return versionName;
    }
    //------------------------------------------------------------------------------------------------------------
    public void setDataString(String key, String value)
    {
        //------ SETTING TO SHARED PREFERENCES STARTS-------------------------------------------------
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putString(key, value);
        // commit writes synchronously, so a following getDataString or init_data already sees the
        // new value.
        editor.commit();
        //--END ----------------------------------------------------------------------------------------------------------------------------
    }
    //------------------------------------------------------------------------------------------------------------

    public void setDataLong(String key, long value)
    {
        //------ SETTING TO SHARED PREFERENCES STARTS-------------------------------------------------
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putLong(key, value);
        // Same synchronous commit as setDataString. A value stored here must be read back with
        // getDataLong, because it is kept as a long and not as a string.
        editor.commit();
        //--END ----------------------------------------------------------------------------------------------------------------------------
    }

    //-----------------------------------------------------------------------------------------------------------
    public  String getDataString(String key)
    {
        String v="";
        try {
            // Returns the empty string both for a missing key and for any exception from the
            // lookup, such as a non-string value stored under the key.
            v = PreferenceManager.getDefaultSharedPreferences(this).getString(key, "");

        }catch (Exception e)
        {}
        return v;
    }
    //-----------------------------------------------------------------------------------------------------------
    public long getDataLong(String key)
    {
        long v=0;
        try {
            // Returns 0 for a missing key or for any lookup failure, such as a string stored under
            // the key.
            v = PreferenceManager.getDefaultSharedPreferences(this).getLong(key, 0);

        }catch (Exception e)
        {}
        return v;
    }
    //------------------------------------------------------------------------------------------------------------
    @Override
    protected void finalize() throws Throwable {
        Log.d("@@@","destroyed");
        // Releases what the constructor and onCreate set up: the receiver registration and the
        // shared connection.
        unregisterReceiver(receiver);
        cnn.close();
        super.finalize();
    }
    //-----------------------------------------------------------------------------
    public void showWarning(String msg)
    {
        Context context = getBaseContext();
        // Shows a short toast built from the warning layout. That layout must contain a TextView
        // with id txtMessage, which receives msg.
        Toast toast = new Toast(context);
        toast.setDuration(Toast.LENGTH_SHORT);
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.toast_warning_layout, null);
        TextView txtMessage =(TextView)view.findViewById(R.id.txtMessage);
        txtMessage.setText(msg);
        toast.setView(view);
        toast.show();
    }
    //-----------------------------------------------------------------------------
    public void showWarning(String msg, int duration)
    {
        Context context = getBaseContext();
        Toast toast = new Toast(context);
        // Any duration other than Toast.LENGTH_SHORT, including arbitrary integers, becomes
        // LENGTH_LONG.
        if(duration==Toast.LENGTH_SHORT){
            toast.setDuration(Toast.LENGTH_SHORT);
        }else toast.setDuration(Toast.LENGTH_LONG);
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.toast_warning_layout, null);
        TextView txtMessage =(TextView)view.findViewById(R.id.txtMessage);
        txtMessage.setText(msg);
        toast.setView(view);
        toast.show();
    }
    //-----------------------------------------------------------------------------
    public void showInformation(String msg)
    {
        Context context = getBaseContext();
        Toast toast = new Toast(context);
        toast.setDuration(Toast.LENGTH_SHORT);
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Same as the one-argument showWarning, but uses the information layout.
        View view = inflater.inflate(R.layout.toast_information_layout, null);
        TextView txtMessage =(TextView)view.findViewById(R.id.txtMessage);
        txtMessage.setText(msg);
        toast.setView(view);
        toast.show();
    }

    //-----------------------------------------------------------------------------
    public void update_authenticaton_details(DataTransaction dataTransaction)
    {
        // Only row 0 of the result table is read. isValid and status are upper-cased, so the
        // comparisons below ignore case.
        String isValid = dataTransaction.getData("result", 0,"isValid").toUpperCase();
        String status = dataTransaction.getData("result", 0,"status").toUpperCase();

        // isValid FALSE: NOT_AUTHENTICATED and NODE_NOT_SET store N with their status, and any
        // other status only reloads. isValid TRUE: AUTHENTICATED stores Y and the reply's details,
        // REJECTED stores R and the same details, and other statuses change nothing. Any other
        // isValid value changes nothing.
        if(isValid.equals("FALSE"))
        {
            if(status.equals("NOT_AUTHENTICATED"))
            {
                setDataString("is_codex_authenticated", "N");
                setDataString("codex_authenticated_status", "Not Authenticated");
                String codex_authenticated_code = dataTransaction.getData("result", 0,"auth_code").trim();
                // A blank auth_code in the reply keeps the previously stored code.
                if(!codex_authenticated_code.equals("")) setDataString("codex_authenticated_code", codex_authenticated_code);
                // Each branch that writes ends with init_data, so the static fields pick up the
                // new values.
                init_data();
            }
            else if(status.equals("NODE_NOT_SET"))
            {
                setDataString("is_codex_authenticated", "N");
                setDataString("codex_authenticated_status", "Node Not Set");
                init_data();
            } else init_data();
        } else if(isValid.equals("TRUE"))
        {
            if(status.equals("AUTHENTICATED"))
            {
                setDataString("is_codex_authenticated", "Y");
                // The status is stored as received, not upper-cased. The ids are stored as strings
                // that init_data later parses to long.
                setDataString("codex_authenticated_status", dataTransaction.getData("result", 0,"status"));
                setDataString("codex_companyid",    dataTransaction.getData("result", 0,"companyid"));
                setDataString("codex_company_code", dataTransaction.getData("result", 0,"company_code"));
                setDataString("codex_empid",        dataTransaction.getData("result", 0,"employeeid"));
                setDataString("codex_empname",      dataTransaction.getData("result", 0,"employee_name"));
                setDataString("codex_nodeid",       dataTransaction.getData("result", 0,"node_id"));
                setDataString("codex_nodename",     dataTransaction.getData("result", 0,"node_name"));
                setDataString("codex_itemtype_list",dataTransaction.getData("result", 0,"item_type_list"));
                setDataString("codex_route_list",   dataTransaction.getData("result", 0,"route_list"));
                setDataString("codex_pm_list",   dataTransaction.getData("result", 0,"pm_list"));
                Log.d(TAG, "empid :"+   dataTransaction.getData("result", 0,"employeeid"));
                Log.d(TAG, "nodeid : " +dataTransaction.getData("result", 0,"node_id"));
                Log.d(TAG, "nodename :"     + dataTransaction.getData("result", 0,"node_name"));
                Log.d(TAG, "codex_itemtype_list :"     + dataTransaction.getData("result", 0,"item_type_list"));
                Log.d(TAG, "codex_route_list : " + dataTransaction.getData("result", 0,"route_list"));
                Log.d(TAG, "codex_pm_list :"     + dataTransaction.getData("result", 0,"pm_list"));
                init_data();
            }
            // status cannot equal both values, so at most one of these two blocks runs.
            if(status.equals("REJECTED"))
            {
                Log.d(TAG,"rejected ...");
                // R marks a rejected user apart from N, while the reply's details are still
                // stored.
                setDataString("is_codex_authenticated", "R");
                setDataString("codex_authenticated_status", dataTransaction.getData("result", 0,"status"));
                setDataString("codex_companyid",    dataTransaction.getData("result", 0,"companyid"));
                setDataString("codex_company_code", dataTransaction.getData("result", 0,"company_code"));
                setDataString("codex_empid",        dataTransaction.getData("result", 0,"employeeid"));
                setDataString("codex_empname",      dataTransaction.getData("result", 0,"employee_name"));
                setDataString("codex_nodeid",       dataTransaction.getData("result", 0,"node_id"));
                setDataString("codex_nodename",     dataTransaction.getData("result", 0,"node_name"));
                setDataString("codex_itemtype_list",dataTransaction.getData("result", 0,"item_type_list"));
                setDataString("codex_route_list",   dataTransaction.getData("result", 0,"route_list"));
                setDataString("codex_pm_list",   dataTransaction.getData("result", 0,"pm_list"));

                init_data();
            }
        }

    }

}
