/*
 * Tests for the robot's binary protocol layer. parse_packets splits a byte buffer into binary
 * command packets and text lines, passing each one to its own callback; it removes what it parsed
 * and keeps an incomplete tail for the next call. The handler tests register one-timers and
 * observers with small logging callbacks, send packets built by command(), and read the order of
 * the calls back from log. JUnit makes a new instance for each test, so the lists and the handler
 * registry start empty every time.
 */
package tt.butterfly.amicus;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

import tt.butterfly.amicus.Callback.Callback;
import tt.butterfly.amicus.Callback.CallbackResponse;

public class ProtocolTest {
    /**
     * packets and lines are filled by the callbacks in parse(), and log by the handlers made in
     * h().
     */
    final ArrayList<byte[]> packets = new ArrayList<>();
    final ArrayList<String> lines = new ArrayList<>();
    final StringBuilder log = new StringBuilder();
    final AmicusBinaryProtocolHandler handlers = new AmicusBinaryProtocolHandler();

    ParseResult parse(Data buf) {
        return AmicusBinaryProtocol.parse_packets(buf, new Callback<byte[]>() {
            public void call(byte[] p) { packets.add(p); }
        }, new Callback<String>() {
            public void call(String s) { lines.add(s); }
        });
    }

    static byte[] concat(byte[]... parts) {
        Data d = new Data(0);
        for (byte[] p : parts) d.append(p);
        return take(d);
    }

    static byte[] take(Data d) {
        byte[] b = new byte[d.length()];
        for (int i = 0; i < b.length; i++) b[i] = d.get(i);
        return b;
    }

    @Test
    public void packetsAndTextLineParseBack() {
        byte[] payload = new BallData(153, 12, 0, 24, 8, 6).to_bytes();
        payload[1] = (byte) 0xA5;
        Data buf = new Data(concat(AmicusBinaryProtocol.command(CmdList.setAllBalls, payload), "OK 1\r\n".getBytes(),
                AmicusBinaryProtocol.command(CmdList.queryAmicusMode, null)));
        assertEquals(ParseResult.success, parse(buf));
        assertEquals(0, buf.length());
        assertEquals(Arrays.asList("OK 1"), lines);
        assertEquals(2, packets.size());
        assertEquals(CmdList.setAllBalls.getValue(), packets.get(0)[3]);
        // The asserts fix the layout: the command code is at index 3, the payload runs from index
        // 4 up to the last byte, which is excluded, and a packet with no payload is five bytes
        // long. The text line between the packets arrives without its CRLF.
        assertArrayEquals(payload, Arrays.copyOfRange(packets.get(0), 4, packets.get(0).length - 1));
        assertEquals(CmdList.queryAmicusMode.getValue(), packets.get(1)[3]);
        assertEquals(5, packets.get(1).length);
    }

    @Test
    public void splitPacketWaitsForTheRest() {
        byte[] p = AmicusBinaryProtocol.command(CmdList.playingBall, new byte[]{1, 2, 3, 4});
        // The packet is nine bytes long (four payload bytes plus five). With only six of them
        // present, the parse must keep all six in the buffer and deliver nothing; once the rest is
        // appended, the whole packet arrives unchanged.
        Data buf = new Data(Arrays.copyOf(p, 6));
        assertEquals(ParseResult.partialPacket, parse(buf));
        assertEquals(6, buf.length());
        assertTrue(packets.isEmpty());
        buf.append(Arrays.copyOfRange(p, 6, p.length));
        assertEquals(ParseResult.success, parse(buf));
        assertArrayEquals(p, packets.get(0));
    }

    @Test
    public void corruptPacketFailsAndNextStillParses() {
        byte[] bad = AmicusBinaryProtocol.command(CmdList.amicusError, new byte[]{9, 9});
        // Index 4 is the first payload byte, and changing it after command() built the packet
        // makes that packet fail. The parse still returns failed overall, but the good packet
        // after it is delivered.
        bad[4] = 8;
        byte[] good = AmicusBinaryProtocol.command(CmdList.remoteAction, new byte[]{1});
        Data buf = new Data(concat(bad, good));
        assertEquals(ParseResult.failed, parse(buf));
        assertEquals(1, packets.size());
        assertArrayEquals(good, packets.get(0));
    }

    /**
     * Each handler logs its name and the first payload byte, then returns the fixed response it
     * was given.
     */
    CallbackResponse<byte[]> h(final String name, final CommandHandlerResponse r) {
        return new CallbackResponse<byte[]>() {
            public CommandHandlerResponse call(byte[] payload) {
                log.append(name).append(payload[0]).append(' ');
                return r;
            }
        };
    }

    void send(CmdList cmd, int n) {
        handlers.handle(AmicusBinaryProtocol.command(cmd, new byte[]{(byte) n}));
    }

    @Test
    public void oneTimersInTurnThenObservers() {
        handlers.registerOnetimer(CmdList.stopPlay, h("A", CommandHandlerResponse.remove));
        handlers.registerOnetimer(CmdList.stopPlay, h("B", CommandHandlerResponse.remove));
        handlers.registerObserver(CmdList.stopPlay, h("O", CommandHandlerResponse.readd));
        handlers.registerObserver(CmdList.stopPlay, h("R", CommandHandlerResponse.remove));
        send(CmdList.stopPlay, 1);
        send(CmdList.stopPlay, 2);
        send(CmdList.stopPlay, 3);
        // Traced: packet 1 runs only the head one-timer A, which removes itself, then both
        // observers, where R removes itself. Packet 2 runs B and then O. Packet 3 finds no
        // one-timers left, so only O runs.
        assertEquals("A1 O1 R1 B2 O2 O3 ", log.toString());
    }

    @Test
    public void readdKeepsOneTimerAtHead() {
        handlers.registerOnetimer(CmdList.startPlay, h("A", CommandHandlerResponse.readd));
        handlers.registerOnetimer(CmdList.startPlay, h("B", CommandHandlerResponse.remove));
        send(CmdList.startPlay, 1);
        send(CmdList.startPlay, 2);
        // A returns readd, so it stays at the head and B never runs.
        assertEquals("A1 A2 ", log.toString());
    }

    @Test
    public void clearDropsOnlyWhatItNames() {
        HandlerRef a = handlers.registerOnetimer(CmdList.startPlay, h("A", CommandHandlerResponse.remove));
        HandlerRef b = handlers.registerOnetimer(CmdList.startPlay, h("B", CommandHandlerResponse.remove));
        handlers.registerOnetimer(CmdList.startPlay, h("C", CommandHandlerResponse.remove));
        handlers.registerOnetimer(CmdList.stopPlay, h("S", CommandHandlerResponse.remove));
        handlers.registerObserver(CmdList.playingBall, h("O", CommandHandlerResponse.readd));
        // Only A and B are dropped, so C still answers startPlay; clearing playingBall removes its
        // observer, and the stopPlay one-timer is untouched.
        handlers.clearOneTimer(new HandlerRef[]{a, b});
        handlers.clear(CmdList.playingBall);
        send(CmdList.playingBall, 1);
        send(CmdList.startPlay, 2);
        send(CmdList.stopPlay, 3);
        assertEquals("C2 S3 ", log.toString());
    }
}
