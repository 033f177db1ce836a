/*
 * Gives subclasses a validate that finds their color fields by name through reflection and checks
 * each non-empty value as a hex color.
 */
package com.velledex.common.config;

import org.apache.commons.lang3.StringUtils;

import java.lang.reflect.Field;
import java.util.Locale;
import java.util.regex.Pattern;

public abstract class HexColorValidationConfig implements MoboConfigBase
{
	/**
	 * Accepts #RGB, #RRGGBB or #RRGGBBAA in either letter case: #fff and #FF8800cc pass, while
	 * #ffff and fff fail.
	 */
	private static final String HEX_PATTERN = "^#([A-Fa-f0-9]{6}([A-Fa-f0-9]{2})?|[A-Fa-f0-9]{3})$";
	private static final String MULTIPLE_HEX_CONFIG_IDENTIFIER = "hexes";
	private static final String SINGLE_HEX_CONFIG_IDENTIFIER = "hex";
	private static final Pattern PATTERN = Pattern.compile(HEX_PATTERN);

	@Override
	public void validate() throws IllegalArgumentException
	{
		// getDeclaredFields on the runtime class sees only the fields the concrete subclass itself
		// declares, including private ones, not those of its superclasses.
		for (Field field : this.getClass().getDeclaredFields())
		{
			String name = field.getName();
			name = name.toLowerCase(Locale.ROOT);

			// validates every field whose name contains "hex" (but not "hexes"), skipping the pattern constant itself
			if (!"HEX_PATTERN".toLowerCase(Locale.ROOT).equals(name) && name.contains(SINGLE_HEX_CONFIG_IDENTIFIER) && !name.contains(MULTIPLE_HEX_CONFIG_IDENTIFIER))
			{
				try
				{
					field.setAccessible(true);
					Object value = field.get(this);
					if (value != null)
					{
						String color = String.valueOf(value);

						validateHexColor(this.getClass().getName(), field.getName(), color);
					}
				}
				catch (IllegalAccessException e)
				{
					// An access failure becomes an unchecked IllegalStateException carrying only
					// the message.
					throw new IllegalStateException(e.getMessage());
				}
			}
		}
	}

	public void validateHexColor(String className, String fieldName, String value)
	{
		// Null or empty values pass without a check.
		if (!StringUtils.isEmpty(value))
		{
			if (!PATTERN.matcher(value).matches())
			{
				String msg = className + " - item=" + fieldName + ", value=" + value + " is not valid color hex string";
				throw new IllegalArgumentException(msg);
			}
		}
	}
}
