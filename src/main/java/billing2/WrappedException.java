/*
 * Checked exception that keeps another exception in a public field and uses that exception's text
 * as its own string form.
 */
package billing2;

public class WrappedException extends Exception
{
    public Exception cause;
    
    public WrappedException( Exception cause )
    {
        this.cause = cause;
    }
    
    public Exception getWrappedException()
    {
        return cause;
    }
    
    @Override
    public String toString()
    {
        return cause.toString();
    }
}
