/*
 * Per-account totals of repeat-response bytes and repeat-response count, identified by acctUid for
 * both equality and hashing.
 */
package app.netstats;

public class RepeatResponseStats {
   
    
    public int getAcctUid() {
        return acctUid;
    }


    public long getRepeatResponseTotalBytes() {
        return repeatResponseTotalBytes;
    }


    public long getRepeatResponseTotalCount() {
        return repeatResponseTotalCount;
    }


    public void setAcctUid(int acctUid) {
        this.acctUid = acctUid;
    }


    public void setRepeatResponseTotalBytes(long repeatResponseTotalBytes) {
        this.repeatResponseTotalBytes = repeatResponseTotalBytes;
    }


    public void setRepeatResponseTotalCount(long repeatResponseTotalCount) {
        this.repeatResponseTotalCount = repeatResponseTotalCount;
    }
    
    /**
     * Two instances are equal whenever their acctUid values match, whatever their totals. acctUid
     * 7 with 100 bytes and acctUid 7 with 900 bytes compare as equal, so a HashSet keeps only one
     * of them. Different uids fall back to identity comparison.
     */
    @Override
	public boolean equals(Object obj) {
    	
    	if (obj instanceof RepeatResponseStats)
    	{
    		RepeatResponseStats that = (RepeatResponseStats) obj;
    		if (that.getAcctUid() == this.getAcctUid())
    		{
    			return true;
    		}
    	}
		return super.equals(obj);
	}
    
    @Override
	public int hashCode() {
    	// Returns acctUid itself, which stays consistent with equals.
    	return this.acctUid;
	}

    @Override
    public String toString()
    {
        return "acctUid=" + acctUid + ", repeatResponseTotalBytes=" + repeatResponseTotalBytes + ", repeatResponseTotalCount=" + repeatResponseTotalCount;
    }

    public int acctUid = 0;
    public long repeatResponseTotalBytes = 0;
    public long repeatResponseTotalCount = 0;

}
