package app.theme;

/**
 * Colour theme picked in the settings; AppPreferences maps "black" and "flat", anything else is
 * DARK.
 */
public enum ColorTheme {
    DARK,
    BLACK,
    FLAT
}
