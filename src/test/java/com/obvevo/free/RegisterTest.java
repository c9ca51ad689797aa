/*
 * Drives the sign-up screen under Robolectric against the local ApiServer. A valid form mails a
 * four-digit code and moves on to Verification, while a known e-mail gets the server's refusal.
 * Bad input and a missing network are stopped before any request, and the login link drops a
 * pending sign-up. Stored values are checked through the same file and keys that CommonUtils uses.
 */
package com.obvevo.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.widget.EditText;

import com.obvevo.free.Activity.Login;
import com.obvevo.free.Activity.Register;
import com.obvevo.free.Activity.Verification;
import com.obvevo.free.Util.CommonUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest extends ScreenTestSupport {

    private Register register;
    private CommonUtils keys;
    private SharedPreferences preferences;

    @Before
    public void openScreen() {
        // setup() runs create, start and resume, so views and listeners exist before each test.
        register = Robolectric.buildActivity(Register.class).setup().get();
        keys = new CommonUtils(register);
        // The file Register writes to through CommonUtils' editor.
        preferences = register.getSharedPreferences(register.getPackageName(), Context.MODE_PRIVATE);
    }

    private EditText field(int id) {
        return register.findViewById(id);
    }

    /**
     * Only the name and e-mail vary; the other fields get fixed values that later asserts compare
     * against.
     */
    private void submit(String name, String email) {
        field(R.id.editText_name_register).setText(name);
        field(R.id.editText_email_register).setText(email);
        field(R.id.editText_password_register).setText("secret");
        field(R.id.editText_phoneNo_register).setText("+79651234567");
        field(R.id.editText_reference_code_register).setText("REF7");
        register.findViewById(R.id.button_submit).performClick();
    }

    @Test
    public void signUpMailsTheCodeAndOpensVerification() throws InterruptedException {
        submit("Иван", "new@example.com");
        // The reply is handled through the main looper, so poll until Register has asked to start
        // its next screen; peek leaves the intent in place.
        waitFor(() -> shadowOf(register).peekNextStartedActivity() != null);

        // The server puts the otp_code it received into its outbox under the e-mail, so the mailed
        // code and the stored code can be compared.
        String code = server.outbox.get("new@example.com");
        assertTrue(code.matches("\\d{4}"));
        assertEquals(code, preferences.getString(keys.prefVerificationCode, null));
        assertTrue(preferences.getBoolean(keys.prefVerificationPending, false));
        assertEquals("Иван", preferences.getString(keys.prefRegisterName, null));
        assertEquals("REF7", preferences.getString(keys.prefRegisterReference, null));
        // The emptied e-mail field shows the form was cleared once the code was sent.
        assertEquals("", field(R.id.editText_email_register).getText().toString());

        Intent next = shadowOf(register).getNextStartedActivity();
        assertEquals(Verification.class.getName(), next.getComponent().getClassName());
        assertEquals("new@example.com", next.getStringExtra("email"));
        assertEquals("+79651234567", next.getStringExtra("phoneNo"));
        assertEquals("REF7", next.getStringExtra("reference"));
        assertTrue(register.isFinishing());
    }

    @Test
    public void loginLinkClearsPendingSignUpAndOpensLogin() {
        // commit() writes synchronously, so the flag is in place before the click.
        preferences.edit().putBoolean(keys.prefVerificationPending, true).commit();

        register.findViewById(R.id.textView_login_register).performClick();

        // The default is true, so false proves the flag was written, not merely absent.
        assertFalse(preferences.getBoolean(keys.prefVerificationPending, true));
        assertEquals(Login.class.getName(), shadowOf(register).getNextStartedActivity().getComponent().getClassName());
        assertTrue(register.isFinishing());
    }

    @Test
    public void badInputIsRefusedBeforeAnythingIsSent() {
        submit("", "new@example.com");
        assertEquals(register.getString(R.string.please_enter_name), field(R.id.editText_name_register).getError());

        // With the name filled, the check moves on to the e-mail, and the name's earlier error is
        // cleared.
        submit("Иван", "not-an-email");
        assertNull(field(R.id.editText_name_register).getError());
        assertEquals(register.getString(R.string.please_enter_email), field(R.id.editText_email_register).getError());
        // No dialog means neither a request reply nor a connection message was shown.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void takenEmailShowsTheServersMessage() throws InterruptedException {
        submit("Иван", "ivan@example.com");
        // The server refuses a known address with success 0 and its msg, which the screen shows in
        // a dialog.
        waitFor(ScreenTestSupport::messageShown);

        assertEquals("Этот e-mail уже зарегистрирован", dialogMessage());
        // A refused address gets no code, and the screen does not move on.
        assertTrue(server.outbox.isEmpty());
        assertNull(shadowOf(register).getNextStartedActivity());
    }

    @Test
    public void noNetworkSaysSo() {
        shadowOf((ConnectivityManager) register.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        submit("Иван", "new@example.com");

        // Asserted without waiting, so the connection message appears during the click itself.
        assertEquals(register.getString(R.string.internet_connection), dialogMessage());
    }
}
