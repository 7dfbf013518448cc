package com.ixrorex.utils.profiler;

import java.util.ArrayList;
import java.util.List;

/**
 * Renders headers and rows as a plain text table. Each column is as wide as its widest text, and
 * every text is padded to that width by its own alignment.
 */
public class TableGenerator {

	public enum Alignment {
		LEFT, RIGHT, CENTER
	}

	public static class ColumnData {

		private final String text;
		private final Alignment alignment;

		public ColumnData(String text, Alignment alignment) {
			this.text = text;
			this.alignment = alignment;
		}

		/**
		 * CENTER puts the odd space on the right.
		 */
		private String pad(int width) {
			int space = width - text.length();
			int left = alignment == Alignment.RIGHT ? space : alignment == Alignment.CENTER ? space / 2 : 0;
			return repeat(' ', left) + text + repeat(' ', space - left);
		}
	}

	public static class Header extends ColumnData {

		public Header(String text, Alignment alignment) {
			super(text, alignment);
		}
	}

	/**
	 * A +---+ border goes above the headers, under them and after the last row.
	 */
	public String generateTable(List<Header> headers, List<List<ColumnData>> rows) {
		List<List<? extends ColumnData>> lines = new ArrayList<>();
		lines.add(headers);
		lines.addAll(rows);

		int[] widths = new int[headers.size()];
		for (List<? extends ColumnData> line : lines) {
			for (int i = 0; i < widths.length; i++) {
				ColumnData cell = line.get(i);
				widths[i] = Math.max(widths[i], cell.text.length());
			}
		}

		StringBuilder border = new StringBuilder("+");
		for (int width : widths) {
			border.append(repeat('-', width + 2)).append('+');
		}

		List<String> result = new ArrayList<>();
		result.add(border.toString());
		for (List<? extends ColumnData> line : lines) {
			StringBuilder text = new StringBuilder("|");
			for (int i = 0; i < widths.length; i++) {
				ColumnData cell = line.get(i);
				text.append(' ').append(cell.pad(widths[i])).append(" |");
			}
			result.add(text.toString());
			if (line == headers) {
				result.add(border.toString());
			}
		}
		result.add(border.toString());
		return String.join(System.lineSeparator(), result);
	}

	private static String repeat(char c, int count) {
		return new String(new char[count]).replace('\0', c);
	}
}
