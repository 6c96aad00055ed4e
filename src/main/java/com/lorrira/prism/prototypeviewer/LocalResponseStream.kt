/*
 * Caps reads from a RandomAccessFile at a byte budget, so the stream ends after that many bytes
 * even if the file goes on, and closing it closes the file handle too.
 */
package com.lorrira.prism.prototypeviewer

import java.io.InputStream
import java.io.RandomAccessFile

// Exposes at most `remaining` bytes of the file handle from its current position.
internal class LocalResponseStream(
    private var remaining: Long,
    private val handle: RandomAccessFile
) : InputStream() {
    override fun read(): Int {
        if (remaining == 0L) return -1
        remaining -= 1
        return handle.read()
    }

    override fun read(buffer: ByteArray, offset: Int, count: Int): Int {
        // A zero-length request returns 0 before the end check, as InputStream requires.
        if (count == 0) return 0
        if (remaining == 0L) return -1
        // The request is clamped to the budget; e.g. count 65536 with 100 remaining asks the file
        // for at most 100 bytes.
        val read = handle.read(buffer, offset, minOf(count.toLong(), remaining).toInt())
        // Only positive reads shrink the budget, so a -1 from the file passes through unchanged.
        if (read > 0) remaining -= read.toLong()
        return read
    }

    override fun close() = handle.close()
}
