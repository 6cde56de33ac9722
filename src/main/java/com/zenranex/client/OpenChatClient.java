package com.zenranex.client;

import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.zenranex.api.OpenChatAi;
import com.zenranex.api.OpenChatTools;
import com.zenranex.api.ToolSpec;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/** The client behind the API: the player's settings and the conversation with their LLM. */
public final class OpenChatClient {
    /** The running client, or null when none has started. */
    public static volatile OpenChatClient INSTANCE;
    private static final Gson GSON = new Gson();
    private final HttpClient http = HttpClient.newHttpClient();
    private final Config config;
    public final ExternalTools externalTools = new ExternalTools();
    public final ModAi modAi = new ModAi();

    /** The player's settings: the LLM's endpoint, key and model, and the tool permissions granted. */
    public record Config(String endpoint, String apiKey, String model, Set<String> permissions) {}

    private OpenChatClient(Config config) { this.config = config; }

    /** The entry the game calls once at client start: reads the settings and sets {@link #INSTANCE}. */
    public static OpenChatClient start(Path settingsFile) throws IOException {
        var client = new OpenChatClient(GSON.fromJson(Files.readString(settingsFile), Config.class));
        INSTANCE = client; return client;
    }

    /** Asks the model; runs its tool calls and asks again, for at most 8 rounds of calls. */
    private CompletableFuture<String> ask(List<Object> messages, int rounds) {
        var offered = new LinkedHashMap<String, OpenChatTools.Tool>(); var definitions = new ArrayList<Object>();
        for (var tool : externalTools.tools.values()) {
            var spec = tool.spec(); if (!config.permissions().containsAll(spec.permissions())) continue;
            var properties = new LinkedHashMap<String, Object>();
            for (var a : spec.arguments()) { var type = a.type().name().toLowerCase(); properties.put(a.name(), a.choices().isEmpty() ? Map.of("type", type) : Map.of("type", type, "enum", a.choices())); }
            var required = spec.arguments().stream().filter(ToolSpec.Argument::required).map(ToolSpec.Argument::name).toList();
            definitions.add(Map.of("type", "function", "function", Map.of("name", spec.id(), "description", spec.description(),
                "parameters", Map.of("type", "object", "properties", properties, "required", required))));
            offered.put(spec.id(), tool);
        }
        var body = new LinkedHashMap<String, Object>(Map.of("model", config.model(), "messages", messages));
        if (!definitions.isEmpty()) body.put("tools", definitions);
        var request = HttpRequest.newBuilder(URI.create(config.endpoint())).header("Authorization", "Bearer " + config.apiKey())
            .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(body))).build();
        return http.sendAsync(request, HttpResponse.BodyHandlers.ofString()).thenCompose(response -> {
            if (response.statusCode() != 200) throw new OpenChatAi.Failure("LLM_ERROR");
            var message = JsonParser.parseString(response.body()).getAsJsonObject().getAsJsonArray("choices").get(0).getAsJsonObject().getAsJsonObject("message");
            if (!message.has("tool_calls")) return CompletableFuture.completedFuture(message.get("content").getAsString());
            if (rounds == 8) throw new OpenChatAi.Failure("TOOL_LIMIT");
            messages.add(message);
            for (var each : message.getAsJsonArray("tool_calls")) {
                var call = each.getAsJsonObject(); var function = call.getAsJsonObject("function");
                var result = call(offered.get(function.get("name").getAsString()), function.get("arguments").getAsString());
                messages.add(Map.of("role", "tool", "tool_call_id", call.get("id").getAsString(), "content", GSON.toJson(result)));
            }
            return ask(messages, rounds + 1);
        });
    }

    /** Runs one tool call; the result, an error included, goes back to the model. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> call(OpenChatTools.Tool tool, String arguments) {
        if (tool == null) return Map.of("error", "unknown_tool");
        try {
            var args = tool.spec().validate(GSON.fromJson(arguments, Map.class)); var handler = tool.handler(); var before = handler.read(args);
            if (!tool.spec().mutating()) return Map.of("revision", before.revision(), "data", before.data());
            handler.apply(args, before.revision()); var after = handler.read(args);
            return Map.of("revision", after.revision(), "data", after.data(), "verified", handler.verify(args, after));
        } catch (Exception e) { return Map.of("error", String.valueOf(e.getMessage())); }
    }

    /** Lets mods ask the player's LLM. */
    public final class ModAi {
        /** A completed future holding a Client that asks on behalf of modId. */
        public CompletableFuture<OpenChatAi.Client> connect(String modId, Class<?> anchor) {
            var closed = new AtomicBoolean();
            return CompletableFuture.completedFuture(new OpenChatAi.Client() {
                @Override public CompletableFuture<OpenChatAi.Reply> request(String prompt) {
                    if (closed.get()) return CompletableFuture.failedFuture(new OpenChatAi.Failure("CLOSED"));
                    return ask(new ArrayList<>(List.of(Map.of("role", "user", "content", prompt))), 0)
                        .thenApply(text -> new OpenChatAi.Reply(UUID.randomUUID().toString(), modId, text));
                }
                @Override public void close() { closed.set(true); }
            });
        }
    }

    /** The tools that mods lend the LLM, keyed by spec id. */
    public static final class ExternalTools {
        private final Map<String, OpenChatTools.Tool> tools = new ConcurrentHashMap<>();

        /** Adds the tools, replacing any of the same id; the registration's close() removes only these. */
        public CompletableFuture<OpenChatTools.Registration> register(String modId, Class<?> anchor, List<OpenChatTools.Tool> tools) {
            tools.forEach(t -> this.tools.put(t.spec().id(), t));
            return CompletableFuture.completedFuture(() -> tools.forEach(t -> this.tools.remove(t.spec().id(), t)));
        }
    }
}
