/*
 * Bridges Kotlin to the native vdv2json-lib library. The library is loaded once, when the object
 * is first used, and each public method passes its bytes or asset manager to a matching external
 * function. For processNM, the Kotlin callback is stored first so that native code can call
 * nfccall while cppProcessNM runs, sending command bytes and getting the callback's response back.
 */
package de.quavatra.eticketinfo

import android.content.res.AssetManager

object CPPHandler {
    private lateinit var nmCallback: (bytes: ByteArray) -> ByteArray
    var scanData: ByteArray? = null

    init {
        System.loadLibrary("vdv2json-lib")
    }

    fun processNM(callback: (bytes: ByteArray) -> ByteArray): ByteArray {
        // Must be set before the native call, because nfccall reads it while cppProcessNM is
        // running.
        nmCallback = callback
        return cppProcessNM()
    }

    fun decodeBarcode(barcodeData: ByteArray): ByteArray {
        // Clears any earlier scanData before a new barcode is decoded.
        scanData = null
        return cppDecodeBarcode(barcodeData)
    }

    fun decodeE8(barcodeData: ByteArray): ByteArray {
        return cppDecodeE8(barcodeData)
    }

    fun loadCertificates(assetManager: AssetManager): Boolean {
        return cppLoadCertificates(assetManager)
    }

    fun loadTextReplacements(assetManager: AssetManager): Boolean {
        return cppLoadTextReplacements(assetManager)
    }

    // called from native code; answers with an empty response if no callback was set
    private fun nfccall(command: ByteArray): ByteArray {
        return try {
            nmCallback(command)
        } catch (uninitializedException: UninitializedPropertyAccessException) {
            ByteArray(0)
        }
    }

    private external fun cppProcessNM(): ByteArray
    private external fun cppDecodeBarcode(barcodeData: ByteArray): ByteArray
    private external fun cppDecodeE8(barcodeData: ByteArray): ByteArray
    private external fun cppLoadCertificates(assetManager: AssetManager): Boolean
    private external fun cppLoadTextReplacements(assetManager: AssetManager): Boolean

}
