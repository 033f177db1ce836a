package com.velledex.common.config;

import com.velledex.utilities.exceptions.NotFoundException;

import java.lang.reflect.Method;

public class MultiDexConfig implements MoboConfigBase {
	private static final long serialVersionUID = 1777535645035980705L;

	// Candidate signatures, tried in this order
	private MethodReflectionConfig[] makeDexElementsMethodSpecs = {
			new MethodReflectionConfig("makeDexElements", new String[] {
							"java.util.ArrayList", "java.io.File", "java.util.ArrayList"
			}),
			new MethodReflectionConfig("makePathElements", new String[] {
							"java.util.List", "java.io.File", "java.util.List"
			}),
			new MethodReflectionConfig("makeDexElements", new String[] {
							"java.util.List", "java.io.File", "java.util.List"
			})
	};

	/**
	 * using reflection to find the 'makeDexElements' function call in DexPathList
	 * 
	 * @param dexPathList
	 *            the tested dexPathList
	 * @return the method for {@code makeDexElements(...)}
	 * @throws NotFoundException
	 *             when {@code makeDexElements} function could not be found
	 */
	public Method findMakeDexElementsMethod(Object dexPathList) throws NotFoundException {
		if (makeDexElementsMethodSpecs == null || dexPathList == null) {
			throw new NotFoundException("makeDexElements method not found");
		}

		// go through all candidate
		for (MethodReflectionConfig makeDexElementsMethodSpec : makeDexElementsMethodSpecs) {

			// attempt to find 'makeDexElements' function
			// and travel up the class hierarchy to find it
			// in super class
			Class<?> clazz = dexPathList.getClass();
			while (clazz != null) {
				try {
					Method makeDexElementsMethod = clazz.getDeclaredMethod(makeDexElementsMethodSpec.getMethodName(),
							makeDexElementsMethodSpec.getMethodArgumentClasses());
					if (!makeDexElementsMethod.isAccessible()) {
						makeDexElementsMethod.setAccessible(true);
					}
					return makeDexElementsMethod;
				} catch (NoSuchMethodException e) {
					// go to super-class
					clazz = clazz.getSuperclass();
				}
			}
		}

		throw new NotFoundException("makeDexElements method not found");
	}

	public MethodReflectionConfig[] getMakeDexElementsMethodSpecs() {
		return makeDexElementsMethodSpecs;
	}

	public void setMakeDexElementsMethodSpecs(MethodReflectionConfig[] makeDexElementsMethodSpecs) {
		this.makeDexElementsMethodSpecs = makeDexElementsMethodSpecs;
	}

	@Override
	public void validate() throws IllegalArgumentException {

		if (makeDexElementsMethodSpecs == null || makeDexElementsMethodSpecs.length == 0) {
			throw new IllegalArgumentException("Missing makeDexElements method spec");
		}

		for (MethodReflectionConfig spec : makeDexElementsMethodSpecs) {
			spec.validate();
		}
	}
}
