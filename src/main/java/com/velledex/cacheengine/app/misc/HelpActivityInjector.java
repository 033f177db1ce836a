/*
 * Static setters that each store one dependency in a field of a HelpActivity, one method per
 * field. The field names need not match the types: supportSender receives an ObjectStoreManager2
 * and urlResolver a UiHelper. Each call overwrites the field, so calls can come in any order.
 */
package com.velledex.cacheengine.app.misc;

import dagger.MembersInjector;

import objectstore.ObjectStoreManager2;

import app.problemreport.ProblemReporterSubmitter;

import app.core.PreferenceApi;

import app.cache3.ProblemReportService;

import com.velledex.cacheengine.manager.UiHelper;

public abstract class HelpActivityInjector implements MembersInjector {

  public static void injectPreferenceStore(final HelpActivity object, final PreferenceApi dependency) {
    object.preferenceStore = dependency;
  }

  public static void injectSupportSender(final HelpActivity object, final ObjectStoreManager2 dependency) {
    object.supportSender = dependency;
  }

  public static void injectErrorReporter(final HelpActivity object, final ProblemReportService dependency) {
    object.errorReporter = dependency;
  }

  public static void injectReportSender(final HelpActivity object, final ProblemReporterSubmitter dependency) {
    object.reportSender = dependency;
  }

  public static void injectUrlResolver(final HelpActivity object, final UiHelper dependency) {
    object.urlResolver = dependency;
  }

}
