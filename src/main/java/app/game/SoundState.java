package app.game;

/**
 * Global audio switches; sound effects start off.
 */
public final class SoundState {

	public static boolean sfxEnabled = false;
	
    private static boolean musicEnabled;
    
    public static void setMusicEnabled(boolean enabled) {
    	musicEnabled = enabled;
    }

	public static boolean isSfxEnabled() {
		return sfxEnabled;
	}

	public static boolean isMusicEnabled() {
		return musicEnabled;
	}

}
