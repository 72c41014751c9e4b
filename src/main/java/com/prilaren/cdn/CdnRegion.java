/*
 * Pairs a dispatch base URL, from which v.json is fetched, with a source base URL for resource
 * links, under a name. The presets are fixed, and CdnManager also builds instances named
 * "online_url" from online URLs. Both bases are joined to paths without a separator, so each must
 * end with "/".
 */
package com.prilaren.cdn;

public final class CdnRegion {
    public final static CdnRegion ALIYUN = new CdnRegion("https://resdispatch.region-one.example/", "https://res.region-one.example/", "aliyun");
    public static final CdnRegion GZY = new CdnRegion("https://dispatch.region-two.example/", "https://src.region-two.example/", "gzy");
    public static final CdnRegion SWB = new CdnRegion("https://dispatch.region-three.example/", "https://src.region-three.example/", "swb");
    public static final CdnRegion WB = new CdnRegion("https://dispatch.region-four.example/", "https://src.region-four.example/", "wb");
    public static final CdnRegion LTS = new CdnRegion("https://dispatch.region-five.example/", "https://src.region-five.example/", "lts");
    public static final CdnRegion DML = new CdnRegion("https://dispatch.region-six.example/", "https://src.region-six.example/", "dml");
    public final String name;
    public final String dispatchUrl;
    public final String srcUrl;

    public CdnRegion(String dispatchUrl, String srcUrl, String name) {
        this.dispatchUrl = dispatchUrl;
        this.srcUrl = srcUrl;
        this.name = name;
    }

}
