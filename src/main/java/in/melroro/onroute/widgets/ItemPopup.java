/*
 * Autocomplete field for items. Each constructor applies the same input settings, and getQuery
 * builds the SQL for a typed string. The query matches item name or item code. When
 * MyApplication.codex_itemtype_list holds ids, it also keeps only items of those types or items
 * that already have orders.
 */
package in.melroro.onroute.widgets;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.Log;

import in.melroro.onroute.base.MyApplication;
import in.melroro.onroute.base.MyAutoComplete;

public class ItemPopup extends MyAutoComplete {

    /**
     * All three constructors repeat the same two settings, so the field behaves the same whether
     * it is built in code or inflated from XML with attributes.
     */
    public ItemPopup(Context context) {
        super(context);
        setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // A threshold of 0 lets suggestions start from the first typed character.
        setThreshold(0);
    }

    public ItemPopup(Context context, AttributeSet attrs) {
        super(context, attrs);
        setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        setThreshold(0);
    }

    public ItemPopup(Context context, AttributeSet attrs, int style) {
        super(context, attrs,style);
        setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        setThreshold(0);
    }

    @Override
    public String getQuery(String param) {

        // MyAutoComplete's filter has already doubled the quotes.
        String text = param;

        String query;
        // A list that is blank after trimming means no type limit. Otherwise the trimmed text is
        // pasted as-is into IN(...), so it must be a comma-separated id list such as 3,7.
        if(MyApplication.codex_itemtype_list.trim().equals("")){
            // Names that start with the text rank 1 and the rest rank 2, then ties sort by name
            // ignoring case. Typing "sug" puts "Sugar" ahead of "Brown sugar".
            query="select id,item_name as name  from   item " +
                    " where  item_name like '%"+text+"%' " +
                    "or item_code like '%"+text+"%' " +
                    " order by  CASE " +
                    "           WHEN item_name LIKE '"+text+"%' THEN 1" +
                    "            ELSE 2" +
                    "          END, item_name COLLATE NOCASE";
        }else{
            // The join gives one row per matching item_type row, so DISTINCT folds an item with
            // several listed types into one row. Items with ordercount above zero pass whatever
            // their type, but still need at least one item_type row to join.
            query="select distinct id,item_name as name  from   item as i, item_type as t" +
                    " where  t.itemid_server=i.id_server " +
                    " and  ( t.item_typeid in( "+MyApplication.codex_itemtype_list.trim()+" ) or i.ordercount>0 ) " +
                    "and  (item_name like '%"+text+"%' " +
                    "or item_code like '%"+text+"%' ) " +
                    "order by  CASE " +
                    "           WHEN item_name LIKE '"+text+"%' THEN 1" +
                    "            ELSE 2" +
                    "          END, item_name COLLATE NOCASE";
        }

        Log.d("itempopup...",query);

        return query;
    }
}
