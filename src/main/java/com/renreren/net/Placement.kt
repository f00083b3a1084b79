package com.renreren.net

/**
 * How a world effect is positioned.
 */
enum class Placement {
    LOCATOR,

    GROUND,

    FIELD,
}
