/*
 * Backs a three-page ViewPager: a home menu, an order list and a daily collection report, each
 * served by one fragment instance kept in a public field. The constructor registers the adapter as
 * the pager's page-change listener. getItem creates the fragment for a page on first use, writes
 * the page index under "position" in its arguments and returns it. getCount and getPageTitle use
 * the same Page constants, so page indexes, fragments and titles line up.
 */
package in.melroro.onroute.adapters;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;

import in.melroro.onroute.activities.MenuFragment;
import in.melroro.onroute.activities.OrderListFragment;
import in.melroro.onroute.activities.rptDailyCollection;

public class MyPageAdapter extends FragmentStatePagerAdapter implements ViewPager.OnPageChangeListener {

    final static String tag="#PageAdapter";

    /**
     * These fragments are created once per adapter, so each adapter (and its fragment manager)
     * hands back its own instances.
     */
    public MenuFragment 			menuFragment;
    public OrderListFragment 	orderListFragment;
    public rptDailyCollection collectionListFragment;

    ViewPager mViewPager;

    /**
     * Page indexes shared by getItem and getPageTitle. A page is reachable only while its index is
     * below getCount().
     */
    public class Page {
        public final static int menu_list=0;
        public final static int order_list=1;
        public final static int collection_list=2;
    }


    public MyPageAdapter(FragmentManager fm,ViewPager pager) {
        super(fm);
        this.mViewPager=pager;
        this.mViewPager.addOnPageChangeListener(this);}

    @Override
    public Fragment getItem(int i) {

        Log.d(tag, "position :" + i);

        if (i==Page.menu_list) {

            if (menuFragment==null){menuFragment = new MenuFragment();}
            // A later call writes the position into the bundle the fragment already holds. This
            // avoids a second setArguments call, which the support library rejects once the
            // fragment is active.
            Bundle b = menuFragment.getArguments();
            if (b == null) {
                b = new Bundle();
                b.putInt("position", i);
                menuFragment.setArguments(b);
            } else {
                b.putInt("position", i);
            }
            return menuFragment;

        } else if (i==Page.order_list)
        { Log.d(tag, "Report Party Order List .....");
          if (orderListFragment==null){orderListFragment = new OrderListFragment();}
            Bundle b = orderListFragment.getArguments();
            if (b == null) {
                b = new Bundle();
                b.putInt("position", i);
                orderListFragment.setArguments(b);
            } else {
                b.putInt("position", i);
            }
            return orderListFragment;
        } else if (i==Page.collection_list)
        {
            Log.d(tag, "Report Party Collection List .....");
            if (collectionListFragment==null)
            {collectionListFragment = new rptDailyCollection();}
            Bundle b = collectionListFragment.getArguments();
            if (b == null) {
                b = new Bundle();
                b.putInt("position", i);
                collectionListFragment.setArguments(b);
            } else {
                b.putInt("position", i);
            }

            return collectionListFragment;
        }


        // An index outside the three pages yields a plain empty Fragment instead of null.
        return new Fragment();
    }

    @Override
    public int getCount() {
        // Must match the number of Page constants that getItem handles.
        return 3;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        switch (position)
        {
            case Page.menu_list:
                return "Home";
            case Page.order_list:
                return "Order Details";
            case Page.collection_list:
                return "Collection Details";
            default:
                return null;
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {

        Log.d(tag, "onPageSelection"+position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }


}
