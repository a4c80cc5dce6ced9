/*
 * Collects Records into a JSONArray by storing each record's current JSONObject. clear() replaces
 * the array, so arrays returned earlier keep their contents.
 */
package in.melroro.onroute.base;

import org.json.JSONArray;

public class Table {
    private JSONArray table;

    public Table(){
        this.table = new JSONArray();
    }
    public JSONArray getTable(){
        return this.table;
    }
    public void clear(){
        this.table = new JSONArray();
    }
    public void addRecord(Record record){
        this.table.put(record.getRecord());
    }
    public int recordCount(){
        return this.table.length();
    }
}
