/*
 * Serves as the app's home screen: a tabbed pager plus one click handler that routes taps on menu
 * rows to other activities, dialogs or pager pages. onCreate builds the pager adapter from the
 * support fragment manager and the pager, opens on the menu_list page, binds the tabs, then sends
 * a broadcast whose action names the sync service. onClick tells rows apart only by view id. The
 * upload-status dialog hands its checked index to process_upload_status_report. onDestroy stops
 * the sync service only when dataSynServiceIntent has been set.
 */
package in.melroro.onroute.activities;

import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import in.melroro.onroute.R;
import in.melroro.onroute.adapters.MyPageAdapter;
import in.melroro.onroute.base.MyApplication;
import in.melroro.onroute.service.DataSynService;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG = "#M.";
    MyApplication app;
    private MyPageAdapter myPageAdapter;
    private ViewPager mViewPager;
    /**
     * Read only by onDestroy, which stops the service when this is non-null.
     */
    Intent dataSynServiceIntent;
    DataSynService dataSynService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lay_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setVisibility(View.GONE);


        app = ((MyApplication) getApplication());
        mViewPager = (ViewPager) findViewById(R.id.container);
        myPageAdapter = new MyPageAdapter(getSupportFragmentManager(), mViewPager);
        mViewPager.setAdapter(myPageAdapter);
        // The page is selected before setupWithViewPager, so the tabs start with the menu tab
        // already marked.
        mViewPager.setCurrentItem(MyPageAdapter.Page.menu_list);
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(mViewPager);

        Log.i(TAG, "ondestroy!");

        // An implicit broadcast whose action string is the service's fully qualified name.
        // Whatever receiver is registered for that action decides what happens next. Nothing is
        // returned here.
        Intent service = new Intent("in.melroro.onroute.service.DataSynService");
        sendBroadcast(service);

    }

    /**
     * Walks every running service the platform reports and compares class names, returning true on
     * the first match. On newer platform versions getRunningServices lists only this app's own
     * services, which is enough for this check.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                Log.i("isMyServiceRunning?", "true");
                return true;
            }
        }
        Log.i("isMyServiceRunning?", "false");

        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "On resume");

    }


    @Override
    protected void onStop() {
        Log.d(TAG, "Stop");
        super.onStop();


    }

    /**
     * Returning false keeps any options menu from showing, so onOptionsItemSelected is not reached
     * through a menu from this activity.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();

        return super.onOptionsItemSelected(item);
    }

    /**
     * Index 0 opens the error list with type ORDER, and any other index opens it with COLLECTION.
     * For example, choosing "Collection Status" (index 1) gives COLLECTION. Because of the reorder
     * flag, an existing instance is brought forward and gets the new extra through onNewIntent
     * rather than onCreate.
     */
    public void process_upload_status_report(int i) {
        if (i == 0) {
            Intent intentSetting = new Intent(getBaseContext(), UploadErrorListActivity.class);
            intentSetting.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intentSetting.putExtra("type", "ORDER");
            startActivity(intentSetting);
        } else {
            Intent intentSetting = new Intent(getBaseContext(), UploadErrorListActivity.class);
            intentSetting.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intentSetting.putExtra("type", "COLLECTION");
            startActivity(intentSetting);


        }


    }

    /**
     * Each id test is independent and ids are distinct, so one tap runs only the block for the
     * tapped view.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.laySyncStatus) {
            // The dialog fragment is shown through the fragment manager, so it is restored after
            // configuration changes.
            FragmentManager fm = getSupportFragmentManager();
            CodexUploadStatusDialogFragment uploadStatusDialogFragment = CodexUploadStatusDialogFragment.newInstance();
            uploadStatusDialogFragment.show(fm, "Codex Upload Status");

        }

        if (v.getId() == R.id.layOrder) {
            Intent intentSetting = new Intent(getBaseContext(), OrderActivity.class);
            intentSetting.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intentSetting);
        }
        if (v.getId() == R.id.layItemList) {
            Intent intentSetting = new Intent(getBaseContext(), ItemListActivity.class);
            intentSetting.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intentSetting);
        }
        if (v.getId() == R.id.layPartyList) {
            Intent intentSetting = new Intent(getBaseContext(), PartyListActivity.class);
            intentSetting.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intentSetting);
        }
        if (v.getId() == R.id.laySetting) {
            Intent intentSetting = new Intent(getBaseContext(), SettingsActivity.class);
            intentSetting.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intentSetting);
        }

        if (v.getId() == R.id.layUploadStatusReportOrder) {
            // Index 0 is preselected, so OK always finds a checked position. The order of these
            // labels must match process_upload_status_report, where 0 means order and anything
            // else means collection.
            String[] uploadStatusTypes = {"Order Status", "Collection Status"};
            AlertDialog.Builder adb = new AlertDialog.Builder(this);
            adb.setTitle("Company List")
                    .setSingleChoiceItems(uploadStatusTypes, 0, new DialogInterface.OnClickListener() {
                        // Left empty because the choice is read from the list view when OK is
                        // pressed, not tracked on each tap.
                        public void onClick(DialogInterface dialog, int item) {

                        }
                    })
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            dialog.dismiss();
                            // The list view still holds the checked position after dismiss, so
                            // reading it second is valid.
                            int position = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
                            process_upload_status_report(position);

                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        // Nothing extra is needed, since AlertDialog buttons dismiss the dialog by
                        // default.
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });

            AlertDialog showDialog = adb.create();
            showDialog.show();


        }
        if (v.getId() == R.id.layOrderListPartyWise) {
            mViewPager.setCurrentItem(MyPageAdapter.Page.order_list);
        }

        if (v.getId() == R.id.layCollectionPartyWise) {
            mViewPager.setCurrentItem(MyPageAdapter.Page.collection_list);
        }
        if (v.getId() == R.id.layAbout) {
            // Switches the pager behind to the order list before the welcome screen starts, so
            // that page is showing on return.
            mViewPager.setCurrentItem(MyPageAdapter.Page.order_list);

            Intent intentSetting = new Intent(getApplication(), welcome.class);
            intentSetting.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intentSetting);
        }
        if (v.getId() == R.id.layDailyCollection) {
            Intent intentSetting = new Intent(getBaseContext(), DailyCollectionAddActivity.class);
            intentSetting.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intentSetting);

        }
        if (v.getId() == R.id.layUpdateBalance) {
            FragmentManager fm = getSupportFragmentManager();
            UpdateBalanceAmtFragment updateBalanceAmtFragment = UpdateBalanceAmtFragment.newInstance();
            updateBalanceAmtFragment.show(fm, "test");
        }

    }

    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends Fragment {
        /**
         * The fragment argument representing the section number for a
         * fragment.
         */
        private static final String ARG_SECTION_NUMBER = "section_number";

        /**
         * Returns a new instance of this fragment for the given section
         * number.
         */
        public static PlaceholderFragment newInstance(int sectionNumber) {
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        /**
         * The section number stored by newInstance is not read here, so every instance inflates
         * the same lay_menu layout.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.lay_menu, container, false);
            return rootView;
        }
    }

    @Override
    protected void onDestroy() {

        // The null check avoids calling stopService with no intent when no service intent was ever
        // assigned.
        if (dataSynServiceIntent != null) {
            stopService(dataSynServiceIntent);
        }
        super.onDestroy();

    }


}
