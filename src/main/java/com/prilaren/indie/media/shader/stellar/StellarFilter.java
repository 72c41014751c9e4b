/*
 * Base for the stellar filters: it sends initShaders to ShaderFilter.loadShaders with the
 * glsl/stellar/ asset folder, so subclasses name only the shader files.
 */
package com.prilaren.indie.media.shader.stellar;

import com.prilaren.indie.media.shader.effect.ShaderFilter;

public class StellarFilter extends ShaderFilter {

    public StellarFilter(int intParNum) {
        super(intParNum);
    }

    @Override
    public void initShaders(String vertexShaderAssetsName, String fragmentShaderAssetsName){
        super.loadShaders(vertexShaderAssetsName,fragmentShaderAssetsName,"glsl/stellar/");
    }
}
