/*
 * Shows each Item as a row with its name and a details line built from its code and its rate per
 * unit. loaditems installs the caller's list and triggers a redraw, and getCount, getView and
 * getItemId read that list. Every getView call inflates a fresh row and does not reuse
 * convertView.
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
import in.melroro.onroute.adapters.data.Item;

import java.util.ArrayList;
import java.util.List;

public class ItemListAdapter extends ArrayAdapter<String> {

    static final String TAG="#*ITEM.ADPTR";

    private final int layoutResource;
    private final LayoutInflater layoutInflater;

    public List<Item> itemlist=new ArrayList<Item>();

    public ItemListAdapter(Context context, int layoutResource) {
        super(context, layoutResource);
        this.layoutResource = layoutResource;
        this.layoutInflater = LayoutInflater.from(context);
    }

    public void loaditems(List<Item> itemlist) {
        Log.d(TAG,"items received");
        this.itemlist = itemlist;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Log.d(TAG,"getView");
        View view = layoutInflater.inflate(layoutResource, parent, false);

        Item item = itemlist.get(position);
        Log.d(TAG,"getView "+position);
        if(item != null) {
            TextView itemName =
                    (TextView) view.findViewById(R.id.txtItemName);
            TextView details =
                    (TextView) view.findViewById(R.id.txtDetails);

            itemName.setText(item.item_name);

            String txt="";

            if (!item.item_code.equals("")) {txt = "Code:"+item.item_code;}
            // Each part is added only when present. With an empty code and a rate of 2.5 for unit
            // kg, txt starts as "" and becomes "  Rate:2.5/kg", which trim turns into
            // "Rate:2.5/kg".
            if (item.rate>0) {txt = txt + "  Rate:"+String.valueOf(item.rate)+"/"+item.unit_name;}
            txt=txt.trim();

            // When neither part is present the details line is hidden, so the row shows only the
            // name.
            if (txt.equals(""))
            {details.setVisibility(TextView.GONE);}
            else{details.setText(txt);
            details.setVisibility(TextView.VISIBLE);}

        } else {
            // A null entry shows a dash in place of the item name.
            TextView empty =
                    (TextView) view.findViewById(R.id.txtItemName);
            empty.setText("-");
        }

        return view;
    }

    @Override
    public int getCount() {
        Log.d(TAG, "getCount"+String.valueOf(itemlist.size()));
        return itemlist.size();
    }

    /**
     * The row id is the item's id. An empty list or a failed lookup gives 0.
     */
    @Override
    public long getItemId(int position) {
        if (itemlist.size()==0) {return 0;}
        try {return itemlist.get(position).id;}
        catch (Exception e)
        {
            Log.d(TAG,"getItemid Exception " + e.toString());
            return 0;
        }

    }

}
