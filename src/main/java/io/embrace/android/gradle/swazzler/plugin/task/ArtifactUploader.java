/*
 * Static helpers shared by the upload tasks: list picks the files to send, and upload sends one
 * file. upload reads the app id and token from the variant's resolved configuration, the build id
 * from the context and the base URL from the config store. It then runs the call synchronously on
 * the context's HTTP client. A reply that is not successful, or an I/O failure, becomes a
 * TaskException and fails the task.
 */
package io.embrace.android.gradle.swazzler.plugin.task;

import com.android.build.gradle.api.ApplicationVariant;

import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.config.EmbraceVariantsConfig.VariantConfiguration;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Sends a variant's build artifact (mapping file, native symbols, source map) to the API server:
 * a multipart POST to {@code <embrace.api-url>/v2/upload/<kind>} with the form fields app_id,
 * api_token and build_id, the given extra fields, and the file as the part "file".
 */
final class ArtifactUploader {

  private static final Logger logger = Logger.newLogger(ArtifactUploader.class);
  private static final MediaType OCTET_STREAM = MediaType.get("application/octet-stream");

  private ArtifactUploader() {
  }

  /**
   * The files of a folder that pass the filter, sorted by name; none when the folder is missing.
   */
  static List<File> list(File folder, FileFilter filter) {
    // listFiles returns null when the folder is missing, is not a directory or cannot be read;
    // that case becomes an empty list.
    File[] files = folder.listFiles(filter);
    if (files == null) {
      return List.of();
    }
    // File order compares paths, so uploads go in the same order on every run.
    Arrays.sort(files);
    return Arrays.asList(files);
  }

  static void upload(Context context, ApplicationVariant variant, String kind, File file,
      Map<String, String> fields) {
    // Throws a TaskException before any request is built when the variant has no resolved
    // configuration.
    VariantConfiguration configuration = GradleTask.configuration(context, variant);
    MultipartBody.Builder body = new MultipartBody.Builder()
        .setType(MultipartBody.FORM)
        .addFormDataPart("app_id", configuration.getAppId())
        .addFormDataPart("api_token", configuration.getApiToken())
        .addFormDataPart("build_id", context.getBuildInfo(variant).getBuildId());
    // Extra fields follow the fixed ones. A field with the name of a fixed one is sent as a second
    // part; it does not replace the first.
    fields.forEach(body::addFormDataPart);
    // The file part goes last. The body reads the file when the request is written, so the file
    // must still exist at that point.
    body.addFormDataPart("file", file.getName(), RequestBody.create(OCTET_STREAM, file));
    String url = context.getConfigStore().get("embrace", "api-url") + "/v2/upload/" + kind;
    Request request = new Request.Builder().url(url).post(body.build()).build();
    // try-with-resources closes the response on both paths, which releases the connection.
    try (Response response = context.getOkHttpClient().newCall(request).execute()) {
      if (!response.isSuccessful()) {
        // The reply body goes into the message, so the server's error text shows in the build
        // failure.
        throw new TaskException(String.format("Upload of %s to %s failed: %d %s", file.getName(), url,
            response.code(), response.body().string()));
      }
      logger.info(String.format("Uploaded %s to %s.", file, url));
    } catch (IOException e) {
      // The cause is kept so the underlying network error stays in the stack trace.
      throw new TaskException(String.format("Upload of %s to %s failed: %s", file.getName(), url,
          e.getMessage()), e);
    }
  }
}
