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

    /** Writes length big-endian in the given number of bytes. */
    public FluentOutputStream writeLength(int length, int byteCount) {
        for (int i = byteCount - 1; i >= 0; i--) {
            out.write(length >>> (8 * i));
        }
        return this;
    }

    public byte[] toByteArray() {
        return out.toByteArray();
    }
}
