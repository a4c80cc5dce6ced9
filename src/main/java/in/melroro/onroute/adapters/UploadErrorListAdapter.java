/*
 * Lists upload status entries, each row showing three text titles. loaditems keeps the given list
 * and triggers a redraw, getCount and getView read it, and getItemId maps a row to the entry's id.
 * A null entry clears all three titles instead of leaving layout text in place.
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
import in.melroro.onroute.adapters.data.UploadStatusData;

import java.util.ArrayList;
import java.util.List;

public class UploadErrorListAdapter extends ArrayAdapter<String>{
	static final String TAG = "#*ERR.ADPTR";
	
	/**
	 * Public and replaced as a whole by loaditems, and it is the data source for every method
	 * here.
	 */
	public List<UploadStatusData> itemlist= new ArrayList<UploadStatusData>();

	private final LayoutInflater layoutInflater;
    private final int layoutResource;
    
    public UploadErrorListAdapter(final Context context, final int textViewResourceId ) {
        super(context, textViewResourceId);
        this.layoutResource = textViewResourceId;
        this.layoutInflater = LayoutInflater.from(context);
    }
  
    public void loaditems(List<UploadStatusData> itemlist) {
    	Log.d(TAG,"received");
		// The list is kept by reference, so a null argument makes getCount throw.
		this.itemlist=itemlist;
		notifyDataSetChanged();
	}
    
    
    @Override
    public View getView( int position, View convertView, ViewGroup parent) {
    	Log.d(TAG, "getView" );
    
      // inflate the layout
      View view = this.layoutInflater.inflate(layoutResource, parent, false);

      // Throws for an out-of-range position; the view is expected to ask only below getCount.
      UploadStatusData item = itemlist.get(position);
        Log.d(TAG, "getView " + position );
        
        if (item != null) {
         
        	TextView tv1 =(TextView) view.findViewById(R.id.txtTitle1);
        	TextView tv2 =(TextView) view.findViewById(R.id.txtTitle2);
        	TextView tv3 =(TextView) view.findViewById(R.id.txtTitle3);
         	tv1.setText(item.title1);
        	
        	tv2.setText(item.title2);
        	
        	tv3.setText(item.title3);
        	
        	
        }
        else {
        	// The views are looked up again here so that a null entry blanks all three titles.
        	TextView tv1 =(TextView) view.findViewById(R.id.txtTitle1);
        	TextView tv2 =(TextView) view.findViewById(R.id.txtTitle2);
        	TextView tv3 =(TextView) view.findViewById(R.id.txtTitle3);
        	tv1.setText("");
        	tv2.setText("");
        	tv3.setText("");
          
        } 
        
        
        return view;
       
    }
    
  
    @Override
    public int getCount() {
    	Log.d(TAG, "getCount"+itemlist.size());
    	return this.itemlist.size();
    }
    
    /**
     * Returns 0 for an empty list or a failing index, so 0 also stands for "no row".
     */
    @Override
    public long getItemId(int position) {
    	if (itemlist.size()==0)
   		 return 0;
        UploadStatusData item = null;
        try
        {
        item = itemlist.get(position);
        }
        catch(Exception ex)
        {
        	Log.d(TAG,"getItemid Exception " + ex.toString());
        	return 0;
        }
    	 
    	 // A null entry at a valid index throws here, because item.id is read without a check.
    	 return item.id;
    		}
    
}
