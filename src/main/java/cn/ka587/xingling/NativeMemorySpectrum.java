/*
 * Sprite-sheet layout constants for planet and star images, plus a table of precomputed effects
 * crossing twelve three-color gradients with six motifs. The static block fills the table once at
 * class load, so effect() is a plain lookup.
 */
package cn.ka587.xingling;

/** Asset names, tile layouts and the precomputed color/motion effects. */
final class NativeMemorySpectrum {
    /**
     * Planet sheet: 36 tiles of 224 in 6 columns, so 6 full rows.
     */
    static final int PLANET_TILE = 224;
    static final int PLANET_COLUMNS = 6;
    static final int PLANET_COUNT = 36;
    /**
     * One value per planet, 36 entries, each between 0 and 7.
     */
    static final int[] PLANET_HUES = new int[]{
            7, 0, 5, 0, 1, 3, 3, 2, 0, 5, 3, 4,
            5, 1, 4, 1, 4, 5, 5, 3, 0, 4, 1, 7,
            5, 1, 4, 7, 0, 5, 6, 1, 3, 4, 5, 0
    };
    static final int STAR_TILE = 112;
    static final int STAR_COLUMNS = 6;
    /**
     * Star sheet: 39 tiles of 112 in 6 columns gives 7 rows, with 3 tiles in the last.
     */
    static final int STAR_COUNT = 39;
    static final String STARS = "stars-spectrum-v2.webp";
    static final String PLANETS = "planets-spectrum-v1.webp";
    static final String CLOUD = "nebula-spectrum-v2.webp";
    static final float STAR_DETAIL_ZOOM = 1.18f;

    /**
     * One row per tint, each ordered dark, mid, light.
     */
    private static final int[][] COLORS = new int[][]{
            {0xff5268df, 0xff77c2ff, 0xffdefbff}, {0xff5d46cb, 0xffbc8aff, 0xfff3e5ff},
            {0xff9a408f, 0xffff7db2, 0xffffe3f3}, {0xffad606c, 0xffffbc72, 0xfffff0c4},
            {0xff2379a3, 0xff4be1d8, 0xffd8fff2}, {0xffac384b, 0xffff795d, 0xffffe5b1},
            {0xff598d66, 0xffb8ec70, 0xfff1ffc5}, {0xff9951ac, 0xfff68960, 0xffffe4ac},
            {0xff513e9a, 0xff7789f7, 0xffcbc5ff}, {0xff187980, 0xff8acdf3, 0xfffff4cf},
            {0xffaf4679, 0xffeea6fa, 0xfffef1fb}, {0xff247f7b, 0xff78f6ab, 0xffeaffdb}
    };
    /**
     * SPANS, GLOW and PACE are indexed by motif; their length sets the motif count of 6.
     */
    private static final float[] SPANS = new float[]{0.22f, 0.075f, 0.13f, 0.19f, 0.10f, 0.29f};
    private static final float[] GLOW = new float[]{1f, 0.78f, 1f, 1.16f, 0.92f, 1.32f};
    private static final float[] PACE = new float[]{1.05f, 0.57f, 1.12f, 0.90f, 1.28f, 1.48f};
    private static final Effect[] FX = new Effect[COLORS.length * SPANS.length];

    /**
     * Per-motif values are copied from the static tables; stripe holds the same array as its
     * COLORS row.
     */
    static final class Effect {
        final int tint;
        final int motif;
        final float span;
        final float glow;
        final float pace;
        final int heads;
        final int[] stripe;
        final int mid;
        final int tip;

        Effect(int tint, int motif) {
            this.tint = tint;
            this.motif = motif;
            span = SPANS[motif];
            glow = GLOW[motif];
            pace = PACE[motif];
            // Motifs 2 and 4 draw two heads; the rest draw one.
            heads = motif == 2 || motif == 4 ? 2 : 1;
            stripe = COLORS[tint];
            mid = stripe[1];
            tip = stripe[2];
        }
    }

    static {
        for (int tint = 0; tint < COLORS.length; tint++) {
            for (int motif = 0; motif < SPANS.length; motif++) {
                FX[tint * SPANS.length + motif] = new Effect(tint, motif);
            }
        }
    }

    private NativeMemorySpectrum() {
    }

    /**
     * Rows are grouped by tint: tint 2, motif 3 reads index 15. tint must be 0 to 11 and motif 0
     * to 5.
     */
    static Effect effect(int tint, int motif) {
        return FX[tint * SPANS.length + motif];
    }
}
