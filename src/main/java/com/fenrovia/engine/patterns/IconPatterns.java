package com.fenrovia.engine.patterns;

/**
 * Anchor for the bundled map icons, which are class path resources beside this class:
 * {@code <lowercase icon name>.png}.
 */
public class IconPatterns {
}
