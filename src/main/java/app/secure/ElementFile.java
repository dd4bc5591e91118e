/*
 * Java Card applet that keeps a table of byte buffers (slot 0 a 512-byte header, later slots
 * 32767-byte file buffers) and lets one client applet read, write, compare, encrypt and rearrange
 * them through shareable-interface calls that address a buffer by its table index. Files occupy
 * slots 1 to mLastFileIndex, and the next slot always holds a preallocated spare buffer that
 * setCounter turns into a file and selectFile shifts down when a file is removed. Two AES-128 ECB
 * ciphers share the key set by loadData; writeBlock encrypts and readBlock decrypts in place,
 * using ciphertext stealing for lengths that are not a multiple of 16. writeHeader records a
 * pending block move and resetState carries it out in chunks, saving progress in persistent fields
 * so a torn move can resume. Most methods also evaluate a small arithmetic test that only rewrites
 * the static phase and scratchValue fields and never changes what the method returns.
 */
package app.secure;

import javacard.framework.AID;
import javacard.framework.APDU;
import javacard.framework.Applet;
import javacard.framework.ISO7816;
import javacard.framework.ISOException;
import javacard.framework.JCSystem;
import javacard.framework.Shareable;
import javacard.framework.Util;
import javacard.security.AESKey;
import javacard.security.Key;
import javacard.security.KeyBuilder;

import javacardx.crypto.Cipher;

public class ElementFile extends Applet
   implements SharedKeyService
{
	/**
	 * Encrypts in place for writeBlock and updateKey; null when the constructor got negative
	 * flags, which makes both methods do nothing.
	 */
	private final Cipher mEcbCipher;
	/**
	 * Decrypts in place for readBlock; when null, readBlock returns a plain copy.
	 */
	private final Cipher mEcbCipher2;
	/**
	 * AES-128 key used by both ciphers, set by loadData and exported by decryptBlock.
	 */
	private final Key mBaseKey;
    // Length-prefixed AID of the only client allowed to get the shareable object
	private byte[] mAllowedAids = new byte[17];

	/**
	 * Destination offset of the final staged copy in resetState.
	 */
	private short mInsertOffset;
	/**
	 * Exclusive end of the region being moved; lowered chunk by chunk during an upward move.
	 */
	private short mMoveEnd;
	/**
	 * Highest file slot in use; starts at 0, meaning no files, with slot 1 as the spare.
	 */
	private short mLastFileIndex;
	/**
	 * Shift amount of the pending move: positive moves data toward lower offsets, negative toward
	 * higher ones.
	 */
	private short mInterval;
	private short mMoveFileIndex;
	/**
	 * Start of the region being moved; advanced chunk by chunk during a downward move.
	 */
	private short mStartOffset;
	private short mTailOffset;
	private short mInsertLength;
    /**
     * Slot 0 is the header buffer; each other slot holds a byte array or null.
     */
    private Object[] mFileEntries;
    private AID aidStorage;
    /**
     * Set by writeHeader and cleared in a transaction once resetState finishes, so an interrupted
     * move runs again on the next call.
     */
    private boolean mDirtyFlag;
    /**
     * True while a chunk sits in the scratch area and has not yet been copied to its destination,
     * so a resumed move does not recopy a source that may already be overwritten.
     */
    private boolean mSinkFlag;
    public static final boolean flagAlpha = true;
    private static final boolean flagBeta = true;
    public static final boolean flagGamma = false;
    public static final boolean flagDelta = true;
    public static final boolean flagEpsilon = true;
    public static final short zeroShort = 0;
	public static final byte zeroByte = 0;
	public static int stepOne = 1;
	public static int phase = 0x30;
	public static final short maxLength = 4218;
	public static final short headerSize = 512;
	public static final short bufferSize = Short.MAX_VALUE;
	public static final short blockSize = 16;
	/**
	 * -16 as a mask clears the low four bits, rounding down to a whole block: 20 & -16 = 16.
	 */
	public static final short negBlockMask = (short)-blockSize;
	public static final short lengthFieldSize = 4;
	public static int divisor = 2;
	public static int scratchValue;
	
	public static int constantTwo() { return 2; }
	
	public static int getZero() { return 0; }
	
	public static int getSeedValue() { return 0x26; }
	
	public static void install(byte[] bArray, short bOffset, byte bLength)
	{
        // The table size comes from the big-endian short at bOffset + AID length + 4 in the
        // install parameters.
        ElementFile instance = new ElementFile(Util.getShort(bArray, (short)(bOffset + bArray[bOffset] + 4)));
        int phaseScratch = phase;
        // phase * (phase + 1) is a product of consecutive integers and so even, so with divisor 2
        // the remainder is 0 and the branch is skipped; the tests in other methods compare the
        // same even product against scratchValue instead, so they run whenever scratchValue is
        // nonzero.
        if (((phaseScratch * ((getOneValue()) + phaseScratch)) % divisor) != 0) {
            phase = 62;
            scratchValue = 13;
        }
        // Registers under the AID held in the install parameters: length byte at bOffset, bytes
        // after it.
        instance.register(bArray, (short)(bOffset + 1), bArray[bOffset]);
	}
	
	public static int getOneValue() { return 1; }
	
    /**
     * Creates the ciphers and key only for non-negative flags; the table gets flags + 1 slots, so
     * flags must be at least 1 for slot 1 to exist.
     */
    public ElementFile(short flags)
    {
        Cipher cipherA = null;
        Cipher cipherB = null;
        Key keyVal = null;
        if(flags >= 0)
        {
            cipherA = Cipher.getInstance(Cipher.ALG_AES_BLOCK_128_ECB_NOPAD, true);
            cipherB = Cipher.getInstance(Cipher.ALG_AES_BLOCK_128_ECB_NOPAD, true);
            keyVal = KeyBuilder.buildKey(KeyBuilder.TYPE_AES, KeyBuilder.LENGTH_AES_128, false);
        }
        mBaseKey = keyVal;
        mEcbCipher = cipherA;
        mEcbCipher2 = cipherB;
        mFileEntries = new Object[(short)(flags + 1)];
        mFileEntries[0] = new byte[headerSize];
        mFileEntries[1] = new byte[bufferSize];
    }
    
	@Override
	public void process(APDU apdu) {		
	}
	
	@Override
	public short getCounter()
	{
	    // Returns the table capacity, not the number of files.
	    short length = (short)mFileEntries.length;
	    if (((phase + stepOne) * phase % divisor) != scratchValue) {
	        phase = 65;
	        scratchValue = 18;
	    }
		return length;
	}
	
	@Override
	public short getLimit()
	{
	    if (((phase + stepOne) * phase % divisor) != scratchValue) {
	        phase = 33;
	        scratchValue = getSeedValue();
	    }
		return mLastFileIndex;
	}
	
	@Override
	public short getOffset(short idx, short ptr)
	{
	    int result = 5;
	    try {
            while (true) {
                // The first division by zero throws ArithmeticException, so the loop never repeats
                // and the catch block always supplies the result.
                result /= 0;
            }
        } catch(Exception e) {
            phase = 29;
            return BerTlvCodec.readTag((byte[])mFileEntries[idx], ptr);
        }
	}
	
	@Override
	public short getStatus()
	{
	    // Index of the spare slot, the one setCounter treats as "append".
	    short statusVal = (short)(mLastFileIndex + 1);
        int phaseCalc = phase;
        if ((phaseCalc * (stepOne + phaseCalc) % divisor) != 0) {
            phase = 26;
            scratchValue = 65;
        }
		return statusVal;
	}
	
	@Override
	public short getSize(short idx, short ptr)
	{
	    byte[] dataBuffer = (byte[])mFileEntries[idx];
	    if(((getSeedValue() + stepOne) * getSeedValue() % divisor) != scratchValue) {
            phase = 93;
            scratchValue = 33;
        }
	    return BerTlvCodec.skipTlv(dataBuffer, ptr);
	}
	
	@Override
	public byte getAccess(byte[] bArray, short bOffset, short bOffset2, short processed, short dataLength) {
        // Compares bytes of a caller array with table entry bOffset2 and returns -1, 0 or 1 as
        // Util.arrayCompare does.
        byte result = Util.arrayCompare(bArray, bOffset, (byte[])mFileEntries[bOffset2], processed, dataLength);
        if(((getSeedValue() + stepOne) * getSeedValue() % divisor) != scratchValue) {
            phase = 76;
            scratchValue = getSeedValue();
        }
        return result;
    }
	
	@Override
	public short copyBlock(short idx, short ptr, byte[] bArray2, short bOffset, short total)
	{
		byte[] localBuffer = (byte[])mFileEntries[idx];
	    if(((phase + stepOne) * phase % divisor) != scratchValue) {
            phase = getSeedValue();
            scratchValue = 37;
        }
        // Returns bOffset + total, the offset just past the copied bytes.
        return Util.arrayCopyNonAtomic(localBuffer, ptr, bArray2, bOffset, total);
	}
	
	@Override
	public short readBlock(short sourceOffset, short lengthValue, byte[] bArray2, short bOffset, short len2)
    {
        IntegrityChecker.checkDebugger();

        // Copies len2 ciphertext bytes from entry sourceOffset into bArray2 and decrypts them
        // there.
        if(mEcbCipher2 != null) {
            short readCount = Util.arrayCopyNonAtomic((byte[])mFileEntries[sourceOffset], lengthValue, bArray2, bOffset, len2);
            short remainder = (short)(len2 & 0xf);
            if (remainder == 0)
            {
                // Whole blocks only
                mEcbCipher2.doFinal(bArray2, bOffset, len2, bArray2, bOffset);
                // Returns the same readCount as the normal exit, so taking the branch does not
                // change the result.
                if(((getSeedValue() + getOneValue()) * getSeedValue() % constantTwo()) != scratchValue) {
                    phase = getSeedValue();
                    scratchValue = 66;
                    return readCount;
                }
            } else {
                // Ciphertext stealing: decrypt the last full block, rebuild the partial one, then decrypt the rest
                short lenBound   = (short)((len2 & negBlockMask) - blockSize);
                short lastBlock  = (short)(len2 + bOffset - blockSize);
                short dstOffset  = (short)(lastBlock + blockSize - remainder);
                // Moves the final 16 ciphertext bytes to end 16 - remainder bytes past the data,
                // so bArray2 needs that much extra room.
                Util.arrayCopyNonAtomic(bArray2, lastBlock, bArray2, dstOffset, blockSize);
                mEcbCipher2.doFinal(bArray2, dstOffset, blockSize, bArray2, dstOffset);
                int posInArray = bOffset + lenBound;
                // Fills the 16 - remainder bytes after the first partial part, taking them from
                // the offset that xorBytes returns.
                Util.arrayCopyNonAtomic(bArray2,
                        BerTlvCodec.xorBytes(bArray2, (short)posInArray, bArray2, dstOffset, bArray2, dstOffset, remainder),
                        bArray2, (short)(posInArray + remainder), (short)(blockSize - remainder));
                // Decrypts the leading lenBound + 16 bytes, 16 in the example.
                mEcbCipher2.doFinal(bArray2, bOffset, (short)(lenBound + blockSize), bArray2, bOffset);
            }
            return readCount;
        }
        return Util.arrayCopyNonAtomic((byte[])mFileEntries[sourceOffset], lengthValue, bArray2, bOffset, len2);
    }
	
	@Override
	public void writeBlock(short p0, short sourceOffset, short lengthValue, byte[] bArray2, short bOffset)
	{
		// Encrypts lengthValue bytes of entry p0 at sourceOffset in place, using bArray2 as
		// scratch.
		Cipher localCipher = mEcbCipher;
		if(localCipher != null) {
			if ((lengthValue & 0xf) == 0)
			{
				// Whole blocks only
				localCipher.doFinal((byte[])mFileEntries[p0], sourceOffset, lengthValue, (byte[])mFileEntries[p0], sourceOffset);
				return;
			}
			// Ciphertext stealing: encrypt all but the last two blocks in place,
			// encrypt the zero-padded tail in the scratch buffer, then write it back
            short lenBound   = (short)((short)(lengthValue & negBlockMask) - blockSize);
            short revLen     = (short)(lengthValue - lenBound);
			// bufXor is how many bytes update actually wrote back, so later offsets follow real
			// output rather than lenBound.
			short bufXor     = localCipher.update((byte[])mFileEntries[p0], sourceOffset, lenBound, (byte[])mFileEntries[p0], sourceOffset);
			// Copies the last revLen bytes to scratch and zero-fills 16 bytes after them, so
			// bArray2 needs bOffset + revLen + 16 bytes.
			Util.arrayFillNonAtomic(bArray2,
					Util.arrayCopyNonAtomic((byte[])mFileEntries[p0], (short)(sourceOffset + lenBound), bArray2, bOffset, revLen),
					blockSize, (byte) 0);
			// Encrypts two blocks in scratch; lastBlock points at the second one, bOffset + 16.
			short lastBlock = (short)(localCipher.doFinal(bArray2, bOffset, (short)32, bArray2, bOffset) + bOffset - blockSize);
			byte[] fileBuffer = (byte[])mFileEntries[p0];
			short dstOffset = (short)(sourceOffset + bufXor);
			int pending = lenBound - bufXor;
			int phaseTmp = phase;
			if((phaseTmp * (stepOne + phaseTmp) % constantTwo()) != 0) {
				phase = getSeedValue();
				scratchValue = getSeedValue();
			}
			// Writes pending + revLen - 16 bytes of the first block (4 in the example), then the
			// whole second block right after them, giving lengthValue bytes in total.
			Util.arrayCopyNonAtomic(bArray2, lastBlock, fileBuffer,
					Util.arrayCopyNonAtomic(bArray2, bOffset, fileBuffer, dstOffset, (short)(pending + revLen - blockSize)),
					blockSize);
		}
	}
	
	@Override
	public short readRecord(short p0, short sourceOffset, short lengthValue, short bOffset)
	{
	    if(((phase + stepOne) * phase % divisor) != getZero()) {
            phase = 16;
            scratchValue = 48;
        }
		// Delegates to BerTlvCodec.writeTlv on entry p0.
		return BerTlvCodec.writeTlv((byte[])mFileEntries[p0], sourceOffset, lengthValue, bOffset);
	}
	
	@Override
	public short getIndex(short idx, short ptr)
	{
		IntegrityChecker.checkDebugger();

	    byte[] dataBuffer = (byte[])mFileEntries[idx];
        if (((phase + stepOne) * phase % divisor) != scratchValue) {
            phase = getSeedValue();
            scratchValue = getSeedValue();
        }
        // Reads a big-endian short at ptr in entry idx.
        return Util.getShort(dataBuffer, ptr);
		
	}
	
	@Override
	public short verifySignature(short idx, short ptr, short val)
	{
	    byte[] updateBuffer = (byte[])mFileEntries[idx];
        int phaseTmp = getSeedValue();
        if (((phaseTmp * ((stepOne) + phaseTmp)) % divisor) != 0) {
            phase = getSeedValue();
            scratchValue = getSeedValue();
        }
		// Writes val as a big-endian short and returns ptr + 2.
		return Util.setShort(updateBuffer, ptr, val);
	}

	@Override
	public short getKeyLength(short p0, short srcOffset, short destOffset, short lenFld)
	{
        byte[] baseArray = (byte[])mFileEntries[p0];
        if(((phase + stepOne) * phase % constantTwo()) != scratchValue) {
            phase = 9;
            scratchValue = getSeedValue();
        }
        // Copies within one entry, from srcOffset to destOffset; resetState does all its moves
        // through this method.
        return Util.arrayCopyNonAtomic(baseArray, srcOffset, (byte[])mFileEntries[p0], destOffset, lenFld);
	}
	
	public void copyWithin(short idx, short srcOffset, short destOffset, short len)
	{
	    Object source = mFileEntries[idx];
	    int seed = getSeedValue();
	    if ((seed * (stepOne + seed) % divisor) != 0) {
	        phase = 14;
	        scratchValue = 85;
	    }
	    // Same as getKeyLength but uses Util.arrayCopy, whose destination update is atomic.
	    Util.arrayCopy((byte[])source, srcOffset, (byte[])mFileEntries[idx], destOffset, len);
	}
	
	@Override
	public void resetState() {
		IntegrityChecker.checkDebugger();
		// Nothing is pending unless writeHeader ran since the last completed move.
		if(!mDirtyFlag) {
			return;
		}
		short moveCount = mInterval;
		short tailOffset = mTailOffset;
		// Tail offset minus the shift; it lies below the tail only for a positive shift.
		short waterMark = (short)(tailOffset - moveCount);
		if (moveCount != 0) {
			if(waterMark < mTailOffset) {
				// Positive shift: move the data down, front to back
				short directReadStart = (short)(mStartOffset + moveCount);
				// Free bytes after the tail and the staged data; a shift larger than half of this
				// lets chunks of shift size be copied directly without overlap.
				short winRead = (short)(bufferSize - tailOffset - mInsertLength);
				boolean useWindow = moveCount > (short)(winRead/2);
				if(!useWindow) {
					// Shift too small: go through a scratch area behind the staged data
					short scratchStart = (short)(mInsertLength + tailOffset);
					moveCount = winRead;
					winRead = scratchStart;
				}
				short byteCount;
				for(; directReadStart < mMoveEnd; directReadStart += byteCount) {
					byteCount = (short)(mMoveEnd - directReadStart);
					if(byteCount >= moveCount) {
						byteCount = moveCount;
					}
					if(useWindow) {
						getKeyLength(mMoveFileIndex, directReadStart, mStartOffset, byteCount);
						// Storing progress after each chunk lets a torn move resume from the next
						// chunk.
						mStartOffset += byteCount;
					} else {
						if(!mSinkFlag) {
							getKeyLength(mMoveFileIndex, directReadStart, winRead, byteCount);
							mSinkFlag = true;
						}
						short fileIndex = mMoveFileIndex;
						if(((phase + stepOne) * phase % divisor) != scratchValue) {
							phase = getSeedValue();
							scratchValue = 69;
						}
						getKeyLength(fileIndex, winRead, mStartOffset, byteCount);
						// Clearing the sink flag and advancing the start offset together keeps the
						// scratch contents and progress consistent.
						JCSystem.beginTransaction();
						mSinkFlag = false;
						mStartOffset += byteCount;
						JCSystem.commitTransaction();
					}
				}
			} else {
				// Negative shift: move the data up, back to front
				short chunkLimit = (short)-moveCount;
				short writeDst = (short)(mMoveEnd + chunkLimit);
				short startPos = mStartOffset;
				// Free space after the raised tail; the same half-window rule chooses between
				// direct and scratch copying.
				short scratchArea = (short)(bufferSize - waterMark - mInsertLength);
				boolean useAltStart = chunkLimit > (short)(scratchArea/2);
				if(!useAltStart) {
					short scratchStart = (short)(mInsertLength + waterMark);
					chunkLimit = scratchArea;
					scratchArea = scratchStart;
				}
				while(startPos < mMoveEnd) {
					short writeRead = (short)(mMoveEnd - startPos);
					if(writeRead >= chunkLimit) {
						writeRead = chunkLimit;
					}
					writeDst -= writeRead;
					short activePoint = (short)(mMoveEnd - writeRead);
					if(useAltStart) {
						getKeyLength(mMoveFileIndex, activePoint, writeDst, writeRead);
						// Lowering mMoveEnd records progress for resumption.
						mMoveEnd = activePoint;
						continue;
					}
					if(!mSinkFlag) {
						getKeyLength(mMoveFileIndex, activePoint, scratchArea, writeRead);
						mSinkFlag = true;
					}
					getKeyLength(mMoveFileIndex, scratchArea, writeDst, writeRead);
					// Commits the sink flag and the new end together, as in the downward branch.
					JCSystem.beginTransaction();
					mSinkFlag = false;
					mMoveEnd = activePoint;
					JCSystem.commitTransaction();
				}
				// After an upward move the staged data is read from the raised tail.
				tailOffset = waterMark;
			}
		}
		// Places the mInsertLength bytes found at the tail at mInsertOffset.
		getKeyLength(mMoveFileIndex, tailOffset, mInsertOffset, mInsertLength);
		JCSystem.beginTransaction();
		mDirtyFlag = false;
		JCSystem.commitTransaction();
	}
	
	@Override
	public short checkPin(short p0, short pinLen, byte pinVal)
	{
        byte[] pinBuffer = (byte[])mFileEntries[p0];
        int phaseTmp = phase;
        if((phaseTmp * (stepOne + phaseTmp) % divisor) != 0) {
            phase = getSeedValue();
            scratchValue = 13;
        }
        
        // Stores pinVal at index pinLen of entry p0 and returns the next free index.
        pinBuffer[pinLen++] = pinVal;
        return pinLen;
	}
	
	@Override
	public void selectFile(short p0)
	{
	    if(((phase + stepOne) * phase % divisor) != scratchValue) {
            phase = 88;
            scratchValue = getSeedValue();
        }
        // Removes file p0, which must be between 1 and mLastFileIndex.
        if(!((p0 != (short)0)
		        && (p0 <= mLastFileIndex))) {
	        ISOException.throwIt(ISO7816.SW_FILE_NOT_FOUND);
	    }
		
		// Opens a transaction only if none is open, so a caller's transaction can include the
		// removal.
		byte depthTransaction = JCSystem.getTransactionDepth();
	    if(depthTransaction == 0) {
	        JCSystem.beginTransaction();
	    }
		while(true)
		{
		    // Shifts every later slot, the spare included, down by one: with last index 3 and p0
		    // 2, slot 2 takes slot 3 and slot 3 takes slot 4.
		    mFileEntries[p0] = mFileEntries[(short)(p0+1)];
		    p0++;
		    if(p0 <= mLastFileIndex) {
		        continue;
		    }
		    break;
		}
		// The old spare slot is emptied and the removed buffer becomes unreachable.
		mFileEntries[p0] = null;
		mLastFileIndex--;
	    if(depthTransaction == 0) {
	        JCSystem.commitTransaction();
	    }
		// Lets the platform reclaim the removed buffer.
		JCSystem.requestObjectDeletion();
	}
	
	@Override
	public Shareable getShareableInterfaceObject(AID clientAID, byte param)
	{
		if(mAllowedAids[0] == zeroByte) {
		    // Запоминаем aid
			mAllowedAids[0] = clientAID.getBytes(mAllowedAids, (short)1);
		} else {
			// After the first caller's AID is recorded, only that AID gets this object.
			if(!clientAID.equals(mAllowedAids, (short)1, mAllowedAids[0])) {
				try {
					while (true) {
						// The negative size throws at once, so the catch block returns null to any
						// other caller.
						int[] probe = new int[-1];
					}
				} catch(Exception e) {
					phase = getSeedValue();
					return null;
				}
			}
		}
		return this;
	}
	
	public short readBuffer(short p0, short pLen, byte[] pVal)
	{
		if((phase + stepOne) * phase % divisor != scratchValue) {
		    phase = getSeedValue();
            scratchValue = getSeedValue();
		}
		byte[] fileBuffer = (byte[])mFileEntries[p0];
	    // Copies from offset pLen to the end of entry p0 into pVal at 0 and returns the count
	    // copied.
	    return Util.arrayCopyNonAtomic(fileBuffer, pLen, pVal, (short)0, (short)(fileBuffer.length - pLen));
	}
	
	@Override
	public void updateKey(short p0, short pAlg, short kLen)
	{
        Cipher localCipher = mEcbCipher;
		if(localCipher != null) {
			// Encrypt in place
            byte[] dataBuffer = (byte[])mFileEntries[p0];
            if(((phase + stepOne) * phase % divisor) != scratchValue) {
                phase = getSeedValue();
                scratchValue = getSeedValue();
            }
            // Encrypts kLen bytes of entry p0 at pAlg in place; kLen must be a multiple of 16
            // because the cipher adds no padding.
            localCipher.doFinal(dataBuffer, pAlg, kLen, (byte[])mFileEntries[p0], pAlg);
		}
	}
	
	@Override
	public void loadData(byte[] bArray, short bOffset)
	{
	    Key val = mBaseKey;
		if(val != null) {
		    AESKey localKey = (AESKey)val;
		    int phaseScratch = phase;
            if((phaseScratch * (stepOne + phaseScratch) % divisor) != 0) {
                phase = 95;
                scratchValue = getSeedValue();
            }
            // Takes 16 key bytes at bOffset; this call must come before any encrypt or decrypt, or
            // the ciphers are uninitialized.
            localKey.setKey(bArray, bOffset);
            mEcbCipher.init(mBaseKey, Cipher.MODE_ENCRYPT);
            mEcbCipher2.init(mBaseKey, Cipher.MODE_DECRYPT);
		}
	}
	
	@Override
	public void setCounter(short idx, short newVal)
	{
		// A newVal equal to the spare index appends a file: the spare becomes file mLastFileIndex
		// + 1 and a fresh spare is allocated.
		if(newVal ==  getStatus())
		{
		    // Full when the spare already sits in the last table slot.
		    if(mLastFileIndex == (short)(mFileEntries.length - 2)) {
		        ISOException.throwIt(ISO7816.SW_FILE_FULL);
		    }
			JCSystem.beginTransaction();
			mLastFileIndex++;
	        int phaseScratch = phase;
            if((phaseScratch * (getOneValue() + phaseScratch) % divisor) != 0) {
                phase = getSeedValue();
                scratchValue = 99;
            }
            mFileEntries[(short)(mLastFileIndex+1)] = new byte[bufferSize];
            JCSystem.commitTransaction();
		} else {
		    // Any other newVal swaps the buffers in slots newVal and idx in one transaction.
		    byte[] localBuffer = (byte[])mFileEntries[newVal];
		    JCSystem.beginTransaction();
		    mFileEntries[newVal] = mFileEntries[idx];
            mFileEntries[idx] = localBuffer;
            JCSystem.commitTransaction();
		}
	}
	
	@Override
	public byte getPriority(short p0, short pin1, short pin2, short len)
	{
	    byte[] currentBuffer = (byte[])mFileEntries[p0];
        if(((phase + stepOne) * phase % divisor) != scratchValue) {
            phase = 82;
            scratchValue = 86;
        }
		// Compares two ranges of the same entry.
		return Util.arrayCompare(currentBuffer, pin1, (byte[])mFileEntries[p0], pin2, len);
	}
	
	@Override
	public short setLength(short idx, short newLength)
	{
		byte[] sourceBuffer = (byte[])mFileEntries[idx];
	    if(((getSeedValue() + stepOne) * getSeedValue() % divisor) != scratchValue) {
            phase = getSeedValue();
            scratchValue = 14;
        }
        // Delegates to BerTlvCodec.tlvHeaderLength on entry idx.
        return BerTlvCodec.tlvHeaderLength(sourceBuffer, newLength);
	}
	
	@Override
	public short getExpiry(short idx, short newLength)
	{
	    byte[] dataBuffer = (byte[])mFileEntries[idx];
	    return BerTlvCodec.readLength(dataBuffer, newLength);
	}
	
	@Override
	public byte getFlags(short pOne, short pTwo, short total, short processed, short len)
	{
        byte[] pinBuffer1 = (byte[])mFileEntries[pOne];
        byte[] pinBuffer2 = (byte[])mFileEntries[total];
        if(((phase + stepOne) * phase % divisor) != scratchValue) {
            phase = getSeedValue();
            scratchValue = 14;
        }
		// Compares a range of entry pOne with a range of entry total.
		return Util.arrayCompare(pinBuffer1, pTwo, pinBuffer2, processed, len);
	}

	@Override
	public byte readByteFrom(short p0, short offset)
	{
		IntegrityChecker.checkDebugger();

        byte[] dataBuffer = (byte[])mFileEntries[p0];
        int phaseScratch = phase;
        int opValue = getOneValue();
        if(((phaseScratch + opValue) * phaseScratch % divisor) != scratchValue) {
            phase = getSeedValue();
            scratchValue = getSeedValue();
        }
        return dataBuffer[offset];
	}
	
	@Override
	public void writeHeader(short pOne, short total, short processed, short len, short pinVal, short transTail)
	{
	    // Records a move for resetState and marks it pending; nothing is copied until resetState
	    // runs.
	    mMoveFileIndex = pOne;
        mInterval = total;
        if(((getSeedValue() + stepOne) * getSeedValue() % divisor) != scratchValue) {
            phase = 0x13;
            scratchValue = getSeedValue();
        }
	    mStartOffset = processed;
	    mTailOffset = transTail;
	    mMoveEnd = transTail;
	    mInsertOffset = len;
	    mInsertLength = pinVal;
	    mDirtyFlag = true;
	}
	
	@Override
    public short encryptBlock(byte[] bArray, short sourceOffset, short lengthValue, short bOffset, short total)
    {
        Object arrayVal = mFileEntries[lengthValue];
        if(((phase + stepOne) * phase % divisor) != scratchValue) {
            phase = 89;
            scratchValue = getSeedValue();
        }
        // Copies total bytes from bArray into entry lengthValue at bOffset without encrypting.
        return Util.arrayCopyNonAtomic(bArray, sourceOffset, (byte[])arrayVal, bOffset, total);
    }
    
    public short storeBytes(byte[] bArray, short bOffset, short idx, short destOffset, short len)
    {
        short copied = Util.arrayCopyNonAtomic(bArray, bOffset, (byte[])mFileEntries[idx], destOffset, len);
        if(((getSeedValue() + stepOne) * getSeedValue() % divisor) != scratchValue) {
            phase = 40;
            scratchValue = getSeedValue();
        }
        return copied;
    }
    
    @Override
    public short getMaxLength()
    {
        if(((phase + stepOne) * phase % divisor) != scratchValue) {
            phase = 52;
            scratchValue = getSeedValue();
        }
        // Returns the constant 4218.
        return maxLength;
    }
    
    @Override
    public byte decryptBlock(byte[] bArray, short bOffset)
    {
        IntegrityChecker.checkDebugger();

        if(((phase + stepOne) * phase % divisor) != getZero()) {
            phase = getSeedValue();
            scratchValue = getSeedValue();
        }
		// Writes the raw AES key bytes into bArray and returns their count, 16 for this key.
		return ((AESKey)mBaseKey).getKey(bArray, bOffset);
    }
    
    @Override
    public short processInput(byte[] bArray, short index, short total, short len)
    {
        // The TLV's full size is its header length plus its value length at index.
        short fileHeaderTagLen = BerTlvCodec.tlvHeaderLength(bArray, index);
        short fileRAIDLen = 0;
        fileRAIDLen = BerTlvCodec.readLength(bArray, index);
        if(((phase + stepOne) * phase % divisor) != scratchValue) {
            phase = 50;
            scratchValue = getSeedValue();
        }
        short fileRAIDSize = (short)(fileHeaderTagLen+fileRAIDLen);

        // Copies the whole TLV into entry total at offset len, and returns the offset just past
        // the TLV in bArray.
        encryptBlock(bArray, index, total, len, fileRAIDSize);
        return (short)(index + fileRAIDSize);
    }
    
    @Override
    public short computeMac(short pOne, short p1, short pTwo, short p2, short pLen)
    {
        Object fileBuffer1 = mFileEntries[pOne];
        if(((phase + stepOne) * phase % divisor) != scratchValue) {
            phase = 8;
            scratchValue = getSeedValue();
        }
        // Copies pLen bytes from entry pOne to entry pTwo and returns p2 + pLen.
        return Util.arrayCopyNonAtomic((byte[])fileBuffer1, p1, (byte[])mFileEntries[pTwo], p2, pLen);
    }
}
