package app.cache2;

import com.velledex.utilities.exceptions.NotFoundException;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ContentDispositionParser {
	public final String headerValue;
	public ContentDispositionParser(String headerValue) {
		super();
		this.headerValue = headerValue;
	}
	public String parseFileName() throws NotFoundException {
		if (headerValue == null) {
			throw new NotFoundException("No Content-Disposition hdr present");
		}
		// Expects the full header line, including the name. The filename may be quoted or not, and
		// ends at a quote or a line end; an unquoted one also ends at a semicolon. Matching ignores
		// case and lets the dot match line ends.
		String patternStr = "(?si)Content-Disposition: attachment;\\s*filename=(?:\"([^\"\r\n]+)\"?|([^\";\r\n]+)).*";
		Pattern cdPattern = Pattern.compile(patternStr);
		Matcher matcher = cdPattern.matcher(headerValue);
		if (matcher.matches()) {
			return matcher.group(1) != null ? matcher.group(1) : matcher.group(2);
		} else {
			throw new NotFoundException("No filename in header: " + headerValue);
		}
	}

}
