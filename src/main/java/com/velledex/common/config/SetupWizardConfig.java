/*
 * Describes a setup wizard as an ordered map from step key to SetupStepConfig, plus flags for
 * licensing, problem-report upload and redisplay on upgrade. Steps are found by position, by
 * SetupWizardStepAction or by the identity of the step object. The action-based helpers all go
 * through getStepForAction and turn its NotFoundException into null, false or an omitted key.
 * Completion is judged against the set of finished step keys read from preferences, and validate
 * checks each step and then the redisplay version string.
 */
package com.velledex.common.config;

import com.velledex.common.config.SetupStepConfig.SetupWizardStepAction;
import com.velledex.utilities.exceptions.NotFoundException;

import java.text.ParseException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import app.core.PrefKey;
import app.core.PreferenceApi;
import app.core.Version;

public class SetupWizardConfig implements MoboConfigBase {
  private boolean activeLicenseRequired = false;
  /**
   * LinkedHashMap keeps insertion order, which getKey and getStep rely on for positions; setSteps
   * can swap in any map, and that map's own iteration order then applies.
   */
  private Map<String, SetupStepConfig> steps = new LinkedHashMap<String, SetupStepConfig>();
  private String redisplayOnUpgradeToVersion;
  private boolean shouldUploadProblemReportOnWizardCompletion = false;

  
  /**
   * Skips index keys and returns the next one; with keys a, b, c, index 1 gives b and index 3
   * gives the empty string rather than null.
   */
  public String getKey(int index) {
    Iterator<String> it= steps.keySet().iterator();
    int counter=0;
    while (it.hasNext() && counter < index) {
      counter++;
      it.next();      
    }
    return it.hasNext() ? it.next() : "";    
  }
  
  /**
   * Null when action is null or no step carries it, since the NotFoundException from
   * getStepForAction is swallowed.
   */
  public String getKeyForActionOrNull(SetupWizardStepAction action) {
    String key = null;
    try {
      SetupStepConfig step = getStepForAction(action); 
      key = getKeyForStepOrNull(step);
    } catch (NotFoundException nfe) { }
    return key;
  }
  
  public String getKeyForStepOrNull(SetupStepConfig step) {
    if (null == steps || null == step) {
      return null;
    }
    Iterator<Entry<String, SetupStepConfig>> it = steps.entrySet().iterator();
    Entry<String, SetupStepConfig> entry = null;
    while (it.hasNext()) {
      entry = it.next();
      // Matches by reference, not equals, so only the very step object stored in the map is found;
      // the first matching entry in iteration order wins.
      if (entry.getValue() == step) {
        return entry.getKey();
      }
    }
    return null;
  }
  
  /**
   * @return key for the activation link step, if present, else null
   */
  public String getKeyForStepWithActivationLink() { 
    return getKeyForActionOrNull(SetupWizardStepAction.ACTIVATION_LINK);
  }
  
  public Set<String> getKeysForActions(List<SetupWizardStepAction> actions) {
    // A HashSet, so actions mapping to the same key yield one entry and list order is lost;
    // actions with no step, including null elements, are skipped.
    Set<String> result = new HashSet<String>();
    for (SetupWizardStepAction action : actions) {
      String key = getKeyForActionOrNull(action);
      if (null != key) {
        result.add(key);
      }
    }
    return result;
  }

  public String getRedisplayOnUpgradeToVersion() {
    return redisplayOnUpgradeToVersion;
  }

  public boolean getShouldUploadProblemReportOnWizardCompletion() {
    return shouldUploadProblemReportOnWizardCompletion;
  }

  /**
   * Same positional walk as getKey, but past the end it returns null.
   */
  public SetupStepConfig getStep(int index) {
    Iterator<SetupStepConfig> it = steps.values().iterator();
    int counter = 0;
    while (it.hasNext() && counter < index) {
      counter++;
      it.next();
    }
    return it.hasNext() ? it.next() : null;
  }
  
  public SetupStepConfig getStepForAction(SetupWizardStepAction action) throws NotFoundException {
    if (null == steps || null == action) {
      String e = "getStepForAction NFE: " + ((null == steps) ? "steps is null" : "") + ((null == action) ? " action is null" : action.name()); 
      throw new NotFoundException(e); 
    }
    // Returns the first step in iteration order whose action is the same enum constant.
    for (SetupStepConfig step : steps.values()) {
      if (step.getStepAction() == action) {
        return step;
      }
    }
    String e = "getStepForAction NFE: " + ((null == steps) ? "steps is null" : "") + ((null == action) ? " action is null" : action.name()); 
    throw new NotFoundException(e); 
  }
  
  public Map<String, SetupStepConfig> getSteps() {
    return steps;
  }

  public boolean hasValidationKeyStep() {
    return isSetupStep(SetupWizardStepAction.ACTIVATION_LINK);
  }

  public boolean isActiveLicenseRequired() {
    return activeLicenseRequired;
  }
  
  public boolean isOptInRequired() {
    return isSetupStep(SetupWizardStepAction.OPTIMIZE_CELLULAR);
  }

  public boolean isSetupStep(SetupWizardStepAction action) {
    try {
      getStepForAction(action);
    } catch (NotFoundException nfe) {
      return false;
    }
    return true;
  }

  /**
   * True only if every step key is in the completed set; a wizard with no steps counts as
   * completed.
   */
  public boolean isWizardCompleted(PreferenceApi prefs) {
    Set<String> keys = steps.keySet();
    Set<String> completedSteps = prefs.getStringSet(PrefKey.SETUP_WIZARD_STEPS_COMPLETED);
    boolean wizardCompleted = true;
    for (String key : keys) {
      if (!completedSteps.contains(key)) {
        wizardCompleted = false;
        break;
      }
    }
    return wizardCompleted;
  }

  public void setActiveLicenseRequired(boolean activeLicenseRequired) {
    this.activeLicenseRequired = activeLicenseRequired;
  }

  public void setRedisplayOnUpgradeToVersion(String redisplayOnUpgradeToVersion) {
    this.redisplayOnUpgradeToVersion = redisplayOnUpgradeToVersion;
  }

  public void setShouldUploadProblemReportOnWizardCompletion(boolean shouldUploadProblemReportOnWizardCompletion) {
    this.shouldUploadProblemReportOnWizardCompletion = shouldUploadProblemReportOnWizardCompletion;
  }
  
  public void setSteps(Map<String, SetupStepConfig> steps) {
    this.steps = steps;
  }

  @Override
  public void validate() throws IllegalArgumentException {
    Set<Entry<String, SetupStepConfig>> entries = steps.entrySet();
    for (Entry<String, SetupStepConfig> entry : entries) {
      // Each step's own validate may throw IllegalArgumentException, which propagates before the
      // version check runs.
      entry.getValue().validate();
    }
    if (null != redisplayOnUpgradeToVersion) {
      try {
        // The Version object is built only to prove the string parses; a ParseException becomes an
        // IllegalArgumentException, and a null version skips the check.
        new Version(redisplayOnUpgradeToVersion); 
      } catch (ParseException pe) {
        throw new IllegalArgumentException("Unable to parse redisplayOnUpgradeToVersion: {}" + redisplayOnUpgradeToVersion);
      }
    }
  }
}
