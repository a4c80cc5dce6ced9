/*
 * Holds a batch of named tables as JSON: an array whose first element is an object with a "tables"
 * member mapping each name to its table data. Tables are added one by one with addTable, or the
 * whole array is replaced from text with setData. The getters then read record counts, records and
 * fields by table name and index, returning an empty string or zero instead of throwing when a
 * lookup fails.
 */
package in.melroro.onroute.base;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

public class DataTransaction {
    /**
     * Null only after setData fails; the table readers check for this and return empty or zero,
     * and addTable rebuilds it through clear.
     */
    private JSONArray data;
    public void setName(String tablename){

    }
    /**
     * Starts with one empty object at index 0 so that addTable always finds element 0 to attach
     * "tables" to.
     */
    public DataTransaction(){
        try {
            data = new JSONArray();
            JSONObject jsonObject = new JSONObject();
            data.put(jsonObject);
        }catch(Exception e){
            Log.d("xxx","clear" + e.getMessage());
        }
    }
    public void clear(){
        try {
            data = new JSONArray();
            JSONObject jsonObject = new JSONObject();
            data.put(jsonObject);
        }catch(Exception e){
            Log.d("xxx","clear" + e.getMessage());
        }
    }

    public void addTable(String name , Table table){
        try {

            if (data == null) {
                clear();
            }

            JSONObject jsonObjectTables=new JSONObject();
            // The first table creates the "tables" object; later ones are added to that same
            // object, and a repeated name replaces the earlier table.
            if (data.getJSONObject(0).has("tables") == false) {
                jsonObjectTables.put(name, table.getTable());
                data.getJSONObject(0).put("tables", jsonObjectTables);
            } else {
                jsonObjectTables = data.getJSONObject(0).getJSONObject("tables");
                jsonObjectTables.put(name, table.getTable());
            }
        }catch(Exception e){
            Log.d("xxx","addTable" + e.toString());
        }
    }

    public boolean setData(String json) {

        try {
            data = new JSONArray(json);
            return true;
        }catch(Exception e){
            Log.d("xxx","JSON setData:"+ e.getMessage());
            data = null;
            return false;
        }
    }

    public String getJSONString(){
        return data.toString();
    }
    public String getJSONString(String tableName){

        if (data == null) return "";
        String json="";
        try {
            json= data.getJSONObject(0).getJSONObject("tables").getJSONArray(tableName).toString();
            return json;

        }catch(Exception e){
            Log.d("xxx","JSON getData" + e.getMessage() + tableName);
        }

        return json;
    }

    public String getData(String tableName , int rec,String field_name){
        if (data == null) return "";
        String value="";
        try {
            // The path is element 0, then "tables", then the named array, then record rec and its
            // field; any missing step is logged and yields an empty string.
            value= data.getJSONObject(0).getJSONObject("tables").getJSONArray(tableName).getJSONObject(rec).getString(field_name);
            return value;

        }catch(Exception e){
            Log.d("xxx","JSON getData" + e.getMessage() + tableName+" "+ rec + " " + field_name);
        }

        return value;
    }

    public long getRecordCount(String tableName){
        if (data == null) return 0;
        long count=0;
        try {
            // A missing "tables" object makes optJSONObject return null, and the resulting
            // exception is caught, so the count stays 0.
            count = data.getJSONObject(0).optJSONObject("tables").getJSONArray(tableName).length();

        }catch(Exception e){
            Log.d("xxx","JSON getRecordCount" + e.getMessage());
        }

        return count;

    }
}
