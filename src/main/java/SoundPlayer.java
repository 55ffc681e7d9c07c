import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The class to play all sounds.
 * Player objects are saved in an array. A sound that is already playing
 * is not started again.
 */
public final class SoundPlayer {
    /**
     * Sign to control if sounds are played or not.
     */
    public boolean enabled = true;
    
    // The Player objects array
    private Player[] players;
    // Current playing Player index
    public byte current = 0;
    // Player objects get real count 
    public byte count = 0;
    // path of the sound file
    private String[] paths;
    // sound type of each sound file
    private byte[] types;
    // loop time of each sound file
    public byte[] loopCounts;
    
    /**
     * Initialize the players buffer.
     * @param size
     */
    public final void allocate(int size) {
        // Must be called before addSound. count is not reset here.
        this.players = new Player[size];
        this.paths = new String[size];
        this.types = new byte[size];
        this.loopCounts = new byte[size];
    }
    
    /**
     * Add one sound into the player list. Finally <code>count</code>
     * indicates the size of the player list.
     * @param path path in jar file
     * @param type sound define
     * @param loopCount loop time define
     */
    public final void addSound(String path, int type, int loopCount) {
        // Types 6, 7 and 8 all use the .mmf extension.
        if (type == 0) {
            path = path + ".mid";
        } else if (type == 1) {
            path = path + ".0mid";
        } else if (type == 2) {
            path = path + ".spmid";
        } else if (type == 3) {
            path = path + ".wav";
        } else if (type == 10) {
            path = path + ".mp3";
        } else if (type == 4) {
            path = path + ".amr";
        } else if (type == 5) {
            path = path + ".ott";
        } else if (type == 6) {
            path = path + ".mmf";
        } else if (type == 7) {
            path = path + ".mmf";
        } else if (type == 8) {
            path = path + ".mmf";
        } else if (type == 9) {
            path = path + ".spf";
        }

        this.paths[count] = path;
        this.types[count] = (byte)type;
        this.loopCounts[count] = (byte)loopCount;
        // loadPlayer reads paths and types at count, so both must be stored first. Failed sounds
        // keep a null slot so indices follow the order of the addSound calls.
        this.players[count] = loadPlayer(count);
        this.count++;
    }
    
    /**
     * Load Player object from the path define, 
     * and set loop count etc.
     * The Player will be prefetched at the end of this method.
     * @param index index of the sounds list
     * @return the prepared player, or null if it could not be created
     */
    private Player loadPlayer(byte index) {
        InputStream is = this.getClass().getResourceAsStream(paths[index]);
        byte type = types[index];
        Player player = null;
        // A missing resource leaves the slot null.
        if (is != null) {
            try {
                // Only types 0 to 4 and 10 get a player; types 5 to 9 stay silent.
                if (type == 0) {
                    player = Manager.createPlayer(is, "audio/midi");
                } else if (type == 3) {
                    player = Manager.createPlayer(is, "audio/x-wav");
                } else if (type == 1) {
                    player = Manager.createPlayer(is, "audio/midi");
                } else if (type == 2) {
                    player = Manager.createPlayer(is, "audio/sp-midi");
                } else if (type == 10) {
                    player = Manager.createPlayer(is, "audio/mp3");
                } else if (type == 4) {
                    player = Manager.createPlayer(is, "audio/amr");
                }

                if (player != null) {
                    player.realize();
                    // Only -1, which loops indefinitely in MMAPI, is applied; other counts keep
                    // the default single play.
                    if (loopCounts[index] == -1) {
                        player.setLoopCount(loopCounts[index]);
                    }
                    // Prefetching here shortens the delay when play later calls start.
                    player.prefetch();
                }
            } catch (Exception e) {
                System.out.println("wrong sound:" + paths[index]);
                e.printStackTrace();
                // Any failure during setup leaves the slot null.
                player = null;
            }
            try {
                // The stream is closed whether or not the player was created.
                is.close();
            } catch (Exception e) {
            }
        }
        return player;
    }

    /**
     * Play the sound, start the player object and store its sound index.
     * @param index the index in player array
     */
    public final void play(int index) {
        if ( !enabled || players == null) {
            return;
        }

        // A sound that is already playing keeps running and is not restarted.
        if (players[index] != null &&
            players[index].getState() == Player.STARTED) {
            return;
        }

        if (index >= 0 && index < players.length && players[index] != null) {
            try {
                // Only the last started sound is recorded, and stop acts on that one alone.
                current = (byte)index;
                players[index].start();
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    // Pauses briefly after a failed start.
                    Thread.sleep(100);
                } catch (Exception ex) {
                }
            }
        }
    }    

    /**
     * Stop the current playing Player, which index is <code>current</code>.
     */
    public final void stop() {
        // When disabled, stop does nothing, like play.
        if ( !enabled) {
            return;
        }

        if (players == null) {
            return;
        }
        if (current < 0) {
            return;
        }
        if (players[current] != null) {
            try {
                players[current].stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
}
