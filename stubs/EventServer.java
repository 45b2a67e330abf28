/*
 * Stand-in for the event collection server, which can't be had here; the tests upload to it too.
 * It listens on 127.0.0.1 only and takes POST at <base>/<customer>/<app>/append and
 * .../bulkappend: it gunzips the body, prints the request path, the x-avalanche-* headers and
 * each tab-separated line received, hands them to the tests, and answers 204, or the status it
 * was started with. Another method, or a body that does not gunzip, gets 400.
 *
 * Run: java stubs/EventServer.java [port] [status]
 */
package com.soldanor.stubs;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

public class EventServer {

  /** One upload as received; header names are lowercase. */
  public record Upload(String path, Map<String, String> headers, List<String> lines) {
  }

  /** The status that an upload is answered with. */
  public volatile int status;
  private final HttpServer server;
  private final BlockingQueue<Upload> uploads = new LinkedBlockingQueue<>();

  public static void main(String[] args) throws IOException {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
    int status = args.length > 1 ? Integer.parseInt(args[1]) : 204;
    System.out.println("listening on " + new EventServer(port, status).url());
  }

  public EventServer(int port, int status) throws IOException {
    this.status = status;
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", this::handle);
    server.start();
  }

  /** The base URL to configure the SDK with. */
  public String url() {
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  /** The next upload, or null when none arrives within the given milliseconds. */
  public Upload next(long millis) throws InterruptedException {
    return uploads.poll(millis, TimeUnit.MILLISECONDS);
  }

  public void stop() {
    server.stop(0);
  }

  private void handle(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    int code = status;
    if (!path.endsWith("/append") && !path.endsWith("/bulkappend")) {
      code = 404;
    } else if (!"POST".equals(exchange.getRequestMethod())) {
      code = 400;
    } else {
      try (GZIPInputStream in = new GZIPInputStream(exchange.getRequestBody())) {
        String body = new String(in.readAllBytes(), UTF_8);
        Map<String, String> headers = new TreeMap<>();
        exchange.getRequestHeaders().forEach((name, values) -> {
          if (name.toLowerCase().startsWith("x-avalanche-")) {
            headers.put(name.toLowerCase(), values.get(0));
          }
        });
        List<String> lines = new ArrayList<>(Arrays.asList(body.split("\n")));
        lines.removeIf(String::isEmpty);
        System.out.println("POST " + path);
        headers.forEach((name, value) -> System.out.println(name + ": " + value));
        lines.forEach(System.out::println);
        uploads.add(new Upload(path, headers, lines));
      } catch (IOException e) {
        code = 400;
      }
    }
    exchange.sendResponseHeaders(code, -1);
    exchange.close();
  }
}
