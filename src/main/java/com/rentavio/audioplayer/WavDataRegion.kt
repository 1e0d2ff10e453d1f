/*
 * Holds where a WAV file's samples start and how many bytes they span.
 */
package com.rentavio.audioplayer

internal data class WavDataRegion(val offset: Long, val size: Long)
