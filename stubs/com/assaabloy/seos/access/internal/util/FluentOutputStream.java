// Stand-in for the Seos protocol library's chained byte writer.
package com.assaabloy.seos.access.internal.util;

import java.io.ByteArrayOutputStream;

public class FluentOutputStream {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    public FluentOutputStream write(byte[] bytes) {
        out.write(bytes, 0, bytes.length);
        return this;
    }

    public FluentOutputStream write(byte b) {
        out.write(b);
        return this;
    }

    /** Writes a BER long-form length: 0x80 | byteCount, then length big-endian in byteCount bytes. */
    public FluentOutputStream writeLength(int length, int byteCount) {
        out.write(0x80 | byteCount);
        for (int i = byteCount - 1; i >= 0; i--) {
            out.write(length >>> (8 * i));
        }
        return this;
    }

    public byte[] toByteArray() {
        return out.toByteArray();
    }
}
