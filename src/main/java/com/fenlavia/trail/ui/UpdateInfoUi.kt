/*
 * Immutable value holding the update URL, server build and size, and installed build; isNewer is
 * passed in, not derived.
 */
package com.fenlavia.trail.ui

data class UpdateInfoUi(
    val url: String,
    val serverBuild: Long,
    val serverSize: Long,
    val installedBuild: Long,
    val isNewer: Boolean,
)
