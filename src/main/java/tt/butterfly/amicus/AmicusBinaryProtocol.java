/*
 * Builds robot command packets and splits a receive buffer into checked packets and text lines,
 * handing each one to a callback. parse_packets calls parse_packet repeatedly; each call consumes
 * what it recognises from the front of the buffer and leaves an incomplete tail in place for the
 * next read.
 */
package tt.butterfly.amicus;

import java.nio.charset.StandardCharsets;

import tt.butterfly.amicus.Callback.Callback;

/**
 * Robot wire format: 0xA5, payload length L, ~L, command, L payload bytes, then the low byte of the
 * sum of bytes 1..3+L. Lines of plain text ending in '\n' may come between packets.
 */
class AmicusBinaryProtocol {
    static final byte START = (byte) 0xA5;

    /**
     * Example: payload {1, 2} with command byte c gives A5 02 FD c 01 02, with a checksum of (2 +
     * c) & 0xFF. Null data gives a 5-byte packet with L = 0.
     */
    static byte[] command(CmdList command, byte[] data) {
        int l = data == null ? 0 : data.length;
        byte[] p = new byte[l + 5];
        p[0] = START;
        p[1] = (byte) l;
        p[2] = (byte) ~l;
        p[3] = command.getValue();
        if (data != null) System.arraycopy(data, 0, p, 4, l);
        p[l + 4] = checksum(p, l);
        return p;
    }

    /**
     * Signed byte values add to the same low byte as unsigned ones, so the cast alone gives the
     * checksum.
     */
    private static byte checksum(byte[] p, int l) {
        int sum = 0;
        for (int i = 1; i < l + 4; i++) sum += p[i];
        return (byte) sum;
    }

    private static byte[] take(Data buf, int n) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) b[i] = buf.get(i);
        return b;
    }

    /**
     * Drops the front byte and everything up to the next start byte.
     */
    private static ParseResult drop(Data buf) {
        // The front byte is removed first so that a bad packet's own start byte is not found again
        // and the scan moves forward.
        buf.removeFirst(1);
        int i = buf.indexOf(START);
        buf.removeFirst(i < 0 ? buf.length() : i);
        return ParseResult.failed;
    }

    static ParseResult parse_packet(Data buf, Callback<byte[]> packet, Callback<String> text) {
        int n = buf.length();
        if (n > 0 && buf.get(0) != START) {
            int k = 0;
            while (k < n && (buf.get(k) == '\r' || buf.get(k) >= 0x20 && buf.get(k) < 0x7F)) k++;
            // Printable text with no newline yet waits for more bytes.
            if (k == n) return ParseResult.partialPacket;
            if (buf.get(k) != '\n') return drop(buf);
            String line = new String(take(buf, k), StandardCharsets.US_ASCII).replace("\r", "");
            buf.removeFirst(k + 1);
            text.call(line);
            return ParseResult.success;
        }
        if (n < 3) return ParseResult.partialPacket;
        int l = buf.get(1) & 0xFF;
        // A length byte whose complement does not match is treated as noise.
        if (buf.get(2) != (byte) ~l) return drop(buf);
        // Header bytes are accepted, but the payload and checksum have not all arrived.
        if (n < l + 5) return ParseResult.partialPacket;
        byte[] p = take(buf, l + 5);
        if (p[l + 4] != checksum(p, l)) return drop(buf);
        buf.removeFirst(l + 5);
        packet.call(p);
        return ParseResult.success;
    }

    static ParseResult parse_packets(Data buf, Callback<byte[]> packet, Callback<String> text) {
        ParseResult result = ParseResult.success;
        while (buf.length() > 0) {
            ParseResult r = parse_packet(buf, packet, text);
            // An incomplete tail stops the loop and is reported even if an earlier packet in the
            // same call was dropped.
            if (r == ParseResult.partialPacket) return r;
            if (r == ParseResult.failed) result = r;
        }
        return result;
    }
}
