/*
 * The inventory of the old runtime's files that LegacyRuntimeCleanup.inventory() reads: Base64
 * chunks of a gzipped, tab-separated list. The real inventory data is not part of these sources,
 * so the array holds no chunks and LegacyRuntimeCleanup refuses it whenever legacy files are found.
 */
package com.zalletor.game;

final class LegacyRuntimeInventory {
    static final String[] GZIP_BASE64 = {};

    private LegacyRuntimeInventory() {}
}
