/*
 * Defines two snow kinds. Snow gives Back flakes a smaller scale and longer timing than Front
 * ones.
 */
package com.quavebex.bb.winter.actors

enum class SnowType {
    Front, Back
}
