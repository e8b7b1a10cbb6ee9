/*
 * Collects a demographic survey (name, email, zip code and three spinner choices), validates it,
 * and posts it as JSON to the endpoint from EQSettings on a background AsyncTask. Spinner choices
 * are cached in fields by onItemSelected, and a single onClick handles the submit, map and reset
 * buttons. Only a 201 reply counts as success: it swaps the form for a success panel and stores a
 * "surveyUploaded" flag in default preferences. onCreateView reads that flag, so a submitted
 * survey stays hidden on later visits until reset clears it.
 */
package com.calvevel.eqbeta;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.calvevel.eqsdk.EQSettings;

import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class SurveyFragment extends Fragment implements AdapterView.OnItemSelectedListener, View.OnClickListener {

    public static final Pattern VALID_EMAIL_ADDRESS_REGEX = Pattern.compile("^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,6}$", Pattern.CASE_INSENSITIVE);

    private String LOGTAG = "SurveyFragment";
    private EditText emailField, nameField, zipField;
    private Spinner genderSpinner, ageSpinner, ethnicitySpinner;
    private ProgressDialog progressDialog;
    private LinearLayout successView, surveyView;
    private Button navButton, submitButton, resetButton;

    /**
     * An empty string means no choice has been recorded; validateResponse rejects it and reset
     * restores it.
     */
    private String selectedGender = "";
    private String selectedAge = "";
    private String selectedEthnicity = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }


    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.survey_layout, container, false);

        // Set visibility of survey success view
        surveyView = (LinearLayout) rootView.findViewById(R.id.surveyView);
        successView = (LinearLayout) rootView.findViewById(R.id.successView);

        // Check if the survey has already been uploaded
        Boolean previouslySubmitted = PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getBoolean("surveyUploaded", false);
        // The form is still wired below while hidden, so reset can show it again without
        // rebuilding the view.
        if (previouslySubmitted) {
            surveyView.setVisibility(View.GONE);
            successView.setVisibility(View.VISIBLE);
        }

        // Text fields and the submit button are looked up inside surveyView, and the success
        // buttons inside successView, so each must be a descendant of that panel.
        emailField = (EditText)surveyView.findViewById(R.id.emailEditText);
        nameField = (EditText)surveyView.findViewById(R.id.nameEditText);
        zipField = (EditText)surveyView.findViewById(R.id.zipEditText);
        submitButton = (Button)surveyView.findViewById(R.id.submitButton);
        submitButton.setOnClickListener(this);

        // Setup the success button
        navButton = (Button)successView.findViewById(R.id.navButton);
        navButton.setOnClickListener(this);
        resetButton = (Button)successView.findViewById(R.id.resetButton);
        resetButton.setOnClickListener(this);

        // Setup the gender spinner
        genderSpinner = (Spinner) rootView.findViewById(R.id.genderSpinner);
        ArrayAdapter<CharSequence> genderAdapter = ArrayAdapter.createFromResource(getActivity(),
                R.array.survey_genders, android.R.layout.simple_spinner_item);
        genderAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        genderSpinner.setAdapter(genderAdapter);
        genderSpinner.setOnItemSelectedListener(this);

        // Setup the age spinner
        ageSpinner = (Spinner) rootView.findViewById(R.id.ageSpinner);
        ArrayAdapter<CharSequence> ageAdapter = ArrayAdapter.createFromResource(getActivity(),
                R.array.survey_ages, android.R.layout.simple_spinner_item);
        ageAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        ageSpinner.setAdapter(ageAdapter);
        ageSpinner.setOnItemSelectedListener(this);

        // Setup the ethnicity spinner
        ethnicitySpinner = (Spinner) rootView.findViewById(R.id.ethnicitySpinner);
        ArrayAdapter<CharSequence> ethnicityAdapter = ArrayAdapter.createFromResource(getActivity(),
                R.array.survey_ethnicity, android.R.layout.simple_spinner_item);
        ethnicityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        ethnicitySpinner.setAdapter(ethnicityAdapter);
        ethnicitySpinner.setOnItemSelectedListener(this);


        return rootView;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Items come from string-array resources and are cast to String; the parent's view id
        // decides which cached field receives the value.
        String selected = (String)parent.getItemAtPosition(position);

        if (parent.getId() == R.id.genderSpinner) {
            selectedGender = selected;
        } else if (parent.getId() == R.id.ageSpinner) {
            selectedAge = selected;
        } else if (parent.getId() == R.id.ethnicitySpinner) {
            selectedEthnicity = selected;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    public void onClick(View view) {
        // Buttons are told apart by identity, since this fragment is the click listener for all
        // three.
        if (view == submitButton) {
            // upload only after validation passes
            if(validateResponse()) {
                // request to upload the survey response
                JSONObject response = createJSONResponse();
                if (response != null) {
                    displayProgressDialog();
                    uploadResponse(response);
                }
            }
        } else if (view == navButton) {
            // Sends a local broadcast with action "openMap" and a fixed search term; only
            // receivers registered with LocalBroadcastManager for that action get it.
            Intent announceIntent = new Intent("openMap");
            announceIntent.putExtra("searchTerm", "T-Shirts");
            LocalBroadcastManager.getInstance(getActivity().getBaseContext()).sendBroadcast(announceIntent);
        } else if (view == resetButton) {
            // reset survey
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("surveyUploaded", false);
            // commit writes synchronously, so the cleared flag is stored before the form
            // reappears.
            editor.commit();

            // set visibility and fields
            successView.setVisibility(View.GONE);
            surveyView.setVisibility(View.VISIBLE);
            nameField.getText().clear();
            emailField.getText().clear();
            zipField.getText().clear();
            // Spinners return to their first entry and each cached choice goes back to the empty
            // no-choice value.
            genderSpinner.setSelection(0);
            selectedGender = "";
            ageSpinner.setSelection(0);
            selectedAge = "";
            ethnicitySpinner.setSelection(0);
            selectedEthnicity = "";
        }
    }

    public boolean validateResponse() {
        // validate field entries before upload
        boolean passValidation = false;
        // Checks run in the order name, email, zip, gender, age, ethnicity. The first failure
        // shows a toast (text fields also take focus) and skips the rest, so one tap gives at most
        // one message.
        if (nameField.getText().length() >= 2) {
            Matcher m = VALID_EMAIL_ADDRESS_REGEX.matcher(emailField.getText().toString());
            if (m.find()) {
                // & binds tighter than |, so this reads as length 5, or length 10 with a hyphen:
                // "12345" and "12345-6789" pass, "123456789" fails. Only length and the hyphen are
                // checked, not the characters.
                if ((zipField.getText().toString().length() == 5) | (zipField.getText().toString().length() == 10) & (zipField.getText().toString().contains("-"))) {
                    if (!selectedGender.equals("")) {
                        if (!selectedAge.equals("")) {
                            if (!selectedEthnicity.equals("")) {
                                passValidation = true;
                            } else {
                                Toast.makeText(getActivity(), "Please select an ethnicity", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(getActivity(), "Please select an age", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(getActivity(), "Please select a gender", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getActivity(), "Please enter a 5-digit or 9-digit (with the hyphen) zipcode", Toast.LENGTH_SHORT).show();
                    zipField.requestFocus();
                }
            } else {
                Toast.makeText(getActivity(), "Please enter a valid email address", Toast.LENGTH_SHORT).show();
                emailField.requestFocus();
            }
        } else {
            Toast.makeText(getActivity(), "Please enter a name", Toast.LENGTH_SHORT).show();
            nameField.requestFocus();
        }
        return passValidation;
    }

    public JSONObject createJSONResponse() {
        String email, name, zip, deviceId;
        email = emailField.getText().toString();
        name = nameField.getText().toString();
        zip = zipField.getText().toString();
        // ANDROID_ID from the secure settings provider identifies the device in the payload.
        deviceId = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);

        // Stays null only if a put throws JSONException, in which case onClick skips the dialog
        // and upload.
        JSONObject results = null;
        // Epoch milliseconds, sent as a string rather than a number.
        String time = Long.toString(System.currentTimeMillis());
        try {
            results = new JSONObject();
            results.put("timestamp", time);
            results.put("deviceId", deviceId);
            results.put("email", email);
            results.put("name", name);
            results.put("zipcode", zip);
            results.put("gender", selectedGender);
            results.put("age", selectedAge);
            results.put("ethnicity", selectedEthnicity);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return results;
    }

    public void uploadResponse(JSONObject response) {
        // The endpoint is read at submit time, so a changed setting applies to the next upload.
        // execute runs doInBackground off the UI thread and onPostExecute back on it.
        String surveyEndpoint = EQSettings.getInstance().getSurveyEndpoint();
        UploadSurveyTask uploadTask = new UploadSurveyTask(surveyEndpoint);
        uploadTask.execute(response);
    }

    /**
     * Indeterminate and not cancelable, so the user cannot dismiss it and it stays up until
     * onPostExecute dismisses it, whatever the outcome.
     */
    public void displayProgressDialog() {
        // Display a progress dialog
        progressDialog = ProgressDialog.show(getActivity(), "", "Submitting results...", true, false,
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                    }
                });
    }

    /**
     * Holds the endpoint given at construction, posts one JSON object and returns the HTTP status
     * code.
     */
    private class UploadSurveyTask extends AsyncTask<JSONObject, Void, Integer> {

        String endpoint;

        public UploadSurveyTask(String endpoint) {
            this.endpoint = endpoint;
        }

        @Override
        protected Integer doInBackground(JSONObject... params) {

            // -1 is returned when any step throws, e.g. a malformed or null endpoint or a network
            // error, and onPostExecute treats it as failure.
            int responseCode = -1;
            try {
                // Only the first argument is sent; uploadResponse passes exactly one object.
                JSONObject surveyResponse = params[0];

                URL url = new URL(endpoint);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json");

                // Send request
                connection.setDoOutput(true);
                DataOutputStream dStream = new DataOutputStream(connection.getOutputStream());
                // The body is the compact JSON text encoded as UTF-8.
                dStream.write(surveyResponse.toString().getBytes("UTF-8"));
                dStream.flush();
                dStream.close();

                // Read the response status
                responseCode = connection.getResponseCode();
                connection.getResponseMessage();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return responseCode;
        }

        @Override
        protected void onPostExecute(Integer responseCode) {
            // Dismiss the progress dialog
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            // Set the survey as uploaded if response was 201
            if (responseCode == 201) {
                // Update view visibility
                surveyView.setVisibility(View.GONE);
                successView.setVisibility(View.VISIBLE);

                // Remember that the survey was uploaded
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(surveyView.getContext());
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("surveyUploaded", true);
                editor.commit();
            } else {
                // Any other status, including 200 and the -1 failure value, leaves the form and
                // its entries in place so the user can submit again.
                Log.d(LOGTAG, "onPostExecute code != 201");
            }
        }
    }
}
