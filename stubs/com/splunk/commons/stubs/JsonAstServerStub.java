package com.splunk.commons.stubs;

import com.splunk.commons.ast.SplParseException;
import com.splunk.commons.ast.antlr.SplV2Parser;
import com.splunk.commons.functions.FunctionCatalog;
import com.splunk.commons.visitors.FunctionBinder;
import com.splunk.commons.visitors.JsonFormatter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Stand-in for the server that JsonAstEndpoint talks to, a service that turns SPL text into a
 * JSON AST; the real one can't be had here. It listens on 127.0.0.1 and does the work with this
 * project's own code: SplV2Parser parses the SPL, FunctionBinder binds its function calls against a
 * FunctionCatalog, as the compiler does, and JsonFormatter writes the AST.
 *
 * <ul>
 *   <li>POST {@code {"spl": ...}} and GET {@code ?q=...} both answer {@code {"ast": ...}};</li>
 *   <li>a syntax error answers 400, any other failure 500, with {@code {"error": ...}};</li>
 *   <li>Basic authentication is only checked for an Authorization header being present (401
 *   without one); no credentials are verified.</li>
 * </ul>
 *
 * Start it with the port as its argument; port 0 picks a free one.
 */
public final class JsonAstServerStub {
  private JsonAstServerStub() {}

  public static HttpServer start(int port) throws IOException {
    HttpServer server =
        HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", JsonAstServerStub::handle);
    server.start();
    return server;
  }

  public static void main(String[] args) throws IOException {
    HttpServer server = start(Integer.parseInt(args[0]));
    System.out.println(
        "JSON AST stand-in listening on http://127.0.0.1:" + server.getAddress().getPort() + "/");
  }

  private static void handle(HttpExchange exchange) throws IOException {
    try {
      if (exchange.getRequestHeaders().getFirst("Authorization") == null) {
        respond(exchange, 401, new JSONObject().put("error", "authentication required"));
        return;
      }
      String spl;
      if ("POST".equals(exchange.getRequestMethod())) {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        spl = new JSONObject(body).getString("spl");
      } else {
        String query = exchange.getRequestURI().getRawQuery();
        spl = query != null && query.startsWith("q=")
            ? URLDecoder.decode(query.substring(2), StandardCharsets.UTF_8) : "";
      }
      JSONObject ast = new SplV2Parser().parse(spl)
          .accept(new FunctionBinder(new FunctionCatalog()))
          .accept(new JsonFormatter());
      respond(exchange, 200, new JSONObject().put("ast", ast));
    } catch (SplParseException | IllegalArgumentException e) {
      respond(exchange, 400, new JSONObject().put("error", String.valueOf(e.getMessage())));
    } catch (RuntimeException e) {
      respond(exchange, 500, new JSONObject().put("error", String.valueOf(e)));
    } finally {
      exchange.close();
    }
  }

  private static void respond(HttpExchange exchange, int status, JSONObject body)
      throws IOException {
    byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream os = exchange.getResponseBody()) {
      os.write(bytes);
    }
  }
}
