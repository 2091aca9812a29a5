/*
 * Parses KEY=VALUE lines into a table of trimmed strings, read from a byte array or from a named
 * resource, and answers typed lookups with defaults the caller supplies. Loading bytes clears
 * every earlier entry. Loading a missing resource answers false and leaves the table as it was.
 */
package RenroNex;

import java.util.Hashtable;
import java.util.Vector;

//配置读取类：每行一个 KEY=VALUE
public final class ConfigReader {

	private Hashtable values = new Hashtable();

	public ConfigReader() {
	}

	/**
	 * Reads data when it holds something, otherwise the resource at path; with neither, every
	 * getter answers its default.
	 */
	public ConfigReader(String path, byte[] data) {
		if (data == null || data.length == 0) {
			load(path);
		} else {
			load(data);
		}
	}

	public boolean load(String path) {
		byte[] data = GameUtils.readResource(path);
		return data != null && load(data);
	}

	public boolean load(byte[] data) {
		values.clear();
		Vector lines = GameUtils.readLines(data);
		for (int i = 0; i < lines.size(); i++) {
			String line = (String) lines.elementAt(i);
			int eq = line.indexOf('=');
			// eq > 0 drops lines that have no '=' or that start with it. A later duplicate key
			// overwrites the earlier one, and the line ' hp = 5 ' stores hp → 5.
			if (eq > 0) {
				values.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
			}
		}
		return true;
	}

	public int getInt(String key, int def) {
		try {
			// If the key is missing or its value is not a number, parseInt throws and the catch
			// answers def.
			return Integer.parseInt((String) values.get(key));
		} catch (Exception e) {
			return def;
		}
	}

	public String getString(String key, String def) {
		String value = (String) values.get(key);
		return value == null ? def : value;
	}
}
