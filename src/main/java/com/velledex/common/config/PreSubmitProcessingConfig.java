package com.velledex.common.config;

/**
 * A processing step run on a form request before it is submitted: the transforms it applies.
 */
public class PreSubmitProcessingConfig implements MoboConfigBase {
	private static final long serialVersionUID = 1L;

	private WriteRequestConfig.TransformsConfig transforms;

	public WriteRequestConfig.TransformsConfig getTransforms() {
		return transforms;
	}

	public void setTransforms(WriteRequestConfig.TransformsConfig transforms) {
		this.transforms = transforms;
	}

	@Override
	public void validate() throws IllegalArgumentException {
		if (transforms != null) {
			transforms.validate();
		}
	}
}
