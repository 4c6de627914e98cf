// Stand-in for the scanner SDK's camera view, a device. There is no camera: captureCode plays
// the camera's part, taking raw bytes as a recognised code.
package com.scandit.barcodepicker;

import android.content.Context;
import android.widget.FrameLayout;

import com.scandit.recognition.Barcode;

import java.util.Collections;

public class BarcodePicker extends FrameLayout {
    private final ScanSettings settings;
    private OnScanListener listener;
    private boolean scanning;

    public BarcodePicker(Context context, ScanSettings settings) {
        super(context);
        this.settings = settings;
    }

    public void setOnScanListener(OnScanListener listener) {
        this.listener = listener;
    }

    public void startScanning() {
        scanning = true;
    }

    public void stopScanning() {
        scanning = false;
    }

    /**
     * The camera's part: while scanning is on, a code of an enabled symbology goes to the
     * listener. Returns whether it was recognised.
     */
    public boolean captureCode(int symbology, byte[] rawData) {
        if (!scanning || listener == null || !settings.isSymbologyEnabled(symbology))
            return false;
        listener.didScan(new ScanSession(this, Collections.singletonList(new Barcode(rawData))));
        return true;
    }
}
