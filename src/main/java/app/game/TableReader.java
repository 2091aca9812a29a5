/*
 * Reads string cells from DataTable files. lookup keeps one table open between calls, with its
 * path, and reopens only when a different path is asked for. close drops that cached table.
 * readColumn opens and closes its own table, so it leaves the cache untouched.
 */
package app.game;

import RenroNex.DataTable;

public final class TableReader {

	private static DataTable table;

	private static String tablePath;

	public static String lookup(String path, String key, int index) {
		String value = null;
		
		// A null key skips all table access and returns null. So does a missing table or row.
		if (key != null) {
			String[] row = null;
			try {
				if (table != null) {
					if (!tablePath.equals(path)) {
						table.close();
						// Forgotten at once, so a failed open never leaves the closed table cached.
						table = null;
						table = DataTable.open(path);
						tablePath = path;
					}
				} else {
					table = DataTable.open(path);
					tablePath = path;
				}
				if (table != null) {
					row = table.findRow(key);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (row != null) {
				value = row[index];
			}
		}
		return value;
	}

	public static void close() {
		if (table != null) {
			table.close();
			table = null;
		}
	}


	public static String[] readColumn(String tableFile, int columnIndex) {
		String[] result = null;
		try {
			DataTable table = DataTable.open(tableFile);

			if (table != null) {
				int height = table.getRowCount();

				result = new String[height];

				for (int i = 0; i < height; i++) {
					String[] row = table.getRow(i);
					// Rows too short for the column leave their entry null.
					if (columnIndex < row.length) {
						result[i] = row[columnIndex];
					}
				}

				table.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

}
