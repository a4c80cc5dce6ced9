/*
 * Shows the home menu inside the main pager. onCreateView inflates lay_menu2 and shows the
 * sync-status row only when MyApplication.is_codex_client is exactly "Y". The row ids in that
 * layout, such as laySyncStatus, are the ones MainActivity.onClick matches. onCreateViewold builds
 * a list menu from MenuAdapter, whose row positions are tied to the menu_list constants.
 */
package in.melroro.onroute.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import in.melroro.onroute.R;
import in.melroro.onroute.adapters.MenuAdapter;
import in.melroro.onroute.base.MyApplication;

public class MenuFragment extends Fragment {

    static final String TAG = "#*MENU.FRM";

    MyApplication app;
    MenuAdapter menuAdapter;
    View view;
    ListView lstMenu;
    EditText txtSearch;
    LinearLayout laySyncStatus;
    public MenuFragment() {
    }

    public static MenuFragment newInstance() {
        MenuFragment fragment = new MenuFragment();
        // An empty Bundle means getArguments returns non-null for callers that read it.
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs the fragment attached, which holds in onCreate because it runs after onAttach.
        app = ((MyApplication) getActivity().getApplication());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.lay_menu2, container, false);
        app = ((MyApplication) getActivity().getApplication());
        laySyncStatus = (LinearLayout) view.findViewById(R.id.laySyncStatus);
        // is_codex_client must be non-null here, or equals throws. Any value other than "Y", such
        // as "y" or "N", hides the row.
        if (MyApplication.is_codex_client.equals("Y"))
            laySyncStatus.setVisibility(View.VISIBLE);
        else
            laySyncStatus.setVisibility(View.GONE);
        return view;
    }


    /**
     * Not an override, so the framework never calls it. It runs only if called by name.
     */
    public View onCreateViewold(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.lay_menu, container, false);
        lstMenu = (ListView) view.findViewById(R.id.lstMenus);
        menuAdapter = new MenuAdapter(getActivity(), R.layout.lay_menu_row);
        // Positions come from menu_list so the click handler can compare clicked rows against the
        // same constants.
        menuAdapter.menulist.add(menu_list.add_party, "Add Party");
        menuAdapter.menulist.add(menu_list.add_item, "Add Item");
        lstMenu.setAdapter(menuAdapter);
        lstMenu.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (menuAdapter != null) {
                    // Bounds guard: with two entries, positions 0 and 1 pass and 2 does not.
                    if ((menuAdapter.menulist.size() - 1) >= position) {
                        Log.d(TAG, "ITEM click ID" + String.valueOf(id) + " Position " + String.valueOf(position));

                    }
                }
                // Returning true consumes the long press, so a normal click does not also fire.
                return true;
            }
        });
        lstMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (menuAdapter != null) {
                    if ((menuAdapter.menulist.size() - 1) >= position) {
                        Log.d(TAG, "ITEM click ID" + String.valueOf(id) + " Position " + String.valueOf(position));
                        if (position == menu_list.add_party) {
                            Intent intentSetting = new Intent(getActivity(), PartyListActivity.class);
                            intentSetting.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            // Passes the row id under "partyid" to the party list.
                            intentSetting.putExtra("partyid", id);
                            startActivity(intentSetting);
                        }
                        if (position == menu_list.add_item) {
                            Intent intentSetting = new Intent(getActivity(), ItemListActivity.class);
                            intentSetting.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            startActivity(intentSetting);
                        }
                    }
                }
            }
        });
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Each value is the row index used when adding entries and when matching clicks, so add order
     * and these numbers must stay in step.
     */
    private static class menu_list {
        static int add_party = 0;
        static int add_item = 1;

    }

}
