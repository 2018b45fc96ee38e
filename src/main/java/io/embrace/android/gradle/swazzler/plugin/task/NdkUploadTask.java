/*
 * Uploads native library symbols as kind "ndk": one request per .so file, with its ABI folder name
 * as the "arch" field. ndkType must be set before the run, and it picks the search roots. UNITY
 * uses the Unity symbols folder; anything else uses both the CMake and the ndk-build output
 * folders. The whole upload is skipped when the variant's configuration has NDK off, and finding
 * no file only gives a warning.
 */
package io.embrace.android.gradle.swazzler.plugin.task;

import com.android.build.gradle.AppExtension;
import com.android.build.gradle.api.ApplicationVariant;

import io.embrace.android.gradle.swazzler.Logger;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.gradle.api.Project;

/**
 * Sends the symbols of the variant's native libraries, one {@code .so} file per library and ABI,
 * to the API server when the variant's ndk_enabled is on. They come from the CMake or ndk-build
 * output ({@code <abi>/*.so} folders) or, for a Unity export, from {@code unityLibrary/symbols}.
 */
public class NdkUploadTask<Variant extends ApplicationVariant, AndroidExtension extends AppExtension>
    extends GradleTask<Variant, AndroidExtension> {

  private static final Logger logger = Logger.newLogger(NdkUploadTask.class);

  public enum NdkType { UNITY, NATIVE, UNDEFINED }

  /**
   * Starts as UNDEFINED, which is handled like NATIVE, because only UNITY changes the roots.
   */
  private NdkType ndkType = NdkType.UNDEFINED;

  public static boolean isUnitySymbolsFilePresent(Project project) {
    // True only when the folder exists as a directory under the root project's folder.
    return unitySymbolsFolder(project).isDirectory();
  }

  private static File unitySymbolsFolder(Project project) {
    // Resolved against the root project's folder, not this project's build folder, so every
    // project sees the same path.
    return new File(project.getRootDir(), "unityLibrary/symbols");
  }

  public void setNdkType(NdkType ndkType) {
    this.ndkType = ndkType;
  }

  @Override
  public void onRun() {
    if (!configuration(context, variant).isNdkEnabled()) {
      logger.info(String.format("ndk_enabled is off for variant %s. Skipping the NDK symbols upload.",
          variant.getName()));
      return;
    }
    File intermediates = new File(getProject().getBuildDir(), "intermediates");
    // For variant freeDebug, the native roots are build/intermediates/cmake/freeDebug/obj and
    // build/intermediates/ndkBuild/freeDebug/obj/local. A missing root yields no ABI folders, so
    // it adds nothing.
    List<File> roots = ndkType == NdkType.UNITY
        ? List.of(unitySymbolsFolder(getProject()))
        : List.of(new File(intermediates, "cmake/" + variant.getName() + "/obj"),
            new File(intermediates, "ndkBuild/" + variant.getName() + "/obj/local"));
    int uploaded = 0;
    for (File root : roots) {
      // Each subfolder of a root is taken as an ABI, for example arm64-v8a, and its name is sent
      // as arch.
      for (File abi : ArtifactUploader.list(root, File::isDirectory)) {
        for (File library : ArtifactUploader.list(abi, f -> f.isFile() && f.getName().endsWith(".so"))) {
          ArtifactUploader.upload(context, variant, "ndk", library, Map.of("arch", abi.getName()));
          uploaded++;
        }
      }
    }
    // The count covers all roots, so the warning appears only when no root had any library.
    if (uploaded == 0) {
      logger.warn(String.format("No native symbols found in %s for variant %s.", roots, variant.getName()));
    }
  }
}
