/*
 * Records each posted event's message, level and tags, gunzipping when marked, and prints them.
 */
package io.embrace.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/**
 * Stand-in for a Sentry collector, for this machine only: it accepts the events that the io.sentry
 * 1.7 client posts to {@code /api/<project>/store/} of a DSN such as
 * {@code http://public@localhost:9000/1?async=false}, keeps each event's message, level and tags,
 * and prints a line for each.
 *
 * <p>Start: {@code java stubs/SentryStub.java [port]} (port 9000 by default).
 */
public final class SentryStub {

  private static final Pattern STRING_FIELD = Pattern.compile("\"(message|level)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");
  private static final Pattern TAGS = Pattern.compile("\"tags\"\\s*:\\s*\\{([^}]*)}");

  private final HttpServer server;
  private final List<String> events = Collections.synchronizedList(new ArrayList<>());

  private SentryStub(int port) throws IOException {
    server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
    server.createContext("/api/", exchange -> {
      InputStream body = exchange.getRequestBody();
      if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
        body = new GZIPInputStream(body);
      }
      String json = new String(body.readAllBytes(), StandardCharsets.UTF_8);
      StringBuilder event = new StringBuilder();
      Matcher field = STRING_FIELD.matcher(json);
      while (field.find()) {
        event.append(field.group(1)).append('=').append(field.group(2)).append(' ');
      }
      Matcher tags = TAGS.matcher(json);
      event.append("tags={").append(tags.find() ? tags.group(1) : "").append('}');
      events.add(event.toString());
      System.out.println("sentry event: " + event);
      // Unlike Sentry, which checks the X-Sentry-Auth key and answers with the event's own id,
      // this stub reads no auth header and always answers 200 with id "0".
      byte[] answer = "{\"id\":\"0\"}".getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(200, answer.length);
      exchange.getResponseBody().write(answer);
      exchange.close();
    });
    server.start();
  }

  public static SentryStub start(int port) throws IOException {
    return new SentryStub(port);
  }

  /** The DSN that points the plugin at this stand-in (the sentry.dsn setting). */
  public String dsn() {
    return "http://public@localhost:" + server.getAddress().getPort() + "/1?async=false";
  }

  public List<String> events() {
    return events;
  }

  public void stop() {
    server.stop(0);
  }

  public static void main(String[] args) throws IOException {
    SentryStub stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 9000);
    System.out.println("Sentry stand-in listening; DSN " + stub.dsn());
  }
}
