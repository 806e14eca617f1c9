/*
 * Caps the rate of a transfer: after each block, the transfer waits until its average rate since
 * reset is no longer above the threshold.
 */
package com.enterprisedt.net.ftp;

/**
 * Bandwidth throttler
 */
public class BandwidthThrottler
{
    private int thresholdBytesPerSec;

    private long startTime = System.currentTimeMillis();

    /**
     * Constructor
     *
     * @param thresholdBytesPerSec maximum rate in bytes per second
     */
    public BandwidthThrottler(int thresholdBytesPerSec)
    {
        this.thresholdBytesPerSec = thresholdBytesPerSec;
    }

    /**
     * Restart the clock for a new transfer
     */
    public void reset()
    {
        startTime = System.currentTimeMillis();
    }

    /**
     * Wait as long as the average rate is above the threshold
     *
     * @param bytesSoFar bytes transferred since reset
     */
    public void throttleTransfer(long bytesSoFar)
    {
        long due = startTime + bytesSoFar * 1000 / thresholdBytesPerSec;
        long wait = due - System.currentTimeMillis();
        if (wait > 0)
        {
            try
            {
                Thread.sleep(wait);
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
        }
    }
}
