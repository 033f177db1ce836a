package com.velledex.common.config;

/**
 * How the response to a submitted form is handled: the response matchers that recognise it.
 */
public class ResponseHandlerConfig implements MoboConfigBase {
	private static final long serialVersionUID = 1L;

	private WriteRequestConfig.WriteResponseConfig[] responses;

	public WriteRequestConfig.WriteResponseConfig[] getResponses() {
		return responses;
	}

	public void setResponses(WriteRequestConfig.WriteResponseConfig[] responses) {
		this.responses = responses;
	}

	@Override
	public void validate() throws IllegalArgumentException {
		if (responses != null) {
			for (WriteRequestConfig.WriteResponseConfig response : responses) {
				response.validate();
			}
		}
	}
}
