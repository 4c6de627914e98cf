// Stand-in for the scanner SDK's recognised code.
package com.scandit.recognition;

public class Barcode {
    public static final int SYMBOLOGY_AZTEC = 0x20;

    private final byte[] rawData;

    public Barcode(byte[] rawData) {
        this.rawData = rawData;
    }

    public byte[] getRawData() {
        return rawData;
    }
}
