/*
 * Holds process-wide mutable static settings read across the SDK, plus helpers that derive a
 * loading page from the default Locale and a region code from region.
 */
package com.netease.mpay;

import java.util.Locale;

public class GlobalConfig {
    public static Boolean isDebug = false;

    public static String serviceUrl = "https://api.example/mpay";

    /**
     * Copied once when the class initializes, so later writes to serviceUrl do not change it.
     */
    public static String currentServiceUrl = GlobalConfig.serviceUrl;

    public static int sdkMode = 0;

    /**
     * Language设置, 默认是自动
     */
    public static MpayApi.NeteaseMpayGameLanguage language = MpayApi.NeteaseMpayGameLanguage.AUTO;

    /**
     * Region设置, 默认设置成亚洲
     */
    public static MpayApi.NeteaseMpayGameRegion region = MpayApi.NeteaseMpayGameRegion.NeteaseMpayGameRegionAsia;

    /**
     * empty string array
     */
    public final static String[] emptyArray = new String[0];

    /**
     * 根据系统语言获取加载页地址
     *
     * @return 加载页地址
     */
    public static String getLoadingPageUrl() {
        String pageUrl;
        // Matching ignores case. pt and es get their own pages. zh picks the hk page for country
        // HK or TW and the cn page otherwise, so zh_TW gives hk and zh_SG gives cn. Anything else,
        // or a null language, gets the default page.
        String lang = Locale.getDefault().getLanguage();
        if (null == lang) {
            pageUrl = "file:///android_asset/netease_mpay/loading.html";
        } else if (lang.equalsIgnoreCase("pt")) {
            pageUrl = "file:///android_asset/netease_mpay/loading_pt.html";
        } else if (lang.equalsIgnoreCase("es")) {
            pageUrl = "file:///android_asset/netease_mpay/loading_es.html";
        } else if (lang.equalsIgnoreCase("zh")) {
            String country = Locale.getDefault().getCountry();
            if (country.equalsIgnoreCase("hk") || country.equalsIgnoreCase("tw")) {
                pageUrl = "file:///android_asset/netease_mpay/loading_hk.html";
            } else {
                pageUrl = "file:///android_asset/netease_mpay/loading_cn.html";
            }
        } else {
            pageUrl = "file:///android_asset/netease_mpay/loading.html";
        }
        return pageUrl;
    }

    public static String getRegionCode() {
        // Falls back to "CN" when region has been set to null.
        return (null != region) ? region.getRegion() : "CN";
    }

    public static final class ServiceHosts {
        public static String primaryHost = "service.example";
        public static String backupHost = "service.example";
    }
}
