/*
 * Keeps up to twelve preloaded audio players in slots. load returns a slot index that callers
 * later pass to play and stop. All slot state is static, so the singleton instance carries only
 * the enabled flag. getInstance must run before load, because its constructor allocates the
 * arrays. At most one slot is tracked as playing: starting a sound first stops the one recorded in
 * playingIndex. release closes every loaded player and resets the slot counter, so loading starts
 * again at slot 0.
 */
package app.game;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundManager {
    private static SoundManager instance = null;

    private static Player[] players;
    /**
     * Per-slot kind. 2 marks a slot holding a realized Player and 0 an empty or closed one. For
     * any value other than 2, play and stop do nothing with the player.
     */
    private static int[] playerTypes;
    /**
     * Slot last started, or -1 when nothing is tracked as playing.
     */
    private static int playingIndex = -1;
    /**
     * Index of the last slot handed out. -1 means none yet, so the next load fills slot 0.
     */
    private static int count;
    private boolean enabled = true;
    /**
     * Level handed to the player's VolumeControl each time a sound starts; 100 is the top of that
     * control's 0-100 range.
     */
    public static int volume = 100;

    private SoundManager() {
        players = new Player[12];
        playerTypes = new int[12];
        count = -1;
    }

    public static SoundManager getInstance() {
        if (instance == null) {
            instance = new SoundManager();
        }
        return instance;
    }

    public final void play(int index) {
        playInternal(index, false);
    }

    /**
     * With canPreempt set, a sound starts only if no higher-numbered slot is still playing, so
     * higher slots win. play passes false and so always interrupts the current sound.
     */
    private void playInternal(int index, boolean canPreempt) {
        if (index >= 12 || index == -1) {
            return;
        }

        if (!this.enabled) {
            return;
        }

        if (canPreempt) {
            updatePlaying();
            if (playingIndex > index) {
                return; 
            }
        }

        // Stopping the recorded slot first keeps at most one player running. stop returns at once
        // when playingIndex is -1.
        stop(playingIndex);

        switch (playerTypes[index]) {
            case 2:
                VolumeControl volumeCtrl;
                if ((volumeCtrl = (VolumeControl) players[index].getControl("VolumeControl")) != null) {
                    volumeCtrl.setLevel(volume);
                }
                boolean played = false;
                int attempts = 0;
                // Up to five start attempts. If all of them fail, playingIndex stays -1 from the
                // stop above.
                while (!played && attempts < 5) {
                    try {
                        players[index].start();
                        playingIndex = index;
                        played = true;
                    } catch (MediaException ex) {
                        ex.printStackTrace();
                        ++attempts;
                    }
                }
                break;

            default:
                break;
        }
    }

    public static void stop(int index) {
        if (index >= 12 || index == -1) {
            return;
        }

        if (index < 0 || index > playerTypes.length) {
            return;
        }

        switch (playerTypes[index]) {
            case 2:
                boolean stopped = false;
                while (!stopped) {
                    try {
                        players[index].stop();
                        stopped = true;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                break;

            default:
                break;
        }

        // Cleared whichever slot was stopped, even one that was not the playing slot.
        playingIndex = -1;
    }

    public static int load(String path) {
        byte[] audioData;
        ByteArrayInputStream stream;
        Player player = null;

        // The slot counter is advanced even when loading fails, so a failed load uses up one of
        // the 12 slots. Once all 12 are used, nothing more is loaded.
        if (count == 11) {
            return -1;
        }
        ++count;

        if (path == null) {
            return -1;
        }

        // The extension is taken from the last dot and lowercased, so "Hit.WAV" gives ".wav". A
        // path with no dot makes substring(-1) throw.
        String extension = path.substring(path.lastIndexOf('.')).toLowerCase();

        if (extension.equals(".wav") || extension.equals(".amr") || extension.equals(".mid")) {
            audioData = ResourceLoader.getInstance().getBytes(path);
            if (audioData == null) {
                return -1;
            }

            try {
                stream = new ByteArrayInputStream(audioData);
                // ".mid" maps to audio/midi. The others map to "audio/" plus the bare extension,
                // so ".amr" gives audio/amr.
                String mediaType = extension.equals(".mid") ? "audio/midi"
                        : "audio/" + extension.substring(1);
                player = Manager.createPlayer(stream, mediaType);
                // Realizing at load time does the setup here, so play only has to call start.
                player.realize();
                players[count] = player;
                playerTypes[count] = 2;
                return count;
            } catch (Exception ex) {
                ex.printStackTrace();
                if (player != null) {
                    player.close();
                }
                return -1;
            }
        }

        return -1;
    }

    /**
     * Polls the tracked player's state, clears playingIndex when that player is no longer started,
     * and returns the result.
     */
    private static int updatePlaying() {
        if (playingIndex != -1) {
            switch (playerTypes[playingIndex]) {
                case 2:
                    // Any state but STARTED means playback has ended.
                    if (players[playingIndex].getState() != Player.STARTED) {
                        playingIndex = -1;
                    }
                    break;

                default:
                    break;
            }
        }
        return playingIndex;
    }

    public final void stopAll() {
        int i = 0;
        // Visits only the slots loaded so far, 0 through count.
        while (i <= count) {
            stop(i);
            ++i;
        }
    }

    private static void closePlayer(int index) {
        switch (playerTypes[index]) {
            case 2:
                if (players[index] != null) {
                    players[index].close();
                }
                break;

            default:
                break;
        }
        // A closed slot holds no sound any more, so play and stop pass it by.
        playerTypes[index] = 0;
    }

    public final void release() {
        int i = 0;
        while (i <= count) {
            closePlayer(i);
            ++i;
        }
        // Back to -1 so the next load reuses slot 0. The arrays keep their closed Player
        // references until a load overwrites them.
        count = -1;
    }
}
