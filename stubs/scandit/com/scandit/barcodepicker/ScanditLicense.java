// Stand-in for the scanner SDK's licence call: it keeps the key and checks nothing. This app's own
// licence check is the barcode key, which stays in force.
package com.scandit.barcodepicker;

public class ScanditLicense {
    private static String appKey;

    public static void setAppKey(String key) {
        appKey = key;
    }
}
