/*
 * Starts MainActivity under Robolectric and checks that it shows the map fragment titled MAP and
 * starts the notification service and then the location service, each carrying an
 * EQLocationReceiver in its internalReceiver extra.
 */
package com.calvevel.eqbeta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.calvevel.eqsdk.EQLocationReceiver;
import com.calvevel.eqsdk.EQLocationService;
import com.calvevel.eqsdk.EQMapFragment;
import com.calvevel.eqsdk.EQNotificationService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsTheMapAndStartsBothServicesWithTheReceiver() throws Exception {
        // Created before the activity is built; the instance itself is not kept, and only the
        // static AppHost.app() is queried below.
        new AppHost();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertTrue(activity.getFragmentManager().findFragmentById(R.id.container) instanceof EQMapFragment);
        assertEquals("MAP", activity.getSupportActionBar().getTitle());

        // getNextStartedService hands back started intents one at a time in start order, so these
        // two calls fix the expected order: notification service first, location service second.
        Intent first = shadowOf(AppHost.app()).getNextStartedService();
        Intent second = shadowOf(AppHost.app()).getNextStartedService();
        assertEquals(EQNotificationService.class.getName(), first.getComponent().getClassName());
        assertEquals(EQLocationService.class.getName(), second.getComponent().getClassName());
        assertTrue(first.getParcelableExtra("internalReceiver") instanceof EQLocationReceiver);
        assertTrue(second.getParcelableExtra("internalReceiver") instanceof EQLocationReceiver);
    }
}
