/*
 * Global static table of tuning values shared by every filter instance in the process. The static
 * block sets defaults, and applyPreset overwrites subsets of entries. A change stays in effect for
 * all readers until the next preset. Entries never assigned read as 0.
 */
package com.prilaren.indie.media.shader.effect;

public class ShaderParams {
    /**
     * Only entries 1 to 9, 52 to 55 and 101 to 112 are ever assigned; the shown filters read 6 and
     * 105 to 112.
     */
    public static float[] params = new float[200];

    static {
        // These defaults match preset 7 exactly.
        params[1] = 0.5f;
        params[2] = 0.48f;
        params[3] = 1f;
        params[4] = 0.5f;
        params[5] = 0.39f;
        params[6] = 1f;
        params[7] = 0.5f;
        params[8] = 0.5f;
        params[9] = 0.5f;

        params[52] = 0.57f;
        params[53] = 0.4f;
        params[54] = 0.0f;
        params[55] = 1f;

        params[101] = 0.5f;

        params[102] = 0.75f;
        params[103] = 1f;
        params[104] = 0.0f;
        params[105] = 0.35f;
        params[106] = 0.25f;
        params[107] = 0.45f;
        params[108] = 0.45f;
        params[109] = 0.25f;
        params[110] = 0.5f;
        params[111] = 1f;
        params[112] = 1f;
    }


    /**
     * Presets 1 to 6 change only the entries they list, and the rest keep whatever an earlier
     * preset set. For example, preset 1 then preset 2 leaves params[112] at 0.8. Preset 7 restores
     * every default, and any other value changes nothing.
     */
    public static void applyPreset(int i) {
        if (i == 1) {
            params[105] = 0.25f;
            params[106] = 0.0f;
            params[107] = 0.45f;
            params[108] = 0.50f;
            params[109] = 0.375f;
            params[110] = 0.26f;
            params[111] = 0.25f;
            params[112] = 0.8f;

            params[1] = 0.7f;
        } else if (i == 2) {
            params[105] = 0.3f;
            params[106] = 0f;
            params[107] = 0.49f;
            params[108] = 0.50f;
            params[109] = 0.375f;
            params[110] = 0.26f;
            params[111] = 0.5f;
            params[1] = 0.7f;
        } else if (i == 3) {
            params[105] = 0.35f;
            params[106] = 0.36f;
            params[107] = 0.49f;
            params[108] = 0.50f;
            params[109] = 0.375f;
            params[110] = 0.26f;
            params[1] = 0.7f;
        } else if (i == 4) {
            params[105] = 0.45f;
            params[106] = 0.54f;
            params[107] = 0.42f;
            params[108] = 0.50f;
            params[109] = 0.55f;
            params[1] = 0.7f;
        } else if (i == 5) {
            params[105] = 0.35f;
            params[106] = 0.15f;
            params[107] = 0.45f;
            params[108] = 0.45f;
            params[109] = 0.55f;
            params[111] = 0.5f;
            params[1] = 0.7f;
        } else if (i == 6) {
            params[105] = 0.35f;
            params[106] = 0.54f;
            params[107] = 0.44f;
            params[108] = 0.50f;
            params[109] = 0.375f;
            // Preset 6 is the only one that sets entry 1 to 0.6; presets 1 to 5 set it to 0.7.
            params[1] = 0.6f;
        } else if (i == 7) {
            params[1] = 0.5f;
            params[2] = 0.48f;
            params[3] = 1f;
            params[4] = 0.5f;
            params[5] = 0.39f;
            params[6] = 1f;
            params[7] = 0.5f;
            params[8] = 0.5f;
            params[9] = 0.5f;

            params[52] = 0.57f;
            params[53] = 0.4f;
            params[54] = 0.0f;
            params[55] = 1f;

            params[101] = 0.5f;

            params[102] = 0.75f;
            params[103] = 1f;
            params[104] = 0.0f;
            params[105] = 0.35f;
            params[106] = 0.25f;
            params[107] = 0.45f;
            params[108] = 0.45f;
            params[109] = 0.25f;
            params[110] = 0.5f;
            params[111] = 1f;
            params[112] = 1f;
        }
    }

}
