package de.quavatra.eticketinfo

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import com.scandit.barcodepicker.BarcodePicker
import com.scandit.barcodepicker.OnScanListener
import com.scandit.barcodepicker.ScanSession
import com.scandit.barcodepicker.ScanSettings
import com.scandit.barcodepicker.ScanditLicense
import com.scandit.recognition.Barcode
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.support.v4.UI

/**
 * Hosts a BarcodePicker that scans Aztec codes, hands the raw bytes to CPPHandler, then opens
 * ViewActivity.
 */
class ETicketReaderBarcodeFragment : Fragment(), OnScanListener {

    private var isBarcodeScannerPaused: Boolean = true
    private var barcodePicker: BarcodePicker? = null
    private var cameraAccessDenied: Boolean = false
    companion object {
        private val CAMERA_PERMISSION_REQUEST = 0
        /**
         * Generated once in the companion, so every instance shares the same container id.
         */
        internal val layoutID = View.generateViewId()
        private val cppHandler = CPPHandler
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps this instance and its fields across configuration changes.
        retainInstance = true
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // onCreateView runs before onResume, so the key is set before any BarcodePicker is built.
        setScanditLicense()

        return UI {
            linearLayout {
                // onResume and onStop find the container by this id to add and remove the picker.
                id = layoutID
            }
        }.view }

    override fun onStart() {
        super.onStart()
    }

    override fun onResume() {
        super.onResume()

        // The active scan settings.
        val scanSettings = ScanSettings.create()
        scanSettings.setSymbologyEnabled(Barcode.SYMBOLOGY_AZTEC, true)
        scanSettings.setCameraFacingPreference(0)

        // A resume after a pause without a stop replaces the picker it still shows.
        (barcodePicker?.parent as? ViewGroup)?.removeView(barcodePicker)
        // The main object for recognizing and displaying barcodes.
        barcodePicker = BarcodePicker(activity, scanSettings)

        // add barcodePicker to the Fragment
        view?.let {
            val layout = it.findViewById<View>(layoutID) as LinearLayout
            // Inserted at index 0; onStop removes index 0, so the layout holds one picker at most.
            layout.addView(barcodePicker, 0)
        }

        barcodePicker!!.setOnScanListener(this)

        startScanning()
    }

    override fun onPause() {
        // The picker is created in onResume, which always precedes onPause.
        barcodePicker!!.stopScanning()
        super.onPause()
    }

    override fun onStop() {
        // remove barcodePicker
        val layout = view?.findViewById<View>(layoutID) as? LinearLayout
        if (layout != null && layout.childCount > 0) {
            layout.removeViewAt(0)
        }
        super.onStop()
    }

    override fun didScan(session: ScanSession) {

        // Only the first newly recognized code is used; index 0 throws if the list is empty.
        val code: Barcode = session.newlyRecognizedCodes[0]
        val data: ByteArray = code.rawData
        // Stops scanning so no further codes are handled while ViewActivity starts.
        session.stopScanning()

        // The bytes go to CPPHandler; the intent itself carries only the action.
        cppHandler.scanData = data

        val intent = Intent(activity, ViewActivity::class.java)
        // The action marks this launch as a barcode result for ViewActivity.
        intent.action = "de.quavatra.eticketreader.barcode"
        startActivity(intent)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == CAMERA_PERMISSION_REQUEST) {
            // An empty result array means the request was cancelled, which counts as a denial
            // here.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                cameraAccessDenied = false
                // Resume scanning only if the scanner is not paused.
                if (!isBarcodeScannerPaused) {
                    barcodePicker!!.startScanning()
                }
            } else {
                // The user has denied camera access; don't ask again.
                cameraAccessDenied = true
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    private fun startScanning() {
        // activity!! throws if detached; this is only called from onResume, while attached.
        val permissionCheck = ActivityCompat.checkSelfPermission(activity!!, Manifest.permission.CAMERA)
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // The permission to access the camera has not been granted yet. We check whether
            // we have already asked the user to grant us this permission. If not, we request
            // this permission.
            if (!cameraAccessDenied) {
                requestPermissions(arrayOf(Manifest.permission.CAMERA), CAMERA_PERMISSION_REQUEST)
            }
        } else {
            // Permission has already been granted, so scanning can start.
            barcodePicker!!.startScanning()
        }
    }

    fun setScanditLicense(){
        ScanditLicense.setAppKey(resources.getString(R.string.scanditLicense))
    }

    private fun vibrate() {
        // VibrationEffect exists from API 26; older devices use vibrate(long). Both vibrate for
        // 100 ms.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            (context?.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator).vibrate(
                VibrationEffect.createOneShot(
                    100,
                    10
                )
            )
        }
        else {
            (context?.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator).vibrate(100)
        }
    }

}
