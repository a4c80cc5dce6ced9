/*
 * Wraps one JSONObject as a row of string fields. clear() swaps in a new object rather than
 * emptying the old one, so a JSONObject already handed to a Table keeps its fields.
 */
package in.melroro.onroute.base;

import android.util.Log;

import org.json.JSONObject;

public class Record{
    private JSONObject record;
    public Record(){
        this.record = new JSONObject();
    }
    public void clear(){
        this.record = new JSONObject();
    }
    public JSONObject getRecord(){
        return this.record;
    }
    public void addField(String fieldname,String data){
        try {
            this.record.put(fieldname, data);
        }
        catch (Exception e){
            Log.d("xxx", "Record.setData" + e.getMessage());
        }
    }
}
