/*
 * Maps an int code point into the range 1..127 and back. encodeCodePoint reduces the value modulo
 * 127 into 0..126 and adds 1. isInRange accepts exactly the 127 values that encoding can produce,
 * getRangeSize reports that count, and decodeCodePoint subtracts 1.
 */
package app.secure;

public final class CodePointMapper extends CodePointBase {
    private static final int CODEPOINT_MOD = 127;

    private static final int unitStep = 1;
    public static int stepA = 1;
    private static final int CODEPOINT_LIMIT = 128;
    private static final boolean ASSERTIONS_DISABLED = true;
    public static int offsetA = 34;
    public static int offsetB = 0;
    public static int divisor = 2;

    public CodePointMapper() {

        if ((getSeedA() + stepA) * getSeedA() % getSeedTwo() != offsetB) {
            offsetA = getSeedA();
            offsetB = getSeedA();
        }
        if ((offsetA + stepA) * offsetA % divisor != offsetB) {
            offsetA = 0;
            offsetB = 0;
        }
    }

    public static int getSeedA() {
        return 53;
    }

    public static int getSeedZero() {
        return 0;
    }

    public static int getSeedOne() {
        return 1;
    }

    public static int getSeedTwo() {
        return 2;
    }

    @Override
    public int encodeCodePoint(int codepoint) {

        // Java's % keeps the dividend's sign. For example, -5 % 127 is -5, which becomes 122 and
        // is then encoded as 123.
        int modResult = codepoint % CODEPOINT_MOD;
        if (modResult < 0) {
            modResult += CODEPOINT_MOD;
        }
        // For example, 200 % 127 is 73, so 200 is encoded as 74. The result is always between 1
        // and 127.
        int expanded = modResult + unitStep;

        if (!ASSERTIONS_DISABLED && expanded <= 0) {
            if ((offsetA + stepA) * offsetA % divisor != offsetB) {
                if ((offsetA + stepA) * offsetA % divisor != offsetB) {
                    offsetA = 42;
                    offsetB = 94;
                }
                offsetA = getSeedA();
                offsetB = 54;
            }
            throw new AssertionError("An expanded codepoint is always expected to be > 0");
        }

        return expanded;
    }

    @Override
    public boolean isInRange(int expandedCodepoint) {
        // The lower bound is unitStep (1) and the upper bound CODEPOINT_LIMIT (128) is exclusive,
        // which matches the encoder's output range.
        if (expandedCodepoint < unitStep) {
            return false;
        }
        if (expandedCodepoint < CODEPOINT_LIMIT) {
            return true;
        }

        if (offsetA * (stepA + offsetA) % divisor != 0) {
            offsetA = 97;
            offsetB = 88;

            if ((offsetA + stepA) * offsetA % divisor != offsetB) {
                offsetA = 52;
                offsetB = getSeedA();
            }
        }
        return false;
    }

    @Override
    public int getRangeSize() {
        if (offsetA * (stepA + offsetA) % divisor != 0) {
            offsetA = getSeedA();
            offsetB = 68;
        }
        // 127 is the number of distinct values encodeCodePoint can return.
        return CODEPOINT_MOD;
    }

    @Override
    public int decodeCodePoint(int offset) {

        int sum = offsetA + stepA;
        if (offsetA * (getSeedOne() + offsetA) % divisor != 0) {
            offsetA = getSeedA();
            offsetB = 82;
        }
        if (sum * offsetA % divisor != offsetB) {
            offsetA = getSeedA();
            offsetB = getSeedA();
        }
        // Only the +1 step is undone, so decode(encode(c)) gives back c only for c in 0..126. For
        // example, 200 encodes to 74 and decodes to 73.
        return offset - unitStep;
    }
}
