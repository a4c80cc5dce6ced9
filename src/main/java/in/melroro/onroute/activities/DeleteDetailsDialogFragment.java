/*
 * Shows a dialog of radio options for wiping local data tables and asks for confirmation before
 * deleting. onCreateView inflates the options and hides the two updated-only choices unless
 * MyApplication.is_codex_client is "Y". When the delete button is pressed, onClick opens the
 * shared MyApplication.cnn connection if needed and counts rows in itemorder and partyreceipt. It
 * then tests each option in turn and shows a YES/NO alert whose text uses those counts. A YES
 * press calls one of the delete_ methods, which run their DELETE statements between beginTrans and
 * commitTrans; items, parties and payment modes are offered only once the orders or collections
 * that join to them are gone.
 */
package in.melroro.onroute.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import in.melroro.onroute.R;
import in.melroro.onroute.base.DialogDismissListener;
import in.melroro.onroute.base.MyApplication;

/**
 * Hosts the options as a DialogFragment and is itself the click listener for its delete button, so
 * every press lands in onClick below.
 */
public class DeleteDetailsDialogFragment extends DialogFragment implements View.OnClickListener
{
    /**
     * Log tag for every Log.d call in this class; it is static and not final, so code elsewhere
     * can read or reassign it.
     */
    public static String TAG = "del.";

    /**
     * Set in onCreate from the hosting activity's application and used for the warning and
     * information messages, so it is null until onCreate has run.
     */
    MyApplication app;
    Button cmdDelete;

    /**
     * Read only in onClick through isChecked; each checked option leads to its own confirmation
     * alert.
     */
    RadioButton optAllOrders, optUpdatedOrders;
    RadioButton optAllCollections, optUpdatedCollections;

    RadioButton optAllItems,  optAllParties, optAllPaymentmode;


    /**
     * Root of the inflated layout; the button and options are looked up from it.
     */
    private View view;

    /**
     * Stored by setDialogDismissListener and null until a caller sets it.
     */
    DialogDismissListener dialogDismissListener = null;

    /**
     * Builds the fragment with an empty argument bundle, so getArguments returns a bundle rather
     * than null even though no values are passed in.
     */
    public static DeleteDetailsDialogFragment newInstance()
    {
        DeleteDetailsDialogFragment fragment = new DeleteDetailsDialogFragment();

        Bundle args = new Bundle();

        fragment.setArguments(args);

        return fragment;

    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The cast requires the app's Application class to be MyApplication; getActivity is
        // non-null here because onCreate runs after the fragment is attached.
        app = (MyApplication) getActivity().getApplication();
    }


    @Override
    public void onStart()
    {
        super.onStart();
        // Done in onStart because the dialog's window is set up by then; the dialog spans the
        // screen width while its height wraps the content.
        getDialog().getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.lay_delete_details, container, false);

        // requestFeature must come before the dialog's content is set, which DialogFragment does
        // after onCreateView returns, so this call cannot move to onStart.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // The fragment handles this button's clicks in its own onClick.
        cmdDelete = (Button) view.findViewById(R.id.cmdDelete);
        cmdDelete.setOnClickListener(this);

        // Each ID must exist in lay_delete_details, since these fields are used below and in
        // onClick without null checks.
        optAllItems = (RadioButton) view.findViewById(R.id.optAllItems);
        optAllOrders = (RadioButton) view.findViewById(R.id.optAllOrders);
        optAllParties = (RadioButton) view.findViewById(R.id.optAllParties);
        optUpdatedOrders = (RadioButton) view.findViewById(R.id.optUpdatedOrders);
        optAllCollections = (RadioButton) view.findViewById(R.id.optAllCollections);
        optUpdatedCollections = (RadioButton) view.findViewById(R.id.optUpdatedCollections);
        optAllPaymentmode = (RadioButton) view.findViewById(R.id.optAllPaymentmode);

        // "updated" options are only offered to codex clients
        if (MyApplication.is_codex_client.equals("Y"))
        {
            optUpdatedOrders.setVisibility(RadioButton.VISIBLE);
            optUpdatedCollections.setVisibility(RadioButton.VISIBLE);
        }
        else
        {
            // GONE rather than INVISIBLE, so the hidden options take no space in the layout.
            optUpdatedOrders.setVisibility(RadioButton.GONE);
            optUpdatedCollections.setVisibility(RadioButton.GONE);
        }



        return view;
    }

    /**
     * Replaces any earlier listener; passing null clears it.
     */
    public void setDialogDismissListener(DialogDismissListener listener) {
        dialogDismissListener = listener;
    }

    @Override
    public void onClick(View v)
    {
        // Opens the shared static connection on demand; if it is still closed afterwards the user
        // is warned and nothing is counted or deleted.
        if (!MyApplication.cnn.isOpen()) MyApplication.cnn.open(getActivity());
        if (!MyApplication.cnn.isOpen())
        {
            Log.d(TAG, "Database Not Open");
            app.showWarning("Database Cannot Be Open");
            return;
        }

        if (!MyApplication.cnn.isOpen())
        {
            app.showWarning("Database Cannot Be Open");

            Log.d(TAG,"open error" + MyApplication.cnn.last_error);
            return;
        }

        // Each count starts at 0 and stays 0 when its query returns no first row.
        long total_orders = 0, updated_orders = 0, pending_orders =0;
        long total_collections = 0, updated_collections = 0, pending_collections = 0;

        Cursor cursor;

        // Every count reads the aliased column cnt and closes its cursor before the variable is
        // reused for the next query.
        cursor = MyApplication.cnn.getResult("select count(*) as cnt from itemorder");
        if (cursor.moveToFirst()) total_orders = cursor.getLong(cursor.getColumnIndex("cnt"));
        cursor.close();
        // Updated orders are every row with updated_to_server=1, the rows delete_updated_order
        // removes. Pending orders count only rows whose item and party both have a server id
        // above zero; ifnull turns a NULL id into 0. So updated plus pending can be less than
        // total. For example, with 10 orders where 2 use a party with no server id and 5 of the
        // other 8 have updated_to_server=1, the counts are total 10, updated 5, pending 3.
        cursor = MyApplication.cnn.getResult("select count(*) as cnt  from  itemorder  where  updated_to_server=1");
        if (cursor.moveToFirst()) updated_orders = cursor.getLong(cursor.getColumnIndex("cnt"));
        cursor.close();
        cursor = MyApplication.cnn.getResult("select count(*) as cnt  from  itemorder as o, item as i,party as p  where  p.id=o.partyid and  i.id=o.itemid and  ifnull(i.id_server,0)>0 and  ifnull(p.id_server,0)>0 and  o.updated_to_server<>1");
        if (cursor.moveToFirst()) pending_orders = cursor.getLong(cursor.getColumnIndex("cnt"));
        cursor.close();

        // total_collections also gates deleting parties and payment modes further down.
        cursor = MyApplication.cnn.getResult("select count(*) as cnt from partyreceipt");
        if (cursor.moveToFirst()) total_collections = cursor.getLong(cursor.getColumnIndex("cnt"));
        cursor.close();
        // Collections follow the same rules as orders: updated ones are every row that
        // delete_updated_collection removes, pending ones need a payment mode and a party that both
        // have a server id above zero, and a NULL updated_to_server is counted in neither bucket.
        cursor = MyApplication.cnn.getResult("select count(*) as cnt  from  partyreceipt  where  updated_to_server=1");
        if (cursor.moveToFirst()) updated_collections = cursor.getLong(cursor.getColumnIndex("cnt"));
        cursor.close();
        cursor = MyApplication.cnn.getResult("select count(*) as cnt  from  partyreceipt as t, paymentmode as m, party as p  where  p.id=t.partyid and  m.id=t.paymentmodeid and  ifnull(m.id_server,0)>0 and  ifnull(p.id_server,0)>0 and  t.updated_to_server<>1");
        if (cursor.moveToFirst()) pending_collections = cursor.getLong(cursor.getColumnIndex("cnt"));
        cursor.close();

        // Only the collection counts are logged.
        Log.d(TAG, "total_collections : " + total_collections);
        Log.d(TAG, "updated_collections : " + updated_collections);
        Log.d(TAG, "pending_collections  : " + pending_collections);


        // Each option is tested in its own if rather than an else chain; an option whose
        // precondition fails returns from onClick, so options tested after it are skipped. For
        // example, with Parties checked, no orders and 4 collections, the warning reads 4
        // Collections Exist and the payment mode and updated checks never run.
        if (optAllOrders.isChecked())
        {
            AlertDialog.Builder dlgDelOrder=new AlertDialog.Builder(getActivity());

            dlgDelOrder.setTitle("Confirm");

            // Codex clients see pending_orders, the orders not yet uploaded; all other clients see
            // total_orders.
            if (MyApplication.is_codex_client.equals("Y")) dlgDelOrder.setMessage("Delete all Order details?\n" + String.valueOf(pending_orders) + " Orders Pending To Upload.");
            else dlgDelOrder.setMessage("Delete all Order details?\n" + String.valueOf(total_orders) + " Orders Exist.");

            // The delete runs only from YES, after this alert is dismissed; nothing here dismisses
            // the options dialog itself.
            dlgDelOrder.setPositiveButton("YES", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int i)
                {
                    dialog.dismiss();
                    delete_order();
                }
            });

            // NO only closes the alert and leaves the data untouched.
            dlgDelOrder.setNegativeButton("NO", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int i)
                {
                    dialog.dismiss();
                }
            });

            dlgDelOrder.create().show();
        }

        if (optAllCollections.isChecked())
        {
            AlertDialog.Builder dlgDelCollection=new AlertDialog.Builder(getActivity());

            dlgDelCollection.setTitle("Confirm");

            // Same choice as for orders: codex clients see pending_collections, others see
            // total_collections.
            if (MyApplication.is_codex_client.equals("Y")) dlgDelCollection.setMessage("Delete all Collection details?\n" + String.valueOf(pending_collections) + " Collections Pending To Upload.");
            else dlgDelCollection.setMessage("Delete all Collection details?\n" + String.valueOf(total_collections) + " Collection Exist.");

            dlgDelCollection.setPositiveButton("YES", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int i)
                {
                    dialog.dismiss();
                    delete_collection();
                }
            });

            dlgDelCollection.setNegativeButton("NO", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int i)
                {
                    dialog.dismiss();
                }
            });

            dlgDelCollection.create().show();
        }


        if (optAllItems.isChecked())
        {
            // Orders join to items through itemid, so items cannot be removed while any order row
            // exists; the check uses total_orders, not just pending ones.
            if (total_orders > 0)
            {
                app.showWarning(String.valueOf(total_orders) + " Orders Exist.\nDelete Orders First And Continue.");
                return;
            }

            // Reached only with no orders, so the alert shows no count.
            AlertDialog.Builder dlgDelItem=new AlertDialog.Builder(getActivity());

            dlgDelItem.setTitle("Confirm");
            dlgDelItem.setMessage("Delete all Item details?");

            dlgDelItem.setPositiveButton("YES", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int i)
                {
                    dialog.dismiss();
                    delete_item();
                }
            });

            dlgDelItem.setNegativeButton("NO", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int i)
                {
                    dialog.dismiss();
                }
            });

            dlgDelItem.create().show();
        }

        if (optAllParties.isChecked())
        {
            // Parties are referenced by both itemorder.partyid and partyreceipt.partyid, so both
            // tables must be empty; orders are tested first, so when both have rows only the order
            // warning appears.
            if (total_orders > 0)
            {
                app.showWarning(String.valueOf(total_orders) + " Orders Exist.\nDelete Orders First And Continue.");
                return;
            }
            if (total_collections > 0)
            {
                app.showWarning(String.valueOf(total_collections) + " Collections Exist.\nDelete Collection First And Continue.");
                return;
            }

            AlertDialog.Builder dlgDelParty=new AlertDialog.Builder(getActivity());

            dlgDelParty.setTitle("Confirm");
            dlgDelParty.setMessage("Delete all Party details?");

            dlgDelParty.setPositiveButton("YES", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int i)
                {
                    dialog.dismiss();
                    delete_party();
                }
            });

            dlgDelParty.setNegativeButton("NO", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int i)
                {
                    dialog.dismiss();
                }
            });

            dlgDelParty.create().show();
        }

        if (optAllPaymentmode.isChecked())
        {
            // Receipts join to payment modes through paymentmodeid, so every collection must be
            // deleted first; existing orders do not block this.
            if (total_collections > 0)
            {
                app.showWarning(String.valueOf(total_collections) + " Collections Exist.\nDelete Collection First And Continue.");
                return;
            }

            AlertDialog.Builder dlgDelPaymentmode=new AlertDialog.Builder(getActivity());

            dlgDelPaymentmode.setTitle("Confirm");
            dlgDelPaymentmode.setMessage("Delete all Paymentmode details?");

            dlgDelPaymentmode.setPositiveButton("YES", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int i)
                {
                    dialog.dismiss();
                    delete_paymentmode();
                }
            });

            dlgDelPaymentmode.setNegativeButton("NO", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int i)
                {
                    dialog.dismiss();
                }
            });

            dlgDelPaymentmode.create().show();
        }

        // No precondition here: unlike the full order delete, this keeps rows whose
        // updated_to_server is 0 or NULL.
        if (optUpdatedOrders.isChecked())
        {
            AlertDialog.Builder dlgDelOrder=new AlertDialog.Builder(getActivity());

            dlgDelOrder.setTitle("Confirm");
            // updated_orders matches on updated_to_server alone, as the delete in
            // delete_updated_order does; pending_orders uses the server-id filters above.
            dlgDelOrder.setMessage("Delete Updated Orders ?\n" + String.valueOf(updated_orders) + " Orders will be Updated.\n(" + String.valueOf(pending_orders) + " Orders pending for updation.)" );

            dlgDelOrder.setPositiveButton("YES", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int i)
                {
                    dialog.dismiss();
                    delete_updated_order();
                }
            });

            dlgDelOrder.setNegativeButton("NO", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int i)
                {
                    dialog.dismiss();
                }
            });

            dlgDelOrder.create().show();
        }

        if (optUpdatedCollections.isChecked())
        {
            AlertDialog.Builder dlgDelCollection=new AlertDialog.Builder(getActivity());

            dlgDelCollection.setTitle("Confirm");
            // Shows the rows that will go and, in brackets, pending_collections for comparison;
            // rows counted in neither also stay.
            dlgDelCollection.setMessage("Delete Updated Collections ?\n" + String.valueOf(updated_collections) + " Collection will be Updated.\n(" + String.valueOf(pending_collections) + " Collections pending for updation.)" );

            dlgDelCollection.setPositiveButton("YES", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int i)
                {
                    dialog.dismiss();
                    delete_updated_collection();
                }
            });

            dlgDelCollection.setNegativeButton("NO", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int i)
                {
                    dialog.dismiss();
                }
            });

            dlgDelCollection.create().show();
        }



    }


    /**
     * Removes every order row, uploaded or not; YES on the All Orders alert is its only caller in
     * this class.
     */
    public void delete_order()
    {
        // Repeats the open check because it runs later, from a confirmation button, not within the
        // check made in onClick.
        if (!MyApplication.cnn.isOpen()) MyApplication.cnn.open(getActivity());
        if (!MyApplication.cnn.isOpen())
        {
            Log.d(TAG, "Database Not Open");
            app.showWarning("Database Cannot Be Open");
            return;
        }

        if (!MyApplication.cnn.isOpen())
        {
            app.showWarning("Database Cannot Be Open");

            Log.d(TAG,"open error" + MyApplication.cnn.last_error);
            return;
        }

        // The single DELETE runs between beginTrans and commitTrans on the shared connection.
        MyApplication.cnn.beginTrans();
        MyApplication.cnn.transaction("delete from itemorder");
        MyApplication.cnn.commitTrans();


        // Shown once commitTrans returns; this method does not look at how many rows the delete
        // affected.
        app.showInformation("Data deleted sucessfully");
    }

    /**
     * Removes every partyreceipt row; deleting parties or payment modes is refused in onClick
     * until this table is empty.
     */
    public void delete_collection()
    {
        if (!MyApplication.cnn.isOpen()) MyApplication.cnn.open(getActivity());
        if (!MyApplication.cnn.isOpen())
        {
            Log.d(TAG, "Database Not Open");
            app.showWarning("Database Cannot Be Open");
            return;
        }

        if (!MyApplication.cnn.isOpen())
        {
            app.showWarning("Database Cannot Be Open");

            Log.d(TAG,"open error" + MyApplication.cnn.last_error);
            return;
        }

        MyApplication.cnn.beginTrans();
        MyApplication.cnn.transaction("delete from partyreceipt");
        MyApplication.cnn.commitTrans();


        app.showInformation("Data deleted sucessfully");
    }

    /**
     * Removes only orders flagged updated_to_server=1, the same rows updated_orders counted; rows
     * with 0 or NULL remain.
     */
    public void delete_updated_order()
    {
        if (!MyApplication.cnn.isOpen()) MyApplication.cnn.open(getActivity());
        if (!MyApplication.cnn.isOpen())
        {
            Log.d(TAG, "Database Not Open");
            app.showWarning("Database Cannot Be Open");
            return;
        }

        if (!MyApplication.cnn.isOpen())
        {
            app.showWarning("Database Cannot Be Open");

            Log.d(TAG,"open error" + MyApplication.cnn.last_error);
            return;
        }

        MyApplication.cnn.beginTrans();
        MyApplication.cnn.transaction("delete from itemorder where updated_to_server=1");
        MyApplication.cnn.commitTrans();


        app.showInformation("Data deleted sucessfully");
    }

    /**
     * Removes only receipts flagged updated_to_server=1, matching updated_collections; the rest of
     * partyreceipt is kept.
     */
    public void delete_updated_collection()
    {
        if (!MyApplication.cnn.isOpen()) MyApplication.cnn.open(getActivity());
        if (!MyApplication.cnn.isOpen())
        {
            Log.d(TAG, "Database Not Open");
            app.showWarning("Database Cannot Be Open");
            return;
        }

        if (!MyApplication.cnn.isOpen())
        {
            app.showWarning("Database Cannot Be Open");

            Log.d(TAG,"open error" + MyApplication.cnn.last_error);
            return;
        }

        MyApplication.cnn.beginTrans();
        MyApplication.cnn.transaction("delete from partyreceipt where updated_to_server=1");
        MyApplication.cnn.commitTrans();


        app.showInformation("Data deleted sucessfully");
    }

    /**
     * Removes items and item types together.
     */
    public void delete_item()
    {
        if (!MyApplication.cnn.isOpen()) MyApplication.cnn.open(getActivity());
        if (!MyApplication.cnn.isOpen())
        {
            Log.d(TAG, "Database Not Open");
            app.showWarning("Database Cannot Be Open");
            return;
        }

        if (!MyApplication.cnn.isOpen())
        {
            app.showWarning("Database Cannot Be Open");

            Log.d(TAG,"open error" + MyApplication.cnn.last_error);
            return;
        }

        // Both DELETEs share one beginTrans and commitTrans pair; items are removed first, then
        // item_type.
        MyApplication.cnn.beginTrans();
        MyApplication.cnn.transaction("delete from item");
        MyApplication.cnn.transaction("delete from item_type");
        MyApplication.cnn.commitTrans();


        app.showInformation("Data deleted sucessfully");
    }

    /**
     * Deletes every party; onClick offers this only when itemorder and partyreceipt were both
     * empty at count time, since both join to party by partyid.
     */
    public void delete_party()
    {
        if (!MyApplication.cnn.isOpen()) MyApplication.cnn.open(getActivity());
        if (!MyApplication.cnn.isOpen())
        {
            Log.d(TAG, "Database Not Open");
            app.showWarning("Database Cannot Be Open");
            return;
        }

        if (!MyApplication.cnn.isOpen())
        {
            app.showWarning("Database Cannot Be Open");

            Log.d(TAG,"open error" + MyApplication.cnn.last_error);
            return;
        }

        MyApplication.cnn.beginTrans();
        MyApplication.cnn.transaction("delete from party");
        MyApplication.cnn.commitTrans();


        app.showInformation("Data deleted sucessfully");
    }


    /**
     * Deletes every payment mode; onClick offers this only when partyreceipt had no rows at count
     * time.
     */
    public void delete_paymentmode()
    {
        if (!MyApplication.cnn.isOpen()) MyApplication.cnn.open(getActivity());
        if (!MyApplication.cnn.isOpen())
        {
            Log.d(TAG, "Database Not Open");
            app.showWarning("Database Cannot Be Open");
            return;
        }

        if (!MyApplication.cnn.isOpen())
        {
            app.showWarning("Database Cannot Be Open");

            Log.d(TAG,"open error" + MyApplication.cnn.last_error);
            return;
        }

        MyApplication.cnn.beginTrans();
        MyApplication.cnn.transaction("delete from paymentmode");
        MyApplication.cnn.commitTrans();


        app.showInformation("Data deleted sucessfully");
    }




    /**
     * Adds nothing to the base class; the application object is taken in onCreate instead.
     */
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
    }


    /**
     * Also only defers to the base class; app and the view fields stay set, since nothing here
     * clears them.
     */
    @Override
    public void onDetach()
    {
        super.onDetach();

    }
}
