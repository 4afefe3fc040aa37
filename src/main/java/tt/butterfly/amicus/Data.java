/*
 * A byte buffer that replaces its array on each resize. removeFirst and append copy into a new
 * array, and empty resets to zero length. toString prints each byte as two hex digits followed by
 * a space.
 */
package tt.butterfly.amicus;

import java.util.Arrays;

public class Data {
    private byte[] data;
    public Data(byte[] d){
        // Keeps the passed array itself, so set() writes into the caller's array until an append
        // or removeFirst replaces it.
        data = d;
    }
    public Data(int length){
        data = new byte[length];
    }

    public int length(){
        return data.length;
    }
    public byte get(int i){
        return data[i];
    }
    public void set(int i, byte val){
        data[i] = val;
    }

    public void removeFirst(int count){
        // Removing the whole length or more leaves an empty buffer. Otherwise, with 5 bytes,
        // removeFirst(2) keeps the old bytes 2 to 4 as a new 3-byte array.
        if(count >= data.length){
            data = new byte[0];
            return;
        }
        byte[] copy = new byte[data.length - count];
        for(int i = 0; i < copy.length; i++)
            copy[i] = data[i + count];
        data = copy;
    }

    public int indexOf(byte search){
        for(int i = 0; i < data.length; i++)
            if(data[i] == search)
                return i;
        return -1;
    }

    public void append(byte[] newdata){
        // copyOf pads the new tail with zeros, and the loop then overwrites it with newdata.
        byte[] copy = Arrays.copyOf(data, data.length + newdata.length);
        for(int i = 0; i < newdata.length; i++)
            copy[data.length + i] = newdata[i];
        data = copy;
    }

    public void empty(){
        data = new byte[0];
    }

    @Override
    public String toString(){
        return toString(data);
    }

    public static String toString(byte[] src){
        StringBuilder builder = new StringBuilder(src.length * 3);
        for(byte b: src)
            builder.append(String.format("%02x ", b));
        return builder.toString();
    }

}
