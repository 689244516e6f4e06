/*
 * Tracks the decoder's recent-packet state in 0 to 11; values below 7 mean the latest packet was a
 * literal, and each update method maps the old value to its successor.
 */
package codec.lzma;

final class StateTracker {

    private int state = 0;

    int getState() {
        return state;
    }

    boolean isLiteral() {
        return state < 7;
    }

    void reset() {
        state = 0;
    }

    /**
     * Maps 0–3 to 0, 4–9 down by 3 and 10–11 down by 6, so state 9 becomes 6.
     */
    void updateAfterLiteral() {
        if( state <= 3 ) state = 0;
        else if( state <= 9 ) state -= 3;
        else state -= 6;
    }

    void updateAfterRep() {
        state = state < 7 ? 8 : 11;
    }

    void updateAfterMatch() {
        state = state < 7 ? 7 : 10;
    }

    void updateAfterShortRep() {
        state = state < 7 ? 9 : 11;
    }
}
