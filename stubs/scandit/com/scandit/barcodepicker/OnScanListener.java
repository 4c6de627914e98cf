// Stand-in for the scanner SDK's listener of recognised codes.
package com.scandit.barcodepicker;

public interface OnScanListener {
    void didScan(ScanSession session);
}
