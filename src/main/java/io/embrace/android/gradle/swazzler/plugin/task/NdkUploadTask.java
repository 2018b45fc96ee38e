package io.embrace.android.gradle.swazzler.plugin.task;

import com.android.build.gradle.AppExtension;
import com.android.build.gradle.api.ApplicationVariant;

import org.gradle.api.Project;

public class NdkUploadTask<Variant extends ApplicationVariant, AndroidExtension extends AppExtension>
    extends GradleTask<Variant, AndroidExtension> {

  public enum NdkType { UNITY, NATIVE, UNDEFINED }

  private NdkType ndkType = NdkType.UNDEFINED;

  public static boolean isUnitySymbolsFilePresent(Project project) {
    return false;
  }

  public void setNdkType(NdkType ndkType) {
    this.ndkType = ndkType;
  }

  @Override
  public void onRun() {
    throw new UnsupportedOperationException("TODO");
  }
}
