// A stand-in for the API server that receives the plugin's uploads (mapping files, NDK symbols,
// React Native source maps), for use on this machine. JDK only. Run it with
//   java stubs/ApiServerStub.java <port> <folder> <appId> <apiToken>
package io.embrace.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Takes multipart POSTs to /v2/upload/{mapping|ndk|sourcemap} with the fields app_id, api_token,
 * build_id (plus arch for ndk, name for sourcemap) and a file part, and stores the file under
 * folder/appId/buildId/kind[/arch]/fileName. Answers 400 to a missing field, 403 to another
 * app id or token.
 */
public final class ApiServerStub {

  /** The field each kind needs besides the common ones (mapping needs none; app_id stands in). */
  private static final Map<String, String> EXTRA_FIELD = Map.of("mapping", "app_id", "ndk", "arch",
      "sourcemap", "name");
  private static final Pattern NAME = Pattern.compile(" name=\"([^\"]*)\"(; filename=\"([^\"]*)\")?");

  public static void main(String[] args) throws IOException {
    HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]), args[2], args[3]);
    System.out.println("API server stand-in on http://localhost:" + server.getAddress().getPort());
  }

  public static HttpServer start(int port, File folder, String appId, String apiToken) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
    server.createContext("/v2/upload/", exchange -> {
      try {
        handle(exchange, folder, appId, apiToken);
      } catch (RuntimeException | IOException e) {
        reply(exchange, 500, e.toString());
      }
    });
    server.start();
    return server;
  }

  private static void handle(HttpExchange exchange, File folder, String appId, String apiToken)
      throws IOException {
    String kind = exchange.getRequestURI().getPath().substring("/v2/upload/".length());
    String extra = EXTRA_FIELD.get(kind);
    if (extra == null) {
      reply(exchange, 404, "unknown upload kind " + kind);
      return;
    }
    // Latin-1 maps each byte to one char, so the file part keeps its exact bytes; the part
    // headers are UTF-8.
    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
    String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
    String boundary = "\r\n--" + type.replaceFirst(".*boundary=", "");
    Map<String, String> fields = new HashMap<>();
    String fileName = null;
    for (String part : ("\r\n" + body).split(Pattern.quote(boundary))) {
      int split = part.indexOf("\r\n\r\n");
      Matcher name = NAME.matcher(split < 0 ? "" : part.substring(0, split));
      if (name.find()) {
        fields.put(name.group(1), part.substring(split + 4));
        fileName = name.group(3) != null ? new File(new String(name.group(3).getBytes(StandardCharsets.ISO_8859_1),
            StandardCharsets.UTF_8)).getName() : fileName;
      }
    }
    for (String field : List.of("app_id", "api_token", "build_id", extra, "file")) {
      if (!fields.containsKey(field) || fields.get(field).matches("(?s)\\s*|.*([/\\\\]|\\.\\.).*") && !"file".equals(field)) {
        reply(exchange, 400, "missing or bad field " + field);
        return;
      }
    }
    if (!appId.equals(fields.get("app_id")) || !apiToken.equals(fields.get("api_token"))) {
      reply(exchange, 403, "unknown app id or api token");
      return;
    }
    String path = appId + "/" + fields.get("build_id") + "/" + kind + ("ndk".equals(kind) ? "/" + fields.get("arch") : "");
    File target = new File(new File(folder, path), fileName == null ? "file" : fileName);
    target.getParentFile().mkdirs();
    Files.write(target.toPath(), fields.get("file").getBytes(StandardCharsets.ISO_8859_1));
    System.out.println("Stored " + target);
    reply(exchange, 200, "stored " + path + "/" + target.getName());
  }

  private static void reply(HttpExchange exchange, int status, String text) throws IOException {
    byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }
}
