package com.zenranex.example;

import com.zenranex.api.OpenChatAi;
import com.zenranex.api.OpenChatTools;
import com.zenranex.api.ToolSpec;
import com.zenranex.client.OpenChatClient;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Plays the game's part, then as a calling mod lends the LLM an add tool and prints its reply to a prompt. */
public final class ExampleMod {
    /** Arguments: the settings file and the prompt. */
    public static void main(String[] args) throws Exception {
        OpenChatClient.start(Path.of(args[0]));
        var number = List.of("a", "b").stream().map(n -> new ToolSpec.Argument(n, ToolSpec.Type.INTEGER, true, -1_000_000, 1_000_000, List.of())).toList();
        var add = new ToolSpec("add", "Adds the integers a and b.", false, Set.of(), number);
        OpenChatTools.register("example", ExampleMod.class, List.of(new OpenChatTools.Tool(add,
            a -> new OpenChatTools.Snapshot("1", Map.of("sum", (Long) a.get("a") + (Long) a.get("b")))))).join();
        try (var client = OpenChatAi.connect("example", ExampleMod.class).join()) { System.out.println(client.request(args[1]).join().text()); }
    }
}
