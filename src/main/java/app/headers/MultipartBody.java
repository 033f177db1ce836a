/*
 * Builds a multipart/form-data body from a map of field names to String or File values and streams
 * it out. Each accepted entry becomes a MultipartPart holding its header text, an open content
 * stream and its byte length, so contentLength is known before anything is written. writeTo sends
 * the parts in map iteration order, then the closing delimiter, and closes every part stream, so a
 * body can be written only once.
 */
package app.headers;

import com.velledex.utilities.logging.MoboLogger;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;

/** A multipart/form-data body built from string and file parts. */
public class MultipartBody {
   public static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(MultipartBody.class.getName());
   public final ArrayList parts = new ArrayList();
   /**
    * For example, boundary "xyz" gives "--xyz--\r\n".
    */
   public final String closingDelimiter;
   public final long contentLength;

   public MultipartBody(Map multiPart, String boundary) throws FileNotFoundException, UnsupportedEncodingException {

      // Parts get the raw boundary and add their own "--" prefix.
      this.closingDelimiter = "--" + boundary + "--\r\n";
      // If a file part cannot be opened, the streams already opened for earlier parts are closed
      // before the exception propagates.
      try {
         addParts(multiPart, boundary);
      } catch (FileNotFoundException e) {
         closeParts();
         throw e;
      }

      // Lengths count characters, which equal bytes because every piece is encoded as ISO-8859-1,
      // one byte per character. For example, boundary "b" contributes the 7 bytes of "--b--\r\n"
      // on top of the parts' lengths.
      long length = this.closingDelimiter.length();

      for (MultipartPart part: (ArrayList<MultipartPart>) parts) {
         length += part.getLength();
      }

      contentLength = length;
   }

   public final void addParts(Map multiPart, String boundary) throws FileNotFoundException, UnsupportedEncodingException {

      for (Map.Entry entry: ((Set<Map.Entry>) multiPart.entrySet())) {

         String key = (String) entry.getKey();

         Object value = entry.getValue();

         if (value instanceof String) {
            parts.add(new MultipartPart(boundary, key, (String) value));

         } else if (value instanceof File) {
            parts.add(new MultipartPart(boundary, key, (File) value));
         } else if (value == null) {
            // Null and unsupported values are only logged, so they add neither a part nor any
            // length.
            LOGGER.warn("No value for key. key={}", key);
         } else {
            LOGGER.warn("Unexpected type. key={}, type={}", key, value.getClass());
         }
      }
   }

   public long getContentLength() {
      return contentLength;
   }

   private void closeParts() {
      for (MultipartPart part: (ArrayList<MultipartPart>) parts) {
         try {
            // A failure to close one part is logged, and the loop goes on to close the rest.
            part.content.close();
         } catch (IOException e) {
            LOGGER.warn("Could not close part. error={}", e.toString());
         }
      }
   }

   /** Write the body data to the specified output stream. */
   public void writeTo(OutputStream out) throws IOException {

      try {
         for (MultipartPart part: (ArrayList<MultipartPart>) parts) {
            part.writeTo(out);
         }

         out.write(closingDelimiter.getBytes("ISO-8859-1"));
         out.flush();
      } finally {
         // Part streams are closed even if writing fails, which leaves the body unusable
         // afterwards.
         closeParts();
      }
   }

   /** A single part of a multipart body. */
   public static class MultipartPart {
      public final String header;
      public final InputStream content;
      public final long length;
      public String value;
      public File file;

      /** Builds the part header for a file field. */
      public final String buildFileHeader(String boundary, String key) {
         // The file name is always the key plus ".zip", and the content type is always
         // application/octet-stream, whatever the file holds.
         String header = "--" + boundary + "\r\n" + "Content-Disposition: form-data; name=\"" + key + "\"; filename=\"" + key
            + ".zip\"\r\nContent-Type: application/octet-stream\r\nContent-Transfer-Encoding: 8bit\r\n" + "\r\n";

         return header;
      }

      public final String buildFieldHeader(String boundary, String key) {
         String header = "--" + boundary + "\r\n" + "Content-Disposition: form-data; name=\"" + key + "\"\r\n" + "Content-Type: text/plain; charset=ISO-8859-1\r\n"
            + "Content-Transfer-Encoding: 8bit\r\n" + "\r\n";

         return header;
      }

      public MultipartPart(String boundary, String key, String value) throws UnsupportedEncodingException {
         this.header = buildFieldHeader(boundary, key);
         this.value = value;
         content = new ByteArrayInputStream(value.getBytes("ISO-8859-1"));
         // The 2 covers the CRLF written after the content. For example, value "abc" adds 3 + 2 =
         // 5 bytes on top of the header.
         length = header.length() + value.length() + 2;
      }

      public MultipartPart(String boundary, String key, File file) throws FileNotFoundException {
         this.header = buildFileHeader(boundary, key);
         this.file = file;
         // Opened at construction, so the file must exist now; the stream is closed after
         // writing.
         content = new FileInputStream(file);
         // The file size is read here, at construction, not when the part is written.
         length = header.length() + file.length() + 2L;
      }

      public long getLength() {
         return length;
      }

      /** Write the body data to the specified output stream. */
      public void writeTo(OutputStream out) throws IOException {

         try {
            out.write(header.getBytes("ISO-8859-1"));

            byte[] buffer = new byte[4096];
            int count = 0;
            // Copies in chunks of up to 4096 bytes until the end of the stream.
            while ((count = content.read(buffer, 0, buffer.length)) != -1) {
               out.write(buffer, 0, count);
            }

            // This CRLF separates the content from the next boundary line and is the 2 counted in
            // length.
            out.write("\r\n".getBytes("ISO-8859-1"));
            out.flush();
         } finally {
            content.close();
         }
      }
   }
}
