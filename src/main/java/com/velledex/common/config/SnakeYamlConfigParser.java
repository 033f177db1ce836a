/*
 * Reads a MoboConfig from a YAML file with SnakeYAML, building a fresh Yaml on every load from the
 * constructor and representer returned by two injected ValueGetter factories.
 */
package com.velledex.common.config;

import org.apache.commons.io.IOUtils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;

import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.BaseConstructor;
import org.yaml.snakeyaml.representer.Representer;

import app.core.TextUtils2;
import app.core.ValueGetter;

public class SnakeYamlConfigParser implements MoboConfigParser {

  private final ValueGetter makeConstructorFn;
  private final ValueGetter makeRepresenterFn;
  
  public SnakeYamlConfigParser(ValueGetter makeConstructorFn, ValueGetter makeRepresenterFn) {
    this.makeConstructorFn = makeConstructorFn;
    this.makeRepresenterFn = makeRepresenterFn;
  }

  @Override
  public MoboConfig loadMoboConfig(String pathWithPrependedFile) throws FileNotFoundException {
    InputStreamReader reader = null;
    Yaml yaml = null;
    MoboConfig config = null;
    try {
      // Each factory is called with null and its result cast, so a factory returning another type
      // fails with ClassCastException.
      BaseConstructor constructor = (BaseConstructor) makeConstructorFn.func(null);
      Representer representer = (Representer) makeRepresenterFn.func(null);
      yaml = new Yaml(constructor, representer);
      // If opening throws FileNotFoundException, reader stays null and the finally block closes
      // nothing.
      reader = new InputStreamReader(new FileInputStream(pathWithPrependedFile), TextUtils2.UTF8);
      // The loaded config is returned without calling validate.
      config = yaml.loadAs(reader, MoboConfig.class);
    } finally {
      if (reader != null) {
        IOUtils.closeQuietly(reader);
      }
    }
    return config;
  }

}
