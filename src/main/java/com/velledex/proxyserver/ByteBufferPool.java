/*
 * Pool of PacketData buffers shared through a single enum instance; initialize must run before
 * getBuffer. getBuffer may block while the allocated count is at or above immediateMax, then
 * reuses a free buffer or creates a new one. The return paths put non-copy buffers back in the
 * free queue and wake blocked getters. When more than pooledMax buffers are allocated and nobody
 * is waiting, returned buffers are dropped and the count is lowered instead. A wait that times out
 * with the queue still empty calls one of the two callbacks.
 */
package com.velledex.proxyserver;

import com.velledex.common.config.ByteBufferPoolConfig;
import com.velledex.utilities.SimpleCallbackAPI;
import com.velledex.utilities.logging.MoboLogger;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;

import app.core.PacketData;
import app.core.Preconditions2;

public enum ByteBufferPool {
	INSTANCE; 

	private static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(ByteBufferPool.class.getSimpleName());
    
	private SimpleCallbackAPI<Void> allocationMaxTimeoutCallback;
	private SimpleCallbackAPI<Void> immediateMaxTimeoutCallback;
	private ByteBufferPoolConfig config;

	private final Queue<PacketData> freeBuffers = new ConcurrentLinkedQueue<PacketData>();
	/**
	 * Counts buffers created minus buffers dropped in returnBuffer; buffers sitting in the free
	 * queue still count.
	 */
	private final AtomicInteger allocatedBuffers = new AtomicInteger();
	private final AtomicInteger idGen = new AtomicInteger();
	private final Object waitLock = new Object();
	/**
	 * Volatile because returnBuffer reads it without holding waitLock.
	 */
	private volatile boolean isWaiting = false;
	// Threads currently inside the wait block; guarded by waitLock.
	private int waiters = 0;

    private PacketData makeNewBuffer() {
    	int id = idGen.incrementAndGet();
    	
    	PacketData buffer = new PacketData(id, config.getBufferSize());
    	allocatedBuffers.incrementAndGet();

    	return buffer;
    }
    
	private void returnBuffers(Queue<PacketData> buffers) {
		for (PacketData buffer : buffers) {
			returnSingle(buffer);
		}
		signalImmediateMax();
	}
	
	private void returnSingle(PacketData buffer) {
		// A buffer already flagged as in the pool fails this check, catching a double return.
		Preconditions2.checkState(!buffer.isInPool(), "Buffer returned multiple times");
		// Copies made for resend are not added to the free queue.
		if (buffer.isCopy()) {
			if (LOGGER.isTraceEnabled())
				LOGGER.trace("Buffer{} was a copy for resend, don't pool", buffer.getId());			
		} else {
			buffer.setInPool(true);
			freeBuffers.add(buffer);
		}
	}

	private void signalImmediateMax() {
		synchronized (waitLock) {
			if (isWaiting) {
				waitLock.notifyAll();
			}
		}
	}

	private void waitForImmediateMax() {
		// Example: with immediateMax 200 and 150 allocated, the caller goes on without waiting.
		if (allocatedBuffers.get() < config.getImmediateMax())
			return;
		
		// At or above allocationMax the allocation-max timeout applies; otherwise the shorter
		// immediate-max path applies.
		boolean waitingForAllocationMax = (allocatedBuffers.get() >= config.getAllocationMax());
		
		long timeToSleep = waitingForAllocationMax ? config.getAllocationMaxWaitTimeoutMS() : config.getImmediateMaxWaitTimeoutMS();
		
		long before = 0;
		if (LOGGER.isTraceEnabled()) {
			before = System.currentTimeMillis();
			LOGGER.trace("Before tryAcquire: "+ before);
		}
		
		synchronized (waitLock) {
			waiters++;
			// Emptiness is rechecked after each wake and the remaining time shrinks by the time
			// spent, e.g. a 1000 ms timeout woken after 300 ms waits at most 700 ms more.
			while (freeBuffers.isEmpty() && timeToSleep > 0) {
				long before2 = System.currentTimeMillis();
				LOGGER.warn("Waiting: allocated={} free={} max={}/{}/{}", 
						allocatedBuffers.get(), 
						freeBuffers.size(),
						config.getPooledMax(),
						config.getImmediateMax(),
						config.getAllocationMax());
				
				try {
					// Set under the lock before waiting, so signalImmediateMax sees it and calls
					// notifyAll.
					isWaiting = true;
					waitLock.wait(timeToSleep);
				}
				catch (InterruptedException e) {
					// Ignore
				}
				long after2 = System.currentTimeMillis();
				timeToSleep -= (after2-before2);
			} 
			waiters--;
			// Only the last waiter to leave clears the flag.
			isWaiting = waiters > 0;
		}
		
		// The callback runs on timeout, but getBuffer still goes on and allocates a new buffer. A
		// buffer seen as free here can also be taken by another thread first.
		if (freeBuffers.isEmpty()) {
			if (waitingForAllocationMax) {
				allocationMaxTimeoutCallback.callback(null);
			}
			else {
				immediateMaxTimeoutCallback.callback(null);
			}
		}
		
		if (LOGGER.isTraceEnabled()) {
			long now = System.currentTimeMillis();
			LOGGER.trace("After tryAcquire: " + now + " waited " + (now - before));
		}
	}
	
	private boolean waitingForImmediateMax() {
		return isWaiting;
	}
	
    public PacketData getBuffer() {
    	Preconditions2.checkState(config != null, "ByteBufferPool used before initialized");
    	
		waitForImmediateMax();

		PacketData buffer = null;
		// If allocation throws OutOfMemoryError, the pool waits again and then retries the poll
		// and allocation.
		while(buffer == null) {
			buffer = freeBuffers.poll();
			if (buffer == null) {
			    try {
		    		buffer = makeNewBuffer();
			    }
			    catch (OutOfMemoryError oome)  {
			    	waitForImmediateMax();
			    }
			}
		}
		
		// Cleared and unflagged before handing out, so returnSingle accepts this buffer later.
		buffer.clear();
		buffer.setInPool(false);
		
    	if (LOGGER.isTraceEnabled()) {
    		LOGGER.trace("allocatedBuffers="+allocatedBuffers+" poolSize="+freeBuffers.size());
    	}

    	// Logs on every 100th count above immediateMax, otherwise on every 500th above pooledMax,
    	// e.g. 300 allocated with immediateMax 250 logs.
    	if (allocatedBuffers.get() > config.getImmediateMax()
    			&& ((allocatedBuffers.get() % 100) == 0)) {
    		LOGGER.warn("Allocated buffers: "+allocatedBuffers.get()+" immediateMax: "+config.getImmediateMax()+" allocationMax: "+config.getAllocationMax());	    			
    	}
    	else if (allocatedBuffers.get() > config.getPooledMax()
    			&& ((allocatedBuffers.get() % 500) == 0)) {
    		LOGGER.warn("Allocated buffers: "+allocatedBuffers.get()+" pooledMax: "+config.getPooledMax()+" allocationMax: "+config.getAllocationMax());	    			
    	}
    	
    	return buffer;
    }
    
    /**
     * The callbacks are called without null checks whenever a wait times out.
     */
    public void initialize(ByteBufferPoolConfig config, SimpleCallbackAPI<Void> allocationMaxTimeoutCallback, SimpleCallbackAPI<Void> immediateMaxTimeoutCallback) {
    	this.config = config;
    	this.allocationMaxTimeoutCallback = allocationMaxTimeoutCallback;
    	this.immediateMaxTimeoutCallback = immediateMaxTimeoutCallback;   	
    }
    
    /**
     * handlerId is used only in trace logging.
     */
    public void returnBuffer(int handlerId, Queue<PacketData> buffers) {
    	if (LOGGER.isTraceEnabled()) {
    		for (PacketData buffer : buffers) { 
    			LOGGER.trace("returnedBuffer, bufferId="+buffer.getId()+" poolSize="+freeBuffers.size()+" handlerId="+handlerId);    		
    		}
    	}
    	// Above pooledMax, buffers go back only when a getter is waiting. Otherwise they are
    	// dropped and the count falls by the queue size, e.g. 5 buffers take 1005 to 1000.
    	if (this.allocatedBuffers.get() > config.getPooledMax()) {
    		if (waitingForImmediateMax()) {
    			returnBuffers(buffers);
    		}
    		else {
        		if (LOGGER.isTraceEnabled() || ((allocatedBuffers.get() % 100) == 0)) {
        			LOGGER.warn("Waiting: allocated={} free={} max={}/{}/{}", 
        					allocatedBuffers.get(), 
        					freeBuffers.size(),
        					config.getPooledMax(),
        					config.getImmediateMax(),
        					config.getAllocationMax());
        		}

        		// Don't return the buffers, there are too many allocated
        		this.allocatedBuffers.addAndGet(-buffers.size());
    		}
    		
    	}
    	else {
    		returnBuffers(buffers);
    	}
    }
    
    /**
     * Unlike the queue version, this path ignores pooledMax and always pools non-copy buffers.
     */
    public void returnBuffer(PacketData buffer) {
    	returnSingle(buffer);
    	
    	signalImmediateMax();
    }
}
