/*
 * Serves the library's strings from a Resources object built for the locale the game names, and
 * from the caller's own context until loadData has run.
 */
package com.netease.unisdk.gmbridge5.data;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/** The library's texts in the language the game set; the device's language until then. */
public class I18nManager {

    private static volatile Resources sResources;

    public static void loadData(Context context, String language) {
        Configuration config = new Configuration(context.getResources().getConfiguration());
        // forLanguageTag needs hyphens, so a tag such as zh_CN is turned into zh-CN first.
        config.setLocale(Locale.forLanguageTag(language.replace('_', '-')));
        sResources = context.createConfigurationContext(config).getResources();
    }

    public static String getString(Context context, int id) {
        Resources res = sResources;
        return res == null ? context.getString(id) : res.getString(id);
    }
}
