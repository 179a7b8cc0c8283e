/*
 * Holds host, key and cakey read from JSON; decode ignores the receiver's own fields and returns a
 * new instance parsed by MDGsonUtil.
 */
package com.pelronor.hybird.module.bcpcs;

import com.pelronor.hybird.md.engine.util.MDGsonUtil;

public class BcdpConfig {
    public  String host;
    public  String key;
    public  String cakey;
    public BcdpConfig decode(String configJson) {
        return MDGsonUtil.getInstance().fromJson(configJson, BcdpConfig.class);
    }
}
