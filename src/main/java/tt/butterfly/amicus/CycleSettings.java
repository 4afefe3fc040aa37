/*
 * Holds play and pause values plus an enabled flag. The default is 40 and 20, disabled.
 */
package tt.butterfly.amicus;

class CycleSettings {
    int play;
    int pause;
    boolean enabled;

    public CycleSettings(int p, int pa, boolean e){
        play = p;
        pause = pa;
        enabled = e;
    }
    static CycleSettings defaultSetting(){
        return new CycleSettings(40, 20, false);
    }
    /**
     * Returns false for null; otherwise all three fields must match.
     */
    public boolean equals(CycleSettings other){
        if(other == null)
            return false;
        return play == other.play && pause == other.pause && enabled == other.enabled;
    }
}
