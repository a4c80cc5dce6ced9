/*
 * Autocomplete field for payment modes. Each constructor applies the same input settings, and
 * getQuery builds SQL that searches paymentmode_name. When MyApplication.codex_pm_list holds ids,
 * only payment modes whose id_server appears in it are returned. Both branches return id plus the
 * name aliased as name, so callers see the same columns either way.
 */
package in.melroro.onroute.widgets;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.Log;

import in.melroro.onroute.base.MyApplication;
import in.melroro.onroute.base.MyAutoComplete;

public class PMPopup extends MyAutoComplete {

    /**
     * Every constructor sets the same input type and zero threshold, so each construction path
     * gives the same typing behaviour.
     */
    public PMPopup(Context context) {
        super(context);
        setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        setThreshold(0);
    }

    public PMPopup(Context context, AttributeSet attrs) {
        super(context, attrs);
        setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        setThreshold(0);
    }

    public PMPopup(Context context, AttributeSet attrs, int style) {
        super(context, attrs,style);
        setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        setThreshold(0);
    }

    @Override
    public String getQuery(String param) {

        Log.d("PMpopup","PMpopup......");

        // escape quotes so typed text cannot break out of the SQL literal
        String text = param == null ? null : param.replace("'", "''");

        String query;
        // A blank list after trimming disables the id filter. Otherwise its trimmed text goes
        // unchanged into IN(...) and must read as comma-separated ids, for example 1,4.
        if(MyApplication.codex_pm_list.trim().equals("")){
            // The CASE gives rank 1 to names that begin with the text and rank 2 to the rest, with
            // ties in case-insensitive name order. Typing "ca" lists "Cash" before "Bank card".
            query="select id,paymentmode_name as name from " +
                    " paymentmode where " +
                    " paymentmode_name like '%"+text+"%' " +
                    " order by " +
                    " CASE            WHEN paymentmode_name LIKE '"+text+"%' THEN 1" +
                    "            ELSE 2" +
                    "          END, paymentmode_name COLLATE NOCASE";
        }else{
            // Same search and ranking as the unfiltered branch, with the added condition on
            // id_server.
            query="select id,paymentmode_name as name from " +
                    " paymentmode where " +
                    " id_server in( "+MyApplication.codex_pm_list.trim()+" ) " +
                    "and " +
                    "  paymentmode_name like '%"+text+"%' " +
                    " order by " +
                    " CASE            WHEN paymentmode_name LIKE '"+text+"%' THEN 1" +
                    "            ELSE 2" +
                    "          END, paymentmode_name COLLATE NOCASE";
        }

        return query;
    }
}
