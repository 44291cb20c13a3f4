/*
 * Draws a grid of cols by rows cells, each showing one tile of a source image cut into tx by ty
 * equal tiles. A cell value of zero or more picks a tile directly, counted row by row across the
 * image. A negative value refers to an animation sequence: -1 uses slot 0, -2 uses slot 1. Every
 * animated cell steps through its tile list on one clock started at the first paint, at fps steps
 * per second. Cells and sequences are set through "cell@" and "sequence@" attributes, addressed
 * either by a flat index or by an x,y pair.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileComponent extends Component {
    /**
     * A 1x1 image passed to ImageLoader as the default when the tile source cannot be loaded.
     */
    private static Image blankImage;
    private static int defaultFps;

    static {
        blankImage = null;
        defaultFps = 10;
        try {
            blankImage = Image.createImage(1, 1);
        } catch (Exception ex) {
            /* no blank image :/ */
        }
    }
    
    /**
     * Grid size in cells; changing either rebuilds cells.
     */
    private int cols, rows;
    private String src;
    private Image image;

    /**
     * Number of tiles across and down the source image, used to derive cell size and tile
     * positions.
     */
    private int tx, ty;

    /**
     * Row-major cell values, cols*rows long: a tile index, or a negative sequence reference.
     */
    private int[] cells;
    /**
     * Tile-index lists for animated cells, where slot n is referenced by cell value -(n+1); slots
     * may be null.
     */
    private int[][] sequences;

    private int fps;
    /**
     * Time of the first paint, or -1 until then; it is shared by all animated cells.
     */
    private long startTime;

    /**
     * Creates a <tt>TileComponent</tt> with the specified number of columns
     * and rows, tile image and tile counts. All cells are initialized
     * to -1.
     *
     * @param cols number of columns
     * @param rows number of rows
     */
    public TileComponent(int cols, int rows, String src, int tx, int ty) {
        // An empty array lets sequence assignments grow it by copying.
        this.sequences = new int[0][];
        this.fps = defaultFps;
        this.startTime = -1;
        initGrid(cols, rows);
        applySource(src, tx, ty);
    }

    public final String getKind() {
        return "tile";
    }

    final void writeAttributes(NameList state) {
        super.writeAttributes(state);
        state.addElement("cols");
        state.addElement("rows");
        state.addElement("src");
        state.addElement("tx");
        state.addElement("ty");
        state.addElement("fps");
    }

    public final void clear() {
        this.src = null;
        this.image = null;
        this.cells = null;
        this.sequences = null;
        super.clear();
    }

    public final void setLabel(String label) {
        applySource(label, this.tx, this.ty);
    }

    public final String getLabel() {
        return src;
    }
    
    private void initGrid(int cols, int rows) {
        this.cols = cols;
        this.rows = rows;
        // A 4x3 grid gives 12 cells.
        int size = this.cols * this.rows;
        this.cells = new int[size];
        // Every cell starts at -1; that means sequence slot 0, so cells stay blank only while no
        // sequence@-1 is set.
        for (int i = 0; i < size; i++)
            this.cells[i] = -1;
    }

    private void applySource(String src, int tx, int ty) {
        this.src = src;
        // The image is loaded through ImageLoader with the blank image as default; tx and ty are
        // stored alongside because they describe how this image is cut.
        this.image = src != null ? ImageLoader.getImageOrDefault(src, blankImage) : null;
        this.tx = tx;
        this.ty = ty;
    }

    private int getCellWidth() {
        // Tile width is the image width over tx, with integer division: a 64-pixel image with tx=4
        // gives 16.
        return this.image != null ? this.image.getWidth() / this.tx : 0;
    }

    private int getCellHeight() {
        return this.image != null ? this.image.getHeight() / this.ty : 0;
    }

    private int[] getSequence(int index) {
        // Only negative references are accepted: -1 reads slot 0 and -3 reads slot 2, and a slot
        // past the end gives null.
        if (index >= 0)
            throw new IllegalArgumentException("Invalid sequence index (" + index + ")");
        index = (-index) - 1;
        return index < sequences.length ? sequences[index] : null;
    }

    // -- Layout Methods --

    protected final boolean computeStretch(boolean vertical) {
        return false;
    }
    
    private int getDrawWidth() {
        // The drawn width is the column count times the tile width: 5 columns of 16-pixel tiles
        // make 80.
        return this.cols * getCellWidth();
    }

    private int getDrawHeight() {
        return this.rows * getCellHeight();
    }
    
    protected final int measureMin(int listWidth, int listHeight, boolean vertical) {
        if (this.image == null)
            return 0;
        if (vertical)
            return getDrawHeight();
        else
            return getDrawWidth();
    }
    
    protected final int measurePreferred(int listWidth, int listHeight, boolean vertical) {
        return measureMin(listWidth, listHeight, vertical);
    }
    
    final int getCacheMask() {
        return 0;
    }

    protected final void layoutContent(Size out, int width, int height) {
        if (this.image != null) {
            out.width = getDrawWidth();
            out.height = getDrawHeight();
        }
    }

    protected final void paintContent(Graphics g, int x, int y, int width, int height) {
        if (this.image == null)
            return;

        // The clock starts on the first paint, so animation phase counts from when the grid first
        // appears.
        long time = System.currentTimeMillis();
        if (this.startTime == -1)
            this.startTime = time;

        int cellHeight, cellWidth;
        int cellX;

        cellWidth = getCellWidth();
        cellHeight = getCellHeight();

        int i = 0;
        // Cells are read in the same row-major order used by parseCellIndex, so i walks cells in
        // step with row and col.
        for (int row = 0; row < this.rows; row++) {
            cellX = x;
            for (int col = 0; col < this.cols; col++) {
                int cell = this.cells[i++];
                int cellID = -1;
                if (cell >= 0) {
                    /* Static tile */
                    cellID = cell;
                } else {
                    // A missing or empty sequence leaves cellID at -1, and the cell is skipped.
                    int sequence[] = getSequence(cell);
                    if (sequence != null && sequence.length > 0) {
                        /* Animated tile */
                        cellID = sequence[(int) (((time - startTime) * this.fps) / 1000) % sequence.length];
                    }
                }
                if (cellID != -1) {
                    int sx, sy;
                    // A tile index splits into column and row of the tile sheet: with tx=4, tile 6
                    // is column 2, row 1, taken from (2*w, 1*h).
                    sx = cellID % this.tx;
                    sy = cellID / this.tx;
                    drawImage(g, this.image,
                            sx * cellWidth, sy * cellHeight,
                            cellWidth, cellHeight,
                            cellX, y, 0);
                }
                // Cells are drawn at fixed tile size from the top-left of the box, without
                // centring.
                cellX += cellWidth;
            }
            // y is the parameter itself, moved down one tile height per row.
            y += cellHeight;
        }
    }

    // -- Attribute Methods --

    private int parseCellIndex(String input) {
        try {
            int x, y, comma;
            // Parsing starts after the '@'; a single number is a flat index, while "x,y" is a
            // column and row.
            comma = input.indexOf('@');
            y = input.indexOf(',', comma + 1);
            if (y == -1) {
                // The flat form passes through as is, including negative values used for sequence
                // slots.
                return Integer.parseInt(input.substring(comma + 1));
            } else {
                x = Integer.parseInt(input.substring(comma + 1, y));
                y = Integer.parseInt(input.substring(y + 1));
                // The pair form is column plus row times cols: "cell@2,1" with 5 columns gives 7.
                return x + (y * this.cols);
            }
        } catch (NumberFormatException ex) {
            // Number errors are rethrown naming the whole attribute.
            throw new IllegalArgumentException("Invalid attribute '" + input + "'");
        }
    }

    public final void setAttribute(String name, Object value) {
        if (name.equals("cols")) {
            // Rebuilding the grid resets every cell to -1, so cell values must be set after cols
            // and rows.
            initGrid(((Integer) value).intValue(), this.rows);
        } else if (name.equals("rows")) {
            initGrid(this.cols, ((Integer) value).intValue());
        } else if (name.equals("src")) {
            applySource((String) value, this.tx, this.ty);
        } else if (name.equals("tx")) {
            // Only the tiling changes; the image is not reloaded, and cell sizes follow from the
            // new count at the next measure or paint.
            this.tx = ((Integer) value).intValue();
        } else if (name.equals("ty")) {
            this.ty = ((Integer) value).intValue();
        } else if (name.startsWith("cell@")) {
            int index = parseCellIndex(name);
            // Flat and pair addresses reach the same array, so "cell@7" and "cell@2,1" are one
            // cell when cols is 5.
            this.cells[index] = ((Integer) value).intValue();
        } else if (name.startsWith("sequence@")) {
            int index = parseCellIndex(name);
            int[] source = toIntArray(value);
            // Sequence addresses must be negative, matching the cell values that refer to them.
            if (index >= 0)
                throw new IllegalArgumentException("Invalid sequence index (" + index + ")");
            index = (-index) - 1;
            // The array grows to hold the new slot, copying existing lists; any skipped slots stay
            // null and draw nothing.
            if (index >= this.sequences.length) {
                int[][] tmp = new int[index + 1][];
                for (int i = 0; i < this.sequences.length; i++) {
                    tmp[i] = this.sequences[i];
                }
                this.sequences = tmp;
            }
            this.sequences[index] = source;
        } else if (name.equals("fps")) {
            this.fps = ((Integer) value).intValue();
        } else {
            super.setAttribute(name, value);
        }
    }
    
    public final Object getAttribute(String name) {
        if (name.equals("cols")) {
            return boxInt(this.cols);
        } else if (name.equals("rows")) {
            return boxInt(this.rows);
        } else if (name.equals("src")) {
            return this.src;
        } else if (name.equals("tx")) {
            return boxInt(this.tx);
        } else if (name.equals("ty")) {
            return boxInt(this.ty);
        } else if (name.startsWith("cell@")) {
            int index = parseCellIndex(name);
            return boxInt(this.cells[index]);
        } else if (name.startsWith("sequence@")) {
            int index = parseCellIndex(name);
            // A positive address throws here as well, through getSequence.
            return formatIntArray(getSequence(index));
        } else if (name.equals("fps")) {
            return boxInt(this.fps);
        } else {
            return super.getAttribute(name);
        }
    }
    
    // -- Document Methods --
    
    final Element create(Attributes attributes) {
        int cols, rows;
        String src;
        int fps, tx, ty;
        
        // Each geometry attribute defaults to 1, giving a single cell from a single-tile image.
        cols = attributes.getIntOr("cols", 1);
        rows = attributes.getIntOr("rows", 1);
        src = attributes.getStringOr("src", null);
        tx = attributes.getIntOr("tx", 1);
        ty = attributes.getIntOr("ty", 1);
        TileComponent out = new TileComponent(cols, rows, src, tx, ty);
        // Generic attributes are applied after the grid and image exist.
        loadAttributes(out, attributes);
        // -1 marks an absent attribute, keeping the default fps.
        if ((fps = attributes.getIntOr("fps", -1)) != -1) {
            out.fps = fps;
        }
        return out;
    }

}
