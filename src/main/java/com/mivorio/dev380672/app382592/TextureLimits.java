/*
 * Static fields shared by the whole process; a reader has to handle 0, the value before they are
 * set.
 */
package com.mivorio.dev380672.app382592;

/**
 * Largest bitmap size the hardware canvas draws, as read by MaxTextureSizeLinearLayout; 0 until
 * it has been read.
 */
class TextureLimits {
    static int maxWidth = 0;
    static int maxHeight = 0;
}
