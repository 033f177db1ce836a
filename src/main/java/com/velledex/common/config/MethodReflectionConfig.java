package com.velledex.common.config;

import java.util.ArrayList;
import java.util.List;

/**
 * Refers to a method using just string names: the method name and the
 * full class names of its argument types, so that overloaded versions
 * of a method can be told apart.
 */
public class MethodReflectionConfig implements MoboConfigBase {
	private static final long serialVersionUID = -5248394465184232683L;

	private String methodName;
	private String[] methodArgumentTypes;
	
	public MethodReflectionConfig(String methodName, String[] argumentTypes) {
		this.methodName = methodName;
		this.methodArgumentTypes = argumentTypes;
	}

	/**
	 * Argument types that cannot be loaded are dropped, so the array can be shorter than the
	 * names. It may then match a different overload. A null type array throws here.
	 */
	public Class<?>[] getMethodArgumentClasses() {
		List<Class<?>> argumentClasses = new ArrayList<Class<?>>();
		for (String argumentType : methodArgumentTypes) {
			try {
				argumentClasses.add(Class.forName(argumentType));
			}
			//Swallow any CNFE (ignore the argument)
			catch (ClassNotFoundException e) {}
		}
		return argumentClasses.toArray(new Class[0]);
	}

	public String[] getMethodArgumentTypes() {
		return methodArgumentTypes;
	}

	public String getMethodName() {
		return methodName;
	}

	public void setMethodArgumentTypes(String[] argumentTypes) {
		this.methodArgumentTypes = argumentTypes;
	}

	public void setMethodName(String methodName) {
		this.methodName = methodName;
	}

	@Override
	public void validate() throws IllegalArgumentException {
		if (methodName == null || methodName.isEmpty()) {
			throw new IllegalArgumentException("No method name specified");
		}
		
		// A null type array passes validation, but getMethodArgumentClasses cannot handle it.
		if (methodArgumentTypes != null) {
			for (String argumentClass : methodArgumentTypes) {
				try { Class.forName(argumentClass); }
				catch (ClassNotFoundException e) {
					throw new IllegalArgumentException("Invalid argument type: " + argumentClass);
				}
			}
		}
	}

}
