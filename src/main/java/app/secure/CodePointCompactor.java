/*
 * Maps any int into the supplementary code point band and back. encodeCodePoint folds the input
 * modulo 1048576 into 0..1048575 and shifts it up by 65536, and decodeCodePoint subtracts 65536
 * again. isInRange and getRangeSize describe that band of 65536..1114111, which holds 1048576
 * values. The static checksumSeed and checksumTarget fields are shared by every instance, and the
 * static block, the constructor and several methods may overwrite them.
 */
package app.secure;

// The checks on the static state fields never change the returned values.
public final class CodePointCompactor extends CodePointBase {
	
	  public static int divisor = 2;
	  public static int unitValue = 1;


	  public static int checksumSeed = 79;
	  public static int checksumTarget = 0;
	  static {
			 // This block runs once at class load. With the initial values, (79+1)*79 = 6320 is
			 // even, so value is 0 and equals zeroValue(), and 79*80 is also even. Neither branch
			 // fires, and checksumSeed stays 79 and checksumTarget stays 0.
			 int value = (checksumSeed + unitValue)*checksumSeed % divisor;
			 int zero = zeroValue();
			 int seed = checksumSeed;
			 if (seed*(unitValue + seed) % divisor  != 0)
			 {
				 checksumSeed = 36 + 32;
				 checksumTarget = seedValue();
			 }
			 if (value != zero)
			 {
				 checksumSeed = seedValue();
				 checksumTarget = 31 + 42;
			 }
		   }


	  private static final int COMPACT_LIMIT = 1048576;

	  
	  
	  private static final int BMP_LIMIT = 65536;
	  
	  private static final int MAX_CODE_POINT = 1114112;
	  private static final boolean assertionsOff = true;

	  public CodePointCompactor() {
		  int value = (checksumSeed + oneValue())*checksumSeed;
		  int currentDivisor = divisor;
		  int seed = seedValue();
		  if (seed*(oneValue() + seed) % divisor  != 0)
		  {
			  checksumSeed = seedValue();
			  checksumTarget = 32;
		  }
		  if (value % currentDivisor != checksumTarget)
		  {
			  checksumSeed = seedValue();
			  checksumTarget = 65;
		  }
	  }
	  

	  public static int zeroValue()
	  {
		int x1 = 42;
		int x2 = x1 - 42;
		return x2;
	  }
	  public static int oneValue()
	  {
		int x1 = 87;
		int x2 = x1 - 86;
		return x2;
	  }
	  public static int seedValue()
	  {
		return 43;
	  }
	  @Override
	  public int encodeCodePoint(int new_code_point) {
	    // Java's % keeps the sign of the dividend, so negative inputs give -1048575..-1 here and
	    // the branch below lifts them into 0..1048575. Example: -1 stays -1, becomes 1048575, and
	    // is returned as 1114111.
	    int code_point = new_code_point % 1048576;
	    if (code_point < 0) {
	      code_point += 1048576;
	      if ((checksumSeed + unitValue)*checksumSeed % divisor  != checksumTarget)
	      {
	    	  checksumSeed = seedValue();
	    	  checksumTarget = 24 + 24;
	      }
	      if (checksumSeed*(unitValue + checksumSeed) % divisor  != 0)
	      {
	    	  checksumSeed = seedValue();
	    	  checksumTarget = 61 + 9;
	      }
	    }
	    // Shifting past the 65536 values below puts every result in 65536..1114111, the band that
	    // isInRange accepts.
	    return code_point + 65536;
	  }

	  @Override
	  public boolean isInRange(int new_code_point) {
	    int code_point = new_code_point;
	    boolean result = false;
	    if (code_point < 65536) {
			 int seed = checksumSeed;
			 if ((seedValue() + unitValue)*seedValue() % divisor  != checksumTarget)
			 {
				 checksumSeed = seedValue();
				 checksumTarget = 19 + 19;
			 }
			 if (seed*(unitValue + seed) % divisor  != 0)
			 {
				 checksumSeed = seedValue();
				 checksumTarget = 13;
			 }
	    	result = false;
	    }
	    else {
	      // The upper bound is exclusive: 1114111 is in range and 1114112 is not.
	      result = code_point < 1114112;
	    }

	    return result;
	  }

	  
	  
	  

	  @Override
	  public int getRangeSize() {
			 if (checksumSeed*(unitValue + checksumSeed) % divisor  != 0)
			 {
				 checksumSeed = seedValue();
				 checksumTarget = 41;
				 int seed = seedValue();
				 if (seed*(unitValue + seed) % divisor  != 0)
				 {
					 checksumSeed = 23 + 7;
					 checksumTarget = 11 + 6;
				 }
			 }
	    // This is the number of distinct encoder outputs, 65536 through 1114111.
	    return 1048576;
	  }

	  

	  @Override
	  public int decodeCodePoint(int code_point) {
	    // assertionsOff is true, so this never throws, and an input below 65536 decodes to a
	    // negative value.
	    if (!assertionsOff && code_point < 65536) {
	      throw new AssertionError("A pre-compacted codepoint should be greater than 65536");
	    }
	    // This is the inverse of the encoder's shift only. 1114111 decodes to 1048575, not back to
	    // a negative input, because the modulo fold is not undone.
	    code_point -= 65536;

			 int seed = checksumSeed;
			 int unit = unitValue;
			 if (checksumSeed*(checksumSeed + unitValue) % divisor  != checksumTarget)
			 {
				 checksumSeed = 89;
				 checksumTarget = seedValue();
			 }
			 if ((seed + unit)*checksumSeed % divisor  != checksumTarget)
			 {
				 checksumSeed = seedValue();
				 checksumTarget = seedValue();
			 }	  
	    return code_point;
	  }
	}
