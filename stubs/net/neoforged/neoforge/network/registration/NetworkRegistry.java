// Stand-in for NeoForge's net.neoforged.neoforge.network.registration.NetworkRegistry (the real mod loader is not available here).
package net.neoforged.neoforge.network.registration;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

/** The registered payload types by id: each one's codec and clientbound handler. */
public final class NetworkRegistry {
    private static final Map<ResourceLocation, Registration<?>> PAYLOADS = new LinkedHashMap<>();

    private NetworkRegistry() { }

    private record Registration<T extends CustomPacketPayload>(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> clientHandler) {
        CustomPacketPayload transfer(CustomPacketPayload payload) {
            RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf();
            try {
                codec.encode(buffer, cast(payload));
                T copy = codec.decode(buffer);
                if (buffer.isReadable()) {
                    throw new IllegalStateException("Payload " + type.id() + " was larger than its codec read: "
                            + buffer.readableBytes() + " bytes extra");
                }
                return copy;
            } finally {
                buffer.release();
            }
        }

        void handle(CustomPacketPayload payload, IPayloadContext context) { clientHandler.handle(cast(payload), context); }

        /** The payload was found by its type's id, so it is this registration's T. */
        @SuppressWarnings("unchecked")
        private T cast(CustomPacketPayload payload) { return (T) payload; }
    }

    static synchronized <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        if (PAYLOADS.putIfAbsent(type.id(), new Registration<>(type, codec, handler)) != null) {
            throw new IllegalStateException("Duplicate payload registration " + type.id());
        }
    }

    /** Host: the registered payload ids, in registration order. */
    public static synchronized List<ResourceLocation> payloadTypes() { return List.copyOf(PAYLOADS.keySet()); }

    /** Host: encodes the payload with its codec and decodes the copy the other side receives. */
    public static CustomPacketPayload transfer(CustomPacketPayload payload) { return registration(payload).transfer(payload); }

    /** Host (client side): runs the registered client handler for a received payload. */
    public static void handleClient(CustomPacketPayload payload, IPayloadContext context) {
        registration(payload).handle(payload, context);
    }

    private static synchronized Registration<?> registration(CustomPacketPayload payload) {
        Registration<?> registration = PAYLOADS.get(payload.type().id());
        if (registration == null) {
            throw new UnsupportedOperationException("Payload " + payload.type().id() + " is not registered and may not be sent");
        }
        return registration;
    }
}
