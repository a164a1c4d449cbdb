package javax.microedition.util;

import java.io.InputStream;

/**
 * Stand-in for the Android MIDP host's class of this name: opens a resource of the game's own
 * class path. The class handed in is not used, as on that host.
 */
public final class ContextHolder {

	public static InputStream getResourceAsStream(Class c, String name) {
		return ContextHolder.class.getResourceAsStream(name);
	}
}
