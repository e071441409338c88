/*
 * Computes chip centres on a circle of the given radius around (cx, cy), one every step degrees
 * from the start angle, and keeps those angles so a drag direction can be mapped back to a slot;
 * fits then checks the finished ring against a surface's bounds.
 */
package helium314.keyboard.keyboard;

/** Positions the popup chips on a ring around a centre point. */
public final class SymbolDialLayout {
    public final float[] x;
    public final float[] y;
    public final int topSlot;
    public final float chipRadius;
    public final double start;
    public final double step;
    public final boolean fullCircle;

    public SymbolDialLayout(final int count, final float cx, final float cy, final float radius,
            final float chipRadius, final double startDegrees, final double stepDegrees,
            final boolean fullCircle, final int topSlot) {
        x = new float[count];
        y = new float[count];
        this.chipRadius = chipRadius;
        start = startDegrees;
        this.fullCircle = fullCircle;
        this.topSlot = topSlot;
        step = stepDegrees;
        for (int i = 0; i < count; i++) {
            // Screen y grows downward, so for example start 0, step 45 and i 2 give 90 degrees,
            // cos 0 and sin 1, placing the chip directly below the centre.
            final double rad = Math.toRadians(startDegrees + i * stepDegrees);
            x[i] = cx + radius * (float) Math.cos(rad);
            y[i] = cy + radius * (float) Math.sin(rad);
        }
    }

    /** True when every chip circle lies within a surface of this size. */
    public boolean fits(final int width, final int height) {
        for (int i = 0; i < x.length; i++) {
            // A whole chip must stay inside, so each centre must be at least chipRadius from every
            // edge: width 100 and chipRadius 10 allow x from 10 to 90.
            if (x[i] < chipRadius || x[i] > width - chipRadius) return false;
            if (y[i] < chipRadius || y[i] > height - chipRadius) return false;
        }
        return true;
    }
}
