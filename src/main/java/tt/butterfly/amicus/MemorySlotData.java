/*
 * Holds one memory slot's ordered list of ball settings and converts it to and from JSON and a
 * fixed-size byte block of NumBalls entries of BallData.ByteSize bytes each. Constructors copy
 * each ball through BallData's own constructors. The other methods either loop over the balls and
 * hand each check or edit to BallData, or summarize the slot by count, emptiness or uniform spin.
 * fixStates limits the serve state to the leading balls.
 */
package tt.butterfly.amicus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MemorySlotData
{
    /**
     * Number of balls in the byte form; to_bytes, size_in_bytes and the byte[] constructor use it
     * however many balls the list holds.
     */
    static final int NumBalls = 10;

    /**
     * List order is the order used for JSON keys and byte offsets.
     */
    ArrayList<BallData> balls = new ArrayList<BallData>();

    public MemorySlotData()
    {
        balls = new ArrayList<BallData>();
    }

    public MemorySlotData( JSONObject json )
    {
        Iterator<?> keys = json.keys();

        List<Integer> keyList = new ArrayList<Integer>();

        while(keys.hasNext())
        {
            keyList.add(Integer.parseInt((String) keys.next()));
        }

        // Keys are sorted as integers so "10" comes after "9"; string order would put it before
        // "2". A key that is not a number throws NumberFormatException, which the catch below does
        // not handle.
        Collections.sort(keyList);

        try
        {
            for( Object key : keyList )
            {
                JSONObject ballJson = json.getJSONObject("" + key);
                balls.add(new BallData(ballJson));
            }
        } catch (JSONException e)
        {
            // A bad entry stops loading, and balls read before it stay in the list.
            e.printStackTrace();
        }

    }

    public MemorySlotData(MemorySlotData memorySlotData)
    {
        // A null source or an empty list yields an empty slot; otherwise each ball is copied
        // through BallData's copy constructor.
        if( memorySlotData != null && memorySlotData.balls != null && memorySlotData.balls.size() > 0 )
        {
            for (int i = 0; i < memorySlotData.balls.size(); i++)
            {
                balls.add(new BallData(memorySlotData.balls.get(i)));
            }
        }
    }

    public MemorySlotData(byte[] buffer)
    {
        for( int i = 0; i < NumBalls; i ++ )
        {
            // Ball i takes bytes i*ByteSize up to (i+1)*ByteSize, so ball 3 starts at 3*ByteSize.
            // Arrays.copyOfRange zero-pads a slice that runs past the end of a short buffer, and
            // throws if the slice starts beyond it.
            balls.add( new BallData(Arrays.copyOfRange(buffer, i * BallData.ByteSize, (i + 1) * BallData.ByteSize)));
        }
    }

    public MemorySlotData(BallData[] balls)
    {
        for( int i = 0; i < balls.length; i ++ )
        {
            this.balls.add(new BallData(balls[i]));
        }
    }

    /**
     * Counts only balls whose empty() is false, so a slot read from bytes can hold NumBalls
     * entries yet report fewer.
     */
    public int ballCount()
    {
        int ballCount = 0;

        for( int i = 0; i < balls.size(); i ++ )
        {
            if( !balls.get(i).empty() )
            {
                ballCount += 1;
            }
        }

        return ballCount;
    }

    public JSONObject to_json()
    {
        JSONObject json = new JSONObject();

        try
        {
            for (int i = 0; i < balls.size(); i ++)
            {
                // Keys are the list indices "0", "1", ..., which the JSON constructor parses back
                // and sorts.
                json.put("" + i, balls.get(i).to_json());
            }
        } catch (JSONException e)
        {
            e.printStackTrace();
        }

        return json;
    }

    public static JSONArray to_json(ArrayList<MemorySlotData> memoryList)
    {
        JSONArray data = new JSONArray();

        for( MemorySlotData slot : memoryList )
        {
            data.put( slot.to_json() );
        }

        return data;
    }

    public static MemorySlotData[] from_json( JSONArray json ) throws JSONException
    {
        MemorySlotData[] data = new MemorySlotData[json.length()];

        for( int i = 0; i < json.length(); i ++ )
        {
            // A JSONException from getJSONObject reaches the caller, unlike errors inside the slot
            // constructor, which are only printed.
            data[i] = new MemorySlotData(json.getJSONObject(i));
        }

        return data;
    }


    public int size_in_bytes()
    {
        // Fixed size of the to_bytes output, independent of the current ball count.
        return BallData.ByteSize * NumBalls;
    }

    public void remove_empty_balls()
    {
        // Walks backwards so that removing index i does not shift balls that have not been visited
        // yet.
        for( int i = balls.size() - 1; i >= 0; i -- )
        {
            if( balls.get(i).empty() )
            {
                balls.remove(i);
            }
        }
    }

    public void mirror()
    {
        for( int i = 0; i < balls.size(); i ++ )
        {
            balls.get(i).mirror();
        }
    }

    /**
     * True only when at least one ball exists and every ball has the same spin value as the first;
     * an empty slot returns false.
     */
    public boolean canAdjustSpin()
    {
        if( balls.size() > 0 )
        {
            BallData base = balls.get(0);

            for (int i = 1; i < balls.size(); i++)
            {
                if( balls.get(i).spin != base.spin )
                {
                    return false;
                }
            }

            return true;
        }
        else
        {
            return false;
        }
    }

    public void adjustAllBalls( BallParameter ballField, BallParameterChange change )
    {
        // Maps the enum to BallData's increment or decrement constant; any other change value
        // leaves the balls untouched.
        if( change == BallParameterChange.increase )
        {
            adjustAllBalls(ballField, BallData.BallParamChange_Inc);
        }
        else if( change == BallParameterChange.decrease )
        {
            adjustAllBalls(ballField, BallData.BallParamChange_Dec);
        }
    }

    public void adjustAllBalls( BallParameter ballField, int direction )
    {
        for( int i = 0; i < balls.size(); i ++ )
        {
            balls.get(i).adjustBall( ballField, direction );
        }
    }

    public void adjustAllBalls( int field, int direction )
    {
        for( int i = 0; i < balls.size(); i ++ )
        {
            balls.get(i).adjustBall( field, direction );
        }
    }

    public boolean canAdjustBalls( BallParameter ballField, BallParameterChange change )
    {
        if( change == BallParameterChange.increase )
        {
            return canAdjustBalls(ballField, BallData.BallParamChange_Inc);
        }
        else if( change == BallParameterChange.decrease )
        {
            return canAdjustBalls(ballField, BallData.BallParamChange_Dec);
        }

        // Any change other than increase or decrease reports false.
        return false;
    }

    /**
     * Every ball must allow the change; an empty slot returns true.
     */
    public boolean canAdjustBalls(BallParameter ballField, int change)
    {
        for( int i = 0; i < balls.size(); i ++ )
        {
            if( !balls.get(i).canAdjustBall( ballField, change ) )
            {
                return false;
            }
        }

        return true;
    }

    public byte[] to_bytes()
    {
        byte[] buffer = new byte[NumBalls * BallData.ByteSize];

        for( int i = 0; i < NumBalls; i ++ )
        {
            // Positions past the end of the list stay zero-filled, and balls beyond NumBalls are
            // not written.
            if( i < balls.size() )
            {
                byte[] ballBuffer = balls.get(i).to_bytes();
                System.arraycopy(ballBuffer, 0, buffer, i * BallData.ByteSize, BallData.ByteSize);
            }
        }

        return buffer;
    }

    /**
     * True for an empty list as well as for one whose balls all report empty().
     */
    public boolean empty()
    {
        for( int i = 0; i < balls.size(); i ++ )
        {
            if( !balls.get(i).empty() )
            {
                return false;
            }
        }

        return true;
    }

    /**
     * Keeps State_Serve only on a leading run: balls 0 and 1 are never changed, ball 2 keeps it
     * only if ball 1 is serving, and balls from index 3 on always lose it. Going forward means
     * ball 1 is settled before ball 2 is checked. Example: Serve, Normal, Serve, Serve becomes
     * Serve, Normal, Normal, Normal.
     */
    public void fixStates()
    {
        for( int i = 0; i < balls.size(); i ++ )
        {
            if( i >= 3 && balls.get(i).state == BallData.State_Serve)
            {
                balls.get(i).state = BallData.State_Normal;
            }
            else if( i > 1 && balls.get(i-1).state != BallData.State_Serve && balls.get(i).state == BallData.State_Serve )
            {
                balls.get(i).state = BallData.State_Normal;
            }
        }
    }
}
