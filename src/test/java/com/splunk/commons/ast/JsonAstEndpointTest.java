/*
 * Runs JsonAstEndpoint against a local HTTP server started by JsonAstServerStub for the whole
 * class and stopped after it. Each test sends SPL by POST or GET, reads the JSON AST back through
 * JsonParser and compares it with a local SplV2Parser parse as formatted SPL2 text. Availability
 * and syntax-error handling are checked against the same server and a port with no listener.
 */
package com.splunk.commons.ast;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.splunk.commons.ast.antlr.SplV2Parser;
import com.splunk.commons.ast.nodes.Node;
import com.splunk.commons.stubs.JsonAstServerStub;
import com.splunk.commons.visitors.SplV2Formatter;
import com.sun.net.httpserver.HttpServer;

import java.net.ServerSocket;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The JSON AST endpoint against the stand-in server in stubs/, on loopback. */
class JsonAstEndpointTest {
  private static HttpServer server;
  private static String uri;

  @BeforeAll
  static void startServer() throws Exception {
    // Port 0 lets the system pick a free port; the URI is then built from the port the server
    // actually bound.
    server = JsonAstServerStub.start(0);
    uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/ast";
  }

  @AfterAll
  static void stopServer() {
    // A delay of zero stops the server without waiting for open exchanges.
    server.stop(0);
  }

  private static JsonAstEndpoint endpoint() {
    // Every test gets a fresh endpoint with the same URI and credentials.
    return new JsonAstEndpoint(uri, "admin", "changeme");
  }

  /** Dataset references are unbound here, so ASTs are compared as the SPL2 they print. */
  private static String spl2(Node node) {
    return node.accept(new SplV2Formatter());
  }

  @Test
  void postReturnsTheAstThatJsonParserReadsBack() {
    String spl = "FROM main | where host=\"a\" | eval n = lower(host) | stats count() by n";
    JSONObject answer = endpoint().getJsonAst(spl);
    // The server's answer must read back into an AST that prints the same SPL2 as parsing the
    // query locally.
    assertEquals(spl2(new SplV2Parser().parse(spl)), spl2(new JsonParser().parse(answer)));
  }

  @Test
  void getSendsTheWholeQueryEncodedAndReturnsTheSameAst() {
    // spaces, quotes and '&' must all stay inside the q parameter
    String spl = "FROM main | where host=\"a&b c\" | stats count() by host";
    // The GET variant returns raw text, so it is wrapped in a JSONObject before JsonParser reads
    // it.
    String answer = endpoint().getJsonAstViaGet(spl);
    assertEquals(
        spl2(new SplV2Parser().parse(spl)), spl2(new JsonParser().parse(new JSONObject(answer))));
  }

  @Test
  void isAvailableOnlyWhenTheServerAnswers() throws Exception {
    assertTrue(endpoint().isAvailable());

    int closedPort;
    // Binding and then closing a socket yields a port that nothing is expected to listen on.
    try (ServerSocket socket = new ServerSocket(0)) {
      closedPort = socket.getLocalPort();
    }
    assertFalse(new JsonAstEndpoint("http://127.0.0.1:" + closedPort + "/ast", "u", "p").isAvailable());
  }

  @Test
  void syntaxErrorGivesNullOnPostAndThrowsOnGet() {
    String spl = "FROM main | where (";
    // The two calls differ on a syntax error: the POST call returns null while the GET call
    // throws.
    assertNull(endpoint().getJsonAst(spl));
    assertThrows(RuntimeException.class, () -> endpoint().getJsonAstViaGet(spl));
  }
}
