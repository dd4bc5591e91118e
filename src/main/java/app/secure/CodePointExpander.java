/*
 * Maps any int into an 11-bit code space that keeps 0 as its own value and places every other
 * value above 127. encodeCodePoint folds the input modulo 1921 and adds 127, decodeCodePoint
 * subtracts 127, and isInRange accepts 0 plus 128..2047. The static stateSeed and stateCheck
 * fields are shared across instances, and the static block, the constructor and several methods
 * may rewrite them.
 */
package app.secure;

// The checks on the static state fields never change the returned values.
public final class CodePointExpander extends CodePointBase {
	
	  public static int divisorTwo = 2;
	  public static int scratchOne = 1;
	  public static int stateSeed = 80;
	  public static int stateCheck = 0;
	  
	static{
		 int seed = stateSeed;
		 // At class load, 80*81 is even, so this branch is skipped and stateSeed stays 80 and
		 // stateCheck stays 0.
		 if (seed*(scratchOne + seed) % divisorTwo  != 0)
		 {
			 int factor = timesThirtyOne();
			 if (factor*(timesOne() + factor) % divisorTwo  != 0)
			 {
				 stateSeed = 52;
				 stateCheck = 27 + 39;
			 }
			 stateSeed = timesThirtyOne();
			 stateCheck = timesThirtyOne();
		 }
	   }

	  public CodePointExpander() {
		 // With the initial values, (80+1)*80 % 2 is 0, which equals stateCheck, so a fresh
		 // constructor leaves the state alone.
		 if ((stateSeed + scratchOne)*stateSeed % divisorTwo  != stateCheck)
		 {
			 stateSeed = 58;
			 stateCheck = timesThirtyOne();
			 int seed = stateSeed;
			 if (seed*(timesOne() + seed) % timesTwo()  != 0)
			 {
				 stateSeed = timesThirtyOne();
				 stateCheck = 0;
			 }
		 }
	  }
	
	  public static int timesOne()
	  {
		int x1 = 57;
		int x2 = x1 - 56;
		return x2;
	  }
	
	  public static int timesThirtyOne()
	  {
		int x1 = 37;
		int x2 = x1 - 6;
		return x2;
	  }
	  public static int timesZero()
	  {
		int x1 = 49;
		int x2 = x1 - 49;
		return x2;
	  }
	  public static int timesTwo()
	  {
		int x1 = 54;
		int x2 = x1 - 52;
		return x2;
	  }
	  

	  private static final int ELEVEN_BIT_LIMIT = 1921;
	  private static final int EXPANSION_OFFSET = 127;
	  private static final int MAX_CODE_POINT_11 = 2048;
	  private static final boolean assertionsOff = true;

	  
	  @Override
	  public int encodeCodePoint(int new_code_point) {
	    int result = 0;
	    // Any multiple of 1921 gives 0 here and is encoded as 0, just like 0 itself.
	    int code_point = new_code_point % 1921;
	    
	    if(code_point==0){
	    	result = 0;
	    }
	    else{
	    	
	    	if (code_point < 0) {
	    		// Java's % can return a negative value. For example, -1 becomes 1920 and encodes
	    		// to 2047, the top of the range.
	    		code_point = 1921 + code_point;
	    	}

	    	// Non-zero residues 1..1920 land in 128..2047, so no encoded value other than 0 falls
	    	// at or below 127.
	    	result = code_point + EXPANSION_OFFSET;

	    	// assertionsOff is true, so this block is never entered.
	    	if (!assertionsOff && result < EXPANSION_OFFSET) {
	    		
	    		 if ((stateSeed + scratchOne)*stateSeed % divisorTwo  != stateCheck)
	    		 {
	    			 int seed = stateSeed;
	    			 if (seed*(scratchOne + seed) % divisorTwo  != 0)
	    			 {
	    				 stateSeed = 62;
	    				 stateCheck = 16 + 70;
	    			 }
	    			 stateSeed = 16;
	    			 stateCheck = 10;
	    		 }
	    		throw new AssertionError("An expanded 11-bit code point should be greater than " + 127);
	    	}
	    }
	    
	    
	    return result;
	  }

	  @Override
	  public boolean isInRange(int new_code_point) {
	    int code_point = new_code_point;
	    int seed = stateSeed;
	    if (seed*(timesOne() + seed) % divisorTwo  != 0) 
	    {
	    	stateSeed = timesThirtyOne();
	    	stateCheck = timesThirtyOne();
	    }
	    
	    // 0 skips the inner check and is accepted by the final comparison, while 1..127 are
	    // rejected as lying below the expansion band.
	    if (code_point >= 0) {
	    	if (code_point > 0)
	    	{
	    		int factor = timesThirtyOne();
	    		if (factor*(scratchOne + factor) % divisorTwo  != 0)
	    		{
	    			stateSeed = timesThirtyOne();
	    			stateCheck = timesThirtyOne();
	    		}
	    		if (code_point < 128){
	    	    	return false;
	    	    }
	    	}
	    	// The upper bound is exclusive: 2047 is in range and 2048 is not.
	    	return code_point < 2048;
	    }
	    return false;
	  }

	  

	  @Override
	  public int getRangeSize() {
		
		 if ((stateSeed + scratchOne)*stateSeed % divisorTwo  != stateCheck)
		 {
			 stateSeed = timesThirtyOne();
			 stateCheck = 4;
		 }
			 
		 if ((stateSeed + scratchOne)*stateSeed % divisorTwo  != stateCheck)
		 {
			 stateSeed = timesThirtyOne();
			 stateCheck = 36;
		 }
			 

	    // This counts the residues 0..1920 that the encoder folds inputs into before adding the
	    // offset.
	    return 1921;
	  }

	  
	  @Override
	  public int decodeCodePoint(int code_point) {
	    // 0 is the reserved value and decodes to itself, mirroring encodeCodePoint.
	    if(code_point==0){
	    	return 0;
	    }else{
	   
		    if (!assertionsOff && code_point - EXPANSION_OFFSET <= 0) {
		    	
		    	 if ((stateSeed + scratchOne)*stateSeed % timesTwo()  != timesZero())
		    	 {
		    		 stateSeed = timesThirtyOne();
		    		 stateCheck = 63 + 10;
		    	 }
		    	 if ((stateSeed + scratchOne)*stateSeed % divisorTwo  != stateCheck)
		    	 {
		    		 stateSeed = timesThirtyOne();
		    		 stateCheck = timesThirtyOne();
		    	 }
		    		 
		      throw new AssertionError("A compacted codepoint is always expected to be > 0");
		    }
	     
		    // 128 decodes to 1 and 2047 to 1920. Because the guard above is off, inputs 1..127
		    // decode to 0 or to negatives.
		    code_point -= EXPANSION_OFFSET;
		
		    
		    return code_point;
	    }
	  }
	
	}
