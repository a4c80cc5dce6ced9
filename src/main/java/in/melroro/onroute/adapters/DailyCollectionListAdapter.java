/*
 * Shows one row per DailyCollectionList entry, with the party name and its total amount. The
 * caller passes a new list to loaditems, which replaces the backing list and asks the list view to
 * redraw. getCount, getView and getItemId all read that same list, so its size sets the number of
 * rows. Each row is inflated once and then reused through a holder kept in the view's tag, and its
 * row id is the entry's partyid.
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
import in.melroro.onroute.adapters.data.DailyCollectionList;
import in.melroro.onroute.base.MyApplication;

import java.util.ArrayList;
import java.util.List;

public class DailyCollectionListAdapter extends ArrayAdapter<String> {

    static final String TAG="DCAdapter";

    private final int layoutResource;
    private final LayoutInflater layoutInflater;

    public long		partyid		=0;
    public long		dot			=0;
    /**
     * Backing list for every row; loaditems replaces it with the caller's list object itself, by
     * reference.
     */
    public List<DailyCollectionList> collectionlist=new ArrayList<DailyCollectionList>();
    MyApplication app=null;

    public DailyCollectionListAdapter(Context context, int layoutResource) {
        super(context, layoutResource);
        Log.d(TAG,"DailyCollectionListAdapter Constructor");
        this.layoutResource = layoutResource;
        this.layoutInflater = LayoutInflater.from(context);
    }
    public void		 setApplication(MyApplication a)
    {
        app=a;
    }

    public void loaditems(List<DailyCollectionList> collectionlist) {
        Log.d(TAG,"collection details received");
        this.collectionlist = collectionlist;
        // Without this call the list view keeps its old row count and old rows until something
        // else redraws it.
        notifyDataSetChanged();
    }
    static class ViewHolder
    {
        private TextView details;
        private TextView amount;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Log.d(TAG,"GetView");

        ViewHolder holder;
        // A recycled row already carries its holder in its tag, so findViewById runs only when a
        // row is first inflated.
        if (convertView == null) {
            convertView =layoutInflater.inflate(layoutResource, parent, false);
            holder = new ViewHolder();
            holder.details	=(TextView)convertView.findViewById(R.id.lblDetails);
            holder.amount 	=(TextView)convertView.findViewById(R.id.lblAmount);
            convertView.setTag(holder);
        }
        else
        {holder=(ViewHolder)convertView.getTag();}

        DailyCollectionList dc_details = collectionlist.get(position);

        holder.details.setText(dc_details.partyname);

        // A zero total leaves the amount cell blank instead of showing zero.
        if (dc_details.total_amount!=0)
        { holder.amount.setText(String.valueOf(dc_details.total_amount));}
        else
        { holder.amount.setText("");}
        Log.d(TAG,"total_amount" + dc_details.total_amount);
        Log.d(TAG,"get view "+String.valueOf(position));

        return convertView;
    }

    @Override
    public int getCount() {
        Log.d(TAG, String.valueOf(collectionlist.size()));
        return collectionlist.size();
    }

    /**
     * The row id is the entry's partyid, which is the id a list click listener receives for that
     * row.
     */
    @Override
    public long getItemId(int position) {
        Log.d(TAG,"getItemId : "+String.valueOf(collectionlist.size()));
        Log.d(TAG,"partyid : "+String.valueOf(collectionlist.get(position).partyid));
        if (collectionlist.size()==0) {return 0;}
        try {
            return collectionlist.get(position).partyid;}
        catch (Exception e)
        {
            Log.d(TAG,"getItemid Exception " + e.toString());
            return 0;
        }

    }

}
