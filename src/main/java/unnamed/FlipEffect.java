/*
 * Renders a flip transition: updateFrame sets an angle from the frame height and direction, and
 * paintContent rotates the image's four corners about the vertical axis, projects them with a
 * perspective divide, then texture-maps the captured source pixels column by column into
 * targetPixels before drawing them. Matrices are 3x4 row-major fixed-point arrays with 16 fraction
 * bits, kept in static scratch buffers.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class FlipEffect
    extends Transition
{
    private int offset = 0;
    /**
     * These static buffers are shared by every FlipEffect instance, so two paints must not run at
     * once; workMatrix holds the four corners as x, y, z triples.
     */
    private static final long[] workMatrix;
    private static final int[] projected;
    private static final long[] viewMatrix;
    private static final long[] rotation;
    
    public FlipEffect() {
        super(0, 0);
    }
    
    public final String getKind() {
        return "flip";
    }
    
    protected final void updateFrame(final int w,
        final int h) {
        switch (super.direction) {
            case 1:
                // Height scaled by 1024, halved and shifted down 16 bits; e.g. h = 320 gives
                // -163840 >> 16 = -3 here and 2 in the next case, the arithmetic shift rounding
                // toward negative infinity.
                offset = -((h << 10) / 2) >> 16;
                break;
            case 2:
                offset = (h << 10) / 2 >> 16;
                break;
            case 4:
                throw new RuntimeException("Not implemented");
            case 8:
                throw new RuntimeException("Not implemented");
            default:}
            // Unless reversed, the offset moves 512 toward the opposite sign, e.g. 2 becomes -510
            // and -3 becomes 509.
            if (!reverse)
                if (offset > 0)
                    offset -= 512;
                else
                    offset += 512;
    }
    
    protected final void paintContent(final Graphics g,
        final int r,
        final int s,
        final int w,
        final int h) {
        if (sourcePixels == null)
            if (!captureRegion(g, r, s))
                return;
        if (offset == 512)
            return;
        final int[] out = targetPixels;
        final int[] in = sourcePixels;
        final int off = offset;
        // Corners of the image: (0,0), (w-1,0), (w-1,h-1), (0,h-1)
        workMatrix[3] = workMatrix[6] = w - 1 << 16;
        workMatrix[7] = workMatrix[10] = h - 1 << 16;
        final int dx = -w / 2;
        final int dy = -h / 2;
        // Moves the image centre to the origin so the rotation turns it about its middle.
        StyledImage.setTranslation(viewMatrix, dx << 16, dy << 16, 0);
        // Rotation about the vertical axis
        final int cos = FixedMath.cos(off);
        final int sin = FixedMath.sin(off);
        rotation[0] = cos;
        rotation[1] = 0L;
        rotation[2] = sin;
        rotation[3] = 0L;
        rotation[4] = 0L;
        rotation[5] = 0x10000L;
        rotation[6] = 0L;
        rotation[7] = 0L;
        rotation[8] = -sin;
        rotation[9] = 0L;
        rotation[10] = cos;
        rotation[11] = 0L;
        StyledImage.multiplyMatrix(viewMatrix, rotation);
        final int tz = w / 2 * FixedMath.cos(512 - FixedMath.abs(off));
        StyledImage.setTranslation(rotation, 0, 0, (tz << 2) / 3);
        StyledImage.multiplyMatrix(viewMatrix, rotation);
        final int tx = w / 2;
        final int ty = h / 2;
        // Project each corner to screen x, y and depth
        final long[] mat = viewMatrix;
        final long[] corners = workMatrix;
        final int[] out2 = projected;
        int xi = 0;
        int yi = 0;
        while (xi < out2.length) {
            final long px = (mat[0] * corners[yi] + mat[1] * corners[yi + 1] + mat[2] * corners[yi + 2] >> 16) + mat[3];
            final long py = (mat[4] * corners[yi] + mat[5] * corners[yi + 1] + mat[6] * corners[yi + 2] >> 16) + mat[7];
            final long pz = (mat[8] * corners[yi] + mat[9] * corners[yi + 1] + mat[10] * corners[yi + 2] >> 16) + mat[11];
            yi += 3;
            // 0x800000 is 128 << 16, so at depth 0 a 16.16 coordinate becomes whole pixels, e.g.
            // px = 10 << 16 gives 10, and greater depth shrinks it; the third slot keeps the
            // offset depth for the texture mapping.
            out2[xi++] = (int) (128L * px / (pz + 0x800000L));
            out2[xi++] = (int) (128L * py / (pz + 0x800000L));
            out2[xi++] = (int) (pz + 0x800000L);
        }
        
        // Clears the whole target buffer so pixels outside the flipped quad come out as 0.
        for (int l = 0; l < out.length; l++) out[l] = 0;
        final int xLeft = projected[0] + tx;
        final int xRight = projected[3] + tx;
        final int yTopLeft = projected[1] + ty;
        final int yTopRight = projected[4] + ty;
        final int yBottomRight = projected[7] + ty;
        final int yBottomLeft = projected[10] + ty;
        final int zLeft = projected[2];
        final int zRight = projected[5];
        final int span;
        if ((span = xRight - xLeft) != 0) {
            // Perspective-correct texture mapping, one column at a time
            int top = yTopLeft << 16;
            final int topStep = ((yTopRight - yTopLeft) << 16) / span;
            int bottom = yBottomLeft << 16;
            final int bottomStep = ((yBottomRight - yBottomLeft) << 16) / span;
            final long maxU = w - 1;
            // u / z and 1 / z vary linearly across screen columns, so both are stepped per column
            // and u = uz / iz recovers a source column from 0 to w - 1; uLeft is 0 because the
            // left edge samples column 0.
            final long uLeft = 0L / zLeft;
            final long uRight = (maxU << 48) / zRight;
            final long invZLeft = (1L << 48) / zLeft;
            final long invZRight = (1L << 48) / zRight;
            long uz = uLeft;
            final long uzStep = (uRight - uLeft) / span;
            long iz = invZLeft;
            final long izStep = (invZRight - invZLeft) / span;
            for (int i = 0; i <= span; i++) {
                final int y0 = top >> 16;
                final int rows = (bottom >> 16) - y0;
                final int u = (int) (uz / iz);
                int v = 0;
                // Spreads the source's h rows over the column's rows + 1 output pixels; e.g. h =
                // 100 and rows = 99 give a step of exactly one source row.
                final int vStep = rows != 0 ? (h - 1 << 16) / rows : 0;
                int index = i + xLeft + w * y0;
                for (int row = 0; row <= rows; row++) {
                    out[index] = in[u + w * (v >> 16)];
                    index += w;
                    v += vStep;
                }
                top += topStep;
                bottom += bottomStep;
                uz += uzStep;
                iz += izStep;
            }
        }
        Component.drawRGBClipped(g, targetPixels, w, r, s, w, h, true);
    }
    
    final Element create(final Attributes context) {
        final FlipEffect result = new FlipEffect();
        super.copyAttributes(result, context);
        return result;
    }
    
    static {
        workMatrix = new long[12];
        projected = new int[12];
        viewMatrix = new long[12];
        rotation = new long[12];
    }
}
