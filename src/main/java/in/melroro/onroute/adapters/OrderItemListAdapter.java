/*
 * Shows OrderItem rows in a list view. loaditems swaps in a new list and asks the view to redraw,
 * getCount reports that list's size, and getView fills each row with the item's name, quantity,
 * rate and amount. When the static MyApplication.is_codex_client flag equals "Y", each row also
 * gets an upload marker whose colour follows updated_to_server, plus the stored message for failed
 * uploads. The String type of the base adapter is not used for the data; itemList holds the rows.
 */
package in.melroro.onroute.adapters;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import in.melroro.onroute.R;
import in.melroro.onroute.adapters.data.OrderItem;
import in.melroro.onroute.base.MyApplication;

import java.util.ArrayList;
import java.util.List;

public class OrderItemListAdapter extends ArrayAdapter<String>{
	static final String TAG = "#*O.I.LST.ADPTR";
	/**
	 * Holds the rows. It is public and replaced as a whole by loaditems, and getView, getCount and
	 * getOrderItem all read it.
	 */
	public List<OrderItem> itemList = new ArrayList<OrderItem>();

	private final LayoutInflater layoutInflater;
    private final int layoutResource;
    MyApplication app = null;
   

    public OrderItemListAdapter(final Context context, final int textViewResourceId ) {
        super(context, textViewResourceId);
        this.layoutResource = textViewResourceId;
        this.layoutInflater = LayoutInflater.from(context);
    }
    
    public void setApplication(MyApplication app)
    { 
    	this.app = app;

    }
    
    public void loaditems(List<OrderItem> itemList) {
    	Log.d(TAG, "loaditems");

		// The caller's list is kept by reference, so later changes to it show on the next redraw;
		// a null list would make getCount throw.
		this.itemList=itemList;  
		Log.d(TAG,String.valueOf(this.itemList.size()));
		notifyDataSetChanged();
	}

    @Override
    public View getView( int position, View convertView, ViewGroup parent) {
    	Log.d(TAG, "getView");
    	// A new row view is inflated on each call, and convertView is left unused.
    	View view = this.layoutInflater.inflate(layoutResource, parent, false);
    	
    	// This throws if position is out of range, so it depends on the view asking only for
    	// positions below getCount.
    	OrderItem item= itemList.get(position);
        Log.d(TAG, "getView " + position );
        
        if (item != null) {
          TextView tv = (TextView) view.findViewById(R.id.lblItem);
          tv.setText(item.itemname);
           
          tv = (TextView) view.findViewById(R.id.lblQty);
          tv.setText(String.valueOf(item.qty));
          
          tv = (TextView) view.findViewById(R.id.lblRate);
          tv.setText(String.valueOf(item.rate));
          
          tv = (TextView) view.findViewById(R.id.lblAmount);
          tv.setText(String.valueOf(item.amount));

          
          TextView tvup = (TextView) view.findViewById(R.id.lblUpload);
          TextView tvuperror = (TextView) view.findViewById(R.id.lblUploadMessage);
          // The static flag is compared with equals, so it must be set before any row is drawn or
          // this throws.
          if (MyApplication.is_codex_client.equals("Y"))
          {
        	  // 0 = not uploaded yet, negative = upload failed, positive = uploaded
        	  tvup.setVisibility(View.VISIBLE);
        	  if (item.updated_to_server==0)
        	  {
                  tvup.setTextColor(Color.parseColor("#66666666"));
                  tvuperror.setVisibility(View.GONE);

        	  }
          else if (item.updated_to_server<0)
        	  {
        		  // A failed upload, for example updated_to_server = -1, turns the marker red and
        		  // shows update_message beneath it.
        		  tvup.setTextColor(Color.parseColor("#ffcc0000"));

        		  tvuperror.setVisibility(View.VISIBLE);
        		  tvuperror.setText(item.update_message);
        	  }
          else
          {
              tvuperror.setVisibility(View.GONE);
        	  tvup.setTextColor(Color.parseColor("#ff669900"));
          }
          }
          else
          {
        	  // Both upload views are hidden when the flag is not "Y", so rows show only item,
        	  // quantity, rate and amount.
        	  tvup.setVisibility(View.GONE);
        	  tvuperror.setVisibility(View.GONE);
          }

          
        }
        else {
            TextView tv = (TextView) view.findViewById(R.id.lblItem);
            tv.setText("");

          
        } 
        
        
        return view;
    }
    
    @Override
    public int getCount() {
    	Log.d(TAG, "getCount"+itemList.size());
    	return this.itemList.size();
    }
    
    public OrderItem getOrderItem(int i)
    {
        // Returns null for an empty list. An out-of-range index is caught and logged and also
        // gives null, so callers must check for null.
        if (itemList.size() ==0)
       	 return null;
         OrderItem item = null;
         try
         {
         item = itemList.get(i);
         }
         catch(Exception ex)
         {
         	Log.d(TAG,"getOrderItem Exception " + ex.toString());
         }
    	 
         return item;
    }
    
}
