/*
 * Drives the redeem screen under Robolectric against the local ApiServer. It opens the screen with
 * user extras, waits for the payment options to load, picks a position and submits. It checks what
 * the server recorded, the toasts and dialogs shown, and whether the screen finished. Local checks
 * on the pick and the wallet text must refuse before any request. Only the first test subscribes
 * to the event bus, and the @After method removes it.
 */
package com.obvevo.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.obvevo.free.Activity.Login;
import com.obvevo.free.Activity.RewardPointClaim;
import com.obvevo.free.Util.EventPublisher;
import com.obvevo.free.Util.PointsUpdateEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RewardPointClaimTest extends ScreenTestSupport {

    /**
     * Filled by onPointsUpdate while this test object is registered on the bus.
     */
    private final List<PointsUpdateEvent> events = new ArrayList<>();
    private RewardPointClaim screen;

    @Subscribe
    public void onPointsUpdate(PointsUpdateEvent event) {
        events.add(event);
    }

    @After
    public void unsubscribe() {
        // The default bus outlives each test, so a subscriber left registered would collect later
        // tests' events.
        if (EventPublisher.getInstance().isRegistered(this)) {
            EventPublisher.getInstance().unregister(this);
        }
    }

    /**
     * The extras are strings; the server's recorded request shows them passed through as user_id
     * and user_points.
     */
    private void open(String userId, String userPoints) throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RewardPointClaim.class)
                .putExtra("user_id", userId).putExtra("user_points", userPoints);
        screen = Robolectric.buildActivity(RewardPointClaim.class, intent).setup().get();
        // Waits for an adapter and a laid-out row, since later asserts read the colour of child 0.
        waitFor(() -> spinner().getAdapter() != null && spinner().getChildCount() > 0);
    }

    private Spinner spinner() {
        return screen.findViewById(R.id.spinner_reward_point_claim);
    }

    private EditText detail() {
        return screen.findViewById(R.id.editText_detail_reward_point_claim);
    }

    private void pick(int position) throws InterruptedException {
        spinner().setSelection(position);
        // Polling runs the main looper, so the selection listener that prefills the detail field
        // has run before the caller asserts.
        waitFor(() -> spinner().getSelectedItemPosition() == position);
    }

    private void redeem(int position, String wallet) throws InterruptedException {
        pick(position);
        detail().setText(wallet);
        screen.findViewById(R.id.button_reward_point_claim).performClick();
    }

    @Test
    public void redeemSendsTheRequestAndGoesBack() throws InterruptedException {
        // Registered before opening, so the event posted on success is caught.
        EventPublisher.getInstance().register(this);
        open("1", "200");

        // Position 1 is the first payment mode, whose number must start with +.
        redeem(1, "+79651234567");
        waitFor(screen::isFinishing);

        // The server records a request only when it accepts it, after deducting the points from
        // the balance.
        Map<String, String> request = server.redeemRequests.get(0);
        assertEquals("1", request.get("user_id"));
        assertEquals("200", request.get("user_points"));
        assertEquals("Qiwi кошелёк", request.get("payment_mode"));
        assertEquals("+79651234567", request.get("bank_details"));
        assertEquals("Заявка на вывод принята", ShadowToast.getTextOfLatestToast());
        // Exactly one event: a second post on success would fail here.
        assertEquals(1, events.size());
    }

    @Test
    public void optionsLoadAndPickingOnePrefillsTheDetail() throws InterruptedException {
        open("1", "200");

        assertEquals(screen.getString(R.string.detail), ((Toolbar) screen.findViewById(R.id.toolbar_reward_point_claim)).getTitle());
        // Five entries: the prompt at 0 and the four AppSettings modes.
        assertEquals(5, spinner().getCount());
        assertEquals(screen.getString(R.string.select_payment_type), spinner().getItemAtPosition(0));
        assertEquals("Мобильный баланс", spinner().getItemAtPosition(3));
        // While the prompt is selected, row 0 uses the faded text colour; after a real pick it
        // turns to the toolbar colour, as checked below.
        assertEquals(screen.getColor(R.color.textView_upload_fragment), ((TextView) spinner().getChildAt(0)).getCurrentTextColor());

        // For positions 1 to 4: the text placed in the field, and the example shown as its hint.
        String[][] prefills = {{"+", "+79651234567"}, {"4100", "4100112233445566"}, {"+", "+79651234567"}, {"P", "P1023456789"}};
        for (int position = 1; position <= 4; position++) {
            pick(position);
            assertEquals(prefills[position - 1][0], detail().getText().toString());
            assertEquals(prefills[position - 1][1], detail().getHint().toString());
        }
        assertEquals(screen.getColor(R.color.toolbar), ((TextView) spinner().getChildAt(0)).getCurrentTextColor());

        // The toolbar's up arrow arrives as android.R.id.home and closes the screen.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void checksRefuseBeforeAnythingIsSent() throws InterruptedException {
        open("1", "200");
        // Counted now, so the last assert proves that no dialog, and so no server reply, came from
        // these clicks.
        int dialogs = ShadowDialog.getShownDialogs().size();

        // Nothing picked: the prompt at position 0 is refused with a toast.
        screen.findViewById(R.id.button_reward_point_claim).performClick();
        assertEquals(screen.getString(R.string.please_select_payment), ShadowToast.getTextOfLatestToast());

        // The first mode needs a leading +; three digits for mode 2 and an empty field for mode 4
        // fail the format check.
        redeem(1, "79651234567");
        assertEquals("Введите номер через +", detail().getError());
        redeem(2, "123");
        assertEquals("Не верный формат кошелька", detail().getError());
        redeem(4, "");
        assertEquals("Не верный формат кошелька", detail().getError());
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void noNetworkOnOpenThenSubmitAsksForAPaymentType() {
        // Set before setup, so the screen opens offline and without user extras, and nothing is
        // picked.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        screen = Robolectric.buildActivity(RewardPointClaim.class).setup().get();

        screen.findViewById(R.id.button_reward_point_claim).performClick();

        assertEquals(screen.getString(R.string.please_select_payment), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void tooManyPointsShowsTheServersMessage() throws InterruptedException {
        // 501 points: the server refuses, with success 0, any amount that is not above zero or
        // exceeds the user's balance.
        open("1", "501");

        redeem(4, "P1023456789");
        // This refusal comes as a toast, not a dialog, and the screen stays open.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals("Недостаточно баллов для вывода", ShadowToast.getTextOfLatestToast());
        assertTrue(server.redeemRequests.isEmpty());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void inactiveUserGetsTheStatusDialogThatLeadsToLogin() throws InterruptedException {
        // User 2 gets status -2, which the server returns when the id is unknown or not marked
        // active.
        open("2", "10");

        redeem(2, "4100112233445566");
        waitFor(ScreenTestSupport::messageShown);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Ваш аккаунт заблокирован", dialogMessage());
        assertFalse(shadowOf(dialog).isCancelable());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dialog delivers the click through a handler message, so the looper must run before
        // Login is started.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Login.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // finishAffinity marks this screen as finishing, along with the rest of its task.
        assertTrue(screen.isFinishing());
    }
}
