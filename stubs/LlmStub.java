// Stand-in for the player's LLM server, which can't be had here: it does not think. It echoes the user's
// text, calls an offered tool when the text starts with its name and a space (the rest: the arguments),
// and answers a tool result with "tool returned <content>".
import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

public final class LlmStub {
    public static void main(String[] args) throws IOException { start(Integer.parseInt(args[0])); }

    /** Serves POST /v1/chat/completions on 127.0.0.1 and the port (0 picks a free one). */
    public static HttpServer start(int port) throws IOException {
        var server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/v1/chat/completions", exchange -> {
            var request = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            var messages = request.getAsJsonArray("messages"); var last = messages.get(messages.size() - 1).getAsJsonObject();
            var text = last.get("content").getAsString(); var fromTool = last.get("role").getAsString().equals("tool");
            Object message = Map.of("role", "assistant", "content", fromTool ? "tool returned " + text : text);
            if (!fromTool && request.has("tools")) for (var tool : request.getAsJsonArray("tools")) {
                var name = tool.getAsJsonObject().getAsJsonObject("function").get("name").getAsString();
                if (text.startsWith(name + " ")) message = Map.of("role", "assistant", "tool_calls", List.of(Map.of("id", "call" + messages.size(),
                    "type", "function", "function", Map.of("name", name, "arguments", text.substring(name.length() + 1)))));
            }
            var body = new Gson().toJson(Map.of("choices", List.of(Map.of("index", 0, "message", message)))).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length); exchange.getResponseBody().write(body); exchange.close();
        });
        server.start(); return server;
    }
}
