/*
 * Checks the survey screen against the AppHost server. A valid form shows a progress message and
 * posts a JSON body, whose fields are read back from the server's log. The form is then replaced
 * by a success view that survives leaving the screen until reset is pressed. The success view's
 * navigation button must open the map on the T-Shirts POI. An incomplete form must be rejected one
 * field at a time, in a fixed order, each with its own message and with focus on the field at
 * fault. Tests share the activity field, which the view helpers read.
 */
package com.calvevel.eqbeta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.skobbler.ngx.SKCoordinate;
import com.skobbler.ngx.map.SKMapViewHolder;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class SurveyTest {

    private MainActivity activity;

    @Test
    public void aValidSurveyIsPostedAndItsSuccessViewStaysUntilReset() throws Exception {
        // The mark from before startup; the POST search below starts from it.
        int from = startSurvey();
        submitValidSurvey();
        // Checked straight after the click, while the reply is still pending.
        assertEquals("Submitting results...", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
        waitForSuccessView();
        // The logged line is the request line followed by the JSON body, so cutting off the prefix
        // leaves parseable JSON.
        JSONObject sent = new JSONObject(AppHost.serverLine(from, "POST /survey ", 10000).substring("POST /survey ".length()));
        assertEquals(AppHost.DEVICE_ID, sent.getString("deviceId"));
        // The timestamp is sent as a string of epoch milliseconds and must fall within a minute of
        // now.
        assertTrue(Math.abs(Long.parseLong(sent.getString("timestamp")) - System.currentTimeMillis()) < 60000);
        // Joined so one assertion covers all six fields. The spinner indexes 1, 2 and 2 from
        // submitValidSurvey must arrive as these labels. The non-ASCII name must survive the
        // encoding.
        assertEquals("al@example.com|Ål|98134-1234|Female|18-24|Asian", sent.getString("email") + "|" + sent.getString("name")
                + "|" + sent.getString("zipcode") + "|" + sent.getString("gender") + "|" + sent.getString("age") + "|" + sent.getString("ethnicity"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // Going to the map and back must not bring the form back while the survey counts as sent.
        shadowOf(activity).clickMenuItem(R.id.action_map);
        shadowOf(activity).clickMenuItem(R.id.action_survey);
        AppHost.idle();
        assertEquals(View.VISIBLE, view(R.id.successView).getVisibility());
        assertEquals(View.GONE, view(R.id.surveyView).getVisibility());

        view(R.id.resetButton).performClick();
        assertEquals(View.VISIBLE, view(R.id.surveyView).getVisibility());
        assertEquals(View.GONE, view(R.id.successView).getVisibility());
        // Reset empties all three text fields.
        assertEquals("", text(R.id.nameEditText) + text(R.id.emailEditText) + text(R.id.zipEditText));
        type(R.id.nameEditText, "Al");
        type(R.id.emailEditText, "al@example.com");
        type(R.id.zipEditText, "98134");
        view(R.id.submitButton).performClick();
        // Only the texts are set again and gender now fails, so reset also clears the spinner
        // choices.
        assertEquals("Please select a gender", ShadowToast.getTextOfLatestToast());

        // leaving the screen while the survey is sent still remembers that it was sent
        submitValidSurvey();
        // The screen is left at once, before the reply; the flag in the default preferences must
        // still become true.
        shadowOf(activity).clickMenuItem(R.id.action_map);
        assertTrue(AppHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("surveyUploaded", false);
            }
        }, 15000));
    }

    @Test
    public void theSuccessButtonOpensAMapOnTheTShirtsCallout() throws Exception {
        startSurvey();
        submitValidSurvey();
        waitForSuccessView();

        // The idle lets the map fragment attach before its holder is looked up.
        view(R.id.navButton).performClick();
        AppHost.idle();
        final SKMapViewHolder holder = (SKMapViewHolder) activity.findViewById(R.id.map_surface_holder);
        assertTrue(AppHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return holder.getCalloutView().getVisibility() == View.VISIBLE;
            }
        }, 10000));
        assertEquals("T-Shirts", ((TextView) holder.getCalloutView().findViewById(R.id.txtName)).getText().toString());
        assertEquals("Event T-Shirts stand", ((TextView) holder.getCalloutView().findViewById(R.id.txtDescription)).getText().toString());
        SKCoordinate center = holder.getMapSurfaceView().getMapCenter();
        // The map must centre on the T-Shirts POI itself, within 1e-9 degrees.
        assertEquals(47.5955, center.getLatitude(), 1e-9);
        assertEquals(-122.3314, center.getLongitude(), 1e-9);
    }

    @Test
    public void eachFieldIsCheckedInOrderWithItsOwnMessage() throws Exception {
        // No config is loaded here; every step stops at validation, before a request would be
        // sent.
        new AppHost();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(R.id.action_survey);
        AppHost.idle();
        // Each row changes one field, keeping the earlier ones, then submits and expects the toast
        // of the first field still wrong. For example, "A" fails the name check, while "Al" passes
        // and moves the failure to the empty email. Zip "9813" (four digits) and "9813412345" (ten
        // digits, no hyphen) fail; "98134-1234" and "98134" pass.
        String[][] steps = {
                {"nameEditText", "A", "Please enter a name"},
                {"nameEditText", "Al", "Please enter a valid email address"},
                {"emailEditText", "al@example", "Please enter a valid email address"},
                {"emailEditText", "al@example.com", "Please enter a 5-digit or 9-digit (with the hyphen) zipcode"},
                {"zipEditText", "9813", "Please enter a 5-digit or 9-digit (with the hyphen) zipcode"},
                {"zipEditText", "9813412345", "Please enter a 5-digit or 9-digit (with the hyphen) zipcode"},
                {"zipEditText", "98134-1234", "Please select a gender"},
                {"zipEditText", "98134", "Please select a gender"},
                {"genderSpinner", "2", "Please select an age"},
                {"ageSpinner", "1", "Please select an ethnicity"}};
        // The field that must hold focus after each of the first six steps; spinner steps aren't
        // checked for focus.
        int[] focused = {R.id.nameEditText, R.id.emailEditText, R.id.emailEditText, R.id.zipEditText, R.id.zipEditText, R.id.zipEditText};
        for (int i = 0; i < steps.length; i++) {
            // Resolves the view id from the name in the step row.
            int id = activity.getResources().getIdentifier(steps[i][0], "id", activity.getPackageName());
            if (view(id) instanceof Spinner) {
                ((Spinner) view(id)).setSelection(Integer.parseInt(steps[i][1]));
                // Idle so the spinner's selection is delivered before the submit.
                AppHost.idle();
            } else {
                type(id, steps[i][1]);
            }
            view(R.id.submitButton).performClick();
            assertEquals(steps[i][2], ShadowToast.getTextOfLatestToast());
            if (i < focused.length) {
                assertTrue(steps[i][2], view(focused[i]).isFocused());
            }
        }
        // Ethnicity is never chosen, so submission must not have begun: the latest dialog lacks
        // the submitting message.
        assertFalse("Submitting results...".equals(shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage()));
    }

    /** The survey screen from the menu, once the config has named the survey endpoint. */
    private int startSurvey() throws Exception {
        AppHost host = new AppHost();
        // Taken before the app starts, so the returned mark also covers the config requests.
        int from = AppHost.server().log.size();
        activity = host.startAppWithConfig();
        shadowOf(activity).clickMenuItem(R.id.action_survey);
        AppHost.idle();
        return from;
    }

    private void submitValidSurvey() {
        type(R.id.nameEditText, "Ål");
        type(R.id.emailEditText, "al@example.com");
        type(R.id.zipEditText, "98134-1234");
        ((Spinner) view(R.id.genderSpinner)).setSelection(1);
        ((Spinner) view(R.id.ageSpinner)).setSelection(2);
        ((Spinner) view(R.id.ethnicitySpinner)).setSelection(2);
        // Lets the spinner selections take effect before submit reads them.
        AppHost.idle();
        view(R.id.submitButton).performClick();
    }

    private void waitForSuccessView() throws Exception {
        // Polls up to 15000 ms for the success view, then requires the form to be hidden with it.
        assertTrue(AppHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return view(R.id.successView).getVisibility() == View.VISIBLE;
            }
        }, 15000));
        assertEquals(View.GONE, view(R.id.surveyView).getVisibility());
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /**
     * Replaces the field's whole text rather than appending.
     */
    private void type(int id, String text) {
        ((EditText) view(id)).setText(text);
    }
}
