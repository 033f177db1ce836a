package app.stats3;

public interface MmcIoIntervals {

    public long getShortInterval();

    public long getMediumInterval();

    public long getLongInterval();

    public long getRetryInterval();

    public long getMaxInterval();
}
