/*
 * Loads and plays MIDI audio in five fixed player slots (0–4), swapping between an in-race set and
 * a menu set. reloadTracks stops the current track and closes every slot. It then requests garbage
 * collection, then creates, realizes and prefetches the new set, recording which set was asked for
 * in GameState flags. playTrack and playTrackAt stop whatever slot playingIndex names before
 * starting another, and do nothing while music is disabled. playTrackAt also lowers the volume
 * with grid distance from the kart. Vibration goes through the shared Display.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MusicPlayer {
	/**
	 * -1 means no slot is playing; stopTrack only resets it after a stop call succeeds.
	 */
	private static int playingIndex = -1;
	/**
	 * Read only by reloadTracks(false) to decide what fills slot 2 of the menu set.
	 */
	public static boolean alternateIntro;
	/**
	 * If this is still null, vibrate's call throws and the catch swallows it, so nothing vibrates.
	 */
	public static Display display;
	private static Player[] players;
	
	static {
		// Five slots, so every slot or track index passed in must be 0–4.
		players = new Player[5];
	}
	
	/**
	 * An empty slot (closed or never loaded) makes this throw a NullPointerException rather than
	 * return false.
	 */
	public static boolean isInState(int slot, int state)
	{
		return state == players[slot].getState();
	}
	
	/**
	 * Nulling the slot lets reloadTracks skip it later; playingIndex is left as it was.
	 */
	public static void closePlayer(int slot)
	{
	 	players[slot].close();
	 	players[slot] = null;
	}
	
	/**
	 * Replaces the slot without closing its previous player; on an I/O or media error the trace is
	 * printed and the slot keeps whatever was assigned before the failure.
	 */
	public static final void loadPlayer(int slot, String path)
	{
		try
		{
			DataInputStream input = new DataInputStream(GameView.instance.getClass().getResourceAsStream(path));
			players[slot] = Manager.createPlayer(input, "audio/midi");
			players[slot].realize();
			players[slot].prefetch();
			input.close();
		}
		catch (IOException | MediaException e)
		{
		 	e.printStackTrace();
			return;
		}
	}
	
	/**
	 * true loads the in-race set and false the menu set. The flags are set before loading, so they
	 * name the requested set even if loading fails partway.
	 */
	public static final void reloadTracks(boolean preGame) {
		if (preGame) {
			GameState.gameMusic = true;
			GameState.menuMusic = false;
		} else {
			GameState.gameMusic = false;
			GameState.menuMusic = true;
		}
		try {
			// The playing slot is stopped before every slot is closed.
			if (playingIndex != -1) {
				stopTrack();
			}
			// One catch covers the whole loop, so an exception on one slot leaves the later slots
			// unclosed.
			for (int i = 0; i < 5; ++i) {
				if (players[i] != null) {
					players[i].close();
					players[i] = null;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Requests collection after the old players are released and before the new ones are
		// allocated.
		System.gc();
		try {
			// Each slot follows the same order: create from the stream, realize, prefetch, then
			// close the stream. Any exception jumps to the catch, leaving the remaining slots
			// null.
			if (preGame) {
				DataInputStream inputStream =
					new DataInputStream(GameView.instance.getClass().getResourceAsStream("/MushGun.mid"));
				players[0] = Manager.createPlayer(inputStream, "audio/midi");
				players[0].realize();
				players[0].prefetch();
				inputStream.close();
				inputStream =
					new DataInputStream(GameView.instance.getClass().getResourceAsStream("/GunFire.mid"));
				players[1] = Manager.createPlayer(inputStream, "audio/midi");
				players[1].realize();
				players[1].prefetch();
				inputStream.close();
				inputStream =
					new DataInputStream(GameView.instance.getClass().getResourceAsStream("/rockStart1.mid"));
				players[2] = Manager.createPlayer(inputStream, "audio/midi");
				players[2].realize();
				players[2].prefetch();
				inputStream.close();
				inputStream =
					new DataInputStream(GameView.instance.getClass().getResourceAsStream("/Explosion.mid"));
				players[3] = Manager.createPlayer(inputStream, "audio/midi");
				players[3].realize();
				players[3].prefetch();
				inputStream.close();
				inputStream =
					new DataInputStream(GameView.instance.getClass().getResourceAsStream("/carCollision.mid"));
				players[4] = Manager.createPlayer(inputStream, "audio/midi");
				players[4].realize();
				players[4].prefetch();
				inputStream.close();
			} else {
				DataInputStream inputStream =
					new DataInputStream(GameView.instance.getClass().getResourceAsStream("/Win.mid"));
				players[0] = Manager.createPlayer(inputStream, "audio/midi");
				players[0].realize();
				players[0].prefetch();
				// Only the menu set gets an explicit volume here; in-race players keep their
				// default until playTrackAt sets one per call.
				VolumeControl volumeControl =
					(VolumeControl) players[0].getControl("VolumeControl");
				volumeControl.setLevel(100);
				inputStream.close();
				inputStream =
					new DataInputStream(GameView.instance.getClass().getResourceAsStream("/Lost.mid"));
				players[1] = Manager.createPlayer(inputStream, "audio/midi");
				players[1].realize();
				players[1].prefetch();
				volumeControl =
					(VolumeControl) players[1].getControl("VolumeControl");
				volumeControl.setLevel(100);
				inputStream.close();
				// With alternateIntro set, slot 2 holds the explosion sound at half volume (50)
				// instead of the intro at full volume.
				if (!alternateIntro) {
					inputStream =
						new DataInputStream(GameView.instance.getClass().getResourceAsStream("/Intro.mid"));
					players[2] = Manager.createPlayer(inputStream, "audio/midi");
					players[2].realize();
					players[2].prefetch();
					volumeControl =
						(VolumeControl) players[2].getControl("VolumeControl");
					volumeControl.setLevel(100);
				} else {
					inputStream =
						new DataInputStream(GameView.instance.getClass().getResourceAsStream("/Explosion.mid"));
					players[2] = Manager.createPlayer(inputStream, "audio/midi");
					players[2].realize();
					players[2].prefetch();
					volumeControl =
						(VolumeControl) players[2].getControl("VolumeControl");
					volumeControl.setLevel(50);
				}
				inputStream.close();
				inputStream =
					new DataInputStream(GameView.instance.getClass().getResourceAsStream("/choosing.mid"));
				players[3] = Manager.createPlayer(inputStream, "audio/midi");
				players[3].realize();
				players[3].prefetch();
				volumeControl =
					(VolumeControl) players[3].getControl("VolumeControl");
				volumeControl.setLevel(100);
				inputStream.close();
				inputStream =
					new DataInputStream(GameView.instance.getClass().getResourceAsStream("/switch.mid"));
				players[4] = Manager.createPlayer(inputStream, "audio/midi");
				players[4].realize();
				players[4].prefetch();
				volumeControl =
					(VolumeControl) players[4].getControl("VolumeControl");
				volumeControl.setLevel(100);
				inputStream.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// All earlier players were closed above, so no slot can still be playing.
		playingIndex = -1;
	}
	
	/**
	 * The reload happens only when music is being switched on; stopTrack runs in both directions,
	 * so switching off silences the current track.
	 */
	public static final void toggleMusic() {
		GameState.musicEnabled = !GameState.musicEnabled;
		if (GameState.musicEnabled) {
			// When enabling, loads the set that matches racePaused, but only if it is not already
			// loaded.
			if (ScreenDrawer.racePaused) {
				if (!GameState.gameMusic) {
		            reloadTracks(true);
				}
			} else if (!GameState.menuMusic) {
				reloadTracks(false);
			}
		}
		stopTrack();
	}
	
	public static final void toggleSound() {
		GameState.soundEnabled = !GameState.soundEnabled;
	}
	
	/**
	 * Negative indices are ignored. An exception from start is swallowed, but playingIndex is
	 * still set to trackIndex.
	 */
	public static final void playTrack(int trackIndex) {
		if (trackIndex < 0) return;
		if (GameState.musicEnabled) {
			stopTrack();
			try {
				players[trackIndex].start();
			} catch (Exception e) {}
			playingIndex = trackIndex;
		}
	}
	
	public static final void playTrackAt(int trackIndex, int cellX, int cellY) {
		if (GameState.musicEnabled && ScreenDrawer.inRace) {
			// Manhattan cell distance times 10: a cell 2 columns and 1 row away gives 20 + 10 =
			// 30, so it plays at volume 70. Anything 5 or more cells away stays silent, and the
			// kart's own cell plays at 100.
			int dist = Math.abs((cellX - Kart.lastCell[0]) * 10)
				+ Math.abs((cellY - Kart.lastCell[1]) * 10);
			if (dist < 50) {
				if (trackIndex < 0) return;
				if (GameState.musicEnabled) {
					stopTrack();
					try {
						VolumeControl volumeControl =
							(VolumeControl) players[trackIndex].getControl("VolumeControl");
						volumeControl.setLevel(100 - dist);
						players[trackIndex].start();
					} catch (Exception e) {}
					playingIndex = trackIndex;
				}
			}
		}
	}
	
	/**
	 * With playingIndex at -1 the array access throws and is caught, so calling this while nothing
	 * plays changes nothing.
	 */
	public static final void stopTrack() {
		try {
			players[playingIndex].stop();
			playingIndex = -1;
		} catch (Exception e) {}
	}
	
	/**
	 * v is the duration handed to Display.vibrate; it applies only when sound is enabled and a
	 * race is running, and 0 is skipped.
	 */
	public static void vibrate(int v) {
		if (GameState.soundEnabled) {
			if (ScreenDrawer.inRace) {
				try {
					if (v != 0) {display.vibrate(v);}
				} catch (Exception e) {}
			}
		}
	}
}
