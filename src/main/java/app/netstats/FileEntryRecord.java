/*
 * Mutable name, size and path of one file; only size has a getter, and the other fields are read
 * through the public fields.
 */
package app.netstats;

public class FileEntryRecord
{
    public long getSize()
    {
        return size;
    }
    public void setName(String name)
    {
        this.name = name;
    }
    public void setSize(long size)
    {
        this.size = size;
    }
    public void setPath(String path)
    {
        this.path = path;
    }
    public String name;
    public long size;
    public String path;
}
