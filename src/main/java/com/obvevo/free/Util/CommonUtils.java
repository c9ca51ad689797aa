/*
 * Per-Context helpers for screens: preference keys for a pending sign-up, an editor on the app's
 * private preferences, a right-to-left check, window styling, a connectivity check and alert
 * dialogs. Readers must use the same keys and the same file; the tests open it by package name.
 * Callers write through the shared editor and must commit or apply it themselves.
 */
package com.obvevo.free.Util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.obvevo.free.Activity.Login;
import com.obvevo.free.R;

public class CommonUtils {

    /**
     * Keys for the sign-up form's values and the generated code, kept until verification;
     * RegisterTest expects the pending flag true after a submit and false after the login link.
     */
    public final String prefVerificationPending = "verification_pending";
    public final String prefRegisterName = "register_name";
    public final String prefRegisterEmail = "register_email";
    public final String prefRegisterPassword = "register_password";
    public final String prefRegisterPhone = "register_phone";
    public final String prefRegisterReference = "register_reference";
    public final String prefVerificationCode = "verification_code";

    public final boolean isRtl;
    public final SharedPreferences.Editor editor;

    private final Context context;

    public CommonUtils(Context context) {
        this.context = context;
        // The file is named after the package, so every instance reads and writes the same stored
        // values.
        editor = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit();
        // Read once here, so a later change of layout direction is not seen by this instance.
        isRtl = context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    public void applyRtl(View view) {
        view.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
    }

    public void applyLtr(View view) {
        view.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
    }

    public static void setupWindow(Window window, Activity activity) {
        // Without this flag the window does not draw the status bar background, so the colour set
        // next would not show.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ContextCompat.getColor(activity, R.color.toolbar));
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo networkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        // With no active network the result is null, which counts as offline.
        return networkInfo != null && networkInfo.isConnected();
    }

    public void showMessage(String message) {
        new AlertDialog.Builder(context).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
    }

    // Status -2: the account may no longer act, so OK goes to Login and closes the task
    public void showStatusMessage(String message) {
        // The context must be an Activity, or the cast in the click handler fails; because the
        // dialog is not cancelable, OK is the only way out.
        new AlertDialog.Builder(context).setMessage(message).setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        context.startActivity(new Intent(context, Login.class));
                        ((Activity) context).finishAffinity();
                    }
                }).show();
    }
}
