/*
 * Extends PlaySettings so that setter changes are saved to a PlaySettingsStore. Ball rate and
 * random mode changes are also sent to the robot over an AmicusRobotConnection. Each change hands
 * a Runnable to one of two ActivateLatestChangeAfterDelay instances, one for saving and one for
 * uploading. Cycle setters and setRandomEnabled only save.
 */
package tt.butterfly.amicus;

import org.jdeferred.DoneCallback;

import tt.butterfly.amicus.Callback.Callback;

public class PlaySettingsOnConnection extends PlaySettings
{
    ActivateLatestChangeAfterDelay saveActivator = new ActivateLatestChangeAfterDelay(0.2);
    ActivateLatestChangeAfterDelay uploadActivator = new ActivateLatestChangeAfterDelay(0.2);

    /**
     * Set by every change that schedules work, and cleared only when uploadSettings runs with a
     * non-null connection.
     */
    boolean dirty = false;
    /**
     * Not assigned in this class; while it is null, uploadSettings does nothing.
     */
    AmicusRobotConnection connection = null;

    public PlaySettingsOnConnection()
    {
        store = null;
        _initialized = true;
    }

    /**
     * Field initializers, including _initialized = false, run before this body, so set() here
     * schedules no save. Uploads are still scheduled because that path ignores _initialized.
     */
    public PlaySettingsOnConnection( PlaySettingsStore store )
    {
        this.store = store;
        this.set(store.playSettings);

        _initialized = true;
    }

    /**
     * Goes through the setters, so each differing field schedules work; setRandomMode always does,
     * since it has no equality check.
     */
    public void set( PlaySettings playSettings )
    {
        setBallPerMin( playSettings.ballPerMin );
        setRandomMode( playSettings.randomMode );
        setCycle( playSettings.cycle );
    }

    public void setBallPerMin( int ballPerMin )
    {
        if( this.ballPerMin != ballPerMin )
        {
            this.ballPerMin = ballPerMin;

            uploadedSettingsChanged();
            settingsChanged();
        }
    }

    public int getBallPerMin()
    {
        return this.ballPerMin;
    }

    public void setRandomMode(RandomSettings randomMode)
    {
        this.randomMode = randomMode;

        uploadedSettingsChanged();
        settingsChanged();
    }

    public RandomSettings getRandomMode()
    {
        return randomMode;

    }

    public void setCycle(CycleSettings cycle)
    {
        // Keeps the given object itself, so the in-place setters below later change that same
        // instance.
        if( this.cycle == null || !this.cycle.equals(cycle))
        {
            this.cycle = cycle;
            settingsChanged();
        }
    }

    public void setCycle(int play, int pause, boolean enabled)
    {
        if( cycle.play != play || cycle.pause != pause || cycle.enabled != enabled )
        {
            cycle.play = play;
            cycle.pause = pause;
            cycle.enabled = enabled;

            settingsChanged();
        }
    }

    public void setCyclePlay( int play )
    {
        if( cycle.play != play )
        {
            cycle.play = play;
            settingsChanged();
        }
    }

    public void setCyclePause( int pause )
    {
        if( cycle.pause != pause )
        {
            cycle.pause = pause;
            settingsChanged();
        }
    }

    public void setCycleEnabled( boolean enabled )
    {
        if( cycle.enabled != enabled )
        {
            cycle.enabled = enabled;
            settingsChanged();
        }
    }

    /**
     * Changes randomMode in place and schedules only a save, not an upload.
     */
    public void setRandomEnabled(boolean enabled)
    {
        if( randomMode.enabled != enabled )
        {
            randomMode.enabled = enabled;
            settingsChanged();
        }
    }

    public CycleSettings getCycle()
    {
        return cycle;
    }

    private boolean _initialized = false;

    PlaySettingsStore store;

    public void uploadSettings()
    {
        // Reads the field once so the null check and the batch use the same connection.
        AmicusRobotConnection connection = this.connection;

        if( connection != null )
        {
            dirty = false;

            connection.batch( new Callback<AmicusRobotConnection>(){
                @Override
                public void call(AmicusRobotConnection connection)
                {
                    try
                    {
                        // Sends the two settings in order and waits up to 2000 ms for each. If the
                        // first call throws, the second is skipped and the exception is printed.
                        connection.setBallsPerMin(ballPerMin).then(new DoneCallback<Integer>() {
                            @Override
                            public void onDone(Integer result) {

                            }
                        }).waitSafely(2000);

                        connection.setRandomMode(randomMode.amicusMode()).then(new DoneCallback<AmicusRandomMode>() {
                            @Override
                            public void onDone(AmicusRandomMode result) {

                            }
                        }).waitSafely(2000);
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    private void saveSettings()
    {
        if( store != null)
        {
            // Passes this object itself, so the store's playSettings becomes this live instance.
            store.update(this);
        }
    }

    private void settingsChanged()
    {
        // Nothing happens before the constructor finishes or without a store, and dirty is left
        // unchanged in that case.
        if( _initialized && store != null )
        {
            dirty = true;

            Runnable save = new Runnable() {
                @Override
                public void run() {
                    saveSettings();
                }
            };

            saveActivator.activateChange(save);
        }
    }

    /**
     * Unlike settingsChanged, this runs even before initialization or without a store.
     */
    private void uploadedSettingsChanged()
    {
        dirty = true;

        Runnable upload = new Runnable() {
            @Override
            public void run() {
                uploadSettings();
            }
        };

        uploadActivator.activateChange(upload);
    }
}
