/*
 * Holds the sizing and timeout settings for a pool of byte buffers: one buffer size, three counts
 * and two wait timeouts in milliseconds. Values come from the defaults, from the six-argument
 * constructor or from setters, and none of these check them. validate() enforces the strict
 * ordering pooledMax < immediateMax < allocationMax, so it must run after the last change.
 */
package com.velledex.common.config;

public class ByteBufferPoolConfig implements MoboConfigBase
{
    private static final int BUFFER_SIZE_DEFAULT = 2048;

    private int bufferSize = BUFFER_SIZE_DEFAULT;

    /**
     * The default counts pass validate(): 100 < 1500 < 2000.
     */
    private int allocationMax = 2000;
    private int immediateMax = 1500;
    private int pooledMax = 100;
    
    private long allocationMaxWaitTimeoutMS = 60000L;
    private long immediateMaxWaitTimeoutMS = 2L;
    
    public int getAllocationMax()
    {
        return allocationMax;
    }

    public long getAllocationMaxWaitTimeoutMS()
    {
        return allocationMaxWaitTimeoutMS;
    }
    
    public int getBufferSize()
    {
        return bufferSize;
    }
   
    public int getImmediateMax()
    {
        return immediateMax;
    }
    
    public long getImmediateMaxWaitTimeoutMS()
    {
        return immediateMaxWaitTimeoutMS;
    }

    public int getPooledMax()
    {
        return pooledMax;
    }
    
    public void setAllocationMax(int allocationMax)
    {
        this.allocationMax = allocationMax;
    }
    
    public void setAllocationMaxWaitTimeoutMS(long allocationMaxWaitTimeoutMS)
    {
        this.allocationMaxWaitTimeoutMS = allocationMaxWaitTimeoutMS;
    }
    
    public void setBufferSize(int byteBufferSize)
    {
        this.bufferSize = byteBufferSize;
    }
    
    public void setImmediateMax(int immediateMax)
    {
        this.immediateMax = immediateMax;
    }
   
    public void setImmediateMaxWaitTimeoutMS(long immediateMaxWaitTimeoutMS)
    {
        this.immediateMaxWaitTimeoutMS = immediateMaxWaitTimeoutMS;
    }

    /**
     * Raises the size to at least the default, so 1024 gives 2048 and 4096 stays 4096. Unlike
     * setBufferSize, this setter can never store a value below 2048.
     */
    public void setMinBufferSize(int byteBufferSize)
    {
        this.bufferSize = Math.max(byteBufferSize, BUFFER_SIZE_DEFAULT);
    }   
    
    public void setPooledMax(int pooledMax)
    {
        this.pooledMax = pooledMax;
    }
    
    @Override
    public void validate() throws IllegalArgumentException
    {
        // Equal values fail too, so pooledMax=1500 with immediateMax=1500 throws. The buffer size
        // and both timeouts are not checked here.
        if (pooledMax >= immediateMax)
            throw new IllegalArgumentException(
                    "Pooled max must be < immediate max, pooledMax=" + pooledMax + " immediateMax=" + immediateMax);
        
        if (immediateMax >= allocationMax)
            throw new IllegalArgumentException(
                    "Immediate max must be < allocation max, immediateMax=" + immediateMax + " allocationMax=" + allocationMax);
    }

    /**
     * Stores all six values as given; call validate() afterwards to enforce the ordering between
     * the three counts.
     */
    public ByteBufferPoolConfig(int byteBufferSize, int allocationMax, int immediateMax, int pooledMax,
            long allocationMaxWaitTimeoutMS, long immediateMaxWaitTimeoutMS)
    {
        this.bufferSize = byteBufferSize;
        this.allocationMax = allocationMax;
        this.immediateMax = immediateMax;
        this.pooledMax = pooledMax;
        this.allocationMaxWaitTimeoutMS = allocationMaxWaitTimeoutMS;
        this.immediateMaxWaitTimeoutMS = immediateMaxWaitTimeoutMS;
    }

    public ByteBufferPoolConfig()
    {
    }
    
}
