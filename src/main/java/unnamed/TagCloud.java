/*
 * Lays out weighted text tags in centered, wrapped lines. Each tag uses one of four preset fonts,
 * picked by its weight's rank, and a color blended from the font element's normal and focus
 * colors. setData stores tags and weights and rebuilds a weight-to-font table. layoutTags measures
 * lines and, when given arrays, fills per-tag positions, fonts and colors for paintContent;
 * measuring passes null arrays and uses only the returned height.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * This component is used to display a collection of labels gathered in a
 * container in heterogeneous size, depending on certain weights assigned to
 * them. The tags and weights are assigned through the corresponding
 * attributes.
 */
public final class TagCloud extends Component {

	private static final FontFace[] PRESET_FONTS = { FontCache.getFont(
			"default", Font.STYLE_PLAIN, 12), FontCache.getFont("default",
			Font.STYLE_PLAIN, 14), FontCache.getFont("default",
			Font.STYLE_PLAIN, 16), FontCache.getFont("default",
			Font.STYLE_BOLD, 16), };

	private static final int FONT_COUNT = PRESET_FONTS.length;

	/**
	 * Spacing and line height come from the largest preset font, so every line fits the tallest
	 * tag.
	 */
	private static final int TAG_SPACING = 2 * TagCloud.PRESET_FONTS[TagCloud.FONT_COUNT - 1]
			.charWidth(' ');

	private static final int LINE_HEIGHT = TagCloud.PRESET_FONTS[TagCloud.FONT_COUNT - 1]
			.getHeight() + 2;

	private String[] tags;

	private int[] weights;

	/**
	 * Indexed by weight, so weights must lie in 0..100; computeBuckets first counts weights here,
	 * then overwrites each visited entry with a font index.
	 */
	private final int[] weightBuckets = new int[101];

	/**
	 * Font whose colors are blended for the tags.
	 */
	private FontElement font;

	public TagCloud(final String[] items, final int[] itemWeights) {
		setData(items, itemWeights);
		font = FontElement.DEFAULT;
	}

	public final String getKind() {
		return "cloud";
	}

	final void writeAttributes(final NameList attributes) {
		super.writeAttributes(attributes);
		attributes.addElement("tags");
		attributes.addElement("weights");
		attributes.addElement("font");
	}

	public final void clear() {
		tags = null;
		weights = null;
		positions = null;
		fonts = null;
		colors = null;
		super.clear();
	}

	private int[] positions;

	private FontFace[] fonts;

	private int[] colors;

	private void setData(String[] items, int[] itemWeights) {
		// Without tags, weights are dropped; missing weights default to 100 each, so all tags land
		// in the heaviest bucket; unequal lengths are rejected.
		if (items == null)
			itemWeights = null;
		else if (itemWeights == null) {
			itemWeights = new int[items.length];
			for (int i = 0; i < itemWeights.length; ++i)
				itemWeights[i] = 100;
		} else if (items.length != itemWeights.length)
			throw new IllegalArgumentException();

		tags = items;
		weights = itemWeights;

		if (itemWeights != null)
			computeBuckets();

		positions = items != null ? new int[2 * items.length] : null;
		fonts = items != null ? new FontFace[items.length] : null;
		colors = items != null ? new int[items.length] : null;

	}

	private void computeBuckets() {

		for (int i = 0; i < weightBuckets.length; ++i)
			weightBuckets[i] = 0;

		for (int i = 0; i < weights.length; ++i)
			++weightBuckets[weights[i]];

		// Maps each weight to a font index, the heaviest weights getting the
		// last fonts.
		int count = 0, bucket = 100;
		// Example, weights 100,100,50,50,50,10,10,0: limit 2 maps 100 to font 3; limit 4 maps 99
		// down to 50 to font 2 (count 5); limit 6 maps 49 down to 10 to font 1; limit 8 maps 9
		// down to 0 to font 0. Every weight that occurs is visited before count reaches the tag
		// total.
		for (int i = 0; i < FONT_COUNT; ++i) {
			final int limit = weights.length * (i + 1) / FONT_COUNT;

			final int value = FONT_COUNT - 1 - i;
			while (count < limit) {
				count += weightBuckets[bucket];
				weightBuckets[bucket--] = value;
			}
		}
	}

	private int layoutTags(final int[] positions,
			final FontFace[] fonts, final int[] colors, final int maxWidth) {
		int x = 0, y = 0, lineStart = 0;
		for (int i = 0, nextPos = 0; i < tags.length; ++i) {
			final int index = weightBuckets[weights[i]];
			final FontFace font = PRESET_FONTS[index];
			final int tagWidth = font.stringWidth(tags[i]);
			// A tag wraps only when the line already holds something, so a tag wider than maxWidth
			// still gets a line of its own.
			if (x != 0 && x + tagWidth > maxWidth) {
				if (positions != null) {
					// Centers the finished line by shifting its x positions.
					for (int sum = maxWidth - Math.max(x - TAG_SPACING, 0); lineStart < nextPos; lineStart += 2) {
						// The shift is half the free width, with the trailing spacing excluded;
						// e.g. maxWidth 100, tags 30 and 40 wide and spacing 8 give x 86, used
						// width 78, so each x moves by 11.
						positions[lineStart] += (sum / 2);
					}
				}
				x = 0;
				y += LINE_HEIGHT;
			}
			if (positions != null) {
				positions[nextPos++] = x;
				// Adding the largest ascent minus this font's ascent puts all tags of a line on
				// one baseline.
				positions[nextPos++] = y
						+ (PRESET_FONTS[FONT_COUNT - 1].getAscent() - font
								.getAscent());
				// The font color is weighted by 256*(index+1)/4 and the focus color by the rest of
				// 256, e.g. 64 and 192 for font 0, 256 and 0 for font 3; both weights are shifted
				// left by 8.
				final int argb1 = this.font.getColor(), argb2 = this.font
						.getFocusColor(), alpha2 = 256 * (index + 1) / FONT_COUNT, alpha1 = 256 - alpha2;

				fonts[i] = font;
				colors[i] = Colors.blendColors(argb1, alpha2 << 8, argb2,
						alpha1 << 8);
			}

			x += tagWidth + TAG_SPACING;
		}
		if (positions != null) {
			// The last line is centered here, running to the end of positions since every
			// remaining pair belongs to it.
			for (int sum = maxWidth - Math.max(x - TAG_SPACING, 0); lineStart < positions.length; lineStart += 2) {
				positions[lineStart] += (sum / 2);
			}

		}
		// The height is the last line's top plus one LINE_HEIGHT, so even an empty tag array
		// yields one line.
		return y + LINE_HEIGHT;
	}

	protected final boolean computeStretch(final boolean horizontal) {
		return !horizontal;
	}

	protected final int measureMin(final int viewportWidth,
			final int viewportHeight, final boolean vertical) {
		// Both measures lay out at the viewport width to get a height; horizontally the minimum is
		// 0 and the preferred is the whole viewport width.
		return vertical ? (tags != null ? layoutTags(null, null, null,
				viewportWidth) : 0) : 0;
	}

	protected final int measurePreferred(final int viewportWidth,
			final int viewportHeight, final boolean vertical) {
		return vertical ? (tags != null ? layoutTags(null, null, null,
				viewportWidth) : 0) : viewportWidth;
	}

	final int getCacheMask() {
		return 0x7FFF0000;
	}

	protected final void layoutContent(final Size contentSize,
			final int restrictW, final int restrictH) {
		contentSize.width = restrictW;
		// This pass fills positions, fonts and colors, which paintContent reads, so layout must
		// run before painting.
		contentSize.height = tags != null ? layoutTags(positions, fonts,
				colors, restrictW) : 0;
	}

	public final int getClip() {
		return -1;
	}

	protected final void paintContent(final Graphics gr, final int x,
			final int y, final int width, final int height) {
		if (tags != null) {
			for (int i = 0, nextPos = 0; i < tags.length; ++i) {
				final int dx = positions[nextPos++], dy = positions[nextPos++];
				gr.setColor(colors[i]);
				fonts[i].drawText(gr, tags[i], x + dx, y + dy, 0);
			}
		}
	}

	public final void setAttribute(final String key, final Object value) {
		// Setting tags resets every weight to 100, so weights must be set after tags to take
		// effect.
		if (key.equals("tags"))
			setData(value != null ? TextUtils.split(((String) value), ',')
					: null, null);
		else if (key.equals("weights"))
			setData(tags, Element.toIntArray(value));
		else if (key.equals("font"))
			font = ((FontElement) value);
		else
			super.setAttribute(key, value);
	}

	public final Object getAttribute(final String key) {
		if (key.equals("tags"))
			return tags != null ? TextUtils.join(tags, ",") : null;
		else if (key.equals("weights"))
			return Element.formatIntArray(weights);
		else if (key.equals("font"))
			return font;
		else
			return super.getAttribute(key);
	}

	final Element create(final Attributes attributes) {
		final String s1 = attributes.getStringOr("tags", (String) null);
		final String s2 = attributes.getStringOr("weights", (String) null);
		final TagCloud e = new TagCloud(s1 == null ? null : TextUtils.split(
				s1, ','), s2 == null ? null : Element.parseIntArray(s2));
		Component.loadAttributes(e, attributes);
		final FontElement fnt = (FontElement) attributes.getResource("font");
		if (fnt != null)
			e.font = fnt;
		return e;
	}

}
