// Stand-in for the scanner SDK's scan session: the codes of one recognition.
package com.scandit.barcodepicker;

import com.scandit.recognition.Barcode;

import java.util.List;

public class ScanSession {
    private final BarcodePicker picker;
    private final List<Barcode> newlyRecognizedCodes;

    ScanSession(BarcodePicker picker, List<Barcode> newlyRecognizedCodes) {
        this.picker = picker;
        this.newlyRecognizedCodes = newlyRecognizedCodes;
    }

    public List<Barcode> getNewlyRecognizedCodes() {
        return newlyRecognizedCodes;
    }

    public void stopScanning() {
        picker.stopScanning();
    }
}
