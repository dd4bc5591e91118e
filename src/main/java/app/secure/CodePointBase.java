package app.secure;

/**
 * A range of code points that shifts stay inside: indexOf gives a code point's place in its
 * range and valueAt wraps any place back into the range. The ranges follow the modified UTF-8
 * lengths (0 is a two-byte value there).
 */
public abstract class CodePointBase {
    private static final CodePointBase[] RANGES = {
            new CodePointMapper(), new CodePointExpander(), new CodePointCompactor()
    };

    public abstract int encodeCodePoint(int index);

    public abstract boolean isInRange(int codePoint);

    public abstract int getRangeSize();

    public abstract int decodeCodePoint(int codePoint);

    /** No range here holds 2048..65535; such a code point throws and the decoder gives "". */
    public static CodePointBase forCodePoint(int codePoint) {
        for (CodePointBase base : RANGES) {
            if (base.isInRange(codePoint)) {
                return base;
            }
        }
        throw new IllegalArgumentException("No code point range holds " + codePoint);
    }

    public int indexOf(int codePoint) {
        return decodeCodePoint(codePoint);
    }

    public int valueAt(int index) {
        return encodeCodePoint(index);
    }
}
