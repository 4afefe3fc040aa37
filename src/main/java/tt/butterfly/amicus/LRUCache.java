package tt.butterfly.amicus;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map in access order that drops the least recently used entry past its capacity.
 */
class LRUCache<K, V> extends LinkedHashMap<K, V> {
    private final int capacity;

    LRUCache(int capacity) {
        // With the true flag, get() also moves an entry to the newest end.
        super(16, 0.75f, true);
        this.capacity = capacity;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        // This runs after each put; with capacity 2, a third key evicts the least recently used
        // one.
        return size() > capacity;
    }
}
