/*
 * Package-private listener with a single no-argument method, updateRSSI.
 */
package tt.butterfly.amicus.Widgets;

interface SignalStrengthListener {
    void updateRSSI();
}
