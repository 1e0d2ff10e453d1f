// Stand-in for the phone's tag reader finding a picture embedded in an audio file (Robolectric's
// shadow has none): pictures keyed by data source, as ShadowMediaMetadataRetriever.addMetadata keys tags.
package com.rentavio.audioplayer.stubs

import android.media.MediaMetadataRetriever
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource

@Implements(MediaMetadataRetriever::class)
class ShadowArtRetriever : ShadowMediaMetadataRetriever() {
    companion object {
        val pictures = HashMap<DataSource, ByteArray>()
    }

    private var source: DataSource? = null

    override fun setDataSource(dataSource: DataSource) {
        super.setDataSource(dataSource)
        source = dataSource
    }

    @Implementation
    fun getEmbeddedPicture(): ByteArray? = source?.let { pictures[it] }
}
