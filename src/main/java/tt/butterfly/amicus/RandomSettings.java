/*
 * Holds three random-mode flags and converts them to and from the bit mask in
 * AmicusRandomMode.rawValue. The enabled flag decides whether any bits are produced.
 */
package tt.butterfly.amicus;

class RandomSettings {
    boolean enabled = true;
    boolean placernd = false,
        placeRND = false,
        typeRND = false;

    public RandomSettings() {
        this.enabled = true;
    }

    public RandomSettings(AmicusRandomMode mode)
    {
        // Each flag is true when its constant's bit is present in the given mask.
        this.placernd = (mode.rawValue & AmicusRandomMode.placeDistribution_rnd.rawValue) != 0;
        this.placeRND = (mode.rawValue & AmicusRandomMode.placeRND.rawValue) != 0;
        this.typeRND = (mode.rawValue & AmicusRandomMode.typeRND.rawValue) != 0;
        this.enabled = true;
    }

    static RandomSettings defaultSetting(){
        return new RandomSettings();
    }

    /**
     * Adds each set flag's bit to a fresh mode. When disabled, it returns a mode whose rawValue is
     * 0, whatever the flags hold.
     */
    public AmicusRandomMode amicusMode()
    {
        AmicusRandomMode mode = new AmicusRandomMode();
        if(this.enabled)
        {
            if (this.placeRND)
                mode.rawValue += AmicusRandomMode.placeRND.rawValue;
            if (this.placernd)
                mode.rawValue += AmicusRandomMode.placeDistribution_rnd.rawValue;
            if (this.typeRND)
                mode.rawValue += AmicusRandomMode.typeRND.rawValue;
        }
        else
            mode.rawValue = 0;
        return mode;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Overloads rather than overrides Object.equals, so it is chosen only when the argument's
     * static type is RandomSettings. enabled is not compared.
     */
    public boolean equals(RandomSettings random) {
        if(random == null)
            return false;
        return this.placernd == random.placernd &&
                this.placeRND == random.placeRND &&
                this.typeRND == random.typeRND;
    }
}
