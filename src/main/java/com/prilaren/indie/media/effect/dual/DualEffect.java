/*
 * Wraps two Effect2 shader programs in one Effect, adding the first shader pair before the second
 * so they sit at indices 0 and 1.
 */
package com.prilaren.indie.media.effect.dual;

import com.prilaren.indie.media.effect.Effect;
import com.prilaren.indie.media.effect.Effect2;

public class DualEffect extends Effect {

    public DualEffect(String vertexShader1, String fragmentShader1, String vertexShader2, String fragmentShader2) {
        super(null);

        addEffect(new Effect2(vertexShader1, fragmentShader1));
        addEffect(new Effect2(vertexShader2, fragmentShader2));
    }

}
