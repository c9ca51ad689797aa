/*
 * Collects the registration form, checks it and asks the server to e-mail a generated four-digit
 * code for that address. When the server accepts, the form values and the code are stored in
 * shared preferences with a pending-verification flag, and Verification is opened with the same
 * values as extras. The submit click must copy the fields into the member strings before
 * attemptRegister runs, because both the checks and the response callback read those members. The
 * Login link clears the pending flag, while a successful request sets it.
 */
package com.obvevo.free.Activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import com.obvevo.free.R;
import com.obvevo.free.Util.CommonUtils;
import com.obvevo.free.Util.DataEncryptor;
import com.obvevo.free.Util.ApiConfig;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import d.a.a.a.g_2;

import java.security.SecureRandom;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Register extends AppCompatActivity {

    private EditText nameField, emailField, passwordField, phoneField, referenceField;
    /**
     * Only referenceCode starts as ""; the other strings stay null until the first submit click
     * fills them, so attemptRegister called before that would throw on name.equals.
     */
    private String name, email, password, phone, referenceCode = "";
    private ProgressDialog progressDialog;
    /**
     * Its editor writes the registration values and the pending flag; every change is followed by
     * commit, which writes synchronously.
     */
    private CommonUtils sessionManager;

    private InputMethodManager inputMethodManager;

    @Override
    protected void attachBaseContext(Context base) {
        // The base context passes through g_2.b before the activity attaches to it, so resources
        // and services requested later come from the returned context.
        super.attachBaseContext(g_2.b(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        CommonUtils.setupWindow(getWindow(), this);

        sessionManager = new CommonUtils(this);
        progressDialog = new ProgressDialog(this);

        inputMethodManager = (InputMethodManager) getSystemService(
                Context.INPUT_METHOD_SERVICE);

        // Keeps the soft keyboard closed when the screen opens, even though the layout starts with
        // editable fields.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        nameField = findViewById(R.id.editText_name_register);
        emailField = findViewById(R.id.editText_email_register);
        passwordField = findViewById(R.id.editText_password_register);
        phoneField = findViewById(R.id.editText_phoneNo_register);
        referenceField = findViewById(R.id.editText_reference_code_register);

        TextView loginText = findViewById(R.id.textView_login_register);
        loginText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marks no verification as pending before the user goes to Login; only a
                // successful verify-email response below sets the flag to true.
                sessionManager.editor.putBoolean(sessionManager.prefVerificationPending, false);
                sessionManager.editor.commit();

                startActivity(new Intent(Register.this, Login.class));
                // finishAffinity also closes the activities below this one in the task, so Back
                // from Login does not return here.
                finishAffinity();
            }
        });

        Button submitButton = findViewById(R.id.button_submit);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The fields are copied at click time; the server callback later uses these
                // copies, because it clears the EditTexts before building the Verification intent.
                name = nameField.getText().toString();
                email = emailField.getText().toString();
                password = passwordField.getText().toString();
                phone = phoneField.getText().toString();
                referenceCode = referenceField.getText().toString();

                attemptRegister();
            }
        });
    }

    /**
     * Checks the fields in a fixed order and marks only the first one that fails, so one click
     * shows at most one error. Once all checks pass and the network is up, it creates the code and
     * starts the request.
     */
    public void attemptRegister() {

        // Clears errors left by an earlier attempt, so a field that is now valid no longer shows
        // one.
        nameField.setError(null);
        emailField.setError(null);
        passwordField.setError(null);
        phoneField.setError(null);

        if (name.equals("") || name.isEmpty()) {
            nameField.requestFocus();
            nameField.setError(getResources().getString(R.string.please_enter_name));
        } else if (!isValidEmail(email) || email.isEmpty()) {
            emailField.requestFocus();
            emailField.setError(getResources().getString(R.string.please_enter_email));
        } else if (password.equals("") || password.isEmpty()) {
            passwordField.requestFocus();
            passwordField.setError(getResources().getString(R.string.please_enter_password));
        } else if (phone.equals("") || phone.isEmpty()) {
            phoneField.requestFocus();
            phoneField.setError(getResources().getString(R.string.please_enter_phone));
        } else {

            nameField.clearFocus();
            emailField.clearFocus();
            passwordField.clearFocus();
            phoneField.clearFocus();

            // Each field is hidden by its own window token; all four belong to this activity's
            // window, so the first call normally closes the keyboard.
            inputMethodManager.hideSoftInputFromWindow(nameField.getWindowToken(), 0);
            inputMethodManager.hideSoftInputFromWindow(emailField.getWindowToken(), 0);
            inputMethodManager.hideSoftInputFromWindow(passwordField.getWindowToken(), 0);
            inputMethodManager.hideSoftInputFromWindow(phoneField.getWindowToken(), 0);

            if (CommonUtils.isNetworkAvailable(this)) {

                // Four-digit verification code sent to the entered e-mail
                SecureRandom rnd = new SecureRandom();
                // nextInt(8999) gives 0 to 8998, so n ranges from 1000 to 9998 and always has four
                // digits, for example 0 gives "1000".
                int n = 1000 + rnd.nextInt(8999);
                String verifyCode = String.valueOf(n);

                requestEmailVerification(email, verifyCode);

            } else {
                // With no network, no code is made and nothing is sent; only a message is shown.
                sessionManager.showMessage(getResources().getString(R.string.internet_connection));
            }
        }
    }

    private boolean isValidEmail(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

  /**
   * Sends the e-mail and code to ApiConfig.SERVER_URL as one encoded "data" parameter. The
   * response decides whether the app moves on to Verification or stays on the form with a message.
   */
  public void requestEmailVerification(final String email, final String verifyCode) {

        progressDialog.show();
        progressDialog.setMessage(getResources().getString(R.string.loading));
        progressDialog.setCancelable(false);

        AsyncHttpClient client = new AsyncHttpClient();
        // 60 * 1000 = 60000 ms; past that the request ends in onFailure and the timeout message is
        // shown.
        client.setTimeout(60 * 1000);

        RequestParams params = new RequestParams();

        // The request object starts from the fields of a new DataEncryptor instance as Gson
        // serializes them; the method name, e-mail and code are then added beside those fields.
        JsonObject json = (JsonObject) new Gson().toJsonTree(new DataEncryptor(this));
        json.addProperty("method_name", "user_register_verify_email");
        json.addProperty("email", email);
        json.addProperty("otp_code", verifyCode); //OTP

        params.put("data", DataEncryptor.encode(json.toString()));

        client.post(ApiConfig.SERVER_URL, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] responseBody) {
                Log.d("Response", new String(responseBody));

                String result = new String(responseBody);

                try {

                    JSONObject objJson = new JSONObject(result);


                    // A response that carries the status tag is an error or notice; only its
                    // "message" is shown, and the user stays on the form.
                    if (objJson.has(ApiConfig.STATUS_TAG)) {

                        String message = objJson.getString("message");

                        sessionManager.showMessage(message);

                    } else {

                        // Otherwise each entry of the result array carries "msg" and "success";
                        // the value "1" counts as acceptance.
                        JSONArray jsonArray = objJson.getJSONArray(ApiConfig.ARRAY_NAME);
                        for (int j = 0; j < jsonArray.length(); j++) {

                            JSONObject objJsonArr = jsonArray.getJSONObject(j);

                            String msg = objJsonArr.getString("msg");

                            if (objJsonArr.getString("success").equals("1")) {

                                Toast.makeText(Register.this, msg, Toast.LENGTH_SHORT).show();

                                // Stores the whole form and the sent code together with the
                                // pending flag, so the registration details are kept for later
                                // use.
                                sessionManager.editor.putBoolean(sessionManager.prefVerificationPending, true);
                                sessionManager.editor.putString(sessionManager.prefRegisterName, name);
                                sessionManager.editor.putString(sessionManager.prefRegisterEmail, email);
                                sessionManager.editor.putString(sessionManager.prefRegisterPassword, password);
                                sessionManager.editor.putString(sessionManager.prefRegisterPhone, phone);
                                sessionManager.editor.putString(sessionManager.prefRegisterReference, referenceCode);
                                sessionManager.editor.putString(sessionManager.prefVerificationCode, verifyCode);
                                sessionManager.editor.commit();

                                // Clearing the fields does not affect the intent extras, because
                                // they come from the member strings copied at click time.
                                nameField.setText("");
                                emailField.setText("");
                                passwordField.setText("");
                                phoneField.setText("");
                                referenceField.setText("");

                                startActivity(new Intent(Register.this, Verification.class).putExtra("name", name).putExtra("email", email)
                                        .putExtra("password", password).putExtra("phoneNo", phone).putExtra("reference", referenceCode));

                                // Closes this screen and those below it in the task, so Back from
                                // Verification cannot return to a filled form.
                                finishAffinity();

                            } else {

                                sessionManager.showMessage(msg);
                            }
                        }
                    }
                    // Reached after either branch, so the dialog closes whether the server
                    // accepted or rejected the request.
                    progressDialog.dismiss();

                } catch (JSONException e) {
                    // A malformed body or a missing key ("message", "msg", "success" or the array)
                    // lands here; the dialog is closed and a generic retry message is shown.
                    e.printStackTrace();

                    progressDialog.dismiss();
                    sessionManager.showMessage(getResources().getString(R.string.failed_try_again));

                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {

                // Any transport failure, not only a timeout, shows the server-time-out text.
                sessionManager.showMessage(getResources().getString(R.string.server_time_out));
                progressDialog.dismiss();
            }
        });


    }
}
