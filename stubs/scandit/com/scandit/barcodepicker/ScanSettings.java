// Stand-in for the scanner SDK's settings: which symbologies the picker recognises.
package com.scandit.barcodepicker;

import java.util.HashSet;
import java.util.Set;

public class ScanSettings {
    private final Set<Integer> enabledSymbologies = new HashSet<>();
    private int cameraFacing;

    public static ScanSettings create() {
        return new ScanSettings();
    }

    public void setSymbologyEnabled(int symbology, boolean enabled) {
        if (enabled)
            enabledSymbologies.add(symbology);
        else
            enabledSymbologies.remove(symbology);
    }

    /**
     * Never read in this stub; the SDK picks the camera by it.
     */
    public void setCameraFacingPreference(int facing) {
        cameraFacing = facing;
    }

    boolean isSymbologyEnabled(int symbology) {
        return enabledSymbologies.contains(symbology);
    }
}
