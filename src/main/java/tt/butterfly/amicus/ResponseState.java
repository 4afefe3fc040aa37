/*
 * Mutable holder for one of three response states, waiting, timeouted or handled, checked by
 * comparing int values.
 */
package tt.butterfly.amicus;

class ResponseState {
    static final int waiting = 1;
    static final int timeouted = 2;
    static final int handled = 3;

    private int value = waiting;

    public ResponseState(int val)
    {
        this.value = val;
    }

    public boolean equals (int val)
    {
        return this.value == val;
    }

    public boolean is (int val)
    {
        return this.equals(val);
    }

    public int getValue() {
        return this.value;
    }

    public void set(int value) {
        this.value = value;
    }
}
