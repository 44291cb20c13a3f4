/*
 * A text widget that lays out its string and paints it. The measure methods and layoutContent pass
 * the transformed text to layoutLines, which either wraps it into lines with wrapText or keeps it
 * as one line. layoutContent stores the resulting lines and pixel widths, and paintContent then
 * draws them with alignment, auto-scrolling and a decoration line. Attributes come in through
 * create or setAttribute, are stored as small integer codes, and getAttribute turns them back into
 * names.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class TextElement extends Component {
	private String text;
	/**
	 * Kept in step with lineWidths: both are filled by layoutContent and read together, index by
	 * index, in paintContent.
	 */
	private Vector lines;
	private int[] lineWidths;
	FontElement font;
	private int color;
	private int transform;
	private int decoration;
	private boolean autoScroll;
	/**
	 * -1 until the first auto-scrolling paint, which records the time that the scroll position is
	 * measured from.
	 */
	private long scrollStart;
	private int maxLines;
	private boolean wrap;

	public final String getKind() {
		return "text";
	}

	final void writeAttributes(NameList data) {
		super.writeAttributes(data);
		data.addElement("text");
		data.addElement("font");
		data.addElement("color");
		data.addElement("transform");
		data.addElement("decoration");
		data.addElement("auto-scroll");
		data.addElement("max-lines");
		data.addElement("nowrap");
	}

	public final void clear() {
		text = null;
		lines = null;
		lineWidths = null;
		super.clear();
	}

	public final void setLabel(String label) {
		setText(label);
	}

	public final String getLabel() {
		return text;
	}

	/**
	 * The lines vector is created only once some non-null text arrives, and is emptied after that.
	 * Widths are dropped until the next layout refills both.
	 */
	private void setText(String text) {
		this.text = text;
		if (lines == null) {
			lines = text != null ? new Vector(1) : null;
		} else {
			lines.removeAllElements();
		}
		lineWidths = null;
	}

	protected final boolean computeStretch(boolean dimension) {
		return false;
	}

	/**
	 * Auto-scroll or nowrap keeps the text as a single line and returns 1; otherwise wrapText
	 * gives the count. When lines_ is null, as during measuring, only the count is computed and
	 * lineWidths is left unchanged.
	 */
	private int layoutLines(String text, Vector lines_, int clip) {
		int maxLines;
		if (!autoScroll && wrap) {
			maxLines = TextUtils.wrapText(text, lines_, font.getMetrics(), clip, this.maxLines);
			if (lines_ != null) {
				lineWidths = new int[maxLines];
				for (int i = 0; i < maxLines; ++i) {
					String line = (String)lines_.elementAt(i);
					int width = font.getMetrics().stringWidth(line);
					lineWidths[i] = width;
				}
			}
		} else {
			maxLines = 1;
			if (lines_ != null) {
				lines_.removeAllElements();
				lines_.addElement(text);
				lineWidths = new int[1];
				lineWidths[0] = font.getMetrics().stringWidth(text);
			}
		}
		return maxLines;
	}

	/**
	 * With position true it returns a height: one line for null text, otherwise the wrapped line
	 * count times the line height, with dimension as the width; for example, 3 lines of 12 give
	 * 36. With position false it returns the full string width only when wrapping is off, and
	 * otherwise 0.
	 */
	protected final int measureMin(int dimension, int clip, boolean position) {
		if (text == null) {
			if (position) {
				return font.getMetrics().getHeight();
			}
			return 0;
		} else if (position) {
			int lines = layoutLines(transformText(text), null, dimension);
			return lines * font.getMetrics().getHeight();
		} else if (!wrap) {
			int width = font.getMetrics().stringWidth(transformText(text));
			return width;
		} else {
			return 0;
		}
	}

	/**
	 * Like measureMin, except that with position false it always gives the full width of the
	 * transformed string, even when wrapping is on.
	 */
	protected final int measurePreferred(int dimension, int clip, boolean position) {
		if (text == null) {
			if (position) {
				return font.getMetrics().getHeight();
			}
			return 0;
		} else if (position) {
			int lines = layoutLines(transformText(text), null, dimension);
			return lines * font.getMetrics().getHeight();
		} else {
			int width = font.getMetrics().stringWidth(transformText(text));
			return width;
		}
	}

	final int getCacheMask() {
		return 2147418112;
	}

	/**
	 * A single line takes its own width, capped at contentWidth when auto-scrolling; for example,
	 * an 80-pixel line in 60 pixels gives 60, or 80 without auto-scroll. Several lines take the
	 * whole contentWidth. Null text still takes one line of height.
	 */
	protected final void layoutContent(Size size, int contentWidth, int contentHeight) {
		int width = 0;
		int height = font.getMetrics().getHeight();
		if (text != null) {
			int linesHeight = layoutLines(transformText(text), lines, contentWidth);
			if (linesHeight == 1) {
				if (autoScroll) {
					width = Math.min(contentWidth, lineWidths[0]);
				} else {
					width = lineWidths[0];
				}
			} else {
				width = contentWidth;
			}
			height = linesHeight * height;
		}

		size.setSize(width, height);
	}

	/**
	 * Uses the codes from parseTransform; any other value leaves the text unchanged.
	 */
	private String transformText(String text) {
		String newText;
		switch (transform) {
			case 1:
				newText = TextUtils.capitalizeWords(text);
				break;
			case 2:
				newText = text.toUpperCase();
				break;
			case 3:
				newText = text.toLowerCase();
				break;
			default:
				newText = text;
				break;
		}
		return newText;
	}

	public final int getClip() {
		return !autoScroll ? super.getClip() : -1;
	}

	protected final void paintContent(Graphics g, int x, int y, int width, int height) {
		if (text == null) {
			return;
		} else if (decoration == 4 && System.currentTimeMillis() % 1000L >= 800L) {
			return;
		} else {
			FontFace metrics = font.getMetrics();

			int decor_line_y;
			// The decoration is drawn at the given offset from the line top: ascent plus 1 for
			// underline, 0 for overline and the baseline for line-through; blink and none draw no
			// line.
			switch (decoration) {
				case 1:
					decor_line_y = metrics.getAscent() + 1;
					break;
				case 2:
					decor_line_y = 0;
					break;
				case 3:
					decor_line_y = metrics.getBaseline();
					break;
				case 4:
				default:
					decor_line_y = -1;
			}

			int clipY = Component.getClipY();
			int clipHeight = Component.getClipHeight();
			int align = getAlign();
			boolean unregistered = isFocused();
			boolean keys = wantsKeys();
			int line_height = metrics.getHeight();
			int lc = lines.size();

			for (int i = 0; i < lc; ++i){
				// Only lines that overlap the clip vertically are drawn, but y advances for every
				// line so later lines keep their place.
				if (y + line_height > clipY && y < clipY + clipHeight) {
					String line = (String)lines.elementAt(i);
					int lineWidth = lineWidths[i];
					int xOffset;
					int offset;
					if (autoScroll) {
						long now = System.currentTimeMillis();
						if (scrollStart == -1L) {
							scrollStart = now;
						}

						// scrolls back and forth, holding still for a while at each end
						offset = lineWidth - width;
						int scroll_px = (int)(1L * ((now - scrollStart) / 50L) % (2 * (offset + 20)));
						xOffset = Math.abs(-scroll_px + (offset + 20)) - (offset + 10);
						if (xOffset > 0) {
							xOffset = 0;
						} else if (xOffset < -offset) {
							xOffset = -offset;
						}
					} else {
						// Bit 1 centres and bit 8 right-aligns; for example, a 60-pixel line in
						// 100 pixels is drawn at offset 20 or 40, and otherwise at 0.
						if ((align & 1) != 0) {
							xOffset = (width - lineWidth) / 2;
						} else if ((align & 8) != 0) {
							xOffset = width - lineWidth;
						} else {
							xOffset = 0;
						}
					}

					font.drawText(g, line, x + xOffset, y, color, unregistered, keys);

					// The decoration line is as long as the line's own width and is skipped for
					// empty lines.
					if (decor_line_y != -1 && lineWidth != 0) {
						g.drawLine(x + xOffset, y + decor_line_y, x + xOffset + lineWidth - 1, y + decor_line_y);
					}
				}

				y += line_height;
			}

		}
	}

	/**
	 * Any name outside the four listed throws IllegalArgumentException, quoting the value.
	 */
	private static int parseTransform(String val) {
		int transform;
		if (val.equals("none")) {
			transform = 0;
		} else if (val.equals("capitalize")) {
			transform = 1;
		} else if (val.equals("uppercase")) {
			transform = 2;
		} else if (val.equals("lowercase")) {
			transform = 3;
		} else {
			throw new IllegalArgumentException(new StringBuffer().append("Invalid text transformation (").append(val).append(")").toString());
		}
		return transform;
	}

	private static int parseDecoration(String val) {
		int effect;
		if (val.equals("none")) {
			effect = 0;
		} else if (val.equals("underline")) {
			effect = 1;
		} else if (val.equals("overline")) {
			effect = 2;
		} else if (val.equals("line-through")) {
			effect = 3;
		} else if (val.equals("blink")) {
			effect = 4;
		} else {
			throw new IllegalArgumentException(new StringBuffer().append("Invalid text decoration (").append(val).append(")").toString());
		}
		return effect;
	}

	/**
	 * Each key expects a fixed value type: text and color are Strings, font is a FontElement and
	 * max-lines is an Integer. nowrap is stored inverted, as wrap. Unknown keys go to Component.
	 */
	public final void setAttribute(String key, Object value) {
		if (key.equals("text")) {
			setText((String)value);
		} else if (key.equals("font")) {
			font = (FontElement)value;
		} else if (key.equals("color")) {
			color = Colors.parseColor((String)value);
		} else if (key.equals("transform")) {
			transform = parseTransform((String)value);
		} else if (key.equals("decoration")) {
			decoration = parseDecoration((String)value);
		} else if (key.equals("auto-scroll")) {
			autoScroll = Element.toBoolean(value);
		} else if (key.equals("max-lines")) {
			maxLines = ((Integer)value).intValue();
		} else if (key.equals("nowrap")) {
			wrap = !Element.toBoolean(value);
		} else {
			super.setAttribute(key, value);
		}
	}

	/**
	 * Turns the stored codes back into attribute names, with unknown codes reported as "none". A
	 * color of -1 is returned as "-1" and not formatted.
	 */
	public final Object getAttribute(String key) {
		if (key.equals("text")) {
			return text;
		} else if (key.equals("font")) {
			return font;
		} else if (key.equals("color")) {
			return color != -1 ? Colors.formatColor(color) : "-1";
		} else if (key.equals("transform")) {
			switch (transform) {
				case 1:
					return "capitalize";
				case 2:
					return "uppercase";
				case 3:
					return "lowercase";
				default:
					return "none";
			}
		} else if (key.equals("decoration")) {
			switch (decoration) {
				case 1:
					return "underline";
				case 2:
					return "overline";
				case 3:
					return "line-through";
				case 4:
					return "blink";
				default:
					return "none";
			}
		} else if (key.equals("auto-scroll")) {
			return Element.boxBoolean(autoScroll);
		} else if (key.equals("max-lines")) {
			return Element.boxInt(maxLines);
		} else {
			return key.equals("nowrap") ? Element.boxBoolean(!wrap) : super.getAttribute(key);
		}
	}

	/**
	 * Defaults: the shared default font, color -1, no transform or decoration, no scrolling,
	 * maxLines -1 and wrapping on.
	 */
	public TextElement(String text) {
		scrollStart = -1L;
		setText(text);
		font = FontElement.DEFAULT;
		color = -1;
		transform = 0;
		decoration = 0;
		autoScroll = false;
		maxLines = -1;
		wrap = true;
	}

	/**
	 * Each attribute overrides the constructor default only when its parsed value differs from
	 * that default. So "none" for transform or decoration and a missing font resource keep the
	 * defaults.
	 */
	final Element create(Attributes obj) {
		String text = obj.getStringOr("text", (String)null);
		TextElement component = new TextElement(text);
		Component.loadAttributes(component, obj);
		FontElement font = (FontElement)obj.getResource("font");
		if (font != null) {
			component.font = font;
		}

		String color;
		int icolor = (color = obj.getStringOr("color", (String)null)) == null ? -1 : Colors.parseColor(color);
		if (icolor != -1) {
			component.color = icolor;
		}

		String transform;
		int itransform = (transform = obj.getStringOr("transform", (String)null)) == null ? 0 : parseTransform(transform);
		if (itransform != 0) {
			component.transform = itransform;
		}

		String decoration;
		int idecoration = (decoration = obj.getStringOr("decoration", (String)null)) == null ? 0 : parseDecoration(decoration);
		if (idecoration != 0) {
			component.decoration = idecoration;
		}

		boolean autoScroll;
		if (autoScroll = obj.getFlag("auto-scroll", false)) {
			component.autoScroll = autoScroll;
		}

		int maxLines;
		if ((maxLines = obj.getIntOr("max-lines", -1)) != -1) {
			component.maxLines = maxLines;
		}

		boolean wrap;
		if (!(wrap = !obj.getFlag("nowrap", false))) {
			component.wrap = wrap;
		}

		return component;
	}

}
