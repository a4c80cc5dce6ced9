/*
 * Lists order summaries, one row per Order. loadOrders keeps the given list and triggers a redraw,
 * and getCount and getView read that same list. Each row shows the party name, the item count, and
 * the order date split into day, short month and year.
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
import in.melroro.onroute.adapters.data.Order;
import in.melroro.onroute.base.MyDate;

import java.util.ArrayList;
import java.util.List;

public class OrderListAdapter extends ArrayAdapter<String>{
	
	static final String TAG = "#*ORDER.ADPTR";
	
	/**
	 * Public and replaced as a whole by loadOrders, and it is the only data source for every
	 * method here.
	 */
	public List<Order> orderList = new ArrayList<Order>();

	private final LayoutInflater layoutInflater;
    private final int layoutResource;
       
    public OrderListAdapter(final Context context, final int textViewResourceId ) {
        super(context, textViewResourceId);
        this.layoutResource = textViewResourceId;
        this.layoutInflater = LayoutInflater.from(context);
    }  
    
    public void loadOrders(List<Order> orderList) {
    	Log.d(TAG,"orders received");

		// The list is stored by reference and not copied, so a null argument makes the next
		// getCount throw.
		this.orderList=orderList;
		notifyDataSetChanged();
	}
    
    @Override
    public View getView( int position, View convertView, ViewGroup parent) {
    	
    	Log.d(TAG, "getView" );

      // inflate the layout
     View view = this.layoutInflater.inflate(layoutResource, parent, false);

     // Throws for a position at or beyond the list size; the view normally asks only below
     // getCount.
     Order item= orderList.get(position);
        Log.d(TAG, "getView " + position );
        
        if (item != null) {
        
          TextView tv = (TextView) view.findViewById(R.id.lblPartyName);
          tv.setText(item.partyname);
   
          tv = (TextView) view.findViewById(R.id.lblItemCount);
          
          tv.setText(String.valueOf(item.itemcount));
          
          TextView tvDay = (TextView) view.findViewById(R.id.lblDay);
          TextView tvMonth = (TextView) view.findViewById(R.id.lblMonth);
          TextView tvYear = (TextView) view.findViewById(R.id.lblYear);
          
          // The same dot value is formatted three times with different patterns, for example "dd",
          // "MMM" and "yyyy", to fill the three date labels.
          tvDay.setText( MyDate.toFormatedString(item.dot,"dd"));
          tvMonth.setText( MyDate.toFormatedString(item.dot,"MMM"));
          tvYear.setText( MyDate.toFormatedString(item.dot,"yyyy"));
          

          
        }
        else {
            // A null entry blanks only the party name, so the other labels keep whatever text the
            // inflated layout holds.
            TextView tv = (TextView) view.findViewById(R.id.lblPartyName);
            tv.setText("");

          
        } 
        
        
        return view;
        
    }


    @Override
    public int getCount() {
    	Log.d(TAG, "getCount"+orderList.size());
    	return this.orderList.size();
    }
    
    
    /**
     * Returns the Order at i. It returns null for an empty list or an out-of-range
     * index, and the exception is only logged.
     */
    public Order getOrder(int i)
    {
         // The empty-list check returns early, so the try block runs only when there is at least
         // one order.
         if (orderList.size() ==0)
       	 return null;
         Order order = null;
         try
         {
         order = orderList.get(i);
         }
         catch(Exception ex)
         {
         	Log.d(TAG,"getOrder Exception " + ex.toString());
         }

         return order;
    }
    

}
