/*
 * Declares a contract for sending and polling player-to-player messages, which travel as
 * NetworkMessage values holding a sender id, a recipient id and payload text. NetworkMessage's
 * toString, hashCode and equals each invoke a method handle taken from a call site built by
 * RuntimeCompat.recordBootstrap, which receives the class and the COMPONENTS string. Each call
 * site is linked lazily on its first use, and the outcome, whether a CallSite or a LinkageError,
 * is cached in the shared LINKS array for reuse by later calls. The bootstrap handle has its own
 * slot and is looked up once for all three methods.
 */
package telretra.content.world;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import telretra.compat.RecordInfo;
import telretra.compat.RuntimeCompat;

/**
 * 플레이어 간 메시지를 주고받는 채널.
 */
public interface NetworkChannel {

    /**
     * 메시지를 전송한다.
     */
    boolean send(long fromPlayerId, long toPlayerId, String payload);

    /**
     * 특정 플레이어의 수신 메시지를 폴링한다.
     */
    List<NetworkMessage> poll(long forPlayerId);

    /**
     * 발신자, 수신자, payload로 이루어진 메시지 레코드.
     */
    @RecordInfo({"sender", "recipient", "payload"})
    final class NetworkMessage {
        // Component names in field order, separated by semicolons, passed to the bootstrap as its
        // last argument; it must agree with the @RecordInfo list and the fields.
        private static final String COMPONENTS = "sender;recipient;payload";

        // 링크 결과(또는 링크 실패)를 보관하는 슬롯
        private static final int TO_STRING = 0;
        private static final int HASH_CODE = 1;
        private static final int EQUALS = 2;
        private static final int RECORD_BOOTSTRAP = 3;
        // One entry per slot constant above, so the length 4 covers the highest index, 3; a null
        // entry means that slot has not been linked yet.
        private static final AtomicReferenceArray<Linked> LINKS = new AtomicReferenceArray<>(4);

        private final long sender;
        private final long recipient;
        private final String payload;

        public NetworkMessage(long sender, long recipient, String payload) {
            this.sender = sender;
            this.recipient = recipient;
            this.payload = payload;
        }

        public long sender() {
            return sender;
        }

        public long recipient() {
            return recipient;
        }

        public String payload() {
            return payload;
        }

        @Override
        public final String toString() {
            try {
                // invokeExact needs the handle type to match the call shape exactly, here
                // (NetworkMessage)String; callSite checks the target against this same MethodType,
                // so a mismatch fails while linking.
                return (String) recordTarget(TO_STRING, "toString",
                        MethodType.methodType(String.class, NetworkMessage.class)).invokeExact(this);
            } catch (Throwable thrown) {
                // Checked throwables from invokeExact escape unwrapped; the throw keyword only
                // satisfies the compiler, because rethrow never returns normally.
                throw rethrow(thrown);
            }
        }

        @Override
        public final int hashCode() {
            try {
                return (int) recordTarget(HASH_CODE, "hashCode",
                        MethodType.methodType(int.class, NetworkMessage.class)).invokeExact(this);
            } catch (Throwable thrown) {
                throw rethrow(thrown);
            }
        }

        @Override
        public final boolean equals(Object other) {
            try {
                return (boolean) recordTarget(EQUALS, "equals",
                        MethodType.methodType(boolean.class, NetworkMessage.class, Object.class))
                        .invokeExact(this, other);
            } catch (Throwable thrown) {
                throw rethrow(thrown);
            }
        }

        /** RuntimeCompat.recordBootstrap으로 레코드 메서드의 CallSite를 한 번만 링크하고 그 대상을 돌려준다. */
        private static MethodHandle recordTarget(int slot, String name, MethodType type) {
            // Two threads may both see null and both link, but link keeps only the first stored
            // result, so every caller ends up with the same CallSite or error.
            Linked linked = LINKS.get(slot);
            if (linked == null) {
                try {
                    linked = link(slot, callSite(recordBootstrap(), MethodHandles.lookup(), name, type,
                            NetworkMessage.class, COMPONENTS), null);
                } catch (LinkageError error) {
                    // A failed link is cached as well, so linked.get() rethrows the same
                    // LinkageError on every later call instead of retrying.
                    linked = link(slot, null, error);
                }
            }
            return ((CallSite) linked.get()).getTarget();
        }

        private static MethodHandle recordBootstrap() {
            Linked linked = LINKS.get(RECORD_BOOTSTRAP);
            if (linked == null) {
                try {
                    MethodType type = MethodType.methodType(CallSite.class,
                            MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class);
                    linked = link(RECORD_BOOTSTRAP,
                            MethodHandles.lookup().findStatic(RuntimeCompat.class, "recordBootstrap", type), null);
                } catch (ReflectiveOperationException error) {
                    // Reflective failures are turned into a LinkageError so that the slot caches
                    // only one kind of failure.
                    linked = link(RECORD_BOOTSTRAP, null, toLinkageError(error));
                } catch (LinkageError error) {
                    linked = link(RECORD_BOOTSTRAP, null, error);
                }
            }
            return (MethodHandle) linked.get();
        }

        /** 먼저 저장된 결과가 우선한다. */
        private static Linked link(int slot, Object value, LinkageError error) {
            // compareAndSet succeeds only while the slot is still null; a thread that loses
            // discards its new Linked and returns the winner's entry.
            LINKS.compareAndSet(slot, null, new Linked(value, error));
            return LINKS.get(slot);
        }

        /** 부트스트랩을 호출하고 결과가 요청한 타입의 CallSite인지 확인한다. */
        private static Object callSite(MethodHandle bootstrap, Object... arguments) {
            try {
                Object site = bootstrap.invokeWithArguments(arguments);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // arguments[2] is the MethodType that follows the lookup and the name; for
                // hashCode it is (NetworkMessage)int, and a site of any other type fails here.
                if (!((CallSite) site).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        private static LinkageError toLinkageError(ReflectiveOperationException thrown) {
            // A LinkageError cause is returned directly; otherwise, for example, a
            // NoSuchMethodException from findStatic becomes a NoSuchMethodError with the same
            // message.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            LinkageError error;
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            } else if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            } else if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            } else {
                error = new IncompatibleClassChangeError(thrown.getMessage());
            }
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /** 검사 예외를 감싸지 않고 그대로 던진다. */
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
            throw (T) thrown;
        }

        // Holds either a linked value or, when linking failed, the LinkageError that get throws in
        // place of that value.
        private static final class Linked {
            final Object value;
            final LinkageError error;

            Linked(Object value, LinkageError error) {
                this.value = value;
                this.error = error;
            }

            Object get() {
                if (error != null) {
                    throw error;
                }
                return value;
            }
        }
    }
}
