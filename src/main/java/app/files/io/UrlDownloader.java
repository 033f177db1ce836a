/*
 * Downloads a URL over a GET connection and passes the response body to a StreamExtractor, which
 * writes the content to the output and returns the byte count. The shown extractors close the
 * input and output streams themselves.
 */
package app.files.io;

import com.velledex.utilities.logging.MoboLogger;
import com.velledex.web.net.HttpHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.slf4j.Logger;

public class UrlDownloader {
	public static final Logger LOG = MoboLogger.INSTANCE.getLogger(UrlDownloader.class.getName());

	public long download(String url, StreamExtractor zipExtractor, OutputStream out)
			throws IOException {
		return zipExtractor.extract(openStream(new URL(url)), out);
	}

	public final InputStream openStream(URL src) throws IOException {
		// 15000 is passed to HttpHelper.openConnection as its third argument; getInputStream
		// throws IOException on a failed connection.
		HttpURLConnection connection = HttpHelper.openConnection(src, "GET", 15000);
		return connection.getInputStream();
	}


}
