/*
 * Shows orders as one row per order date and party, read from the local itemorder and party tables
 * through the application's shared database connection, and lets the user narrow the list by date
 * range and party. onCreate sets the filter to thirty days either side of the current date with no
 * party, and onCreateView wires the views and loads the list at once. The filter button opens
 * OrderFilterDialogFragment with the current filter, and its dismissal callback stores the new
 * values and reloads. Tapping a row or the add button opens OrderAddActivity, and a row also
 * passes its date, party id and party name.
 */
package in.melroro.onroute.activities;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import in.melroro.onroute.R;
import in.melroro.onroute.adapters.OrderListAdapter;
import in.melroro.onroute.adapters.data.Order;
import in.melroro.onroute.base.MyApplication;
import in.melroro.onroute.base.MyDate;

import java.util.ArrayList;
import java.util.List;

public class OrderListFragment extends Fragment implements View.OnClickListener ,OrderFilterDialogFragment.DialogDismissListener
{
    private static final String TAG = "O.L.SAVE.";
    /*
     * This Controls are Defined ==============================================================
    */
    LinearLayout layOrderList;
    Button cmdFilter,cmdAddOrder;
    TextView lblTitle;
    ListView lstOrder;
    MyApplication app;
    View view;
    private OrderListAdapter orderListAdapter;
    private Context mContext;
    /*
    * Filter Properties ======================================================================
    */
    long datefrom,dateto,partyid;
    String partyname;
    private PopupWindow mPopupWindow;

    /*
        * Fragment Lifecycle Overridden method
        * ================================================================================
     */
    public OrderListFragment() {
    }

    /**
     * Neither parameter is read. The fragment gets an empty arguments bundle, and its filter comes
     * from onCreate instead.
     */
    public static OrderListFragment newInstance(String param1, String param2)
    {
        OrderListFragment fragment = new OrderListFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Default window around today: from 30 days back to 30 days ahead, both ends inclusive in
        // the query.
        datefrom=MyDate.addDays(MyDate.getCurrentDate(),-30);
        dateto=MyDate.addDays(MyDate.getCurrentDate(),30);
        partyid=0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        view = inflater.inflate(R.layout.lay_order_list, container, false);
        mContext = getActivity().getApplicationContext();
        app = (MyApplication) getActivity().getApplication();

        layOrderList=(LinearLayout) view.findViewById(R.id.layOrderList);

        cmdFilter=(Button)view.findViewById(R.id.cmdFilter);
        cmdAddOrder=(Button)view.findViewById(R.id.cmdAddOrder);

        lstOrder=(ListView)view.findViewById(R.id.lstOrders) ;

        lblTitle=(TextView) view.findViewById(R.id.lblTitle);

        cmdFilter.setOnClickListener(this);
        cmdAddOrder.setOnClickListener(this);

        // The adapter must exist before fill_data runs, because fill_data only loads rows into a
        // non-null adapter.
        orderListAdapter=new OrderListAdapter(getContext(),R.layout.lay_order_list_row);
        lstOrder.setAdapter(orderListAdapter);
        lstOrder.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1,int position, long itemid) {

                // Ignores taps while the list is empty. position indexes orderList directly, which
                // holds rows in the order fill_data loaded them.
                if ( orderListAdapter==null) return;
                if ( orderListAdapter.orderList.size()<=0) return;
                Order ord=orderListAdapter.orderList.get(position);

                Intent i = new Intent(getContext(), OrderAddActivity.class);
                // The date and party id together are the grouping key of the tapped row, so they
                // are passed along with the name as extras.
                i.putExtra("dot",ord.dot);
                i.putExtra("partyid",ord.partyid);
                i.putExtra("partyname",ord.partyname);
                // With REORDER_TO_FRONT, an OrderAddActivity already in the task is brought
                // forward instead of a second one being stacked.
                i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(i);

            }
        });

        fill_data();
        return  view;

    }

    @Override
    public void onClick(View v) {
                if ( v.getId()==R.id.cmdFilter)
                {
                    showFilter();
                }
                else if ( v.getId()==R.id.cmdAddOrder)
                {
                    Intent i = new Intent(getContext(), OrderAddActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(i);

                }
    }
    /*
    * Show Layout for Filter Date Party
    * */
    public void showFilter()
    {
        FragmentManager fm=getActivity().getSupportFragmentManager();
        // The dialog opens with the filter values currently applied.
        OrderFilterDialogFragment filterDialogFragment= OrderFilterDialogFragment.newInstance(datefrom,dateto,partyid,partyname);
        // Registers this fragment so that dialogDismissed runs when the dialog closes.
        filterDialogFragment.setDialogDismissListener(this);
        filterDialogFragment.show(fm,"Filter");
    }

    @Override
    public void dialogDismissed(long datefrom, long dateto, long partyid, String partyname)
    {
        /*
         * if Filter Canceled then Return Directly
         * =========================================
         */
        if ( datefrom==0)
        {
           return;
        }
        // Only an accepted filter reaches this point. The values are stored before fill_data so
        // that both the query and the title use them.
        this.datefrom=datefrom;
        this.dateto=dateto;
        this.partyid=partyid;
        this.partyname=partyname;

        fill_data();

    }

    /*
    * Fill Data in Reporting From Filter Data
    * */
    private void fill_data()
    {
        // The title is cleared first, so that no stale title stays on screen if the database
        // cannot be opened and the method returns early.
        lblTitle.setText("");
        // Opens the shared connection on demand. If it is still closed, the list is left as it
        // was.
        if (!app.cnn.isOpen()) {
            app.cnn.open(app.getBaseContext());
        }

        if (!app.cnn.isOpen()) {
            Log.d(TAG, "Database Not Open");
            return;
        }

        if (!app.cnn.isOpen())
        {
            Toast.makeText(app.getBaseContext(), "Database Cannot Be Open", Toast.LENGTH_LONG).show();
            Log.d(TAG, "open error" + app.cnn.last_error);
            return;
        }

        String query;
        /**
         * Orders grouped by date and party within the filter range
         */
        Log.d(TAG, "partyid " + String.valueOf(partyid));
        Log.d(TAG, "partyname : " + partyname);
        // Each result row is one date-and-party group, and itemcount counts that group's order
        // lines with qty above 0. For example, three lines for one party on one dot with qty 2, 0
        // and 4 give itemcount 2.
        query = "select  o.dot,p.id as partyid,p.party_name as partyname,count(*) as itemcount  from  itemorder as o,party as p  WHERE  p.id=o.partyid and o.qty>0 and   o.dot>=" + String.valueOf(datefrom) + " and  o.dot<=" + String.valueOf(dateto);
        // The party restriction needs both a non-zero id and a non-empty name. The id test comes
        // first, so a null partyname with partyid 0 is never dereferenced.
        if (partyid != 0 && !partyname.equals("")) {
            query += " and  o.partyid=" + String.valueOf(partyid);
        }
        // Groups come out oldest date first, which is also the order of the list rows.
        query += " group by o.dot,o.partyid  order by o.dot asc";
        Order order;
        Cursor cur1 = app.cnn.getResult(query);
        List<Order> orderList = new ArrayList<Order>();
        int r = 0;
        Log.d(TAG, "@filter2 " + query);
        // On an empty result, moveToFirst is false, so an empty list is loaded and the adapter
        // shows no rows.
        if (cur1.moveToFirst()) {
            while (cur1.isAfterLast() == false)
            {
                Log.d(TAG, "Record");
                order = new Order();
                order.itemcount = cur1.getLong(cur1.getColumnIndex("itemcount"));
                order.partyid = cur1.getLong(cur1.getColumnIndex("partyid"));
                order.dot=cur1.getLong(cur1.getColumnIndex("dot"));
                order.partyname = cur1.getString(cur1.getColumnIndex("partyname"));
                Log.d(TAG, "order.party=" + order.partyname);
                // r always equals the list size at this point, so each add appends.
                orderList.add(r, order);
                r++;
                cur1.moveToNext();
            }
        }
        cur1.close();
        if ( this.orderListAdapter!=null)
        {
            // The adapter's data is replaced and then notifyDataSetChanged redraws the ListView.
            this.orderListAdapter.loadOrders(orderList);
            this.orderListAdapter.notifyDataSetChanged();
        }
        /**
         * Show Title Name to Use of Filter Details
         */
        String ttl=MyDate.toFormatedString(datefrom,"dd.MMM.yy");
        // The title is the from-date and to-date in dd.MMM.yy form joined by " - ", with the party
        // name on a second line when a party is filtered.
        ttl=ttl + " - "+ MyDate.toFormatedString(dateto,"dd.MMM.yy");

        // The name is shown whenever partyid is non-zero, even though the query above also
        // requires the name to be non-empty.
        if ( partyid!=0) {
            ttl = ttl + "\n" + partyname;
        }
        lblTitle.setText(ttl);

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

}
