package unnamed;

/**
 * Colour values as the pages and scripts write them, and colour arithmetic.
 */
public final class Colors {
	private Colors() {
	}

	/**
	 * Mixes two ARGB colours channel by channel, each weighted by its factor.
	 */
	public static int blendColors(int color1, int weight1, int color2, int weight2) {
		// Two zero weights divide by zero and throw ArithmeticException.
		int total = weight1 + weight2;
		int result = 0;
		for (int shift = 0; shift < 32; shift += 8) {
			int c1 = (color1 >>> shift) & 0xff;
			int c2 = (color2 >>> shift) & 0xff;
			// Long arithmetic keeps large weights from overflowing, e.g. channel 0x00 and 0xff at
			// weights 1 and 1 give 0x7f.
			int c = (int) (((long) c1 * weight1 + (long) c2 * weight2) / total);
			result |= (c & 0xff) << shift;
		}
		return result;
	}

	/**
	 * Parses a colour: "#rrggbb", "#aarrggbb", or an integer ("0x..", "0b.." or decimal, -1 for none).
	 * @throws IllegalArgumentException if the string is not a colour
	 */
	public static int parseColor(String color) {
		if (color.startsWith("#")) {
			try {
				// Parsed as long so eight digits above 0x7fffffff fit; the cast keeps the low 32
				// bits, e.g. "#ff000000" gives 0xff000000.
				return (int) Long.parseLong(color.substring(1), 16);
			} catch (NumberFormatException ex) {
				throw new IllegalArgumentException("Invalid color (" + color + ")");
			}
		}
		return Element.parseInt(color);
	}

	/**
	 * Formats a colour as "#rrggbb", or "#aarrggbb" if it has alpha bits.
	 */
	public static String formatColor(int color) {
		String hex = Long.toString(color & 0xffffffffL, 16);
		// With zero alpha, six digits are printed, and "#rrggbb" parses back to alpha zero.
		int digits = (color & 0xff000000) != 0 ? 8 : 6;
		StringBuffer sb = new StringBuffer("#");
		for (int i = hex.length(); i < digits; i++)
			sb.append('0');
		return sb.append(hex).toString();
	}
}
