package com.quavebex.bb.core.utils

/** A uniform random Int in the inclusive range. */
fun rand(range: IntRange) = range.random()

@JvmName("randOf")
fun IntRange.rand() = random()
