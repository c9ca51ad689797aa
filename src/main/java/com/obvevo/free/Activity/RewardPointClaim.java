/*
 * Shows a claim form where the user picks a payment mode and enters payout details for the points
 * passed in by the caller. A background task builds the spinner list from ApiConfig.appSettings
 * behind a placeholder entry at index 0. Choosing an entry stores it in paymentType and pre-fills
 * the detail field with a prefix that depends on the mode. On submit, attemptRedeem checks that
 * prefix and sends the claim. A success publishes a PointsUpdateEvent through EventPublisher and
 * leaves the screen.
 */
package com.obvevo.free.Activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import com.obvevo.free.R;
import com.obvevo.free.Util.DataEncryptor;
import com.obvevo.free.Util.ApiConfig;
import com.obvevo.free.Util.PointsUpdateEvent;
import com.obvevo.free.Util.EventPublisher;
import com.obvevo.free.Util.CommonUtils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import d.a.a.a.g_2;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RewardPointClaim extends AppCompatActivity implements AdapterView.OnItemSelectedListener {

    private CommonUtils sessionManager;
    /**
     * The index of each entry equals its spinner position; index 0 is always the select-payment
     * placeholder added by the loader task.
     */
    private ArrayList<String> paymentTypes;
    /**
     * Stays "" until the spinner reports a selection, so submitting before any list has loaded
     * fails the first check in attemptRedeem.
     */
    private String paymentType = "";
    private EditText detailInput;
    private LinearLayout linearLayout;
    private Toolbar toolbar;
    private Button submitButton;
    private Spinner paymentSpinner;
    /**
     * Read from the launching intent and forwarded to the server unchanged; nothing here parses or
     * checks the point value.
     */
    private String userId, userPoints;

    private ProgressDialog progressDialog;

    private InputMethodManager inputMethodManager;

    @SuppressLint("StaticFieldLeak")
    private class LoadPaymentOptionsTask extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog.show();
            progressDialog.setMessage(getResources().getString(R.string.loading));
            progressDialog.setCancelable(false);
        }

        @Override
        protected String doInBackground(String... strings) {

            // The placeholder goes in first, so the configured modes start at position 1.
            paymentTypes.add(getResources().getString(R.string.select_payment_type));

            // If the settings are not loaded, the list holds only the placeholder and no mode can
            // be picked.
            if (ApiConfig.appSettings != null) {
                // A mode stored as an empty string is skipped, so with two non-empty modes the
                // list has three entries.
                if (!ApiConfig.appSettings.getFirstPaymentMode().equals("")) {
                    paymentTypes.add(ApiConfig.appSettings.getFirstPaymentMode());
                }
                if (!ApiConfig.appSettings.getSecondPaymentMode().equals("")) {
                    paymentTypes.add(ApiConfig.appSettings.getSecondPaymentMode());
                }
                if (!ApiConfig.appSettings.getThirdPaymentMode().equals("")) {
                    paymentTypes.add(ApiConfig.appSettings.getThirdPaymentMode());
                }
                if (!ApiConfig.appSettings.getFourthPaymentMode().equals("")) {
                    paymentTypes.add(ApiConfig.appSettings.getFourthPaymentMode());
                }
            }


            return null;
        }

        @Override
        protected void onPostExecute(String s) {

            // The adapter wraps paymentTypes itself, so the spinner shows exactly what
            // doInBackground added.
            ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(RewardPointClaim.this, android.R.layout.simple_spinner_item, paymentTypes);

            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            paymentSpinner.setAdapter(dataAdapter);

            System.out.println("dataAdapter= " + dataAdapter.toString());
            progressDialog.dismiss();

            super.onPostExecute(s);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's up arrow goes through onBackPressed, so it also hides the keyboard before
        // closing.
        onBackPressed();
        return true;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(g_2.b(newBase));
    }

    @Override
    public void onBackPressed() {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reward_point_claim);
        CommonUtils.setupWindow(getWindow(), this);

        sessionManager = new CommonUtils(this);

        inputMethodManager = (InputMethodManager) getSystemService(
                Context.INPUT_METHOD_SERVICE);

        // Keeps the keyboard closed when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        paymentTypes = new ArrayList<>();

        Intent intent = getIntent();
        userId = intent.getStringExtra("user_id");
        userPoints = intent.getStringExtra("user_points");

        progressDialog = new ProgressDialog(this);
        CommonUtils.setupWindow(getWindow(), this);

        toolbar = findViewById(R.id.toolbar_reward_point_claim);
        toolbar.setTitle(getResources().getString(R.string.detail));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        linearLayout = findViewById(R.id.linearLayout_reward_point_claim);
        // The layout direction of the form follows the isRtl flag that sessionManager holds.
        if (sessionManager.isRtl) {
            sessionManager.applyRtl(linearLayout);
        } else {
            sessionManager.applyLtr(linearLayout);
        }

        paymentSpinner = findViewById(R.id.spinner_reward_point_claim);
        detailInput = findViewById(R.id.editText_detail_reward_point_claim);
        submitButton = findViewById(R.id.button_reward_point_claim);

        paymentSpinner.setOnItemSelectedListener(this);

        // Without a network the list is never loaded, the spinner stays empty and every submit
        // ends at the select-payment message.
        if (CommonUtils.isNetworkAvailable(this)) {
            new LoadPaymentOptionsTask().execute();
        } else {
            Toast.makeText(this, getResources().getString(R.string.internet_connection), Toast.LENGTH_SHORT).show();
        }

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The keyboard is closed before checking, so a field error and its message are not
                // hidden behind it.
                detailInput.clearFocus();
                inputMethodManager.hideSoftInputFromWindow(detailInput.getWindowToken(), 0);

                attemptRedeem();
            }
        });
    }

    /**
     * Runs the checks in order and stops at the first one that fails. The placeholder or no
     * selection is checked first, then the prefix the chosen mode needs, and only then an empty
     * detail. Because the prefix check comes first, an empty detail for a Qiwi mode gets the "+"
     * message, not please_enter_detail.
     */
    public void attemptRedeem() {
        String detail = detailInput.getText().toString();
        detailInput.setError(null);
        // Check that the wallet details match the format of the chosen payment type
        if (paymentType.equals(getResources().getString(R.string.select_payment_type)) || paymentType.equals("") || paymentType.isEmpty()) {
            Toast.makeText(this, getResources().getString(R.string.please_select_payment), Toast.LENGTH_SHORT).show();
        } else if (paymentType.indexOf("Qiwi") !=-1 && detail.indexOf("+") == -1) {
            detailInput.requestFocus();
            detailInput.setError("Введите номер через +");
        } else if (paymentType.indexOf("Yandex") !=-1 && detail.indexOf("4100") == -1) {
            detailInput.requestFocus();
            detailInput.setError("Не верный формат кошелька");
        } else if (paymentType.indexOf("баланс") !=-1 && detail.indexOf("+") == -1) {
            detailInput.requestFocus();
            detailInput.setError("Введите номер через +");
        } else if (paymentType.indexOf("Payeer") !=-1 && detail.indexOf("P") == -1) {
            detailInput.requestFocus();
            detailInput.setError("Не верный формат кошелька");
        } else if (detail.equals("") || detail.isEmpty()) {
            detailInput.requestFocus();
            detailInput.setError(getResources().getString(R.string.please_enter_detail));
        } else {

            if (CommonUtils.isNetworkAvailable(this)) {
                // The ids and points from the intent are sent with the chosen mode and the entered
                // detail.
                sendRedeemRequest(userId, userPoints, paymentType, detail);
            } else {
                sessionManager.showMessage(getResources().getString(R.string.internet_connection));
            }
        }
    }

    /**
     * Posts the claim as one encoded "data" parameter to ApiConfig.SERVER_URL. Unlike
     * registration, no client timeout is set here.
     */
    public void sendRedeemRequest(final String userId, final String userPoint, String paymentMode, String bankDetails) {

        progressDialog.show();
        progressDialog.setMessage(getResources().getString(R.string.loading));
        progressDialog.setCancelable(false);

        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();

        // The request starts from the Gson-serialized fields of a new DataEncryptor instance, with
        // the claim properties added beside them.
        JsonObject json = (JsonObject) new Gson().toJsonTree(new DataEncryptor(this));
        json.addProperty("method_name", "user_redeem_request");
        json.addProperty("user_id", userId);
        json.addProperty("user_points", userPoint);

        json.addProperty("payment_mode", paymentMode);
        json.addProperty("bank_details", bankDetails);

        params.put("data", DataEncryptor.encode(json.toString()));

        client.post(ApiConfig.SERVER_URL, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] responseBody) {
                Log.d("Response", new String(responseBody));

                String result = new String(responseBody);

                try {

                    JSONObject objJson = new JSONObject(result);


                    // A status-tagged response is shown as a message. Status "-2" goes to
                    // showStatusMessage and any other status to showMessage.
                    if (objJson.has(ApiConfig.STATUS_TAG)) {

                        String status = objJson.getString("status");
                        String message = objJson.getString("message");

                        if (status.equals("-2")) {
                            sessionManager.showStatusMessage(message);
                        } else {
                            sessionManager.showMessage(message);
                        }

                    } else {

                        JSONArray jsonArray = objJson.getJSONArray(ApiConfig.ARRAY_NAME);
                        for (int j = 0; j < jsonArray.length(); j++) {

                            JSONObject objJsonArr = jsonArray.getJSONObject(j);

                            String msg = objJsonArr.getString("msg");

                            // "success" equal to "1" counts as an accepted claim; any other value
                            // shows msg and keeps the form open.
                            if (objJsonArr.getString("success").equals("1")) {

                                Toast.makeText(RewardPointClaim.this, msg, Toast.LENGTH_SHORT).show();

                                // The event is posted with an empty string; subscribers registered
                                // with EventPublisher get it as the signal to reload points.
                                PointsUpdateEvent pointsUpdateEvent = new PointsUpdateEvent("");
                                EventPublisher.getInstance().post(pointsUpdateEvent);

                                // Leaves the screen through the same path as Back, which also
                                // hides the keyboard.
                                onBackPressed();

                            } else {

                                Toast.makeText(RewardPointClaim.this, msg, Toast.LENGTH_SHORT).show();
                            }

                        }
                    }
                    // Closes the dialog after both the status branch and the array branch.
                    progressDialog.dismiss();

                } catch (JSONException e) {
                    // A body missing an expected key, or one that is not JSON, ends here with a
                    // generic retry message.
                    e.printStackTrace();
                    progressDialog.dismiss();
                    sessionManager.showMessage(getResources().getString(R.string.failed_try_again));
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                // Any transport failure closes the dialog and shows the same retry text as a parse
                // error.
                progressDialog.dismiss();
                sessionManager.showMessage(getResources().getString(R.string.failed_try_again));
            }
        });
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {

        // Position 0 is the placeholder and gets a different text colour. getChildAt(0) is the
        // view the closed spinner shows for the current choice.
        if (position == 0) {
            ((TextView) adapterView.getChildAt(0)).setTextColor(getResources().getColor(R.color.textView_upload_fragment));
            paymentType = paymentTypes.get(position);
        } else {
            ((TextView) adapterView.getChildAt(0)).setTextColor(getResources().getColor(R.color.toolbar));
            paymentType = paymentTypes.get(position);
        }
        // Prefill the expected prefix and show a sample for the selected option
        if (paymentType.indexOf("Qiwi") !=-1) {
            detailInput.setText("+");
            detailInput.setHint("+79651234567");
            detailInput.setSelection(1);
        }
        if (paymentType.indexOf("Yandex") !=-1) {
            detailInput.setText("4100");
            detailInput.setHint("4100112233445566");
            detailInput.setSelection(4);
        }
        if (paymentType.indexOf("баланс") !=-1) {
            detailInput.setText("+");
            detailInput.setHint("+79651234567");
            detailInput.setSelection(1);
        }
         // Each check is independent, so a mode name containing two keywords gets the prefix of
         // the last matching block.
         if (paymentType.indexOf("Payeer") !=-1) {
            detailInput.setText("P");
            detailInput.setHint("P1023456789");
            detailInput.setSelection(1);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }
}
