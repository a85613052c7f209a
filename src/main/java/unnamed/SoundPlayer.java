/*
 * Plays sound effects and looping MIDI tunes through one static MMAPI Player that every instance
 * shares. The constructor probes the device's content types, picks an effect format and starts a
 * thread whose run loop polls every 50 ms. Tunes and effects share one index space: 0 to 6 are the
 * effectNames entries and 7 to 11 map to midiFiles, so createPlayer can turn any index into a
 * resource path. playTune and stopMusic set the playing and paused flags, acting directly only
 * when ready is true, and the loop then starts or stops the tune. playerUpdate restarts a finished
 * tune so it repeats, and effects requested while ready is false are deferred to the loop.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

// a class to play music
public final class SoundPlayer implements Runnable, PlayerListener
{

    /**
     * Set by the constructor to the polling thread; a new one is started only while this is null
     * and ready is false.
     */
    public Thread thread;

    /**
     * When true, playEffect, queueTune and stopMusic drive the player themselves; when false they
     * only set flags and leave the work to the run loop.
     */
    public boolean ready = false;

    // tracks whether the run loop has started the music,
    // or still has to stop it
    private static boolean paused = false;

    // true if music playback is enabled
    // this is different from if it is paused
    public static boolean playing = false;

    // true if the player should play MIDI music
    public static boolean midiEnabled = false;

    // true if the player should play sound effects
    public static boolean soundEnabled = false;

    // true if MIDI playback is supported
    public static boolean midiSupported = false;

    // true if AMR playback is supported
    public static boolean amrSupported = false;

    // true if MMF playback is supported
    public static boolean mmfSupported = false;

    // true if WAV playback is supported
    public static boolean wavSupported = false;

    // the player that plays the current tune
    private static Player player = null;

    // the base path for music and sound effects
    // all files are assumed to be in the same folder
    private static String basePath;

    // is set to -1 to indicate no current song is pending,
    // else set to the index of a MIDI tune to be played
    // (offset by the number of sound effects)
    private static int tuneIndex = -1;

    // the filenames for the MIDI songs
    private static final String[] midiFiles =
    {
        "0.mid",
        "1.mid",
        "2.mid",
        "3.mid",
        "4.mid"
    };

    // the base names of the sound effects
    // the extension depends on the chosen format
    private static final String[] effectNames =
    {
        "nuke",
        "uncover",
        "flag",
        "timebonus",
        "freemine", 
        "radar",
        "buy"
    };

    //Cached sound data, indexed like the tunes.
    //A null entry means the file is loaded from the resources.
    private static Vector cache = new Vector();

    //the file extension for sound effects, amr by default
    public String fxType = "amr";


    //the mime type for the sound.
    public String fxMime = "amr";


    //indicates whether the run loop still has to play
    //the pending sound effect
    public boolean fxPending = false;

    //The new tune index of the sound effect to be played.
    public int pendingTune = -1;

    /**
     * Leaves every static setting as it is and starts no thread of its own.
     */
    public SoundPlayer()
    {
    }

    // initialises the sound player
    public SoundPlayer(String basePath, SoldaLin.JAgamecanvas game)
    {
        // basePath and all the support and enable flags are static, so each construction
        // overwrites them for every instance.
        SoundPlayer.basePath = basePath;

        // assume sound playback is enabled
        soundEnabled = true;

        // assume MIDI playback is enabled
        midiEnabled = true;

        // create the strings[] containing supported
        // sound content types
        String[] strings = Manager.getSupportedContentTypes(null);

        // check which types are supported
        for (int i = 0; i < strings.length; i++)
        {
            // A substring test, so any type containing "mid", such as audio/midi, sets MIDI
            // support, while AMR and MMF below need an exact match.
            if (strings[i].indexOf("mid") != -1)
            {
                midiSupported = true;
            }
            if (strings[i].compareTo("audio/amr") == 0)
            {
                amrSupported = true;
            }
            if (strings[i].compareTo("audio/mmf") == 0)
            {
                mmfSupported = true;
            }
            // Also a substring test, so both audio/wav and audio/x-wav count.
            if (strings[i].indexOf("wav") != -1)
            {
                wavSupported = true;
            }

        }

        //Choose the effect format: amr, else wav, else mmf
        if ( !amrSupported )
        {
            if ( wavSupported )
            {
                fxType = "wav";
                // createPlayer prefixes "audio/", so this becomes the content type audio/x-wav;
                // when AMR is available the defaults give audio/amr.
                fxMime = "x-wav";
            }
            else if ( mmfSupported )
            {
                fxType = "mmf";
                fxMime = "mmf";
            }
           
        }

        // stop music playback
        playing = false;
        // With both flags false the run loop neither starts nor stops anything until playTune or
        // stopMusic changes them.
        paused = false;

        // neither sound format is supported, so disable sound
        if (!amrSupported && !wavSupported && !mmfSupported)
        {
            soundEnabled = false;
        }

        // no MIDI support, so disable MIDI
        if (!midiSupported)
        {
            midiEnabled = false;
        }

        // if all this is done and the thread isn't already active
        if ((thread == null) && (ready == false))
        {
            // start the thread
            thread = new Thread(this);
            thread.start();
        }


    }


    //Plays a sound depending on 0-nuke, 1-uncover, 2-flag
    public final void playEffect(int newTune)
    {
        System.out.println("soundfx");

        // dont' do anything if there's no sound support
        if (soundEnabled == false)
        {
            return;
        }

        //Do a sound cue;
        pendingTune  = newTune;
        // Clearing tuneIndex and playing keeps playerUpdate from restarting the music when the old
        // player stops or the effect ends.
        tuneIndex = -1;
        playing = false;

        System.out.println("soundfx1"+newTune);

        // if the player is currently ready to play
        if (ready == true)
        {
            System.out.println("soundfx2");
            //Stop whatever is playing now
            stopPlayer();
            
            System.out.println("soundfx3");

            try 
            {
                // The format chosen in the constructor is used for every effect played here,
                // as in the deferred path in run.
                createPlayer(pendingTune, fxType, fxMime);
           
               System.out.println("FXType"+fxType);
               System.out.println("FXMime"+fxMime);
               System.out.println("newTune"+pendingTune);
               
                player.start();
          
            } 
            catch (Throwable e)
            {
                // Any failure, including the null player left by a failed createPlayer, releases
                // whatever player exists and drops the effect.
                e.printStackTrace();
                stopPlayer();
            }
        } 
        else //Should fire in next game loop
        {
             // The run loop picks this up on its next pass and plays whatever pendingTune holds
             // then, so a later call before that replaces the effect.
             fxPending = true;
             System.out.println("psFX: " +newTune );
        }
    }

    // stops the current player
    public final void stopPlayer()
    {
        // if there is actually a player
        if (player != null)
        {
            // end the player
            try
            {
                // The listener is removed before stop so the STOPPED event that stop raises does
                // not reach playerUpdate, which would reload the tune.
                player.removePlayerListener(this);
                player.stop();
                player.deallocate();
                player.close();
                // Errors from any step are ignored and player is set to null regardless, so a
                // fresh player can be created afterwards.
                Thread.sleep(50);
            }
            catch (Exception ex)
            {
            }

            // no more music
            player = null;
        }
    }

    // plays a MIDI tune from the midiFiles array
    private void queueTune(int newTune)
    {
        // dont' do anything if there's no MIDI support
        if (!midiEnabled)
        {
            return;
        }

        // Clearing pendingTune cancels an effect still deferred for the run loop, since run
        // requires pendingTune != -1.
        pendingTune = -1;

        // starts playing this music
        tuneIndex = newTune + effectNames.length;
        // Example: newTune 2 gives tuneIndex 7 + 2 = 9, which createPlayer maps back to
        // midiFiles[9 - 7], "2.mid".
        playing = true;
        // paused false tells the run loop the tune has not been started yet, so it calls playMidi
        // on its next pass.
        paused = false;
        if (ready == true)
        {
            playMidi();
        }
    }

    private void playMidi()
    {
        // Only one Player is kept, so the current one is released before a new one is built.
        stopPlayer();

        // load the tune
        createPlayer(tuneIndex, "mid", "midi");

        // play and loop if it's a tune
        try
        {
            // Only music indices (7 and up) get the listener, so effects end without being
            // restarted.
            if (tuneIndex >= effectNames.length)
            {
                player.addPlayerListener(this);
            }
            player.start();
        } 
        catch (Exception ex)
        {
        }
    }

    // stops the music currently being played
    public final void stopMusic()
    {
        // With playing false and paused true, the next loop pass calls stopPlayer and resets
        // paused to false.
        playing = false;
        paused = true;
        if (ready == true)
        {
            stopPlayer();
        }
    }

     // plays a tune from the  collection
    public final void playTune(int newTune)
    {
        queueTune(newTune);
    }

    // sets sound and music enabled
    public static void setEnabled(boolean musicEnable, boolean soundEnable)
    {
        // Overwrites the flags the constructor derived from device support, without checking the
        // supported flags.
        midiEnabled = musicEnable;
        soundEnabled = soundEnable;
    }

    //Return true if the player was created and realized.
    private boolean createPlayer(int newTune, String type, String mime)
    {
        InputStream inputStream = null;

        //Try to get the sound data from the cache first.
        if (newTune >= 0 && cache.size() > 0 && cache.elementAt(newTune) != null)
        {
            inputStream = new ByteArrayInputStream((byte[]) cache.elementAt(newTune));
        }

        //Nothing in the cache, load it from the resources
        if ( inputStream == null )
        {
            //It is one of the sound effects
            if ( newTune < effectNames.length )
            {
                // Effects take their extension from type, e.g. basePath + "flag.wav" for index 2
                // with type "wav".
                inputStream = getClass().getResourceAsStream(basePath + effectNames[newTune] + "." + type);
            }
            else // one of the midiFiles
            {
                // Music resources are named directly by midiFiles, so type is not used here.
                inputStream = getClass().getResourceAsStream(basePath + midiFiles[newTune - effectNames.length]);
            }
        }

        // attempt to create a player for this song
        try
        {
            player = Manager.createPlayer(inputStream, "audio/" + mime );
            // Each player plays once; repeating a tune relies on playerUpdate reloading it.
            player.setLoopCount(1);
        } catch (Exception exception)
        {
            try
            {
                if (inputStream != null)
                {
                    inputStream.close();
                }
            }
            catch (Exception closeException)
            {
            }
            stopPlayer();
            // On failure player is null; every caller wraps its start call in a try, so the
            // failure ends there.
            return false;
        }

        // attempt to allocate resources for the tune
        try
        {
            player.realize();
        } catch (Exception ex)
        {
            stopPlayer();
            return false;
        }

        return true;
    }

    // runs the sound player thread
    public final void run()
    {
        // Each pass has its own try, so only an exception from the sleep ends the thread.
        try
        {
            int sleepTime = 0;

            // this is the main music loop
            while (true)
            {
                long startTime;

                // get the current time
                startTime = System.currentTimeMillis();

                try
                {
                // if the music is meant to be playing now
                if (playing == true)
                {
                    // and it hasn't been started yet
                    if (paused == false)
                    {
                        // play the tune again
                        playMidi();

                        // set music as having been started, so we don't reload
                        paused = true;
                    }
                } else
                {
                    // if the music still has to be stopped
                    if (paused == true)
                    {
                        // remove any playing music
                        stopPlayer();

                        // it is no longer paused
                        paused = false;
                    }
                }

                //Handle a pending sound effect, it wasn't handled on
                //calling because the player wasn't ready.
                if ( (fxPending == true) &&( pendingTune != -1))
                {
                     // Cleared before playing, so a deferred effect is tried at most once even if
                     // playing it fails.
                     fxPending = false;
                     stopPlayer();
                     System.out.println("runFXType"+fxType);
                     System.out.println("run FXMime"+fxMime);
                     
                     //Effect 6 uses the chosen format, all others are played as wav
                     if ( pendingTune != 6 )
                     {
                        createPlayer(pendingTune, "wav", "x-wav");    
                     }
                     else
                     {                            
                        createPlayer(pendingTune, fxType, fxMime);
                     }                        
                    
                    try 
                    {                        
                       
                        player.start();
                    }
                    catch (Exception ex)
                    {
                        stopPlayer();
                    }
                }

                }
                catch (Exception passException)
                {
                }

                // sleep so that the loop runs at most once every 50 ms
                long frameTime = System.currentTimeMillis() - startTime;
                // Example: a pass that took 12 ms sleeps 38 ms, keeping one pass per 50 ms.
                if ((System.currentTimeMillis() - startTime) < 50)
                {
                    Thread.sleep(50 - frameTime);
                }
                
            }
        } catch (Exception ed)
        {
        }
    }

    /**
     * Loops the music: only while playing is true and tuneIndex names a tune (7 or above) does an
     * end or stop event have the run loop reload it through playMidi, which recreates the player
     * and re-adds this listener.
     */
    public final void playerUpdate(Player eventPlayer, String event, Object eventData)
    {
        if (playing == true && tuneIndex >= effectNames.length)
        {
            if (event.equals(PlayerListener.END_OF_MEDIA) || event.equals(PlayerListener.STOPPED))
            {
                // The run loop reloads the tune on its next pass, so only its thread replaces
                // the player.
                paused = false;
            }
        }
    }
}
