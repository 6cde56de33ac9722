/*
 * Public types an external mod supplies to offer tools: each Tool pairs a ToolSpec with a Handler
 * that reads a revision-tagged Snapshot and may apply and verify changes. register passes the tool
 * list to the running client's registry and yields a closeable Registration.
 */
package com.zenranex.api;

import com.zenranex.client.OpenChatClient;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

/** Public entry point for registering external tools with the client. */
public final class OpenChatTools {
    public static final int API_VERSION = 1;

    private OpenChatTools() {}

    /** Bounded state snapshot tagged with a revision token. */
    public record Snapshot(String revision, Map<String, Object> data) {
        /**
         * Revision must be 1 to 128 characters and not blank, and data is replaced by the bounded
         * copy from ToolSpec.data, so oversized or non-plain data fails here.
         */
        public Snapshot { if(revision==null||revision.isBlank()||revision.length()>128) throw new IllegalArgumentException("revision"); data=ToolSpec.data(data); }
    }
    public interface Handler {
        Snapshot read(Map<String,Object> arguments) throws Exception;
        /**
         * A handler that overrides only read gets an apply that throws
         * UnsupportedOperationException and a verify that returns false.
         */
        default void apply(Map<String,Object> arguments,String expectedRevision) throws Exception { throw new UnsupportedOperationException(); }
        default boolean verify(Map<String,Object> arguments,Snapshot readback) throws Exception { return false; }
    }
    public record Tool(ToolSpec spec, Handler handler) { public Tool { Objects.requireNonNull(spec); Objects.requireNonNull(handler); } }
    public interface Registration extends AutoCloseable { @Override void close(); }

    /** Returns a failed future when the client is not available. */
    public static CompletableFuture<Registration> register(String modId,Class<?> anchor,List<Tool> tools) {
        // A null INSTANCE produces a future that has already failed, rather than a thrown
        // exception.
        OpenChatClient mod=OpenChatClient.INSTANCE; if(mod==null) return CompletableFuture.failedFuture(new IllegalStateException("UNAVAILABLE"));
        return mod.externalTools.register(modId,anchor,tools);
    }
}
