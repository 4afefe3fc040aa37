/*
 * Pairs a command byte with a numeric id; the CmdList form stores that command's getValue().
 */
package tt.butterfly.amicus;

class HandlerRef {
    byte cmdValue;
    long id;

    public HandlerRef(byte cmdValue, long id){
        this.cmdValue = cmdValue;
        this.id = id;
    }
    public HandlerRef(CmdList cmdValue, long id){
        this.cmdValue = cmdValue.getValue();
        this.id = id;
    }
}
