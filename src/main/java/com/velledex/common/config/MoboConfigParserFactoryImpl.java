package com.velledex.common.config;

import org.yaml.snakeyaml.constructor.BaseConstructor;
import org.yaml.snakeyaml.introspector.BeanAccess;
import org.yaml.snakeyaml.constructor.Constructor;
import org.yaml.snakeyaml.representer.Representer;

import app.core.Preconditions2;
import app.core.StatusRefresher;
import app.core.ValueGetter;

/**
 * Generates MoboConfigParser's that ignore unknown properties. When strict mode is on, unknown properties are not
 * skipped.
 */
public class MoboConfigParserFactoryImpl implements MoboConfigParserFactory {

	/**
	 * Generate a MoboConfigParser.
	 * 
	 * @return the MoboConfigParser
	 */
	@Override
	public MoboConfigParser create() {

		final boolean ignoreUnknowns = !Preconditions2.isStrictMode();
		return new SnakeYamlConfigParser(new ValueGetter<Void, BaseConstructor>() {

			@Override
			public BaseConstructor func(final Void arg) {
				BaseConstructor constructor = new Constructor();
				constructor.getPropertyUtils().setSkipMissingProperties(ignoreUnknowns);
				constructor.getPropertyUtils().setBeanAccess(BeanAccess.FIELD);
				return constructor;
			}
		}, new ValueGetter<Void, Representer>() {

			@Override
			public Representer func(final Void arg) {
				Representer representer = new Representer();
				representer.getPropertyUtils().setSkipMissingProperties(ignoreUnknowns);
				representer.getPropertyUtils().setBeanAccess(BeanAccess.FIELD);
				return representer;
			}
		});
	}

	/**
	 * Get a new yml merger.
	 * 
	 * @return the ymlMerger
	 */
	@Override
	public StatusRefresher getYmlMerger() {
		return new YmlMerger();
	}
}
