/*
 * Static helpers that copy bytes or chars from a source to a sink and report how many were copied,
 * plus conversions from a stream to a byte array or a String. Every byte copy ends in
 * copyWithBuffer and every char copy ends in copyReaderWithBuffer, each reading into one buffer
 * until read returns -1; the wrappers only choose the buffer (4096 elements by default) and shape
 * the count. No copy method closes the streams it is given; closeQuietly is the separate way to
 * close one. The class also captures, once at class load, the line separator that
 * PrintWriter.println writes.
 */
package com.velledex.apache.commons;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;

import org.apache.commons.io.Charsets;
import org.apache.commons.io.LineIterator;
import org.apache.commons.io.output.StringBuilderWriter;

public abstract class IoUtils
{
    /**
     * Closes the resource only if it is non-null and swallows any IOException, so it can sit in
     * cleanup code without hiding an earlier exception; runtime exceptions thrown by close still
     * propagate.
     */
    public static void closeQuietly(Closeable closeable)
    {
        try
        {
            if (closeable != null)
            {
                closeable.close();
            }
        }
        catch (IOException ioe)
        {
            // ignore
        }
    }

    public static int copyIntCount(InputStream input, OutputStream output) throws IOException
    {
        long count = copyLong(input, output);
        // Counts above Integer.MAX_VALUE come back as -1 instead of a wrapped negative int; for
        // example a 3 GiB copy still writes every byte but returns -1.
        return count > Integer.MAX_VALUE ? -1 : (int) count;
    }

    public static int copyReaderIntCount(Reader input, Writer output) throws IOException
    {
        long count = copyReaderLong(input, output);
        return count > Integer.MAX_VALUE ? -1 : (int) count;
    }

    public static long copyWithBufferSize(InputStream input, OutputStream output, int bufferSize) throws IOException
    {
        // A new buffer is allocated on every call; a negative size makes the array creation throw
        // NegativeArraySizeException before anything is read.
        return copyWithBuffer(input, output, new byte[bufferSize]);
    }

    public static void copyToWriter(InputStream input, Writer output, Charset inputEncoding)
            throws IOException
    {
        // The reader wrapping the caller's stream is not closed here, so the input stays open, and
        // the int count is discarded.
        Reader in = new InputStreamReader(input, inputEncoding);
        copyReaderIntCount(in, output);
    }

    public static long copyLong(InputStream input, OutputStream output)
            throws IOException
    {
        return copyWithBufferSize(input, output, 4096);
    }

    public static long copyWithBuffer(InputStream input, OutputStream output, byte[] buffer) throws IOException
    {
        long count = 0;
        int n = 0;
        // Each chunk of n items is written before the next read, so the count equals what was
        // written; for example 10000 bytes with a 4096 buffer may arrive as 4096, 4096 and 1808,
        // then -1, giving 10000.
        while (-1 != (n = input.read(buffer)))
        {
            output.write(buffer, 0, n);
            count += n;
        }
        return count;
    }

    public static long copyReaderLong(Reader input, Writer output)
            throws IOException
    {
        return copyReaderWithBuffer(input, output, new char[4096]);
    }

    public static long copyReaderWithBuffer(Reader input, Writer output, char[] buffer) throws IOException
    {
        long count = 0;
        int n = 0;
        while (-1 != (n = input.read(buffer)))
        {
            output.write(buffer, 0, n);
            count += n;
        }
        return count;
    }

    public static LineIterator lineIterator(InputStream input, Charset encoding)
    {
        // Charsets.toCharset turns a null encoding into the platform default charset, so this
        // method accepts null.
        return new LineIterator(new InputStreamReader(input, Charsets.toCharset(encoding)));
    }

    public static byte[] toByteArray(InputStream input) throws IOException
    {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // The count is ignored and all data is held in memory, so the result size is bounded by
        // heap and array limits.
        copyIntCount(input, output);
        return output.toByteArray();
    }

    public static String toStringWithName(InputStream input, String CharSetName) throws IOException
    {
        Charset charset;
        // An illegal name, an unsupported charset, or a null name (IllegalArgumentException) all
        // fall back to the platform default, so a bad name decodes silently instead of failing.
        try
        {
            charset = Charset.forName(CharSetName);
        }
        catch (IllegalCharsetNameException e)
        {
            charset = Charset.defaultCharset();
        }
        catch (UnsupportedCharsetException e)
        {
            charset = Charset.defaultCharset();
        }
        catch (IllegalArgumentException e)
        {
            charset = Charset.defaultCharset();
        }
        return toStringWithCharset(input, charset);
    }

    public static String toStringWithCharset(InputStream input, Charset charset) throws IOException
    {
        StringWriter sw = new StringWriter();
        copyToWriter(input, sw, charset);
        return sw.toString();
    }

    public static void writeString(String data, OutputStream output, Charset encoding)
            throws IOException
    {
        // Null data writes nothing; a null encoding falls back to the platform default charset.
        if (data != null)
        {
            output.write(data.getBytes(encoding == null ? Charset.defaultCharset() : encoding));
        }
    }

    public final static String LINE_SEPARATOR;

    /**
     * println writes the platform line separator into the in-memory writer, for example "\n" on
     * Unix-like systems or "\r\n" on Windows, and that text becomes the constant.
     */
    static
    {
        // determine the line separator written by PrintWriter.println()
        StringBuilderWriter buf = new StringBuilderWriter(4);
        PrintWriter out = new PrintWriter(buf);
        out.println();
        LINE_SEPARATOR = buf.toString();
        out.close();
    }
}
