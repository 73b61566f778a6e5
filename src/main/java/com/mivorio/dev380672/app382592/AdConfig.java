/*
 * Names the one place an ad can be asked for, used by AdLoader.
 */
package com.mivorio.dev380672.app382592;

/**
 * Ad settings of the pages: where an ad would go.
 */
class AdConfig {
    enum AdPlacement {
        CONTENT
    }
}
