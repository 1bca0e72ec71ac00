/*
 * Immutable pair of a block size in bytes and a maximum number of concurrent transfers, fixed in
 * the constructor with no range checks, so zero or negative values are kept as given.
 */
package com.mirovio.neptune.cloudstorage.client;

/**
 * TransferOptions to supply values for various parameters like Chunk size,concurrency level.
 */
public class TransferOptions {
    private long blockSizeInByte;
    private int maxConcurrentTransfer;

    public TransferOptions(long blockSizeInByte, int maxConcurrentTransfer) {
        this.blockSizeInByte = blockSizeInByte;
        this.maxConcurrentTransfer = maxConcurrentTransfer;
    }

    public long getBlockSizeInByte() {
        return blockSizeInByte;
    }

    public int getMaxConcurrentTransfer() {
        return maxConcurrentTransfer;
    }
}
