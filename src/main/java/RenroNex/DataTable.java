package RenroNex;

import java.util.Vector;

//数据表类：.db 文件为 UTF-8 文本，一行一条记录，列以 Tab 分隔，第 0 列为编号，第 1 列为名称
public final class DataTable {

	private Vector rows = new Vector();

	/** The table at path, or null when it is missing. */
	public static DataTable open(String path) {
		byte[] data = GameUtils.readResource(path);
		if (data == null) {
			return null;
		}
		DataTable table = new DataTable();
		Vector lines = GameUtils.readLines(data);
		for (int i = 0; i < lines.size(); i++) {
			String line = (String) lines.elementAt(i);
			Vector cells = new Vector();
			int start = 0;
			int tab;
			// Consecutive tabs give empty cells, so column positions are kept. A line without tabs
			// becomes a single cell.
			while ((tab = line.indexOf('\t', start)) >= 0) {
				cells.addElement(line.substring(start, tab).trim());
				start = tab + 1;
			}
			cells.addElement(line.substring(start).trim());
			String[] row = new String[cells.size()];
			cells.copyInto(row);
			table.rows.addElement(row);
		}
		return table;
	}

	/** The first row whose id (column 0) or name (column 1) is key, or null. */
	public String[] findRow(String key) {
		for (int i = 0; i < rows.size(); i++) {
			String[] row = (String[]) rows.elementAt(i);
			// Rows are scanned in order, so the first match wins. A one-cell row can match only by
			// id.
			if (row[0].equals(key) || row.length > 1 && row[1].equals(key)) {
				return row;
			}
		}
		return null;
	}

	public String[] getRow(int index) {
		return (String[]) rows.elementAt(index);
	}

	public int getRowCount() {
		return rows.size();
	}

	public void close() {
		// Afterwards the table reports zero rows.
		rows.removeAllElements();
	}
}
