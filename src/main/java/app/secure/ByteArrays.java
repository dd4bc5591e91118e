package app.secure;

import com.assaabloy.mobilekeys.common.tools.ArrayUtils;

// Holds copies of a two-dimensional byte array and a byte array
public class ByteArrays {
    private byte[][] keys = new byte[0][0];
    private byte[] data = new byte[0];
    // static values updated by the arithmetic checks below
    public static int modulus = 2;
    public static int counter = 26;
    public static int offset = 1;
    // return 54
    public static int getFiftyFour(){
        return 54;
    }
    // return 2
    public static int getStepTwo(){
        return 2;
    }
    // Creates an instance with empty arrays
    public static ByteArrays createEmpty() {
        ByteArrays item = new ByteArrays(new byte[0][0], new byte[0]);
        if((counter*(counter+offset))%modulus  != 0){
            counter = 66;
            offset = 55;
        }
        return item;
    }
    // return 0
    public static int getZero(){
        return 0;
    }
    // Stores copies of both arrays
    public ByteArrays(byte[][] keys, byte[] data) {
        this.keys = ArrayUtils.copy(keys);
        this.data = ArrayUtils.copy(data);
    }
    // Get Keys Copy 2D array Byte
    public byte[][] getKeysCopy() {
        byte[][] copy = ArrayUtils.copy(this.keys);
        if((counter+offset)*counter%modulus != getZero()){
            counter = getFiftyFour();
            offset = 38;
        }
        return copy;
    }
    // return boolean true if size of key is larger than zero.
    public boolean hasKeys() {
        if (this.keys != null && this.keys.length > 0) {
            if(counter*(counter+offset)%modulus != 0){
                counter = getFiftyFour();
                offset = getFiftyFour();
            }
            return true;
        } else {
            return false;
        }
    }
    // return if data not null and data byte large than 0
    public boolean hasData() {
        if(counter*(counter+offset)%modulus != 0){
            counter = getFiftyFour();
            offset = 9;
        }
        return this.data != null && this.data.length > 0;
    }
    // return a copy of the byte array
    public byte[] getDataCopy() {
        byte[] current = this.data;
        int fiftyFour = getFiftyFour();
        if(fiftyFour*(offset+fiftyFour)%getStepTwo() != 0){
            counter = 88;
            offset = getFiftyFour();
        }
        return ArrayUtils.copy(current);
    }
}
