package com.velledex.common.config;

/**
 * Base of configured values that may be transcoded before use: "transcoding" names one of the
 * {@link StringTranscoder.Transcoding} constants by its YAML name (e.g. "percentEncoding"); without
 * one the value is used as it is.
 */
public class StringTranscoderConfig implements MoboConfigBase {
	private static final long serialVersionUID = 1L;

	private String transcoding;

	public String transcode(String input) {
		if (transcoding == null || input == null) {
			return input;
		}
		return StringTranscoder.transcode(input, transcoding);
	}

	@Override
	public void validate() throws IllegalArgumentException {
		if (transcoding != null) {
			// Throws IllegalArgumentException for a name that is no Transcoding constant.
			StringTranscoder.Transcoding.valueOf(StringTranscoder.toJavaConstantIdentifier(transcoding));
		}
	}
}
