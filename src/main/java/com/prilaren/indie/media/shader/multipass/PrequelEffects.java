package com.prilaren.indie.media.shader.multipass;

import java.util.Locale;

/**
 * Builds the distortion passes by type. Every pass uses the shared "prequel_vs" vertex shader and
 * the fragment asset "prequel_&lt;type&gt;_fs" (type in lower case). The two blurs run a
 * "prequel_&lt;type&gt;_pass_fs" sub pass first (MultiPassFilter).
 */
public class PrequelEffects {

    private static final String VERTEX_SHADER = "prequel_vs";

    public static PrequelShader createEffect(PrequelShader.EffectType type) {
        String name = "prequel_" + type.name().toLowerCase(Locale.US);
        PrequelShader shader;
        switch (type) {
            case RADIAL_BLUR:
            case AROUND_BLUR:
                shader = new MultiPassFilter(VERTEX_SHADER, name + "_fs", new String[]{name + "_pass_fs"});
                break;
            default:
                shader = new PrequelShader(VERTEX_SHADER, name + "_fs", null);
                break;
        }
        shader.effectType = type;
        return shader;
    }
}
