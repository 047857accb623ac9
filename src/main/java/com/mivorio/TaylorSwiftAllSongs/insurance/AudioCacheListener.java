package com.mivorio.TaylorSwiftAllSongs.insurance;

/**
 * A listener on the download cache, as the screen holds one while the cache service is bound.
 */
interface AudioCacheListener {
}
