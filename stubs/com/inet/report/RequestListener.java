// Stand-in for i-net Clear Reports (the report server's request handling): HTTP on 127.0.0.1, one engine per
// request, through the project's PropertiesChecker and EngineFactoryImpl.
package com.inet.report;

import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.report.cache.EngineFactoryImpl;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Answers report requests: query parameters become properties (names lower-cased), then
 * checkProperties(props, null), createEngine(props), checkProperties(engine, props, null), execute().
 * cmd=get_pg answers page "page" (default 1), cmd=get_pg_count the page count, anything else all pages;
 * text/plain UTF-8. A failure answers 500 with the exception's message.
 */
public class RequestListener {
  private final PropertiesChecker checker;
  private final EngineFactoryImpl factory;
  private HttpServer server;
  private ExecutorService executor;

  public RequestListener(PropertiesChecker checker, EngineFactoryImpl factory) {
    this.checker = checker;
    this.factory = factory;
  }

  /** Listens on 127.0.0.1, port "listener.port" of the (4, "ABS") configuration (0 or none: any free port). */
  public synchronized void start() throws IOException {
    if (server != null) {
      return;
    }
    String port = config().getProperty("listener.port", "0").trim();
    try {
      server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"),
          port.isEmpty() ? 0 : Integer.parseInt(port)), 0);
    } catch (NumberFormatException e) {
      throw new IOException("Invalid listener.port: " + port, e);
    }
    executor = Executors.newCachedThreadPool();
    server.setExecutor(executor);
    server.createContext("/", this::handle);
    server.start();
  }

  public synchronized void stop() {
    if (server != null) {
      server.stop(0);
      executor.shutdown();
      server = null;
    }
  }

  /** The bound port; -1 when not started. */
  public synchronized int getPort() { return server == null ? -1 : server.getAddress().getPort(); }

  private static Properties config() {
    Configuration configuration = ConfigurationManager.getInstance().get(4, "ABS");
    return configuration == null ? new Properties() : configuration.getProperties();
  }

  private void handle(HttpExchange exchange) throws IOException {
    String query = exchange.getRequestURI().getRawQuery();
    int status = 200;
    byte[] body;
    Engine engine = null;
    try {
      Properties props = parse(query);
      checker.checkProperties(props, null);
      engine = factory.createEngine(props);
      checker.checkProperties(engine, props, null);
      engine.execute();
      String cmd = props.getProperty("cmd", "");
      if ("get_pg".equalsIgnoreCase(cmd)) {
        body = engine.getPageData(Integer.parseInt(props.getProperty("page", "1").trim()));
      } else if ("get_pg_count".equalsIgnoreCase(cmd)) {
        body = String.valueOf(engine.getPageCount()).getBytes(StandardCharsets.UTF_8);
      } else {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (int i = 1; i <= engine.getPageCount(); i++) {
          all.write(engine.getPageData(i));
        }
        body = all.toByteArray();
      }
    } catch (Throwable t) {
      status = 500;
      String message = t.getMessage() != null ? t.getMessage() : t.getClass().getName();
      body = message.getBytes(StandardCharsets.UTF_8);
      if (engine != null) {
        engine.abort(message);
      }
    }
    log(status, query, status == 200 ? null : new String(body, StandardCharsets.UTF_8));
    exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
    exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
    exchange.close();
  }

  private static Properties parse(String rawQuery) {
    Properties props = new Properties();
    if (rawQuery == null) {
      return props;
    }
    for (String pair : rawQuery.split("&")) {
      if (pair.isEmpty()) {
        continue;
      }
      int eq = pair.indexOf('=');
      String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
      String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
      props.setProperty(name.toLowerCase(Locale.ROOT), value);
    }
    return props;
  }

  /** One line per request to the "log.file" of the (4, "ABS") configuration, where set. */
  private static synchronized void log(int status, String query, String error) {
    String logFile = config().getProperty("log.file");
    if (logFile == null || logFile.trim().isEmpty()) {
      return;
    }
    String line = LocalDateTime.now().withNano(0) + " " + status + " " + query
        + (error == null ? "" : " " + error.replace('\n', ' ')) + System.lineSeparator();
    try {
      Files.writeString(Paths.get(logFile.trim()), line, StandardCharsets.UTF_8,
          StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    } catch (IOException e) {
      e.printStackTrace();
    }
  }
}
