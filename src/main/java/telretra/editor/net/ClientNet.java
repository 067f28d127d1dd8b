/*
 * Routes client-side payloads. Handlers registered per PayloadType are looked up when a payload
 * arrives and called with a new Context wrapping the Minecraft instance. Outbound sends and
 * send-availability checks go through a sender and a predicate that are swapped in during setup.
 * Until setSender and setCanSend are called, sends are logged and dropped, and canSend answers
 * false.
 */
package telretra.editor.net;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;

import telretra.common.TelretraMod;
import telretra.common.net.PayloadType;
import telretra.common.net.Payloads;
import telretra.compat.RecordInfo;

/**
 * 客户端 payload 派发：按 {@link PayloadType} 把入站 payload 交给注册的 handler，
 * 出站发送与可达性判断委托给装配阶段安装的 sender / 谓词。
 */
public final class ClientNet {

    /** 以 Minecraft 实例为上下文的 payload 处理器。 */
    @FunctionalInterface
    public interface Handler<T> {

        /**
         * Receives the payload already cast through the registered type's kind.
         */
        void handle(T payload, Context ctx);
    }

    /** handler 访问的 Minecraft 实例。 */
    @RecordInfo("client")
    public record Context(Minecraft client) { }

    /**
     * Keyed by payload type, with each value wrapping a typed Handler so receive can call it
     * without knowing T. A second handle call for the same type replaces the earlier entry.
     */
    private static final Map<PayloadType<?>, BiConsumer<Object, Context>> HANDLERS =
            new ConcurrentHashMap<>();

    private static BiConsumer<PayloadType<?>, Object> sender = (type, payload) ->
            TelretraMod.LOGGER.warn("No packet sender installed; {} dropped", type.id());

    private static Predicate<PayloadType<?>> canSend = type -> false;

    private ClientNet() { }

    public static <T> void handle(PayloadType<T> type, Handler<T> handler) {
        // The cast through type.kind() runs before the handler, so the handler gets a T rather
        // than a raw Object.
        HANDLERS.put(type, (payload, ctx) -> handler.handle(type.kind().cast(payload), ctx));
    }

    /** 派发入站 payload；未注册的 payload 直接丢弃。 */
    public static void receive(PayloadType<?> type, Object payload, Minecraft client) {
        BiConsumer<Object, Context> handler = HANDLERS.get(type);
        if (handler != null) {
            handler.accept(payload, new Context(client));
        }
    }

    /** 由装配阶段安装的出站发送器。 */
    public static void setSender(BiConsumer<PayloadType<?>, Object> newSender) {
        sender = newSender;
    }

    /**
     * 安装发送可达性谓词；默认谓词恒假，即未装配时任何类型都不可发。
     */
    public static void setCanSend(Predicate<PayloadType<?>> newCanSend) {
        canSend = newCanSend;
    }

    /** 发送 payload 给连接端（类型由 payload 静态映射）。 */
    public static void send(Object payload) {
        // The PayloadType is derived from the payload object itself, so callers pass only the
        // payload.
        sender.accept(Payloads.of(payload), payload);
    }

    /** 该类型 payload 此刻可发则真（见 {@link #setCanSend}）。 */
    public static boolean canSend(PayloadType<?> type) {
        return canSend.test(type);
    }
}
