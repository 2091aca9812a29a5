/*
 * Stand-in for the ContextHolder helper of another MIDP emulator, which no package registry serves.
 * Only the member the game calls is here: it finds a resource on the class path the game was
 * loaded from (callers pass String.class, whose loader does not see the game's resources).
 */
package javax.microedition.util;

import java.io.InputStream;

public final class ContextHolder {

	private ContextHolder() {
	}

	/** The resource named by an absolute path, or null when it is missing or the name is empty. */
	public static InputStream getResourceAsStream(Class c, String name) {
		if (name == null || name.length() == 0) {
			return null;
		}
		return ContextHolder.class.getResourceAsStream(name);
	}
}
