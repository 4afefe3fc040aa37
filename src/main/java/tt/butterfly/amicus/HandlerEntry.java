/*
 * Pairs a callback for byte-array responses with a numeric id.
 */
package tt.butterfly.amicus;

class HandlerEntry {
    tt.butterfly.amicus.Callback.CallbackResponse<byte[]> handler;
    long id;
    public HandlerEntry(tt.butterfly.amicus.Callback.CallbackResponse<byte[]> handler, long id){
        this.handler = handler;
        this.id = id;
    }
}
