/*
 * Asset texture filter fixed to input position 0 and marked Plain.
 */
package com.prilaren.indie.media.effect.filters;

public class SimpleAssetFilter extends AssetTextureFilter implements Plain {

    public SimpleAssetFilter(DualCheck filter, String assetName) {
        super(filter, assetName, 0);
    }
}
