/*
 * Two handler results: remove or readd.
 */
package tt.butterfly.amicus;

public enum CommandHandlerResponse {
    remove,
    readd
}
