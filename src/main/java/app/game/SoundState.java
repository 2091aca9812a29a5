package app.game;

/**
 * Global flight switches: whether the hero may fly, and whether it flies now. Both start off.
 */
public final class SoundState {

	public static boolean flyEnabled = false;
	
    private static boolean flying;
    
    public static void setFlying(boolean enabled) {
    	flying = enabled;
    }

	public static boolean isFlyEnabled() {
		return flyEnabled;
	}

	public static boolean isFlying() {
		return flying;
	}

}
