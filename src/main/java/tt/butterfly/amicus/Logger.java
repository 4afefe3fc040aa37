/*
 * Keeps an in-memory log of timestamped lines in one shared instance, with static helpers that tag
 * each line as incoming data, outgoing data, error or info. Each line reads 'yyyy-MM-dd
 * HH:mm:ss.SSS SYMBOL message'. The list is capped at upperBound entries by dropping the oldest.
 */
package tt.butterfly.amicus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Logger {
    static final String TAG = "LOGGER";
    static Logger instance = new Logger();

    enum MessageType {
        bleIn,
        bleOut,
        error,
        info
    }

    static final int upperBound = 1200;
    static final int elementsToKeep = 800;
    /**
     * Capacity is set above the cap, so the list need not grow while it hovers near the cap.
     */
    List<String> messages = new ArrayList<String>(upperBound+100);

    public void log(MessageType msgType, String message) {
        Date date = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        String symbol = "";
        switch (msgType) {
            case bleIn:
                symbol = "<=";
                break;
            case bleOut:
                symbol = "=>";
                break;
            case info:
                symbol = "INFO";
                break;
            case error:
                symbol = "ERR";
                break;
        }
        String entry = formatter.format(date) + " " + symbol + " " + message;
        try {
            this.messages.add(entry);
            // One entry is removed per add, so the size stays at 1200 or below: the 1201st add
            // drops the oldest line. Any exception here is swallowed.
            if (this.messages.size() > upperBound) {
                this.messages.remove(0);
            }
        }catch (Exception e) {
        }
    }

    public static void writeToLog(MessageType type,  String message) {
        Logger.instance.log(type, message);
    }

    /**
     * The data's text form goes in parentheses before the message.
     */
    public static void logBleIn(Data data , String message) {
        Logger.instance.log(MessageType.bleIn, "(" + data.toString() + ") " + message);
    }

    public static void logBleIn(byte[] data , String message) {
        Logger.instance.log(MessageType.bleIn, "(" + Data.toString(data) + ") " + message);
    }

    public static void logBleOut(Data data , String message) {
        Logger.instance.log(MessageType.bleOut, "(" + data.toString() + ") " + message);
    }

    public static void logBleOut(byte[] data , String message) {
        Logger.instance.log(MessageType.bleOut, "(" + Data.toString(data) + ") " + message);
    }

    public static void error(String message) {
        // Error lines carry both the ERR symbol and an 'Error ' prefix.
        Logger.instance.log(MessageType.error, "Error " + message);
    }

    public static void info(String message) {
        Logger.instance.log(MessageType.info, message);
    }
}
