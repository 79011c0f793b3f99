package com.quavebex.bb.core.utils

/**
 * The platform hook handed to the game by its launcher. Nothing in the book calls a member on it.
 */
interface Service
