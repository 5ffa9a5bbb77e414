/*
 * Result of one update check; isNewer is serverBuild above installedBuild.
 */
package com.fenlavia.trail.data

data class UpdateInfo(
    val url: String,
    val serverBuild: Long,
    val serverSize: Long,
    val installedBuild: Long,
    val isNewer: Boolean,
)
