package nl.garnerio.spa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.app.ActionBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() {
        AppHost.device(false);
    }

    @Test
    public void mainActivityShowsTwoTabsAndSendsAnUninitializedAppToSetup() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        ActionBar bar = main.getSupportActionBar();
        assertEquals(2, bar.getTabCount());
        assertEquals("Actief", bar.getTabAt(0).getText());
        assertEquals("Afgehandeld", bar.getTabAt(1).getText());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ActualFragment);

        AppHost.open(InitializeActivity.class);
        assertEquals("spa.babysit", AppHost.open(ServiceStarterActivity.class).getIntent().getAction());
    }
}
