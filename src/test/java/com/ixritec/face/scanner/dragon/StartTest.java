/*
 * Checks the first screen of a freshly built MainActivity: loading hidden, the menu and its inner
 * panel shown, and a tip taken from the tips array.
 */
package com.ixritec.face.scanner.dragon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import phone.Phone;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * Phone.setUp runs before the activity is built, in the same order as in User.start.
     */
    @Before
    public void setUp() {
        Phone.setUp();
    }

    @Test
    public void startShowsTheMenuWithATipOnceTheAdLoads() {
        // The activity is built directly rather than through User.start, and setup carries it
        // through its lifecycle until it is visible.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals(View.INVISIBLE, activity.findViewById(R.id.loading).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.menu).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.menu_inner).getVisibility());
        String tip = ((TextView) activity.findViewById(R.id.tip)).getText().toString();
        assertTrue(tip, Arrays.asList(activity.getResources().getStringArray(R.array.tips)).contains(tip));
    }
}
