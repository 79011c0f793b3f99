package com.quavebex.bb.core

/**
 * Each value is the code that BBGame matches its language argument against.
 */
enum class Language(val value: String) {
    Hungarian("hu"), English("en")
}
