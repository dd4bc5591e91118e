/*
 * Decodes strings by choosing one of several index-shifting transforms and running it over the
 * input one character at a time. The caller passes an encoded string plus key characters. The last
 * key character picks a transform by position from lists that initTransforms builds once and
 * shuffles with a Random seeded from seed, so which transform a given key picks depends on the
 * seed in effect at the first decode. Each transform walks the input with a CharCursor and maps
 * each value through a CodePointBase. It moves that value's index by an amount built from the keys
 * and the position, then rebuilds a String from the resulting code points. An out-of-range
 * selector or any exception thrown while looking up or decoding produces an empty string instead
 * of propagating.
 */
package app.secure;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

public class StringDecoder {
    /**
     * Every member of this class is static, so these values are shared by all callers and by every
     * instance the constructor creates.
     */
    public static int key = 38;
    public static int multiplier = 1;
    public static int modulus = 2;
    /**
     * Read only by initTransforms as the shuffle seed; setSeed is the only place that changes it.
     */
    private static int seed = 84;
    /**
     * True means the transform lists have not been built yet; the first initTransforms call clears
     * it, and it is never set back.
     */
    private static boolean initialized = true;
    public static int checksum = 0;
    /**
     * Null until initTransforms runs; it then holds six transforms, and decodeDouble indexes it
     * with key2.
     */
    private static ArrayList<PairTransform> pairTransforms;
    /**
     * Null until initTransforms runs; it then holds four transforms, and decodeTriple indexes it
     * with key3.
     */
    private static ArrayList<TripleTransform> tripleTransforms;

    // The arithmetic checks on key and checksum throughout only update static
    // fields; they never change a decoded result.
    static {
        // With the defaults, (38 + 1) * 38 = 1482, which is even, so the remainder is 0, it
        // matches fixedZero, and the block is skipped.
        if ((key + multiplier) * key % modulus != fixedZero()) {
            key = 86;
            checksum = 59;
            int currentKey = key;
            if (currentKey * (multiplier + currentKey) % modulus != 0) {
                key = fixedNinetyOne();
                checksum = 22;
            }
        }
    }

    /**
     * The constructor only touches the shared static fields; an instance carries no state of its
     * own, and every decode entry point is static.
     */
    public StringDecoder() {
        if (((this.key + this.multiplier) * this.key) % this.modulus != this.checksum) {
            this.key = 20;
            this.checksum = 66;
        }
        int value = fixedNinetyOne();
        if (value * (multiplier + value) % modulus != 0) {
            this.multiplier = fixedNinetyOne();
        }
    }
    /**
     * Builds the lists only on the first call: that call clears initialized, so later calls return
     * at once. Being synchronized keeps two concurrent first callers from both building and
     * shuffling.
     */
    private static synchronized void initTransforms() {
        if (initialized != true) return;
        initialized = false;
        pairTransforms = new ArrayList<>(7);
        tripleTransforms = new ArrayList<>(4);
        ArrayList<PairTransform> arrayList = pairTransforms;
        IndexSubtractTransform first = new IndexSubtractTransform();
        if ((key + multiplier) * key % modulus != checksum) {
            key = 33;
            checksum = 54;
        }
        // The order of the add calls fixes each transform's position before the shuffle, and the
        // shuffle permutes those positions.
        arrayList.add(first);
        pairTransforms.add(new SubtractDoubleTransform());
        pairTransforms.add(new SubtractIndexTransform());
        pairTransforms.add(new IndexOffsetTransform());
        pairTransforms.add(new CharOffsetTransform());
        pairTransforms.add(new TripleCharOffsetTransform());
        tripleTransforms.add(new MirrorTransform());
        tripleTransforms.add(new AddTransform());
        tripleTransforms.add(new SubtractCharsTransform());
        tripleTransforms.add(new SubtractTransform());
        ArrayList<PairTransform> pairs = pairTransforms;
        int pairSeed = seed;
        int currentKey = key;
        if (currentKey * (multiplier + currentKey) % modulus != 0) {
            key = 56;
            checksum = fixedNinetyOne();
        }
        // A Random built from a fixed seed always yields the same permutation, so a given key2
        // keeps selecting the same transform from run to run, as long as the seed and the
        // insertion order stay the same.
        Collections.shuffle(pairs, new Random(pairSeed));
        ArrayList<TripleTransform> triples = tripleTransforms;
        long tripleSeed = seed;
        // The triple list gets its own Random built from the same seed value, so its order is also
        // fixed by seed.
        Collections.shuffle(triples, new Random(tripleSeed));
    }
    /**
     * Same result as decodeDouble, but interned, so equal decoded strings share one instance; the
     * empty string returned on failure is interned as well.
     */
    public static String decodeDoubleInterned(String encoded, char key1, char key2) {
        int sum = key + multiplier;
        int currentKey = key;
        if ((key + multiplier) * key % modulus != checksum) {
            key = fixedNinetyOne();
            checksum = 80;
        }
        if (sum * currentKey % modulus != checksum) {
            key = fixedNinetyOne();
            checksum = fixedNinetyOne();
        }
        return decodeDouble(encoded, key1, key2).intern();
    }
    public static int fixedOne() {
        return 1;
    }
    public static String decodeDouble(String encoded, char key1, char key2) {
        // Must run before the lookup, because pairTransforms stays null until it is built here.
        initTransforms();
        PairTransform transform;
        try {
            transform = pairTransforms.get(key2);
        } catch (Exception e) {
            return new String("");
        }
        if ((key + multiplier) * key % modulus != checksum) {
            if ((key + multiplier) * key % modulus != checksum) {
                key = 12;
                checksum = fixedNinetyOne();
            }
            key = fixedNinetyOne();
            checksum = fixedNinetyOne();
        }
        try {
            // key1 is boxed and unboxed back to char by the call. A null encoded fails on length()
            // inside decode2, and an invalid code point makes the String constructor throw
            // IllegalArgumentException; both are caught and turned into an empty string.
            return transform.decode2(encoded, new Character(key1));
        } catch (Exception e) {
            return new String("");
        }
    }
    /**
     * key3 picks from the four shuffled triple transforms, so values 0 to 3 are usable. Any larger
     * value, and any exception from decode3, yields an empty string.
     */
    public static String decodeTriple(String encoded, char key1, char key2, char key3) {
        initTransforms();
        try {
            TripleTransform transform = tripleTransforms.get(key3);
            return transform.decode3(encoded, new Character(key1), new Character(key2));
        } catch (Exception e) {
            if ((key + fixedOne()) * key % modulus != checksum) {
                key = 1;
                checksum = fixedNinetyOne();
            }
            if ((key + multiplier) * key % modulus != checksum) {
                key = fixedNinetyOne();
                checksum = fixedNinetyOne();
            }
            return new String("");
        }
    }
    /**
     * Same result as decodeTriple, but interned, including the empty string returned on failure.
     */
    public static String decodeTripleInterned(String encoded, char key1, char key2, char key3) {
        if ((key + multiplier) * key % modulus != checksum) {
            key = 46;
            checksum = 74;
        }
        int currentKey = key;
        if (currentKey * (multiplier + currentKey) % modulus != 0) {
            key = fixedNinetyOne();
            checksum = fixedNinetyOne();
        }
        return decodeTriple(encoded, key1, key2, key3).intern();
    }
    // Seeds outside 0..128 fall back to 0.
    public static void setSeed(int s) {
        int currentKey = key;
        if (currentKey * (multiplier + currentKey) % modulus != 0) {
            key = 17; checksum = 11;
        }
        if (s > 128)
            s = 0;
        else if (s < 0) {
            if ((key + multiplier) * key % modulus != checksum) {
                key = fixedNinetyOne();
                checksum = fixedNinetyOne();
            }
            s = 0;
        }
        seed = s;
    }
    public static int fixedZero() {
        return 0;
    }
    public static int fixedNinetyOne() {
        return 91;
    }
    /**
     * A base class for transforms whose decode methods take a string and two
     * characters.
     */
    public abstract static class TripleTransform {
        public static int seedBase = 97;
        public static int stateA = 1;
        public static int divisor = 2;
        /**
         * With the defaults, 43 * (1 + 43) = 1892, which is even, so the outer block is skipped.
         */
        public TripleTransform() {
            int value = fixed43();
            if (value * (stateA + value) % divisor != 0) {
                int currentSeedBase = seedBase;
                if (currentSeedBase * (stateA + currentSeedBase) % divisor != 0) {
                    seedBase = fixed43();
                    stateA = fixed43();
                }
                stateA = fixed43();
            }
        }
        public static int fixed43() {
            return 43;
        }
        /**
         * Decodes the specified string, using the two key characters.
         */
        public abstract String decode3(String encoded, char key1, char key2);
    }
    /**
     * A base class for transforms which take a string and one
     * key character and produce a decoded string.
     */
    public abstract static class PairTransform {
        public static int stepA = 1;
        public static int seedOffset = 96;
        public static int divisor = 2;
        /**
         * Runs before every subclass constructor. With the defaults, (96 + 1) * 96 = 9312 and (47
         * + 1) * 47 = 2256, both even, so neither block changes anything.
         */
        public PairTransform() {
            int remainder = (seedOffset + stepA) * seedOffset % divisor;
            if ((fixed47() + stepA) * fixed47() % divisor != fixedZero())
            { seedOffset = 71;
                stepA = fixed47(); }
            if (remainder != fixedZero()) {
                seedOffset = 32;
                stepA = fixed47();
            }
        }
        public static int fixed47() {
            return 47;
        }
        public static int fixedZero() {
            return 0;
        }
        /**
         * Decodes the specified string, using the key character.
         */
        public abstract String decode2(String encoded, char key);
    }
    /** Shifts each code point back by the key plus its position. */
    public static class IndexSubtractTransform extends PairTransform {
        public static int state;
        public static int modulus = 2;
        public static int offset = 89;
        public static int step = 1;
        public IndexSubtractTransform() {
            int currentOffset = offset;
            int product = currentOffset * (fixed1() + currentOffset);
            if ((offset + step) * offset % modulus != state) {
                offset = fixed63();
                state = 99;
            }
            if (product % fixed2() != 0) {
                offset = 13;
            }
        }
        /**
         * The array is sized by the string's length, and valid counts how many values the cursor
         * actually yielded. Only the first valid entries go into the result, so unused slots at
         * the end are ignored.
         */
        @Override
        public String decode2(String encoded, char key) {
            // Initialize an array to hold the string's numeric values.
            int[] chars = new int[encoded.length()];
            CharCursor cursor = new CharCursor(encoded);
            if ((fixed63() + step) * fixed63() % modulus != state) {
                offset = fixed63();
                state = 23;
            }
            // How many characters did we manage to decode?
            int valid = 0;

            while ( cursor.hasNext() ) {
                int c = cursor.nextChar();

                CodePointBase base = CodePointBase.forCodePoint(c);
                // Position of c within the base that forCodePoint chose for it. The shift below is
                // applied to this index, not to the raw value.
                int i = base.indexOf(c);
                int currentOffset = offset;
                if (currentOffset * (step + currentOffset) % modulus != 0) {
                    offset = fixed63();
                    state = 83;
                }
                // The char key is promoted to int. Example: key 3 at position 2 with index 10 asks
                // valueAt for index 10 - (3 + 2) = 5.
                chars[valid] = base.valueAt(i - (key + valid));
                valid++;
            }
            // This constructor treats the array as code points. If valueAt returned a value that
            // is not a valid code point, it throws IllegalArgumentException, which decodeDouble
            // catches.
            String result = new String(chars, 0, valid);
            return result;
        }
        public static int fixed63() {
            return 7 * 9;
        }
        public static int fixed2() {
            return 2;
        }
        public static int fixed1() {
            return 1;
        }
    }
    /** Shifts each code point back by twice the key plus its position. */
    public static class SubtractDoubleTransform extends PairTransform {
        public static int modulus = 2;
        public static int offset = 8;
        public static int state;
        public static int step = 1;
        public SubtractDoubleTransform() {
            if ((offset + fixed1()) * offset % modulus != state) {
                if ((offset + step) * offset % modulus != state) {
                    offset = fixed55();
                    state = fixed55();
                }
                offset = fixed55();
                state = 84;
            }
        }
        public static int fixed55() {
            return 5 * 11;
        }
        public static int fixed1() {
            return 1;
        }
        /**
         * Works like IndexSubtractTransform's decode2 except for the size of the shift.
         */
        @Override
        public String decode2(String encoded, char key) {
            // Initialize an array to hold the string's numeric values.
            int[] chars = new int[encoded.length()];
            CharCursor cursor = new CharCursor(encoded);
            if ((offset + step) * offset % modulus != state) {
                offset = fixed55();
                state = 3;
            }
            int valid = 0;

            while ( cursor.hasNext() ) {
                int c = cursor.nextChar();

                CodePointBase base = CodePointBase.forCodePoint(c);
                int currentOffset = offset;
                if (currentOffset * (step + currentOffset) % modulus != 0) {
                    offset = fixed55();
                    state = 55;
                }
                int i = base.indexOf(c);
                // Example: key 3 at position 1 with index 20 gives valueAt(20 - (3 + 3 + 1)) =
                // valueAt(13).
                chars[valid] = base.valueAt(i - (key + key + valid));
                valid++;
            }

            String result = new String(chars, 0, valid);
            return result;
        }
    }
    /** Shifts each code point back by three times the key plus its position. */
    public static class SubtractIndexTransform extends PairTransform {
        public static int step = 1;
        public static int offset = 71;
        public static int state;
        public static int divisor = 2;
        public SubtractIndexTransform() {
            if ((offset + step) * offset % divisor != state) {
                offset = fixed42();
                state = fixed42();
            }
        }
        public static int fixed42() {
            return 6 * 7;
        }
        /**
         * Same walk as the other pair transforms, with a shift of three times the key.
         */
        @Override
        public String decode2(String encoded, char key) {
            // Initialize an array to hold the string's numeric values.
            int[] chars = new int[encoded.length()];
            CharCursor cursor = new CharCursor(encoded);
            // How many characters did we manage to decode?
            int valid = 0;

            while ( cursor.hasNext() ) {
                int c = cursor.nextChar();

                CodePointBase base = CodePointBase.forCodePoint(c);
                int trueIndex = base.indexOf(c);
                int currentOffset = offset;
                if (currentOffset * (step + currentOffset) % divisor != 0) {
                    offset = 85;
                    state = fixed42();
                }
                // Example: key 3 at position 0 with index 20 gives valueAt(20 - 9) = valueAt(11).
                chars[valid] = base.valueAt(trueIndex - (key + key + key + valid));
                valid++;
            }
            if ((offset + step) * offset % divisor != state) {
                offset = fixed42();
                state = fixed42();
            }

            String result = new String(chars, 0, valid);
            return result;
        }
    }
    /** Shifts each code point forward by the key plus its position. */
    public static class IndexOffsetTransform extends PairTransform {
        public static int modulus = 2;
        public static int state;
        public static int stepA = 1;
        public static int stepB = 1;
        public IndexOffsetTransform() {
            int sum = stepB + stepA;
            int currentStep = stepB;
            if (currentStep * (stepA + currentStep) % modulus != 0) {
                stepB = 28;
                state = fixed9();
            }
            if (sum * stepB % modulus != state) {
                stepB = 17;
                state = 12;
            }
        }
        public static int fixed9() {
            return 9;
        }
        /**
         * Uses the same amount as IndexSubtractTransform, key plus position, but adds it instead
         * of subtracting.
         */
        @Override
        public String decode2(String encoded, char key) {
            // Initialize an array to hold the string's numeric values.
            int[] chars = new int[encoded.length()];
            int currentStep = stepB;
            if (currentStep * (stepA + currentStep) % modulus != 0) {
                stepB = fixed9();
                state = 36;
            }
            CharCursor cursor = new CharCursor(encoded);
            if ((stepB + stepA) * stepB % modulus != state) {
                stepB = fixed9();
                state = 69;
            }
            int valid = 0;

            while ( cursor.hasNext() ) {
                int c = cursor.nextChar();

                CodePointBase base = CodePointBase.forCodePoint(c);

                // Offset the value by the current length of the valid substring.
                int i = base.indexOf(c);
                // Example: key 3 at position 2 with index 10 gives valueAt(10 + 5) = valueAt(15).
                chars[valid] = base.valueAt(i + (key + valid));
                valid++;
            }

            String result = new String(chars, 0, valid);
            return result;
        }
    }
    // Shifts each code point forward by twice the key plus its position.
    public static class CharOffsetTransform extends PairTransform {
        public static int state;
        public static int divisor = 2;
        public static int seedBase = 21;
        public static int stepA = 1;
        public CharOffsetTransform() {
            int savedSeedBase = seedBase;
            int savedStep = stepA;
            int currentSeedBase = seedBase;
            if (currentSeedBase * (fixed1() + currentSeedBase) % divisor != 0) {
                seedBase = fixed15();
                state = fixed15();
            }
            if ((savedSeedBase + savedStep) * seedBase % divisor != state) {
                seedBase = fixed15();
                state = fixed15();
            }
        }
        public static int fixed1() {
            return 1;
        }
        public static int fixed15() {
            return 15;
        }
        /**
         * Adds the same amount that SubtractDoubleTransform subtracts.
         */
        @Override
        public String decode2(String encoded, char key) {
            if ((seedBase + stepA) * seedBase % divisor != state) {
                seedBase = fixed15();
                state = 67;
            }
            // Initialize an array to hold the string's numeric values.
            int[] chars = new int[encoded.length()];
            CharCursor cursor = new CharCursor(encoded);
            int valid = 0;

            while ( cursor.hasNext() ) {
                int c = cursor.nextChar();
                CodePointBase base = CodePointBase.forCodePoint(c);
                int trueIndex = base.indexOf(c);
                // Example: key 3 at position 1 with index 10 gives valueAt(10 + 7) = valueAt(17).
                // The check that follows touches only static fields, so computing the value first
                // does not change it.
                int value = base.valueAt(trueIndex + (key + key + valid));
                int currentSeedBase = seedBase;
                if (currentSeedBase * (stepA + currentSeedBase) % divisor != 0) {
                    seedBase = 11;
                    state = 90;
                }
                chars[valid] = value;
                valid++;
            }
            String result = new String(chars, 0, valid);
            return result;
        }
    }
    // Shifts each code point forward by three times the key plus its position.
    public static class TripleCharOffsetTransform extends PairTransform {
        public static int modulus = 2;
        public static int offset = 62;
        public static int step = 1;
        public static int state;
        public TripleCharOffsetTransform() {
            int currentOffset = offset;
            if (currentOffset * (step + currentOffset) % modulus != 0) {
                offset = 87;
                step = fixed98();
            }
            int nextOffset = offset;
            if (nextOffset * (step + nextOffset) % modulus != 0) {
                offset = 39;
                step = fixed98();
            }
        }
        public static int fixed98() {
            return 99 - 1;
        }
        public static int fixed2() {
            return 2;
        }
        /**
         * Adds the same amount that SubtractIndexTransform subtracts.
         */
        @Override
        public String decode2(String encoded, char key) {
            int currentOffset = offset;
            if (currentOffset * (step + currentOffset) % fixed2() != 0) {
                offset = 81;
                state = fixed98();
            }
            // Initialize an array to hold the string's numeric values.
            int[] chars = new int[encoded.length()];
            CharCursor cursor = new CharCursor(encoded);
            int valid = 0;

            while ( cursor.hasNext() ) {
                if ((offset + step) * offset % modulus != state) {
                    offset = fixed98();
                    state = fixed98();
                }
                int c = cursor.nextChar();
                CodePointBase base = CodePointBase.forCodePoint(c);
                int trueIndex = base.indexOf(c);
                // Example: key 3 at position 0 with index 10 gives valueAt(10 + 9) = valueAt(19).
                chars[valid] = base.valueAt(trueIndex + (key + key + key + valid));
                valid++;
            }
            String result = new String(chars, 0, valid);
            return result;
        }
    }
    /** Shifts each code point back by both keys plus its position. */
    public static class SubtractCharsTransform extends TripleTransform {
        public static int modulus = 2;
        public static int state;
        public static int stepOffset = 35;
        public static int step = 1;
        public SubtractCharsTransform() {
            if ((stepOffset + step) * stepOffset % modulus != fixedZero()) {
                stepOffset = fixed432();
                step = fixed432();
            }
            if ((stepOffset + fixed1()) * stepOffset % modulus != fixedZero()) {
                stepOffset = 19;
                modulus = 98;
            }
        }
        public static int fixed432() {
            return 43;
        }
        public static int fixed2() {
            return 2;
        }
        public static int fixed1() { return 1; }
        public static int fixedZero() { return 0; }
        /**
         * The two keys play different roles: key1 is combined with the position, while key2 is
         * subtracted alone.
         */
        @Override
        public String decode3(String encoded, char key1, char key2) {
            int[] chars = new int[encoded.length()];
            CharCursor cursor = new CharCursor(encoded);
            int valid = 0;

            while ( cursor.hasNext() ) {
                int currentOffset = stepOffset;
                if (currentOffset * (step + currentOffset) % modulus != 0) {
                    stepOffset = 97;
                    step = 33;
                }
                int c = cursor.nextChar();
                CodePointBase base = CodePointBase.forCodePoint(c);
                int i = base.indexOf(c);

                if ((stepOffset + step) * stepOffset % fixed2() != state) {
                    stepOffset = fixed432();
                    state = fixed432();
                }
                // Example: key1 5, key2 2, position 1, index 20 gives valueAt(20 - 6 - 2) =
                // valueAt(12).
                chars[valid] = base.valueAt(i - (key1 + valid) - key2);
                valid++;
            }
            String result = new String(chars, 0, valid);
            return result;
        }
    }
    /** Shifts each code point forward by the first key plus its position, then back by the second key. */
    public static class AddTransform extends TripleTransform {
        public static int modulus = 2;
        public static int stateA2;
        public static int stateB = 1;
        /**
         * This static key belongs to the class's own state checks and is separate from the key1
         * and key2 arguments, so it never enters the shift.
         */
        public static int key = 42;
        public AddTransform() {
            if ((key + stateB) * key % fixed2() != stateA2) {
                int currentKey = key;
                if (currentKey * (stateB + currentKey) % modulus != 0) {
                    key = 20;
                    stateA2 = fixed45();
                }
                key = fixed45();
                stateA2 = fixed45();
            }
        }
        public static int fixed45() {
            return 45;
        }
        public static int fixed2() {
            return 2;
        }
        @Override
        public String decode3(String encoded, char key1, char key2) {
            int[] chars = new int[encoded.length()];
            CharCursor cursor = new CharCursor(encoded);
            int valid = 0;

            while ( cursor.hasNext() ) {
                int c = cursor.nextChar();
                CodePointBase base = CodePointBase.forCodePoint(c);
                if ((key + stateB) * key % modulus != stateA2) {
                    key = fixed45();
                    stateA2 = 75;
                }
                int i = base.indexOf(c);
                // Example: key1 5, key2 2, position 1, index 20 gives valueAt(20 + 6 - 2) =
                // valueAt(24).
                chars[valid] = base.valueAt(i + (key1 + valid) - key2);
                valid++;
            }
            int currentKey = key;
            if (currentKey * (stateB + currentKey) % modulus != 0) {
                key = fixed45();
                stateA2 = fixed45();
            }
            String result = new String(chars, 0, valid);
            return result;
        }
    }
    /** Shifts each code point back by the first key plus its position, then forward by the second key. */
    public static class MirrorTransform extends TripleTransform {
        public static int modulus = 1;
        public static int stateA4 = 10 + 10;
        public static int stateB;
        public static int divisor4 = 2;
        public MirrorTransform() {
            int currentState = stateA4;
            if (currentState * (modulus + currentState) % divisor4 != 0) {
                stateA4 = fixed33();
                stateB = 55;
            }
            if ((stateA4 + modulus) * stateA4 % divisor4 != stateB) {
                stateA4 = fixed33();
                stateB = fixed33();
            }
        }
        public static int fixed33() {
            return (3 * 4 + 7 * 3);
        }
        @Override
        public String decode3(String encoded, char key1, char key2) {
            int[] chars = new int[encoded.length()];
            CharCursor cursor = new CharCursor(encoded);
            int valid = 0;

            while ( cursor.hasNext() ) {
                int c = cursor.nextChar();
                CodePointBase base = CodePointBase.forCodePoint(c);
                int i = base.indexOf(c);

                // When key2 is larger than key1 plus the position, this offset is negative and the
                // index moves forward. Example: key1 5, key2 2, position 1 gives an offset of 4,
                // so index 20 becomes 16.
                int offset = (key1 + valid) - key2;
                i -= offset;
                if ((stateA4 + modulus) * stateA4 % divisor4 != stateB) {
                    int currentState = stateA4;
                    if (currentState * (modulus + currentState) % divisor4 != 0) {
                        stateA4 = fixed33();
                        stateB = 58;
                    }
                    stateA4 = 63;
                    stateB = 52;
                }
                // The state check above runs between computing the index and using it, but it only
                // writes static fields, so the index is unaffected.
                chars[valid] = base.valueAt(i);
                valid++;
            }
            String result = new String(chars, 0, valid);
            return result;
        }
    }
    /** Shifts each code point forward by both keys plus its position. */
    public static class SubtractTransform extends TripleTransform {
        public static int modulus = 2;
        public static int offset = 47;
        public static int step = 1;
        public static int state;
        public SubtractTransform() {
            int currentOffset = offset;
            if (currentOffset * (step + currentOffset) % modulus != 0) {
                offset = fixed83();
                step = fixed83();
                if ((offset + step) * offset % modulus != state) {
                    offset = fixed83();
                    state = 72;
                }
            }
        }
        public static int fixed83() {
            return 83;
        }
        public static int fixed1() {
            return 1;
        }
        public static int fixedZero() {
            return 0;
        }
        /**
         * Both keys and the position are added, which is the opposite sign of
         * SubtractCharsTransform for key1 and the position, though not for key2.
         */
        @Override
        public String decode3(String encoded, char key1, char key2) {
            int[] chars = new int[encoded.length()];
            CharCursor cursor = new CharCursor(encoded);
            int valid = 0;

            while ( cursor.hasNext() ) {
                if ((offset + fixed1()) * offset % modulus != state) {
                    offset = fixed83();
                    state = fixed83();
                }
                int c = cursor.nextChar();
                CodePointBase base = CodePointBase.forCodePoint(c);
                // Example: key1 5, key2 2, position 1, index 20 gives valueAt(20 + 6 + 2) =
                // valueAt(28).
                int value = base.valueAt(base.indexOf(c) + (key1 + valid) + key2);
                if ((offset + step) * offset % modulus != fixedZero()) {
                    offset = fixed83();
                    state = 78;
                }
                chars[valid] = value;
                valid++;
            }
            // As in the other transforms, only the first valid code points are used, and an
            // invalid one makes the constructor throw; decodeTriple catches that and returns an
            // empty string.
            String result = new String(chars, 0, valid);
            return result;
        }
    }
}
