/*
 * Routes packet payloads to handlers kept per command byte. Ids increase with each registration,
 * so a HandlerRef can later remove exactly one one-time handler.
 */
package tt.butterfly.amicus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

import tt.butterfly.amicus.Callback.CallbackResponse;

/**
 * Gives a received packet's payload to the handlers of its command byte: the oldest one-time
 * handler first, then the observers. Handlers run outside the lock, so they may register or clear.
 */
class AmicusBinaryProtocolHandler {
    private final HashMap<Byte, HandlerEntries> entries = new HashMap<>();
    private long lastId = 0;

    private HandlerEntries entries(byte cmd) {
        HandlerEntries e = entries.get(cmd);
        // Creates an empty entry on first use, so lookups here never return null.
        if (e == null) entries.put(cmd, e = new HandlerEntries());
        return e;
    }

    synchronized HandlerRef registerOnetimer(CmdList cmd, CallbackResponse<byte[]> handler) {
        HandlerEntry e = new HandlerEntry(handler, ++lastId);
        entries(cmd.getValue()).addOnetimer(e);
        return new HandlerRef(cmd, e.id);
    }

    synchronized HandlerRef registerObserver(CmdList cmd, CallbackResponse<byte[]> handler) {
        HandlerEntry e = new HandlerEntry(handler, ++lastId);
        entries(cmd.getValue()).addObserver(e);
        return new HandlerRef(cmd, e.id);
    }

    void handle(byte[] packet) {
        byte cmd = packet[3];
        // The payload leaves out the four header bytes and the trailing checksum, so a packet with
        // L = 0 gives an empty array.
        byte[] payload = Arrays.copyOfRange(packet, 4, packet.length - 1);
        HandlerEntry first;
        synchronized (this) {
            first = entries(cmd).popFirstOneTimer();
        }
        // Only the first one-time handler sees each packet. Returning readd puts it back instead
        // of consuming it.
        if (first != null && first.handler.call(payload) == CommandHandlerResponse.readd) {
            synchronized (this) {
                entries(cmd).readdOnetimer(first);
            }
        }
        ArrayList<HandlerEntry> observers;
        synchronized (this) {
            // Observers are called on a snapshot, so any change they make to the list takes effect
            // from the next packet.
            observers = new ArrayList<>(entries(cmd).observers);
        }
        for (HandlerEntry o : observers) {
            if (o.handler.call(payload) == CommandHandlerResponse.remove) {
                synchronized (this) {
                    entries(cmd).observers.remove(o);
                }
            }
        }
    }

    /**
     * Drops both the one-time handlers and the observers for that command.
     */
    synchronized void clear(CmdList cmd) {
        entries.remove(cmd.getValue());
    }

    /**
     * Matching by id means a ref that was already consumed or cleared removes nothing.
     */
    synchronized void clearOneTimer(HandlerRef ref) {
        for (Iterator<HandlerEntry> it = entries(ref.cmdValue).onetimers.iterator(); it.hasNext(); ) {
            if (it.next().id == ref.id) it.remove();
        }
    }

    synchronized void clearOneTimer(HandlerRef[] refs) {
        for (HandlerRef ref : refs) clearOneTimer(ref);
    }
}
