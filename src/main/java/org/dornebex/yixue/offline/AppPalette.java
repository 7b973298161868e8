/*
 * Holds one set of ARGB color ints, each chosen in the constructor from a light or a dark value
 * for its role. The static dark helper turns a stored mode string and the system night flag into
 * the boolean that the constructor takes.
 */
package org.dornebex.yixue.offline;

/** Light and dark color palettes. */
final class AppPalette {
    final boolean dark;
    final int ink;
    final int muted;
    final int accent;
    final int bg;
    final int paper;
    final int wash;
    final int border;
    final int onAccent;
    final int translation;
    final int note;
    final int personal;
    final int highlight;
    final int moving;

    AppPalette(boolean darkMode) {
        dark = darkMode;
        ink = dark ? 0xffe8eaf2 : 0xff1d2436;
        muted = dark ? 0xffadb6cb : 0xff606b80;
        accent = dark ? 0xffb6c5ff : 0xff41549d;
        bg = dark ? 0xff10141d : 0xfff6f7fb;
        paper = dark ? 0xff1b2130 : 0xffffffff;
        wash = dark ? 0xff29344e : 0xffe9eefd;
        border = dark ? 0xff424e65 : 0xffdce2ee;
        onAccent = dark ? 0xff172348 : 0xffffffff;
        translation = dark ? 0xff202d3d : 0xffeff5fc;
        note = dark ? 0xff332e24 : 0xfffaf3e5;
        personal = dark ? 0xff2c293e : 0xfff4effb;
        highlight = dark ? 0xff665021 : 0xffffdc7a;
        moving = dark ? 0xffff9b9e : 0xffbd3b42;
    }

    /**
     * Only the exact strings "dark" and "light" override the system, and any other mode, such as
     * "system", follows systemDark. A null mode throws.
     */
    static boolean dark(String mode, boolean systemDark) {
        return mode.equals("dark") || (!mode.equals("light") && systemDark);
    }
}
