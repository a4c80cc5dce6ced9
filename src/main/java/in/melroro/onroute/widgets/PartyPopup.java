/*
 * Autocomplete field for parties. Each constructor applies the same input settings, and getQuery
 * builds SQL matching party_name. When MyApplication.codex_route_list holds ids, results are
 * limited to parties whose routeid is in that list. Prefix matches are ranked before other
 * matches.
 */
package in.melroro.onroute.widgets;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;

import in.melroro.onroute.base.MyApplication;
import in.melroro.onroute.base.MyAutoComplete;

public class PartyPopup extends MyAutoComplete {

    /**
     * The three constructors share identical setup, so XML-inflated and code-built fields act the
     * same.
     */
    public PartyPopup(Context context) {
        super(context);
        setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        setThreshold(0);
    }

    public PartyPopup(Context context, AttributeSet attrs) {
        super(context, attrs);
        setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        setThreshold(0);
    }

    public PartyPopup(Context context, AttributeSet attrs, int style) {
        super(context, attrs,style);
        setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        setThreshold(0);
    }

    @Override
    public String getQuery(String param) {

        // MyAutoComplete's filter has already doubled the quotes.
        String text = param;

        String query;

        // An empty trimmed route list means all routes. A non-empty one is inserted verbatim into
        // IN(...) and must be ids joined by commas, such as 2,5,9.
        if(MyApplication.codex_route_list.trim().equals("")){
            // Rank 1 goes to names starting with the text, rank 2 to the others, and each rank
            // sorts by name ignoring case. "ra" shows "Ravi Stores" before "Agrawal Traders".
            query="select id,party_name as name from " +
                    " party  where " +
                    " party_name like '%"+text+"%' " +
                    " order by " +
                    " CASE            WHEN party_name LIKE '"+text+"%' THEN 1" +
                    "            ELSE 2" +
                    "          END, party_name COLLATE NOCASE";
        }else{
            // Same match and ordering as above, with routeid restricted to the listed routes.
            query="select id,party_name as name from " +
                    " party  where " +
                    " routeid in( "+MyApplication.codex_route_list.trim()+" ) " +
                    "and " +
                    "  party_name like '%"+text+"%' " +
                    " order by " +
                    " CASE            WHEN party_name LIKE '"+text+"%' THEN 1" +
                    "            ELSE 2" +
                    "          END, party_name COLLATE NOCASE";
        }

        return query;
    }
}
