package io.embrace.android.gradle.swazzler.plugin;

import org.gradle.api.Project;

public class SmartSwazzlingManager {

  public SmartSwazzlingManager(Project project) {
  }
}
