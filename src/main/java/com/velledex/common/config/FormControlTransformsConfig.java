/*
 * Rewrites a form control found in text: controlFinder locates controls, controlNameFinder
 * extracts a control's name, and controlTransform is the template for the replacement.
 * evaluateVariables first captures variable values from text and stores them into vars.
 * makeControlSubstitutionString then fills them in and inserts the new value at the %%NEW_VALUE%%
 * marker. controlNameFinder is compiled once when set, while controlFinder is compiled anew on
 * each getMatcher call.
 */
package com.velledex.common.config;

import com.velledex.common.config.WriteRequestConfig.ParsedRequestValue;
import com.velledex.utilities.exceptions.NotFoundException;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FormControlTransformsConfig implements MoboConfigBase
{
	private static final String NEWVALUE_VAR = "%%NEW_VALUE%%";
	private static final long serialVersionUID = -6943517563417064180L;
	private String controlFinder;
	private String controlNameFinder;
	private Pattern controlNameFinderPattern;
	private String controlTransform;
	private ParsedRequestValue[] vars;

	public FormControlTransformsConfig()
	{
	}

	public String applyNewValue(String transformation, String newValue)
	{
		// The marker contains no regex metacharacters, so replaceAll treats it literally.
		// quoteReplacement keeps $ and backslash in newValue literal, so a value like a$1 is
		// inserted as written rather than read as a group reference.
		return transformation.replaceAll(NEWVALUE_VAR, Matcher.quoteReplacement(newValue));
	}

	public String applyVariables(String transformation)
	{
		if (vars != null)
		{
			for (ParsedRequestValue var : vars)
			{
				try
				{
					// A variable without a value is reported on stderr and skipped, leaving the
					// text unchanged for that variable.
					transformation = var.applyVariable(transformation);
				}
				catch (NotFoundException ex)
				{
					System.err.println("No value set for variable: " + var.getName());
				}
			}
		}
		return transformation;
	}

	public void evaluateVariables(String text)
	{
		if (vars == null)
		{
			return;
		}
		for (int i = 0; i < vars.length; i++)
		{
			try
			{
				String value = vars[i].parse(text);
				System.err.println("Found variable: name=" + vars[i].getName() + " value=" + value);
				// Each found value replaces the array slot with a new ParsedRequestValue holding
				// the name and value; a variable that is not found keeps its existing entry.
				vars[i] = new ParsedRequestValue(vars[i].getName(), value);
			}
			catch (NotFoundException ex)
			{
				System.err.println("Variable " + vars[i].getName() + " not found");
			}
		}
	}

	public String findControlName(String text) throws NotFoundException
	{
		if (controlNameFinderPattern != null)
		{
			Matcher m = controlNameFinderPattern.matcher(text);
			if (m.matches())
			{
				// The whole text must match, and the last capture group is taken as the name. With
				// no pattern set or no match, NotFoundException is thrown.
				return m.group(m.groupCount());
			}
		}
		throw new NotFoundException("Unable to find control name: " + controlNameFinder);
	}

	public String getControlFinder()
	{
		return controlFinder;
	}

	public String getControlNameFinder()
	{
		return controlNameFinder;
	}

	public String getControlTransform()
	{
		return controlTransform;
	}

	public Matcher getMatcher(String text)
	{
		return Pattern.compile(controlFinder).matcher(text);
	}

	public ParsedRequestValue[] getVars()
	{
		return vars;
	}

	public String makeControlSubstitutionString(String newValue)
	{
		String transformation = applyVariables(controlTransform);
		transformation = applyNewValue(transformation, newValue);
		return transformation;
	}

	public void setControlFinder(String controlFinder)
	{
		this.controlFinder = controlFinder;
	}

	public void setControlNameFinder(String controlNameFinder)
	{
		this.controlNameFinder = controlNameFinder;
		controlNameFinderPattern = Pattern.compile(controlNameFinder);
	}

	public void setControlTransform(String controlTransform)
	{
		this.controlTransform = controlTransform;
	}

	public void setVars(ParsedRequestValue[] vars)
	{
		this.vars = vars;
	}

	@Override
	public void validate() throws IllegalArgumentException
	{
		if (controlFinder == null || controlNameFinder == null || controlTransform == null)
		{
			throw new IllegalArgumentException("Invalid FormControlTransformsConfig: controlFinder=" + controlFinder + " controlNameFinder=" + controlNameFinder + " controlTransform=" + controlTransform);
		}
		if (vars != null)
		{
			for (ParsedRequestValue var : vars)
			{
				var.validate();
			}
		}
	}

	public FormControlTransformsConfig(FormControlTransformsConfig config)
	{
		controlFinder = config.controlFinder;
		controlNameFinder = config.controlNameFinder;
		controlNameFinderPattern = Pattern.compile(controlNameFinder);
		controlTransform = config.controlTransform;
		if (config.vars != null)
		{
			// The array is cloned so that evaluateVariables on this copy replaces slots in its own
			// array and not in the source's.
			vars = config.vars.clone();
		}
	}

}
