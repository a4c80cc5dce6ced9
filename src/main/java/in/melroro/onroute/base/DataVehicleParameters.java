/*
 * Carries one request's settings for DataVehicle: a full url that, when set, is used instead of
 * server, port, path and file; an optional DataTransaction; extra form fields; and connectionType,
 * where "POST" selects POST and anything else GET.
 */
package in.melroro.onroute.base;

import android.util.Log;

import java.util.HashMap;

public class DataVehicleParameters {
    public String server ;
    public String port;
    public String path;
    public String file;
    public DataTransaction data =null;
    public HashMap<String,String> querystring=null;
    public String connectionType;
    public static String TAG="DV.D";
    public String url=null;

    public  DataVehicleParameters(){
        url = null;
        querystring = null;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void addDataTransaction(DataTransaction d) {
        data = d;
    }

    /**
     * The map is created on first use; a repeated key replaces its earlier value.
     */
    public void addQueryString(String key,String value){
        if (querystring==null) querystring = new HashMap<String,String>();
        Log.d(TAG,"Q.S ADDED");
        querystring.put(key,value);

    }
}
