/*
 * Lists parties by name. loadPartyList keeps the given list and triggers a redraw, getCount and
 * getView read it, and getItemId gives each row the party's id, so the view can pass that id to
 * item callbacks.
 */
package in.melroro.onroute.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import in.melroro.onroute.R;
import in.melroro.onroute.adapters.data.Party;

import java.util.ArrayList;
import java.util.List;

public class PartyListAdapter extends ArrayAdapter<String>{
	static final String TAG = "#*PRTY.ADPTR";
	
	public List<Party> partylist= new ArrayList<Party>();

	private final LayoutInflater layoutInflater;
    private final int layoutResource;
    
    public PartyListAdapter(final Context context, final int textViewResourceId ) {
        super(context, textViewResourceId);
        this.layoutResource = textViewResourceId;
        this.layoutInflater = LayoutInflater.from(context);
    }
  
    public void loadPartyList(List<Party> partylist) {
    	Log.d(TAG,"party received");
		// Stored by reference; a null list makes getCount throw on the next redraw.
		this.partylist=partylist;  
		notifyDataSetChanged();
	}
    
    
    @Override
    public View getView( int position, View convertView, ViewGroup parent) {
    	Log.d(TAG, "getView" );
    
      // inflate the layout
      View view = this.layoutInflater.inflate(layoutResource, parent, false);

    // Throws when position is at or beyond the list size.
    Party party= partylist.get(position);
        Log.d(TAG, "getView " + position );
        
        if (party != null) {
          TextView tv = (TextView) view.findViewById(R.id.txtPartyName);
          tv.setText(party.party_name);
           
        }
        else {
            TextView tv = (TextView) view.findViewById(R.id.txtPartyName);
            // A null entry shows "-" instead of a blank name.
            tv.setText("-");

          
        } 
        
        
        return view;
       
    }
    
  
    @Override
    public int getCount() {
    	Log.d(TAG, "getCount"+partylist.size());
    	return this.partylist.size();
    }
    
    /**
     * Returns 0 for an empty list and for any index that fails, so an id of 0 cannot be told apart
     * from those cases.
     */
    @Override
    public long getItemId(int i) {
    	if (partylist.size() ==0)
    		 return 0;
        Party party = null;
        try
        {
        party = partylist.get(i);
        }
        catch(Exception ex)
        {
        	Log.d(TAG,"party getItemid Exception " + ex.toString());
        	return 0;
        }
    	 
    	 // A null entry at a valid index would throw here, because party.id is read without a
    	 // check.
    	 return party.id;
    		}
    
}
