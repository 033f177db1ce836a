/*
 * Holds one static setter that stores a PreferenceApi in a ManageSpaceActivity's preferenceStore
 * field.
 */
package com.velledex.cacheengine.app.misc;

import dagger.MembersInjector;

import app.core.PreferenceApi;

public abstract class ManageSpaceActivityInjector implements MembersInjector {

  public static void injectPreferenceStore(final ManageSpaceActivity object, final PreferenceApi dependency) {
    object.preferenceStore = dependency;
  }

}
