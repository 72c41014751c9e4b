/*
 * Loads stellar_default_vs with tjh_pq_color_invert and sets no uniforms of its own.
 */
package com.prilaren.indie.media.shader.stellar;

public class ColorInvertFilter extends StellarFilter {

    public ColorInvertFilter() {
        super(1);
        initShaders("stellar_default_vs", "tjh_pq_color_invert");
    }
}
