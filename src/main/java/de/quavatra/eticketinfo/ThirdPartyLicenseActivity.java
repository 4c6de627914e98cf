/*
 * Shows the licenses of the bundled third-party libraries, read from a raw JSON resource into an
 * AboutInfoFragment. While in the foreground, it also catches NFC tag discoveries and forwards
 * them to ViewActivity. onCreate sets up the fragment and the foreground dispatch objects.
 * onResume enables dispatch and onPause disables it, so tags are only intercepted while this
 * screen is visible.
 */
package de.quavatra.eticketinfo;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

/**
 * As the name indicates the ThirdPartyLicenseActivity is responsible for
 * showing the licenses of the used third party libraries.
 */
public class ThirdPartyLicenseActivity extends AppCompatActivity {

    private static final String TAG = ThirdPartyLicenseActivity.class.getSimpleName();

    private NfcAdapter nfcAdapter;
    private PendingIntent pendingIntent;
    private IntentFilter intentFilter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_third_party_license);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setTitle(R.string.third_party_libraries);

        createFragments();

        // This is null on devices without NFC, which is why onResume and onPause check it before
        // use.
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        intentFilter = new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);
        // SINGLE_TOP delivers the tag intent to this running instance through onNewIntent instead
        // of stacking a new copy of the activity.
        pendingIntent = PendingIntent.getActivity(
                this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0
        );
    }

    /**
     * Generates the actual AboutInfoFragment which contains the list of
     * used third party libraries.
     */
    private void createFragments() {
        ArrayList<AboutInfoElement> info = LocalJsonHelper.getAboutData(this, R.raw.licenses);

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_about_info, AboutInfoFragment.newInstance(info))
                .commit();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return false;
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent.getAction().equals(NfcAdapter.ACTION_TAG_DISCOVERED)) {
            // The received intent is retargeted rather than copied, so its tag extras reach
            // ViewActivity unchanged.
            intent.setClass(this, ViewActivity.class);
            startActivity(intent);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (nfcAdapter != null) {
            //noinspection ConstantConditions
            nfcAdapter.enableForegroundDispatch(
                    this, pendingIntent, new IntentFilter[]{intentFilter}, null
            );
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (nfcAdapter != null) {
            // Android requires foreground dispatch to be disabled before the activity finishes
            // pausing.
            nfcAdapter.disableForegroundDispatch(this);
        }
    }
}
