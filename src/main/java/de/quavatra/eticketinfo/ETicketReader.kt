/*
 * Runs the app's entry screen. On creation it installs the crash handler, loads certificates and
 * text replacements from the assets, and checks the stored key to decide whether the barcode
 * scanner is unlocked. While the screen is resumed, NFC foreground dispatch delivers tag intents
 * back to this running instance. onNewIntent then retargets tag-discovered intents to
 * ViewActivity. switchFragment applies the unlock state to the layout, and the options menu opens
 * the About screen or the import dialog.
 */
package de.quavatra.eticketinfo

import android.Manifest
import android.app.PendingIntent
import android.content.Intent
import android.content.IntentFilter
import android.nfc.NfcAdapter
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.snackbar.Snackbar
import org.jetbrains.anko.alert

/**
 * The start screen: it asks to hold a card to the device, forwards discovered tags to
 * ViewActivity and, once the barcode module is unlocked, shows the scanner.
 */
class ETicketReader : AppCompatActivity() {

    /** Null on a device without NFC. */
    var nfcAdapter: NfcAdapter? = null
    /**
     * Decides in switchFragment whether the scanner or the hint with the unlock button is shown.
     */
    var hasBarcodeScanner = false
    private lateinit var pendingIntent: PendingIntent
    private lateinit var intentFilter: IntentFilter

    companion object {
        /** Preferences key under which the key dialog stores the barcode key. */
        const val preferences_BarcodeKey = "preferences_BarcodeKey"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reader)
        // Installed before the asset loading, so that any uncaught exception from here on goes to
        // ExceptionHandler, whose report ErrorActivity shows.
        Thread.setDefaultUncaughtExceptionHandler(ExceptionHandler(this))
        CPPHandler.loadCertificates(assets)
        CPPHandler.loadTextReplacements(assets)
        findViewById<Button>(R.id.barcode_button).setOnClickListener(ViewClickListener(ETicketReaderScanBarcodeAction(this)))

        nfcAdapter = NfcAdapter.getDefaultAdapter(this)
        intentFilter = IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED)
        // FLAG_ACTIVITY_SINGLE_TOP makes a dispatched tag reach onNewIntent of this instance
        // instead of stacking a new copy of the screen.
        pendingIntent = PendingIntent.getActivity(this, 0,
                Intent(this, javaClass).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0)

        // When no key was stored this is null, which never equals the resource string, so the
        // scanner stays locked.
        val storedKey = PreferenceManager.getDefaultSharedPreferences(applicationContext).getString(preferences_BarcodeKey, null)
        hasBarcodeScanner = storedKey == resources.getString(R.string.barcodekey)
        switchFragment()
    }

    override fun onResume() {
        super.onResume()
        // Dispatch only runs while the screen is resumed; when get() yields null, nothing is
        // enabled.
        ETicketReaderOnResumeNfcAdapter(this).get()?.enableForegroundDispatch(this, pendingIntent, arrayOf(intentFilter), null)
    }

    override fun onPause() {
        super.onPause()
        // Foreground dispatch has to be turned off before the activity leaves the foreground, so
        // this mirrors onResume.
        ETicketReaderOnPauseNfcAdapter(this).get()?.disableForegroundDispatch(this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (intent.action == NfcAdapter.ACTION_TAG_DISCOVERED) {
            // The same intent, with its tag extra, is sent on to ViewActivity, which reads the
            // card.
            intent.setClass(this, ViewActivity::class.java)
            startActivity(intent)
        }
    }

    /** Shows the scanner once the barcode module is unlocked, else the hint and the unlock button. */
    fun switchFragment() {
        // One visibility value serves both views: both hide once the scanner is unlocked, and both
        // show while it is locked.
        val visibility = if (hasBarcodeScanner) View.GONE else View.VISIBLE
        findViewById<View>(R.id.reader_hint).visibility = visibility
        findViewById<View>(R.id.barcode_button).visibility = visibility
        if (!hasBarcodeScanner) return
        // The scanner fragment asks for the camera itself; here only a refusal for good is told.
        PermissionHandler.checkPermission(this, Manifest.permission.CAMERA, object : PermissionHandler.PermissionAskListener {
            override fun onNeedPermission() {}
            override fun onPermissionPreviouslyDenied() {}
            override fun onPermissionDisabled() {
                Snackbar.make(findViewById(android.R.id.content), R.string.camera_disabled, Snackbar.LENGTH_LONG).show()
            }
            override fun onPermissionGranted() {}
        })
        // replace rather than add, so a repeated call still leaves a single scanner fragment in
        // the container.
        supportFragmentManager.beginTransaction().replace(R.id.scanner_container, ETicketReaderBarcodeFragment()).commit()
    }

    fun open_Dialog_BarcodeKeyEingabe() {
        alert(ETicketReaderBarcodeKeyDialog(this)).show()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_reader, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_item_imprint -> startActivity(Intent(this, AboutActivity::class.java))
            R.id.menu_item_import -> ImportDialog().show(fragmentManager, "ImportDialog")
            else -> return super.onOptionsItemSelected(item)
        }
        // Handled items return true so the event stops here; any other item goes to the
        // superclass.
        return true
    }
}
