/*
 * Contract Player drives: start and stop play, pause and restart for cycles, each answered by a
 * promise, plus a ball-play callback.
 */
package tt.butterfly.amicus;

import org.jdeferred.Promise;

import tt.butterfly.amicus.Callback.Callback2;

public interface PlayerLogic {
        Promise startPlay(boolean identifyAfterConnection);
        Promise stopPlay();
        void onBallPlay(Callback2<Integer, Integer> callback);
        Promise pauseForCycle();
        Promise restartForCycle();
}
