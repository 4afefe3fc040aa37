/*
 * Callback interface for single-ball play events and cycle play, pause and restart.
 */
package tt.butterfly.amicus;

interface OnBallPlayListener
{
    void onBallPlay(int ballIndex, int baseMemory);

    void onCyclePlay( double duration );

    void onCyclePause( double duration );

    void onCycleRestart();
}
