/*
 * Loads stellar_default_vs with tjh_pq_applymask_fs and sets no uniforms of its own.
 */
package com.prilaren.indie.media.shader.stellar;

public class ApplyMaskFilter extends StellarFilter {

    public ApplyMaskFilter() {
        super(2);
        initShaders("stellar_default_vs","tjh_pq_applymask_fs");
    }
}
