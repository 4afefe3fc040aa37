/*
 * Outcome of parsing: an incomplete packet, success, or failure.
 */
package tt.butterfly.amicus;

enum ParseResult
{
    partialPacket,
    success,
    failed
}
