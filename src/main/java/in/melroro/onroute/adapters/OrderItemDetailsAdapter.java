/*
 * Lists the items of one party's order for a given dot, each row showing an item name and an
 * editable quantity. loaditems installs the list. Callers also set partyid, dot and, through
 * setApplication, the application, because the focus listener in getView writes each changed
 * quantity back through save_item using these values and the application's database connection.
 * save_item inserts or updates the itemorder row, then recounts order lines for the party and for
 * the item, all inside one transaction. The in-memory line takes the new quantity only when the
 * commit returns an empty error text.
 */
package in.melroro.onroute.adapters;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import in.melroro.onroute.R;
import in.melroro.onroute.adapters.data.OrderItem;
import in.melroro.onroute.base.MyApplication;

import java.util.ArrayList;
import java.util.List;

public class OrderItemDetailsAdapter extends ArrayAdapter<String> {

    static final String TAG = "#*O.I.LST.ADPTR";

    private Context context;
    private final int layoutResource;
    private final LayoutInflater layoutInflater;

    /**
     * Party and dot of the order being edited. They are read when a quantity is saved, not when
     * the list is loaded.
     */
    public long    partyid      =0;
    public long    dot          =0;
    public List<OrderItem> itemList      = new ArrayList<OrderItem>();
    MyApplication  app          =null;


    public OrderItemDetailsAdapter(Context context, int layoutResource) {
        super(context,layoutResource);
        this.context=context;
        this.layoutResource = layoutResource;
        this.layoutInflater = LayoutInflater.from(context);
    }

    public void     setApplication(MyApplication app)
    {this.app=app;}

    public void loaditems(List<OrderItem> itemlist) {
        Log.d(TAG,"loaditems");
        this.itemList = itemlist;
        Log.d(TAG,String.valueOf(this.itemList.size()));
        notifyDataSetChanged();
    }

    public static class ListViewHolder
    {
        TextView name;
        EditText qty;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ListViewHolder holder;

        if (convertView == null) {
            // Inflates through the Activity's inflater, so the adapter's Context must be an
            // Activity or this cast fails.
            convertView = ((Activity)this.context).getLayoutInflater().inflate(layoutResource, parent, false);
            holder=new ListViewHolder();
            holder.name=(TextView)convertView.findViewById(R.id.lblItem);
            holder.qty 	=(EditText)convertView.findViewById(R.id.txtQty);
            convertView.setTag(holder);
        }
        else
        {holder=(ListViewHolder)convertView.getTag();}


        OrderItem order_item = itemList.get(position);

        holder.name.setText(order_item.itemname);
        // A zero quantity shows as an empty field.
        if(order_item.qty==0){holder.qty.setText("");}
        else {holder.qty.setText(String.valueOf(order_item.qty));}
        // The field keeps its row position in its tag because the listener is attached to a view
        // that is recycled for other rows. Reading the tag when focus is lost gives the row the
        // field shows at that moment.
        holder.qty.setTag(position);

        // the edited quantity is saved when the field loses focus
        holder.qty.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            // Only losing focus triggers a save; gaining focus does nothing.
            @Override public void onFocusChange(View view, boolean hasFocus)  {
                if (!hasFocus)
                {
                    EditText et=(EditText) view;
                    String txt=et.getText().toString();
                    int pos=-1;long itemid=0;
                    // An unreadable tag leaves pos at -1, and the next check returns without
                    // saving.
                    try {pos=Integer.parseInt(view.getTag().toString());}
                    catch (Exception e){}

                    if (pos<0){return;}
                    // Also drops positions past the end. For example, pos 5 with 5 lines gives 6 >
                    // 5.
                    if (pos+1 > itemList.size()) {return;}
                    double qty_read=0.00;double qty_old=0.00;

                    try {
                        qty_old=itemList.get(pos).qty;
                    } catch (Exception e){}

                    // Text that does not parse, including an empty field, reads as 0. So clearing
                    // the field of a line whose quantity was nonzero saves quantity 0.
                    try{qty_read=Double.parseDouble(txt);}
                    catch (Exception e){}

                    try {itemid = itemList.get(pos).itemid;}
                    catch (Exception e){}


                    // An unchanged quantity skips the database write.
                    if (qty_old != qty_read) {

                        Log.d("dddd",txt + " - " + String.valueOf(itemid));
                        OrderItem oi=itemList.get(pos);
                        // A line not yet ordered (rate 0) takes the item's own rate.
                        double rate=oi.rate==0 ? oi.itemrate : oi.rate;

                        // On success the cached line gets the new quantity. On failure the field
                        // is cleared and the cached quantity stays as it was.
                        if (save_item(dot,partyid,itemid,qty_read,rate)) {
                            oi.qty=qty_read;
                            itemList.remove(pos);
                            itemList.add(pos,oi);
                        } else
                        { et.setText(""); }
                    }
                }
            } } );

        return convertView;
    }

    /**
     * Saves one order line and returns true only when the transaction commits with an empty error
     * text. Every statement between beginTrans and commitTrans belongs to that one transaction.
     */
    private boolean save_item(long dot,long partyid,long itemid,double qty,double rate) {

        // Opens the connection on demand. If it is still closed afterwards, the save returns false
        // and the caller clears the field.
        if (!app.cnn.isOpen()) {
            app.cnn.open(app.getBaseContext());
        }

        if (!app.cnn.isOpen()) {
            Log.d(TAG,"Database Not Open");
            return false;
        }
        if (!app.cnn.isOpen()) {
            Toast.makeText(this.app.getBaseContext(), "Database Cannot Be Open", Toast.LENGTH_LONG).show();
            Log.d(TAG, "open error" + app.cnn.last_error);
            return false;
        }

        app.cnn.beginTrans();
        long  id = 0;

        // Looks for an existing line with the same dot, item and party. Its ROWID decides between
        // update and insert, and id stays 0 when no such line exists.
        Cursor cs_itemorder  = app.cnn.getResult(" select ROWID as orderid from itemorder where dot= " +
                String.valueOf(dot) + "  and itemid=" + String.valueOf(itemid) +
                " and partyid=" + String.valueOf(partyid));

        if (cs_itemorder.moveToFirst())
        { id = id + cs_itemorder.getLong(cs_itemorder.getColumnIndex("orderid")); }
        cs_itemorder.close();

        long max_id=0;
        // update_count_local is a running counter across all itemorder rows. With a current
        // maximum of 41 this write gets 42, and an empty table gives ifnull 0 plus 1, which is 1.
        String txt_max_id="select ifnull(max(update_count_local),0) as update_count_local from itemorder ";
        Cursor cs_max_id  = app.cnn.getResult(txt_max_id);

        if (cs_max_id.moveToFirst())
        {max_id = cs_max_id.getLong(cs_max_id.getColumnIndex("update_count_local"))+1;}
        else {max_id=1;}
        cs_max_id.close();

        if (id==0)
        {
            // New lines start with id_server, updated_to_server and update_count_server all set to
            // 0.
            String sql="insert into itemorder(dot,partyid,itemid,qty,rate,update_count_local" +
                    ",id_server,updated_to_server,update_count_server) values(" +
                    String.valueOf(dot)+","+String.valueOf(partyid)+","+String.valueOf(itemid)+","+
                    String.valueOf(qty)+","+String.valueOf(rate)+","+
                    String.valueOf(max_id)+",0,0,0)";
            Log.d(TAG,sql);
            app.cnn.transaction(sql);
        }
        else{
            // An edited line takes the new counter value and has updated_to_server reset to 0,
            // along with the new qty and rate.
            String sql="update itemorder set " +
                    "dot="+String.valueOf(dot) +","+
                    "partyid="+String.valueOf(partyid) +","+
                    "itemid="+String.valueOf(itemid) +","+
                    "qty="+String.valueOf(qty) +","+
                    "rate="+String.valueOf(rate) +","+
                    "update_count_local="+String.valueOf(max_id) +","+
                    "updated_to_server="+"0"+
                    "  where " +
                    "ROWID="+String.valueOf(id);

            Log.d(TAG,sql);
            app.cnn.transaction(sql);

        }

        //-- update party order count

        String txt_sql="select count(*) as cnt from itemorder where partyid= " + partyid;
        // The party's ordercount is recomputed from all of its itemorder rows instead of being
        // incremented, so saving the same line again does not inflate it.
        Cursor cs  = app.cnn.getResult(txt_sql);
        long    order_count=0;
        if (cs.moveToFirst())
        { order_count=order_count+cs.getLong(cs.getColumnIndex("cnt")); }
        else {order_count=0;}
        cs.close();

        String sql=" update party set ordercount="+String.valueOf(order_count)+" where id="+partyid;
        app.cnn.transaction(sql);
        Log.d(TAG,"sql : "+sql);

        //-- update item order count

        txt_sql="select count(*) as cnt from itemorder where itemid= " + itemid;
        // Same recount for the item, across all parties and dots.
        cs  = app.cnn.getResult(txt_sql);
        order_count=0;
        if (cs.moveToFirst())
        { order_count=order_count+cs.getLong(cs.getColumnIndex("cnt")); }
        else {order_count=0;}
        cs.close();

        sql=" update item set ordercount="+String.valueOf(order_count)+" where id="+itemid;
        app.cnn.transaction(sql);
        Log.d(TAG,"sql : "+sql);


        // commitTrans returns error text. Anything but blank is shown to the user and makes the
        // save fail.
        String Error=app.cnn.commitTrans();
        if (Error.trim().equals("")) {
            return true;
        } else
        {
            app.showWarning("Error." + Error.trim());
            Toast.makeText(this.app.getBaseContext(), "Error.", Toast.LENGTH_LONG).show();
            Log.d(TAG,"save.error" + Error);
            return false;
        }

    }

    /**
     * Unlike getView, this inflates a new row on every call, appends the item id to the name and
     * shows the quantity even when it is zero. It attaches no save listener.
     */
    public View getViewold(int position, View convertView, ViewGroup parent) {
        Log.d(TAG, "getView");
        View view = layoutInflater.inflate(layoutResource, parent, false);

        OrderItem order_item = itemList.get(position);
        Log.d(TAG,"getView "+position);
        if(order_item != null) {
            TextView name =
                    (TextView) view.findViewById(R.id.lblItem);
            TextView qty=
                    (TextView)view.findViewById(R.id.txtQty);


            name.setText(order_item.itemname+ String.valueOf(order_item.itemid));
            qty.setText(String.valueOf(order_item.qty));

        } else {
            TextView name =
                    (TextView) view.findViewById(R.id.lblItem);
            name.setText("");



        }

        return view;
    }

    @Override
    public int getCount() {
        Log.d(TAG, "getCount"+String.valueOf(itemList.size()));
        return itemList.size();
    }

    /**
     * Returns the line at a position, or null for an empty list or an out-of-range index.
     */
    public OrderItem getOrderItem(int position) {
        if (itemList.size()==0) {return null;}
        try {return itemList.get(position);}
        catch (Exception e)
        {
            Log.d(TAG,"getOrderItem Exception " + e.toString());
            return null;
        }

    }


}
