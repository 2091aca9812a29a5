/*
 * Plays one MIDI resource at a time through a single shared instance. play starts a background
 * thread whose run method builds, prefetches and starts the Player, then clears thread in finally.
 * A later play busy-waits on that field, so loaders never overlap. Volume 0 releases the player
 * but remembers the track name. A later nonzero setVolume passes that name back to play.
 */
package app.game;

import java.io.IOException;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MidiPlayer implements Runnable {

	private static MidiPlayer instance;

	// Shared by the game thread and the loader thread.
	private volatile Thread thread;

	private volatile Player player;

	private volatile VolumeControl volumeControl;

	private volatile String resource;

	private int loopCount;

	private volatile int volume = 0;

	private MidiPlayer() {
	}

	public static MidiPlayer getInstance() {
		if (instance == null) {
			instance = new MidiPlayer();
		}

		return instance;
	}

	/**
	 * Stops the player if it is running, deallocates it once it is prefetched, then closes it;
	 * errors are swallowed. The track name is cleared too, unlike stop.
	 */
	private void release() {
		try {
			if (player != null) {
				if (player.getState() == Player.STARTED) {
					player.stop();
				}
				if (player.getState() == Player.PREFETCHED) {
					player.deallocate();
				}
				player.close();
				player = null;
				volumeControl = null;
			}
		} catch (Exception e) {
		}

		resource = null;
	}

	public final void setVolume(int volume) {
		if (volume != 0) {
			boolean reset = (this.volume == 0);

			this.volume = volume;

			if (volumeControl != null) {
				volumeControl.setLevel(volume);
			} else if (reset && resource != null) {
				play(resource, loopCount);
			}
		} else {
			this.volume = 0;
			// The track name is saved across release, which clears it, so a later nonzero volume
			// can restart it.
			String track = resource;
			release();
			resource = track;
		}
	}

	/**
	 * Does nothing while volume is 0; a null or empty resource stops the music. The playing or
	 * loading track is not started again, but a remembered one with no player is.
	 */
	public final void play(String resource, int loopCount) {
		if (volume > 0) {
			if (resource == null) {
				release();
			} else if (resource.equals("")) {
				release();
			} else if (!resource.equals(this.resource) || player == null && thread == null) {
				if (player != null) {
					release();
				}
				// wait for a previous loader thread to finish
				while (thread != null) {
					try {
						Thread.sleep(100);
					} catch (Exception e) {
					}
				}
				this.resource = resource;
				this.loopCount = loopCount;
				// Volume is checked again after the wait, because setVolume(0) may have run while
				// the earlier loader was finishing.
				if (volume > 0) {
					thread = new Thread(this);
					thread.start();
				}
			}
		}
	}

	/**
	 * Keeps resource, so a later play of the same name builds a new player.
	 */
	public final void stop() {
		if (player != null) {
			try {
				if (player.getState() == Player.STARTED) {
					player.stop();
				}
				player.deallocate();
			    player.close();
			    player = null;
			    volumeControl = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public final void run() {
		try {
			player = Manager.createPlayer(ScriptGameCanvas.openRes(getClass(), resource), "audio/midi");
			if (player.getState() == Player.UNREALIZED) {
				player.realize();
			}
			if (player.getState() == Player.REALIZED) {
				player.prefetch();
			}
			// The control may be null. setVolume then cannot change the level of this player.
			volumeControl = (VolumeControl) ((Controllable) player).getControl("VolumeControl");
			if (volumeControl != null) {
				volumeControl.setLevel(volume);
			}
			player.setLoopCount(loopCount);
			player.start();
		} catch (MediaException me) {
		} catch (IOException ioe) {
		} finally {
			// Cleared even when loading fails, so a waiting play call is released.
			thread = null;
		}
	}

}
