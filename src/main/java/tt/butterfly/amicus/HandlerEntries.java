/*
 * Holds callback entries in two groups: observers kept in a list and one-time handlers kept in a
 * first-in, first-out queue.
 */
package tt.butterfly.amicus;

import java.util.ArrayList;
import java.util.LinkedList;

class HandlerEntries {
    ArrayList<HandlerEntry> observers = new ArrayList<HandlerEntry>(0);
    LinkedList<HandlerEntry> onetimers = new LinkedList<HandlerEntry>();

    public HandlerEntry popFirstOneTimer(){
        // Returns null when no one-time handler is waiting.
        if (this.onetimers.isEmpty()) {
            return null;
        }
        return this.onetimers.removeFirst();
    }

    /**
     * Puts an entry back at the head, so the next popFirstOneTimer returns it again before older
     * waiting entries.
     */
    public void readdOnetimer(HandlerEntry item){
        this.onetimers.addFirst(item);
    }

    public void addOnetimer(HandlerEntry item){
        if (this.onetimers == null) {
            this.onetimers = new LinkedList<HandlerEntry>();
        }
        this.onetimers.add(item);
    }

    public void addObserver(HandlerEntry item){
        if (this.observers == null) {
            this.observers = new ArrayList<HandlerEntry>(0);
        }
        this.observers.add(item);
    }
}
