package com.zenranex.api;

import com.zenranex.client.OpenChatClient;

import java.util.concurrent.CompletableFuture;

/**
 * Public API for other mods that want ZenraNex to run the LLM on their behalf.
 */
public final class OpenChatAi {

    private OpenChatAi() {
        // not instantiable
    }

    /** Version of this API. */
    public static final int API_VERSION = 1;

    /** Failure carrying a short code. */
    public static final class Failure extends RuntimeException {
        private final String code;

        public Failure(String code) {
            // The code doubles as the exception message.
            super(code);
            this.code = code;
        }

        /** Short identifier of the failure, e.g. "UNAVAILABLE". */
        public String code() { return code; }
    }

    /**
     * A channel into the player's configured LLM.
     */
    public interface Client extends AutoCloseable {
        /**
         * Ask the model a prompt.
         */
        CompletableFuture<Reply> request(String prompt);

        /**
         * Redeclared without "throws Exception", so closing a Client in try-with-resources needs
         * no checked-exception handling.
         */
        @Override
        void close();
    }

    public record Reply(String requestId, String modId, String text) {}

    /**
     * Connects the given {@code modId}. Fails with "UNAVAILABLE" when ZenraNex
     * has no running client instance.
     */
    public static CompletableFuture<Client> connect(String modId, Class<?> anchor) {
        OpenChatClient mod = OpenChatClient.INSTANCE;
        // A missing client is reported through the returned future rather than thrown, so callers
        // see every failure the same way.
        if (mod == null) {
            return CompletableFuture.failedFuture(new Failure("UNAVAILABLE"));
        }
        return mod.modAi.connect(modId, anchor);
    }
}
