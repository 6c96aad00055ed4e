/*
 * Turns a pairing code into a QR image of a portal URL whose fragment carries the code. matrix()
 * checks the code, for example "1A2B-3C4D", and encodes it at error correction level M. bitmap()
 * maps each matrix cell to a black or white ARGB pixel in row-major order: with width 200, index
 * 450 becomes x 50 and y 2.
 */
package com.lorrira.prism.prototypeviewer

import android.graphics.Bitmap

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

internal object TvPairingQr {
    fun bitmap(code: String, size: Int): Bitmap {
        val matrix = matrix(code, size)
        val pixels = IntArray(matrix.width * matrix.height) { index ->
            val x = index % matrix.width
            val y = index / matrix.width
            if (matrix[x, y]) 0xFF000000.toInt() else 0xFFFFFFFF.toInt()
        }
        return Bitmap.createBitmap(pixels, matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
    }

    fun matrix(code: String, size: Int): BitMatrix {
        require(code.matches(codeFormat))
        val url = "$portalUrl#$code"
        return QRCodeWriter().encode(
            url,
            BarcodeFormat.QR_CODE,
            size,
            size,
            mapOf(EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M),
        )
    }

    private val codeFormat = Regex("[A-F0-9]{4}-[A-F0-9]{4}")
    private const val portalUrl = "https://service.example/portal/monitors/app-koppeln/scan/"
}
