/*
 * Stores the appearance mode in the private "appearance" preferences and builds the matching
 * AppPalette, taking the system night flag from the current configuration's uiMode.
 */
package org.dornebex.yixue.offline;

import android.content.Context;

final class Appearance {
    static String mode(Context context) {
        return context.getSharedPreferences("appearance", Context.MODE_PRIVATE)
                .getString("mode", "system");
    }

    static AppPalette palette(Context context) {
        boolean systemDark = (context.getResources().getConfiguration().uiMode
                & android.content.res.Configuration.UI_MODE_NIGHT_MASK)
                == android.content.res.Configuration.UI_MODE_NIGHT_YES;
        return new AppPalette(AppPalette.dark(mode(context), systemDark));
    }

    static void save(Context context, String modeName) {
        // Unknown names are saved as "system", which keeps the stored value within the three modes
        // that AppPalette.dark and label recognize.
        String value = modeName.equals("system") || modeName.equals("dark")
                || modeName.equals("light") ? modeName : "system";
        context.getSharedPreferences("appearance", Context.MODE_PRIVATE)
                .edit().putString("mode", value).apply();
    }

    static String label(String modeName) {
        return modeName.equals("dark") ? "暗黑模式" : modeName.equals("light") ? "浅色模式" : "跟随系统";
    }
}
