/*
 * Lists the payment lines of a collection. Each row shows the payment mode name and the amount,
 * and shows a cheque number and date only when the line has a non-blank cheque number. loaditems
 * replaces the backing list and triggers a redraw, and getCount, getView and getItemId all read
 * that list. Rows are reused through a holder stored in each view's tag, and each row id is the
 * line's partyreceipt_id.
 */
package in.melroro.onroute.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import in.melroro.onroute.R;
import in.melroro.onroute.adapters.data.DailyCollectionListRow;
import in.melroro.onroute.base.MyApplication;
import in.melroro.onroute.base.MyDate;

import java.util.ArrayList;
import java.util.List;

public class DailyCollectionListRowAdapter extends ArrayAdapter{

    static final String TAG="DCListRowAdapter";

    private final int layoutResource;
    private final LayoutInflater layoutInflater;

    public long		partyid		=0;
    public long		collecteddot=0;

    /**
     * Starts empty, so getCount returns 0 until loaditems is called.
     */
    public List<DailyCollectionListRow> collectionlist=new ArrayList<DailyCollectionListRow>();
    MyApplication app=null;

    public DailyCollectionListRowAdapter(Context context, int layoutResource) {
        super(context, layoutResource);
        Log.d(TAG,"DailyCollectionListAdapter Constructor");
        this.layoutResource = layoutResource;
        this.layoutInflater = LayoutInflater.from(context);
    }
    public void		 setApplication(MyApplication a)
    {
        app=a;
    }

    public void loaditems(List<DailyCollectionListRow> collectionlist) {
        Log.d(TAG,"collection details received");
        this.collectionlist = collectionlist;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return collectionlist.size();
    }

    /**
     * Caches the six child views of a row so that recycled rows skip findViewById. The two layouts
     * wrap the cheque number and the cheque date, so each block, label included, can be hidden as
     * a unit.
     */
    static class ViewHolder
    {
        private TextView paymentmode_name;
        private TextView amount;
        private TextView chequeno;
        private TextView chequedot;
        private LinearLayout layChequeNo;
        private LinearLayout layChequeDot;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Log.d(TAG,"GetView");

        ViewHolder holder;
        if (convertView == null) {
            convertView =layoutInflater.inflate(layoutResource, parent, false);
            holder = new ViewHolder();
            holder.paymentmode_name	=(TextView)convertView.findViewById(R.id.lblPM);
            holder.amount 	=(TextView)convertView.findViewById(R.id.lblAmount);
            holder.chequeno 	=(TextView)convertView.findViewById(R.id.lblChequeNo);
            holder.chequedot 	=(TextView)convertView.findViewById(R.id.lblChequeDot);
            holder.layChequeDot=(LinearLayout)convertView.findViewById(R.id.layChequeDot);
            holder.layChequeNo=(LinearLayout)convertView.findViewById(R.id.layChequeNo);
            convertView.setTag(holder);
        }
        else
        {holder=(ViewHolder)convertView.getTag();}




        DailyCollectionListRow dclistrow = collectionlist.get(position);

        holder.paymentmode_name.setText(dclistrow.pm_name);
        holder.amount.setText(String.valueOf(dclistrow.amount));
        holder.chequeno.setText(dclistrow.chequeno);
        // The cheque date is formatted with the pattern dd.MMM.yy even for rows whose cheque block
        // is then hidden.
        holder.chequedot.setText(MyDate.toFormatedString(dclistrow.chequedot,"dd.MMM.yy"));
        Log.d(TAG, "chequeno :"+dclistrow.chequeno);
        // cheque number and date are shown only for cheque payments
        if (dclistrow.chequeno.trim().equals(""))
        {
            // A cheque number made only of spaces also counts as no cheque. Visibility is set in
            // both branches because a reused row keeps whatever visibility its previous entry
            // left.
            Log.d(TAG, "get view :No cheque");
            holder.layChequeNo.setVisibility(LinearLayout.GONE);
            holder.layChequeDot.setVisibility(LinearLayout.GONE);
        }
        else
        {
            Log.d(TAG, "get view :YES cheque");
            holder.layChequeNo.setVisibility(LinearLayout.VISIBLE);
            holder.layChequeDot.setVisibility(LinearLayout.VISIBLE);
        }

        Log.d(TAG, "get view "+position);

        return convertView;
    }

    /**
     * Row ids come from partyreceipt_id, so a click handler receives the receipt's id. An empty
     * list, or any failure in the lookup such as a bad index, returns 0.
     */
    @Override
    public long getItemId(int position) {

        if (collectionlist.size()==0) {return 0;}
        try {
            Log.d(TAG,"partyreceipt_id "+collectionlist.get(position).partyreceipt_id);
            return collectionlist.get(position).partyreceipt_id;}
        catch (Exception e)
        {
            Log.d(TAG,"getItemid Exception " + e.toString());
            return 0;
        }



    }

}
