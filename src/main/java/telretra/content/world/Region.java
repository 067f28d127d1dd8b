package telretra.content.world;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import telretra.compat.RecordInfo;
import telretra.compat.RuntimeCompat;

/**
 * 축 정렬 직육면체 영역
 * - min/max = BlockPos, 생성 시 좌표별로 정렬된다
 */
@RecordInfo({"min", "max"})
public final class Region {
    private static final String COMPONENTS = "min;max";

    // 링크 결과(또는 링크 실패)를 보관하는 슬롯
    private static final int SIZE_MESSAGE = 0;
    private static final int TO_STRING = 1;
    private static final int HASH_CODE = 2;
    private static final int EQUALS = 3;
    private static final int CONCAT_BOOTSTRAP = 4;
    private static final int RECORD_BOOTSTRAP = 5;
    private static final AtomicReferenceArray<Linked> LINKS = new AtomicReferenceArray<>(6);

    private final BlockPos min;
    private final BlockPos max;

    public Region(BlockPos min, BlockPos max) {
        BlockPos low = new BlockPos(
                Math.min(min.x(), max.x()),
                Math.min(min.y(), max.y()),
                Math.min(min.z(), max.z()));
        BlockPos high = new BlockPos(
                Math.max(min.x(), max.x()),
                Math.max(min.y(), max.y()),
                Math.max(min.z(), max.z()));
        this.min = low;
        this.max = high;
    }

    public static Region ofSize(int sx, int sy, int sz) {
        if (sx <= 0 || sy <= 0 || sz <= 0) {
            throw new IllegalArgumentException(sizeMessage(sx, sy, sz));
        }
        return new Region(BlockPos.ORIGIN, new BlockPos(sx - 1, sy - 1, sz - 1));
    }

    public boolean contains(BlockPos p) {
        return p.x() >= min.x() && p.x() <= max.x()
                && p.y() >= min.y() && p.y() <= max.y()
                && p.z() >= min.z() && p.z() <= max.z();
    }

    public boolean contains(Region other) {
        return contains(other.min) && contains(other.max);
    }

    public int sizeX() { return max.x() - min.x() + 1; }
    public int sizeY() { return max.y() - min.y() + 1; }
    public int sizeZ() { return max.z() - min.z() + 1; }
    public long volume() { return (long) sizeX() * sizeY() * sizeZ(); }

    /** 영역 내 모든 좌표 (Y → Z → X 순) */
    public List<BlockPos> positions() {
        List<BlockPos> out = new ArrayList<>(Math.toIntExact(volume()));
        for (int y = min.y(); y <= max.y(); y++) {
            for (int z = min.z(); z <= max.z(); z++) {
                for (int x = min.x(); x <= max.x(); x++) {
                    out.add(new BlockPos(x, y, z));
                }
            }
        }
        return RuntimeCompat.listCopyOf(out);
    }

    public Region translate(BlockPos d) {
        return new Region(min.plus(d), max.plus(d));
    }

    @Override
    public String toString() {
        String minText = String.valueOf(min);
        String maxText = String.valueOf(max);
        try {
            return (String) concatTarget(TO_STRING,
                    MethodType.methodType(String.class, String.class, String.class)).invokeExact(minText, maxText);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    @Override
    public final int hashCode() {
        try {
            return (int) recordTarget(HASH_CODE, "hashCode",
                    MethodType.methodType(int.class, Region.class)).invokeExact(this);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    @Override
    public final boolean equals(Object other) {
        try {
            return (boolean) recordTarget(EQUALS, "equals",
                    MethodType.methodType(boolean.class, Region.class, Object.class)).invokeExact(this, other);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public BlockPos min() {
        return min;
    }

    public BlockPos max() {
        return max;
    }

    private static String sizeMessage(int sx, int sy, int sz) {
        try {
            return (String) concatTarget(SIZE_MESSAGE,
                    MethodType.methodType(String.class, int.class, int.class, int.class)).invokeExact(sx, sy, sz);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /** RuntimeCompat.makeConcatWithConstants로 문자열 연결 CallSite를 한 번만 링크하고 그 대상을 돌려준다. */
    private static MethodHandle concatTarget(int slot, MethodType type) {
        Linked linked = LINKS.get(slot);
        if (linked == null) {
            try {
                MethodType bootstrapType = MethodType.methodType(CallSite.class,
                        MethodHandles.Lookup.class, String.class, MethodType.class, String.class, Object[].class);
                linked = link(slot, callSite(bootstrap(CONCAT_BOOTSTRAP, "makeConcatWithConstants", bootstrapType),
                        MethodHandles.lookup(), "makeConcatWithConstants", type,
                        slot == TO_STRING ? "\u0001..\u0001" : "Region size must be > 0 on every axis: \u0001x\u0001x\u0001"), null);
            } catch (LinkageError error) {
                linked = link(slot, null, error);
            }
        }
        return ((CallSite) linked.get()).getTarget();
    }

    /** RuntimeCompat.recordBootstrap으로 레코드 메서드의 CallSite를 한 번만 링크하고 그 대상을 돌려준다. */
    private static MethodHandle recordTarget(int slot, String name, MethodType type) {
        Linked linked = LINKS.get(slot);
        if (linked == null) {
            try {
                MethodType bootstrapType = MethodType.methodType(CallSite.class,
                        MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class);
                linked = link(slot, callSite(bootstrap(RECORD_BOOTSTRAP, "recordBootstrap", bootstrapType),
                        MethodHandles.lookup(), name, type, Region.class, COMPONENTS), null);
            } catch (LinkageError error) {
                linked = link(slot, null, error);
            }
        }
        return ((CallSite) linked.get()).getTarget();
    }

    private static MethodHandle bootstrap(int slot, String name, MethodType type) {
        Linked linked = LINKS.get(slot);
        if (linked == null) {
            try {
                linked = link(slot, MethodHandles.lookup().findStatic(RuntimeCompat.class, name, type), null);
            } catch (ReflectiveOperationException error) {
                linked = link(slot, null, toLinkageError(error));
            } catch (LinkageError error) {
                linked = link(slot, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /** 먼저 저장된 결과가 우선한다. */
    private static Linked link(int slot, Object value, LinkageError error) {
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
