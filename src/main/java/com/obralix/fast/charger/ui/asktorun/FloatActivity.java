/*
 * Shows only a dialog and finishes on every choice: run, not now, or cancelling it with back or a
 * touch outside. Run opens MainActivity with ACTION_POWER_CONNECTED as the action, which
 * MainActivity.onNewIntent takes as an automatic run and so sets exit-on-unplug; MAX_OPTIMAL is
 * false, as for the AUTO_RUN mode in the tests.
 */
package com.obralix.fast.charger.ui.asktorun;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;

import com.ftsooht.chargerfast.R;
import com.obralix.fast.charger.ui.main.MainActivity;

/** Asks, once the charger is in, whether to run the app now. */
public class FloatActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new AlertDialog.Builder(this)
                .setMessage(R.string.ask_to_run)
                .setPositiveButton(R.string.run, (dialog, which) -> {
                    startActivity(new Intent(this, MainActivity.class)
                            .putExtra("MAX_OPTIMAL", false)
                            .setAction(Intent.ACTION_POWER_CONNECTED));
                    finish();
                })
                .setNegativeButton(R.string.not_now, (dialog, which) -> finish())
                .setOnCancelListener(dialog -> finish())
                .show();
    }
}
