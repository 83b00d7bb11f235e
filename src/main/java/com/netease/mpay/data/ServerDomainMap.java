/*
 * Keeps a domain string per region in one map, keying each entry as "region-" followed by the
 * region name. fillFromMap adopts the passed map object itself as the region table, so later
 * putDomain calls write into it; toMap returns a copy.
 */
package com.netease.mpay.data;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.HashMap;

public class ServerDomainMap extends MapRecord {
    private final String prefix = "region-";

    HashMap<String, String> regions = new HashMap<String, String>();

    private String regionKey(String region) {
        return prefix + region;
    }

    @Nullable
    public String getDomain(String region) {
        // Lookups add the same prefix, so region "eu" reads key "region-eu"; an unknown region
        // gives null.
        return regions != null ? regions.get(regionKey(region)) : null;
    }

    public void putDomain(String region, String domain) {
        if (regions == null) {
            regions = new HashMap<String, String>();
        }
        regions.put(regionKey(region), domain);
    }

    @Override
    @NonNull
    protected void fillFromMap(HashMap<String, String> map) {
        regions = map;
    }

    @Override
    @NonNull
    protected HashMap<String, String> toMap() {
        HashMap<String, String> map = new HashMap<String, String>();
        map.putAll(regions);
        return map;
    }
}
