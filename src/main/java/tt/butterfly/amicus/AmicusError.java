/*
 * Lists three error kinds: protocol, timeout and robot-reported.
 */
package tt.butterfly.amicus;

public enum AmicusError {
    protocolError,
    timeoutError,
    amicusError
}
