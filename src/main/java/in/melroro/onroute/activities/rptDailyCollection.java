/*
 * Lists collection totals per party for a date range, optionally narrowed by a party-name search,
 * with a grand total underneath. onCreate sets the range from 30 days before to 30 days after the
 * current date, and onCreateView builds the views and adapter and then loads the list. The filter
 * dialog returns a new range and party through dialogDismissed, which stores them and reloads.
 * Tapping a row opens the detailed report for that party over the same range, and returning from
 * that screen reloads again. fill_data is the single loader: it picks one of three queries, adds
 * up each row's total and fills the title and total labels.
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
import android.widget.TextView;
import android.widget.Toast;

import in.melroro.onroute.R;
import in.melroro.onroute.adapters.DailyCollectionListAdapter;
import in.melroro.onroute.adapters.data.DailyCollectionList;
import in.melroro.onroute.base.MyApplication;
import in.melroro.onroute.base.MyDate;

import java.util.ArrayList;
import java.util.List;

public class rptDailyCollection extends Fragment implements View.OnClickListener,DailyCollectionFilterDialogFragment.DialogDismissListener {

    private static final String TAG = "rptDCS.";
    private Context mContext;
    View view;

    MyApplication app;

    DailyCollectionListAdapter dailyCollectionListAdapter;

    TextView lblTitle,lblTotalAmount;
    Button cmdFilter,cmdAddCollection;
    LinearLayout layCollectionList,layBottom;
    ListView lstCollection;

    /**
     * partyid 0 means no party is chosen; it only decides whether the party name is added to the
     * title, while the choice of query depends on partyname.
     */
    long datefrom, dateto, partyid;
    String partyname = "";

    public rptDailyCollection()
    {

    }

    public static rptDailyCollection newInstance(String param1, String param2) {
        rptDailyCollection fragment = new rptDailyCollection();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The default window is 60 days around today, so receipts dated up to 30 days ahead are
        // included as well.
        datefrom = MyDate.addDays(MyDate.getCurrentDate(),-30);
        dateto = MyDate.addDays(MyDate.getCurrentDate(),30);
        partyid = 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        view =  inflater.inflate(R.layout.lay_rpt_dailycollection, container, false);
        mContext = getActivity().getApplicationContext();
        app = (MyApplication) getActivity().getApplication();

        layCollectionList = (LinearLayout) view.findViewById(R.id.layCollectionList);
        cmdFilter = (Button) view.findViewById(R.id.cmdFilter);
        cmdAddCollection = (Button) view.findViewById(R.id.cmdAddCollection);
        lstCollection = (ListView) view.findViewById(R.id.lstCollections);Log.d(TAG, lstCollection.toString());
        lblTitle = (TextView) view.findViewById(R.id.lblTitle);
        lblTotalAmount = (TextView) view.findViewById(R.id.lblTotalAmount);
        layBottom = (LinearLayout) view.findViewById(R.id.layBottom);
        cmdFilter.setOnClickListener(this);
        cmdAddCollection.setOnClickListener(this);



        // The adapter must exist before fill_data runs, because fill_data loads items only into a
        // non-null adapter.
        dailyCollectionListAdapter =new DailyCollectionListAdapter(getContext(),R.layout.lay_dailycollection_adapter_list);
        lstCollection.setAdapter(dailyCollectionListAdapter);
        lstCollection.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                Log.d(TAG,"Clicked...");

                if(dailyCollectionListAdapter!=null)
                {
                    // Opens the detail screen only for a position inside the loaded list; with 3
                    // items, positions 0 to 2 qualify.
                    if(dailyCollectionListAdapter.collectionlist.size()-1>=position)
                    {
                        Log.d(TAG,"Collection click ID"+String.valueOf(id)+" Position "+String.valueOf(position));

                        DailyCollectionList currentdata=dailyCollectionListAdapter.collectionlist.get(position);

                        Intent i=new Intent(getContext(),rptDailyCollectionDetailed.class);
                        i.putExtra("partyid", currentdata.partyid);
                        i.putExtra("partyname", currentdata.partyname);
                        // Rows from the left-join queries for parties without receipts in range
                        // read collecteddot as 0, and such rows get datefrom instead. The detail
                        // screen itself receives the party and the whole range, not the row's
                        // date.
                        if(currentdata.collecteddot==0)
                            currentdata.collecteddot=datefrom;
                        i.putExtra("datefrom", datefrom);
                        i.putExtra("dateto", dateto);
                        i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        // Request code 100; onActivityResult reloads whatever code comes back.
                        startActivityForResult(i, 100);
                    }
                }
            }
        });
        fill_data();


       return view;
    }
    @Override
    public void onClick(View view)
    {
        if(view.getId()==R.id.cmdFilter)
        {
            showFilter();
        }
        else if(view.getId()==R.id.cmdAddCollection)
        {
            Intent i=new Intent(this.getContext(),DailyCollectionAddActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(i);
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reloads the list whatever the request or result code, so totals reflect changes made in
        // the party's screen.
        fill_data();
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void showFilter()
    {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        // The dialog is seeded with the current filter, so the user edits it rather than entering
        // it again.
        DailyCollectionFilterDialogFragment Pupfrag = DailyCollectionFilterDialogFragment.newInstance(datefrom,  dateto,  partyid, partyname);
        Pupfrag.setDialogDismissListener(this);

        Pupfrag.show(fm, "Filter");
    }

    @Override
    public void dialogDismissed(long datefrom, long dateto, long partyid, String partyname)
    {
        Log.d("Done Clicked", "After Done clicked in summary report (Summary)");
        Log.d("Done Clicked", "date_from : " + String.valueOf(datefrom));
        Log.d("Done Clicked", "date_to : " + String.valueOf(dateto));
        Log.d("Done Clicked", "partyid : " + String.valueOf(partyid));
        Log.d("Done Clicked", "party_name : " + partyname);

        // A zero start date is taken as no new filter: the stored range and party stay and no
        // reload happens.
        if (datefrom == 0)
            return;

        this.datefrom = datefrom;
        this.dateto = dateto;
        this.partyid = partyid;
        this.partyname = partyname;


        fill_data();
    }
    private void fill_data()
    {
        lblTitle.setText("");

        // One open attempt only; if the connection stays closed, the title is left blank and the
        // list keeps its previous rows.
        if (!app.cnn.isOpen())
        {
            app.cnn.open(app.getBaseContext());
        }

        if (!app.cnn.isOpen())
        {
            Log.d(TAG, "Database Not Open");
            return;
        }

        if (!app.cnn.isOpen())
        {
            Toast.makeText(app.getBaseContext(), "Database Cannot Be Open", Toast.LENGTH_LONG).show();
            Log.d(TAG,"open error" + app.cnn.last_error);
            return;
        }

        String query = "";
        Cursor cur;

        Log.d(TAG, "partyid " + partyid);
        Log.d(TAG, "partyname : " + partyname);

        List<DailyCollectionList> lst = new ArrayList<DailyCollectionList>();
        lst.clear();

        Log.d(TAG, "query ....");
        // A blank name uses an inner join grouped by party, so only parties with at least one
        // non-zero receipt inside the inclusive range appear.
        if (partyname.trim().equals("")) {
            query = "SELECT p.party_name AS partyname,r.partyid,p.id_server as partyid_server, SUM(r.amount) as total_amount,r.collecteddot,r.id " +
                    "FROM partyreceipt AS r, party AS p WHERE p.id=r.`partyid` AND collecteddot>=" + String.valueOf(datefrom) + " AND collecteddot<=" + String.valueOf(dateto) +
                    " AND r.amount<>0 " +
                    " GROUP BY r.`partyid` " +
                    " order by  partyname";
        }
        else
        {
            // With a name, the party table drives a left join so matching parties show even
            // without receipts. The name is trimmed, quotes are doubled and spaces become %
            // wildcards, so "ab c" becomes LIKE '%ab%c%'.
            if (app.codex_route_list.trim().equals("")) {
                query = "SELECT p.party_name AS partyname,p.id as partyid,p.id_server as partyid_server, SUM(r.amount) as total_amount,r.collecteddot,r.id " +
                        " FROM party AS p left join partyreceipt AS r on  (r.partyid=p.id " +
                        " AND collecteddot>=" + String.valueOf(datefrom) + " AND collecteddot<=" + String.valueOf(dateto) + " ) WHERE p.party_name LIKE '%" + partyname.trim().replace("'", "''").replace(" ", "%") + "%' " +
                        " GROUP BY p.`id` " +
                        " order by  partyname";
            }
            else
            {
                // When codex_route_list is set, name matches are further limited to parties on
                // those routes, unless they have a receipt with a positive amount in the range.
                query = "SELECT p.party_name AS partyname,p.id as partyid,p.id_server as partyid_server, SUM(r.amount) as total_amount,r.collecteddot,r.id " +
                        " FROM party AS p left join partyreceipt AS r on  (r.partyid=p.id " +
                        " AND collecteddot>=" + String.valueOf(datefrom) + " AND collecteddot<=" + String.valueOf(dateto) + " ) WHERE p.party_name LIKE '%" + partyname.trim().replace("'", "''").replace(" ", "%") + "%' " +
                        "and  (p.routeid in( " + app.codex_route_list.trim() + " ) or r.amount>0 ) " +
                        " GROUP BY p.`id` " +
                        " order by  partyname";
            }
        }

        Log.d(TAG, "sql : " + query);

        cur = app.cnn.getResult(query);
        int cnt = 0;
        // Built from each row's total_amount; a party with no matched receipts has a NULL SUM,
        // which getDouble reads as 0.
        Double grand_total_amount=0.0;
        Log.d(TAG, "@filter2" + cur);

        if (cur.moveToFirst())
        {
            do
            {
                Log.d(TAG, "Record");
                DailyCollectionList dcl = new DailyCollectionList();
                // id and collecteddot are bare columns in a GROUP BY, so SQLite takes them from
                // one receipt row of the group, or NULL (read as 0) when the left join found none.
                dcl.id = cur.getLong(cur.getColumnIndex("id"));
                dcl.collecteddot=cur.getLong(cur.getColumnIndex("collecteddot"));
                dcl.partyid = cur.getLong(cur.getColumnIndex("partyid"));
                dcl.partyname = cur.getString(cur.getColumnIndex("partyname"));
                dcl.total_amount=cur.getDouble(cur.getColumnIndex("total_amount"));
                Log.d(TAG,"total amt : "+cur.getDouble(cur.getColumnIndex("total_amount")));
                grand_total_amount+=cur.getDouble(cur.getColumnIndex("total_amount"));
                lst.add(cnt, dcl);
                cnt++;



            } while (cur.moveToNext());
        }
        cur.close();
        if(dailyCollectionListAdapter!=null)
        {

            dailyCollectionListAdapter.loaditems(lst);
            dailyCollectionListAdapter.notifyDataSetChanged();
        }



        String title = "";
        // The title is the range in dd.MMM.yy form, with the party name on a second line only when
        // partyid is non-zero.
        title = "" + MyDate.toFormatedString(datefrom, "dd.MMM.yy") + " - " + MyDate.toFormatedString(dateto, "dd.MMM.yy") + "";

        if (partyid != 0) {
            title = title + "\n" + partyname ;

        }
        lblTitle.setText(title);
        // String.valueOf on a Double gives Java's default text, so a total of 1500 shows as
        // 1500.0.
        lblTotalAmount.setText("Total Amount : "+String.valueOf(grand_total_amount));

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
