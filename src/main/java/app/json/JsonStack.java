/*
 * Tracks one entry counter per open JSON object or array in a list used as a stack, next to the
 * StringBuilder that receives the output. push starts a level at the sentinel, incrementTop counts
 * an entry, and topAboveSentinel reports whether an earlier entry means a comma is due.
 */
package app.json;

import java.util.ArrayList;
import java.util.List;

public class JsonStack {

	public StringBuilder getBuffer()
	{
		return this.buffer;
	}
	public List items= new ArrayList();
	
	public void incrementTop()
	{
		Object value = items.get(topIndex());
		Integer count = (Integer) value;
		
		int stop = topIndex();
		items.set(stop, count + 1);
	}
	
	/**
	 * Is -1 on an empty stack, so incrementTop, topAboveSentinel and pop then throw
	 * IndexOutOfBoundsException.
	 */
	public int topIndex()
	{
		return items.size() -1;
	}
	
	public boolean topAboveSentinel()
	{
        Object object = items.get(topIndex());
        boolean result = (Integer)object > this.sentinel;
        return result;
	}
	
	public void pop()
	{
		items.remove(topIndex());
	}
	
	public void push()
	{
		items.add(this.sentinel);
	}

	public StringBuilder buffer = null;
	// Starting count of a new level; a count above it means an entry was already written
	public Integer sentinel = new Integer(-1);

    public void setBuffer(StringBuilder buffer)
    {
        this.buffer = buffer;
    }
	
	

}
