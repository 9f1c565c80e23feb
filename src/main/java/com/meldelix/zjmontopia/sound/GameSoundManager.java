/*
 * Maps names to raw resource ids through register, then creates a fresh MediaPlayer for each play
 * from the application context that init stores. Effect players stay in mEffects until they
 * complete or are stopped. Music uses the single mMusic player, and a sequence chains players
 * through completion listeners. pause records the players it paused so that resume restarts only
 * those. free is the one place that releases a player and removes it from every list. init must
 * run before any sound plays, because create returns null while there is no context.
 */
package com.meldelix.zjmontopia.sound;

import android.content.Context;
import android.media.MediaPlayer;

import com.meldelix.sdk.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Plays the game's sounds by the names they were registered under: effects play once side by
 * side, while music (a loop or a sequence) plays one at a time.
 */
public class GameSoundManager {
	private static final String TAG = GameSoundManager.class.getSimpleName();
	private static final GameSoundManager sInstance = new GameSoundManager();

	/**
	 * Name to resource id; registering the same name again replaces its id.
	 */
	private final HashMap<String, Integer> mSounds = new HashMap<String, Integer>();
	/**
	 * Effects still playing; each one removes itself when its completion listener calls free.
	 */
	private final ArrayList<MediaPlayer> mEffects = new ArrayList<MediaPlayer>();
	// The players that pause() paused, for resume() to start again.
	private final ArrayList<MediaPlayer> mPaused = new ArrayList<MediaPlayer>();
	private Context mContext;
	private MediaPlayer mMusic;
	private boolean mEnabled = true;

	public static GameSoundManager getInstance() {
		return sInstance;
	}

	public void init(Context context) {
		// The application context is kept rather than the caller's, so this process-wide singleton
		// holds no activity.
		mContext = context.getApplicationContext();
	}

	public void register(String name, int resId) {
		mSounds.put(name, resId);
	}

	public void setEnabled(boolean enabled) {
		// Disabling stops everything at once, while enabling again starts nothing until the next
		// play, loop or sequence call.
		mEnabled = enabled;
		if (!enabled) {
			stop();
		}
	}

	public boolean isEnabled() {
		return mEnabled;
	}

	public void play(String name) {
		if (!mEnabled) {
			return;
		}
		MediaPlayer player = create(name);
		if (player == null) {
			return;
		}
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				free(mp);
			}
		});
		mEffects.add(player);
		player.start();
	}

	/**
	 * Loops the named sound in place of the music playing.
	 */
	public void loop(String name) {
		ArrayList<String> names = new ArrayList<String>();
		names.add(name);
		playMusic(names);
	}

	/**
	 * Plays the names of a JSON array one after another in place of the music playing; the last
	 * one loops.
	 */
	public void sequence(String json) {
		ArrayList<String> names = new ArrayList<String>();
		try {
			JSONArray array = new JSONArray(json);
			for (int i = 0; i < array.length(); i++) {
				names.add(array.getString(i));
			}
		} catch (JSONException e) {
			Log.w(TAG, "sequence is not a JSON array: " + json, e);
			return;
		}
		playMusic(names);
	}

	public void pause() {
		// Music joins a copy of the effects so one loop pauses everything. Players that are not
		// playing are skipped, so a second pause adds nothing to mPaused twice.
		ArrayList<MediaPlayer> players = new ArrayList<MediaPlayer>(mEffects);
		if (mMusic != null) {
			players.add(mMusic);
		}
		for (MediaPlayer player : players) {
			if (player.isPlaying()) {
				player.pause();
				mPaused.add(player);
			}
		}
	}

	public void resume() {
		for (MediaPlayer player : mPaused) {
			player.start();
		}
		mPaused.clear();
	}

	public void stop() {
		// Iterates over a copy because free removes each player from mEffects during the loop.
		for (MediaPlayer player : new ArrayList<MediaPlayer>(mEffects)) {
			player.stop();
			free(player);
		}
		if (mMusic != null) {
			mMusic.stop();
			free(mMusic);
		}
	}

	/**
	 * Stops and frees all players; nothing plays again until init.
	 */
	public void release() {
		stop();
		mContext = null;
	}

	private void playMusic(ArrayList<String> names) {
		if (!mEnabled) {
			return;
		}
		// Unknown names are left out; with none left the music playing goes on.
		ArrayList<String> known = new ArrayList<String>();
		for (String name : names) {
			if (mSounds.containsKey(name)) {
				known.add(name);
			}
		}
		if (known.isEmpty()) {
			return;
		}
		if (mMusic != null) {
			mMusic.stop();
			free(mMusic);
		}
		startMusic(known, 0);
	}

	private void startMusic(final ArrayList<String> names, final int index) {
		MediaPlayer player = create(names.get(index));
		if (player == null) {
			return;
		}
		// The last name loops instead of getting a completion listener. With ["intro","main"],
		// intro plays once and is freed, and then main repeats without end.
		if (index == names.size() - 1) {
			player.setLooping(true);
		} else {
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer mp) {
					free(mp);
					// The index advances only from this callback. free has already cleared mMusic,
					// so if the next name cannot be created, the chain ends with no music.
					startMusic(names, index + 1);
				}
			});
		}
		mMusic = player;
		player.start();
	}

	private MediaPlayer create(String name) {
		Integer resId = mSounds.get(name);
		if (resId == null || mContext == null) {
			return null;
		}
		// null when the resource cannot be played
		return MediaPlayer.create(mContext, resId);
	}

	private void free(MediaPlayer player) {
		// Removing the player from both lists and clearing mMusic before release keeps pause,
		// resume and stop from touching a released player.
		mEffects.remove(player);
		mPaused.remove(player);
		if (player == mMusic) {
			mMusic = null;
		}
		player.release();
	}
}
