/*
 * Starts the app and checks the home screen: three named tabs, a visible item-list tile, id as the
 * primary key of each listed table, and the sync service started at launch. A second test opens
 * About from its tile and checks the version lines. Each test starts the app afresh through
 * start().
 */
package in.melroro.onroute;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.view.ViewGroup;
import android.widget.TextView;

import in.melroro.onroute.activities.MainActivity;
import in.melroro.onroute.activities.welcome;
import in.melroro.onroute.service.DataSyncIntentService;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends AppTest {

    /** The start: three tabs, the Home tiles, and the broadcast that starts the sync service. */
    @Test
    public void startShowsHomeAndStartsSync() throws Exception {
        MainActivity main = start();
        shot(main, "home");
        TabLayout tabs = (TabLayout) main.findViewById(R.id.tabs);
        assertEquals(3, tabs.getTabCount());
        assertEquals("Home", tabs.getTabAt(0).getText());
        assertEquals("Order Details", tabs.getTabAt(1).getText());
        assertEquals("Collection Details", tabs.getTabAt(2).getText());
        assertTrue(main.findViewById(R.id.layItemList).isShown());
        for (String table : new String[]{"item", "party", "paymentmode", "partyreceipt", "app_settings"})
            assertEquals(table + " id is its key", "1;", db("select pk from pragma_table_info('" + table + "') where name='id'"));
        // The started-service queue holds what the app launched during start(), so its first entry
        // must be the sync service.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(DataSyncIntentService.class.getName(), service.getComponent().getClassName());
    }

    @Test
    public void aboutTileShowsVersion() throws Exception {
        MainActivity main = start();
        tap(main, R.id.layAbout);
        welcome about = next(main, welcome.class);
        shot(about, "about");
        // The About text is the first child of the content view and is read from there.
        TextView text = (TextView) ((ViewGroup) about.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(text.getText().toString().contains("Version : melroro.in.app.onroute-basic"));
        assertTrue(text.getText().toString().contains("Version Code : 39"));
    }
}
