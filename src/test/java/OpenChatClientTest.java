/*
 * Runs the client end to end against LlmStub, which is started once on a free port and echoes
 * prompts unless a prompt begins with an offered tool's name and a space. Each start writes a
 * temporary settings file and replaces the static OpenChatClient.INSTANCE, so tests share that
 * state and reset it to null before checking the UNAVAILABLE code.
 */
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;
import com.zenranex.api.OpenChatAi;
import com.zenranex.api.OpenChatTools;
import com.zenranex.api.ToolSpec;
import com.zenranex.client.OpenChatClient;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import static org.junit.jupiter.api.Assertions.*;

class OpenChatClientTest {
    static HttpServer stub;
    @BeforeAll static void up() throws Exception { stub = LlmStub.start(0); }

    static void start(String path, String permissions) throws Exception {
        OpenChatClient.start(Files.writeString(Files.createTempFile("zenranex", ".json"), "{\"endpoint\":\"http://127.0.0.1:"
            + stub.getAddress().getPort() + path + "\",\"apiKey\":\"k\",\"model\":\"m\",\"permissions\":" + permissions + "}"));
    }
    /**
     * Joins the future, expects it to fail, and returns the cause's message, which is the failure
     * code such as CLOSED or LLM_ERROR.
     */
    static String code(CompletableFuture<?> future) { return assertThrows(CompletionException.class, future::join).getCause().getMessage(); }
    static OpenChatAi.Client connect() { return OpenChatAi.connect("probe", null).join(); }
    static String ask(String prompt) { return connect().request(prompt).join().text(); }

    @Test void modAsksTheLlm() throws Exception {
        OpenChatClient.INSTANCE = null;
        assertEquals("UNAVAILABLE", code(OpenChatAi.connect("probe", null)));
        start("/v1/chat/completions", "[]");
        var client = connect(); var first = client.request("hello").join();
        assertEquals(List.of("hello", "probe"), List.of(first.text(), first.modId()));
        assertNotEquals(first.requestId(), client.request("hello").join().requestId());
        client.close();
        assertEquals("CLOSED", code(client.request("hello")));
        // The stub has no context at /wrong, so the server answers 404, and any status other than
        // 200 fails the request with LLM_ERROR.
        start("/wrong", "[]");
        assertEquals("LLM_ERROR", code(connect().request("hello")));
    }

    @Test void llmCallsLentTools() throws Exception {
        OpenChatClient.INSTANCE = null;
        assertEquals("UNAVAILABLE", code(OpenChatTools.register("probe", null, List.of())));
        // Granting only "world" offers set but not secret, which needs "server"; that is why
        // "secret now" later comes back as a plain echo.
        start("/v1/chat/completions", "[\"world\"]");
        // Slot 0 holds the current value and slot 1 the revision that apply received.
        var value = new Object[]{1L, null};
        var set = new ToolSpec("set", "Sets the value.", true, Set.of("world"), List.of(new ToolSpec.Argument("value", ToolSpec.Type.INTEGER, true, 0, 9, List.of())));
        var secret = new OpenChatTools.Tool(new ToolSpec("secret", "Needs the server.", false, Set.of("server"), List.of()), a -> null);
        var registration = OpenChatTools.register("probe", null, List.of(secret, new OpenChatTools.Tool(set, new OpenChatTools.Handler() {
            public OpenChatTools.Snapshot read(Map<String, Object> a) { return new OpenChatTools.Snapshot("r" + value[0], Map.of("value", value[0])); }
            public void apply(Map<String, Object> a, String revision) { value[1] = revision; value[0] = a.get("value"); }
            public boolean verify(Map<String, Object> a, OpenChatTools.Snapshot s) { return s.revision().equals("r7"); }
        }))).join();
        // Trace: the stub calls set with {"value":7}; the client reads r1, applies with r1, reads
        // r7, and verify returns true. The reply is "tool returned " plus the JSON, so
        // substring(14) drops that prefix, and Gson reads 7 back as 7.0.
        var reply = ask("set {\"value\":7}");
        assertEquals(Map.of("revision", "r7", "data", Map.of("value", 7.0), "verified", true), new Gson().fromJson(reply.substring(14), HashMap.class));
        assertEquals("r1", value[1]);
        // validate rejects the string, and its message, "integer", goes back to the model as the
        // tool's error.
        assertEquals("tool returned {\"error\":\"integer\"}", ask("set {\"value\":\"x\"}"));
        assertEquals("secret now", ask("secret now"));
        registration.close();
        // After close the set tool is no longer offered, so the stub just echoes the text.
        assertEquals("set {\"value\":1}", ask("set {\"value\":1}"));
    }

    @Test void toolContract() {
        var spec = new ToolSpec("t", "Test.", false, Set.of(), List.of(new ToolSpec.Argument("n", ToolSpec.Type.INTEGER, false, 0, 9, List.of())));
        // JSON numbers arrive as doubles; validate turns a whole 3.0 into the long 3.
        assertEquals(Map.of("n", 3L), spec.validate(Map.of("n", 3.0)));
        for (var bad : List.<Map<String, Object>>of(Map.of("n", 3.5), Collections.singletonMap("n", null), Map.of("m", 1)))
            assertThrows(IllegalArgumentException.class, () -> spec.validate(bad));
        assertThrows(IllegalArgumentException.class, () -> new ToolSpec("t", "Test.", false, Set.of("root"), List.of()));
        assertEquals(Map.of("n", 5.0), ToolSpec.data(Map.of("n", 5)));
        assertThrows(IllegalArgumentException.class, () -> new OpenChatTools.Snapshot(" ", Map.of()));
    }
}
