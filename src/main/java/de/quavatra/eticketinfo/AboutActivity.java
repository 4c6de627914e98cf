/*
 * Shows the about screen by hosting an AboutFragment, and while it is in the foreground it
 * captures NFC tag discoveries and passes them on to ViewActivity. onCreate prepares the NFC
 * adapter, tag filter and pending intent. onResume turns foreground dispatch on and onPause turns
 * it off. Dispatched tags then come back to this same instance through onNewIntent.
 */
package de.quavatra.eticketinfo;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class AboutActivity extends AppCompatActivity {

    private NfcAdapter nfcAdapter;
    private PendingIntent pendingIntent;
    private IntentFilter intentFilter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_about);

        setTitle(R.string.menu_item_imprint);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_about, new AboutFragment()).commit();

        // getDefaultAdapter returns null on a device without NFC, which is why onResume and
        // onPause check the field before using it.
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        intentFilter = new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);
        // FLAG_ACTIVITY_SINGLE_TOP makes a dispatched tag reach this running instance through
        // onNewIntent instead of starting a new copy of the activity.
        pendingIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
    }

    @Override
    public void onNewIntent(Intent data){
        if(data.getAction().equals(NfcAdapter.ACTION_TAG_DISCOVERED)){
            // Retargeting the received intent keeps its extras, including the discovered tag, so
            // ViewActivity receives the same tag data.
            data.setClass(this, ViewActivity.class);
            startActivity(data);
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        if(nfcAdapter != null){
            // Dispatch is enabled only between onResume and onPause; the call in onPause undoes
            // this one.
            nfcAdapter.enableForegroundDispatch(this, pendingIntent, new IntentFilter[] {intentFilter}, null);
        }
    }

    @Override
    public void onPause(){
        super.onPause();
        if(nfcAdapter != null){
            nfcAdapter.disableForegroundDispatch(this);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Closes this screen rather than navigating to a parent activity.
        finish();
        return false;
    }
}
