/*
 * Maps a fortune label to a matching text colour and background colour for light and dark themes,
 * and badge applies both to a TextView as a rounded pill. The labels 吉, 凶 and 吉凶并见 each have their
 * own pair, and any other label falls back to a neutral pair.
 */
package org.dornebex.yilinui;

import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.widget.TextView;

/** Shared colours and badge styling for fortune labels. */
public final class YilinTone {
    /**
     * Has the same keys as fill, so a badge's text and background always come from the same case.
     */
    public static int ink(String label, boolean dark) {
        switch (label) {
            case "吉": return dark ? 0xFFA2DAB7 : 0xFF216035;
            case "凶": return dark ? 0xFFF3ACA7 : 0xFF922D28;
            case "吉凶并见": return dark ? 0xFFF5CF7F : 0xFF775000;
            default: return dark ? 0xFFC7CDD7 : 0xFF515B6B;
        }
    }

    public static int fill(String label, boolean dark) {
        switch (label) {
            case "吉": return dark ? 0xFF213B2A : 0xFFE5F4E9;
            case "凶": return dark ? 0xFF482926 : 0xFFFAE8E6;
            case "吉凶并见": return dark ? 0xFF423519 : 0xFFFFF1CD;
            default: return dark ? 0xFF313745 : 0xFFECEFF3;
        }
    }

    public static void badge(TextView view, String label, boolean dark) {
        GradientDrawable pill = new GradientDrawable();
        pill.setColor(fill(label, dark));
        float density = view.getResources().getDisplayMetrics().density;
        pill.setCornerRadius(12f * density);
        view.setBackground(pill);
        view.setTextColor(ink(label, dark));
        view.setTypeface(null, Typeface.BOLD);
        view.setTextSize(12);
        // Radius and padding scale with display density, while setTextSize(12) is in sp. At
        // density 2 the radius is 24 px and the padding is 14 px horizontally and 6 px vertically.
        int horizontal = Math.round(7f * density), vertical = Math.round(3f * density);
        view.setPadding(horizontal, vertical, horizontal, vertical);
    }
}
