package telretra.lang.vm;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.jspecify.annotations.Nullable;

import telretra.compat.RecordInfo;
import telretra.compat.RuntimeCompat;
import telretra.lang.bytecode.SyscallImport;
import telretra.lang.bytecode.VerificationProblem;
import telretra.lang.bytecode.VerificationRule;

/**
 * An immutable set of syscalls, built through the {@link Builder}.
 *
 * <p>Every binding pairs a {@link SyscallDescriptor} - the contract checked against a script's
 * {@code .syscall} directives - with the {@link Syscall} that serves it. A name is bound at most
 * once per table, so a table is a function from syscall name to binding.
 */
public final class SyscallTable
{
    final Map<String, SyscallBinding> bindings;

    /** One bound syscall: the contract a script must honour and the call that serves it. */
    @RecordInfo({"descriptor", "syscall"})
    public record SyscallBinding(SyscallDescriptor descriptor, Syscall syscall)
    {
    }

    SyscallTable(Map<String, SyscallBinding> bindings)
    {
        this.bindings = Collections.unmodifiableMap(new LinkedHashMap<>(bindings));
    }

    /** A builder collecting {@link SyscallBinding}s; one syscall name can be bound only once. */
    public static Builder builder()
    {
        return new Builder();
    }

    /** The table serving no syscalls. */
    public static SyscallTable empty()
    {
        return new SyscallTable(RuntimeCompat.mapOfVarargs());
    }

    /** Finds the binding for {@code name}, or {@code null} when no syscall with that name is bound. */
    public @Nullable SyscallBinding find(String name)
    {
        return bindings.get(name);
    }

    /** The bound syscalls, in registration order. Never {@code null}. */
    public List<SyscallBinding> bindings()
    {
        return RuntimeCompat.listCopyOf(bindings.values());
    }

    /**
     * Resolves a module's {@code .syscall} table against this one.
     *
     * <p>The returned list is index-parallel to the request; a {@code null} entry corresponds to a
     * request that resolved, by name or by argument count, to no binding here. Each such case
     * appends one problem to {@code problems}.
     *
     * @param request  the module's {@code .syscall} table
     * @param problems collects a {@link VerificationRule#UNRESOLVED_SYSCALL} or a
     *                 {@link VerificationRule#SYSCALL_SIGNATURE_MISMATCH} each time a binding
     *                 cannot be produced
     */
    public List<@Nullable SyscallBinding> resolve(List<SyscallImport> request,
                                                  List<VerificationProblem> problems)
    {
        var bound = new ArrayList<@Nullable SyscallBinding>(request.size());
        for(var index = 0; index < request.size(); index++)
        {
            var requested = request.get(index);
            var binding = bindings.get(requested.name());
            if(binding == null)
            {
                problems.add(new VerificationProblem(-1, -1, VerificationRule.UNRESOLVED_SYSCALL,
                    unresolvedMessage(index, requested.name())));
            }
            else if(binding.descriptor().argumentCount() != requested.argumentCount())
            {
                problems.add(new VerificationProblem(-1, -1, VerificationRule.SYSCALL_SIGNATURE_MISMATCH,
                    signatureMismatchMessage(requested.name(), requested.argumentCount(),
                        binding.descriptor().argumentCount())));
                binding = null;
            }
            bound.add(binding);
        }
        return bound;
    }

    /** The message for a syscall name this table does not bind. */
    private static String unresolvedMessage(int index, String name)
    {
        var linked = Linkage.cells.get(0);
        if(linked == null)
        {
            try
            {
                linked = Linkage.keep(0,
                    Linkage.site(concatBootstrap(), MethodHandles.lookup(), "makeConcatWithConstants",
                        unresolvedMessageType(), "syscall #\u0001 \u0001 is not available here"), null);
            }
            catch(LinkageError e)
            {
                linked = Linkage.keep(0, null, e);
            }
        }
        try
        {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, name);
        }
        catch(Throwable t)
        {
            throw Linkage.pass(t);
        }
    }

    /** The string concatenation bootstrap, looked up once and cached. */
    private static MethodHandle concatBootstrap()
    {
        var linked = Linkage.cells.get(1);
        if(linked == null)
        {
            try
            {
                linked = Linkage.keep(1,
                    MethodHandles.lookup().findStatic(RuntimeCompat.class, "makeConcatWithConstants",
                        concatBootstrapType()), null);
            }
            catch(ReflectiveOperationException e)
            {
                linked = Linkage.keep(1, null, Linkage.failure(e));
            }
            catch(LinkageError e)
            {
                linked = Linkage.keep(1, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType concatBootstrapType()
    {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class,
            MethodType.class, String.class, Object[].class);
    }

    private static MethodType unresolvedMessageType()
    {
        return MethodType.methodType(String.class, int.class, String.class);
    }

    /** The message for a syscall whose script signature this table contradicts. */
    private static String signatureMismatchMessage(String name, int requestedArguments,
                                                   int registeredArguments)
    {
        var linked = Linkage.cells.get(2);
        if(linked == null)
        {
            try
            {
                linked = Linkage.keep(2,
                    Linkage.site(concatBootstrap(), MethodHandles.lookup(), "makeConcatWithConstants",
                        signatureMismatchMessageType(), "syscall \u0001 is imported with \u0001 arguments but takes \u0001"), null);
            }
            catch(LinkageError e)
            {
                linked = Linkage.keep(2, null, e);
            }
        }
        try
        {
            return (String) ((CallSite) linked.get()).getTarget()
                .invokeExact(name, requestedArguments, registeredArguments);
        }
        catch(Throwable t)
        {
            throw Linkage.pass(t);
        }
    }

    private static MethodType signatureMismatchMessageType()
    {
        return MethodType.methodType(String.class, String.class, int.class, int.class);
    }

    /** Collects {@link SyscallBinding}s into an immutable {@link SyscallTable}. */
    public static final class Builder
    {
        private final Map<String, SyscallBinding> bindings;

        Builder()
        {
            bindings = new LinkedHashMap<>();
        }

        /** Binds {@code syscall} under {@code descriptor}, refusing a name already bound. */
        public Builder bind(SyscallDescriptor descriptor, Syscall syscall)
        {
            if(bindings.containsKey(descriptor.name()))
            {
                throw new IllegalArgumentException(duplicateMessage(descriptor.name()));
            }
            bindings.put(descriptor.name(), new SyscallBinding(descriptor, syscall));
            return this;
        }

        /** Binds {@code syscall} under a descriptor assembled from its parameters. */
        public Builder bind(String name, int argumentCount, int cost, String signature,
                            Syscall syscall)
        {
            return bind(new SyscallDescriptor(name, argumentCount, cost, signature), syscall);
        }

        /** Copies every binding of {@code table} into this builder, refusing a name already bound. */
        public Builder bindAll(SyscallTable table)
        {
            for(var binding : table.bindings.values())
            {
                bind(binding.descriptor(), binding.syscall());
            }
            return this;
        }

        /** Builds the table. The builder stays usable for further bindings after this call. */
        public SyscallTable build()
        {
            return new SyscallTable(bindings);
        }

        /** The message for a name bound twice. */
        private static String duplicateMessage(String name)
        {
            var linked = Linkage.cells.get(3);
            if(linked == null)
            {
                try
                {
                    linked = Linkage.keep(3,
                        Linkage.site(concatBootstrap(), MethodHandles.lookup(), "makeConcatWithConstants",
                            duplicateMessageType(), "Syscall \u0001 is already bound"), null);
                }
                catch(LinkageError e)
                {
                    linked = Linkage.keep(3, null, e);
                }
            }
            try
            {
                return (String) ((CallSite) linked.get()).getTarget().invokeExact(name);
            }
            catch(Throwable t)
            {
                throw Linkage.pass(t);
            }
        }

        /** The string concatenation bootstrap, looked up once and cached. */
        private static MethodHandle concatBootstrap()
        {
            var linked = Linkage.cells.get(4);
            if(linked == null)
            {
                try
                {
                    linked = Linkage.keep(4,
                        MethodHandles.lookup().findStatic(RuntimeCompat.class, "makeConcatWithConstants",
                            concatBootstrapType()), null);
                }
                catch(ReflectiveOperationException e)
                {
                    linked = Linkage.keep(4, null, Linkage.failure(e));
                }
                catch(LinkageError e)
                {
                    linked = Linkage.keep(4, null, e);
                }
            }
            return (MethodHandle) linked.get();
        }

        private static MethodType concatBootstrapType()
        {
            return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class,
                MethodType.class, String.class, Object[].class);
        }

        private static MethodType duplicateMessageType()
        {
            return MethodType.methodType(String.class, String.class);
        }
    }

    /** A lazily linked call site or handle, or the error its linkage failed with. */
    private static final class Linkage
    {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);

        final @Nullable Object value;
        final @Nullable LinkageError error;

        Linkage(@Nullable Object value, @Nullable LinkageError error)
        {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, @Nullable Object value, @Nullable LinkageError error)
        {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get()
        {
            if(error != null)
            {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle lookup, Object... arguments)
        {
            try
            {
                var made = lookup.invokeWithArguments(arguments);
                if(!(made instanceof CallSite site))
                {
                    throw new ClassCastException();
                }
                if(!site.getTarget().type().equals(arguments[2]))
                {
                    throw new WrongMethodTypeException();
                }
                return site;
            }
            catch(Error e)
            {
                throw e;
            }
            catch(Throwable t)
            {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle lookup, Object... arguments)
        {
            try
            {
                if(lookup.type().parameterCount() < 2
                    || lookup.type().parameterType(0) != MethodHandles.Lookup.class)
                {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2])
                    .invoke(lookup.invokeWithArguments(arguments));
            }
            catch(Error e)
            {
                throw e;
            }
            catch(Throwable t)
            {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException e)
        {
            if(e.getCause() instanceof LinkageError linkage)
            {
                return linkage;
            }
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if(e instanceof IllegalAccessException)
            {
                error = new IllegalAccessError(e.getMessage());
            }
            if(e instanceof NoSuchMethodException)
            {
                error = new NoSuchMethodError(e.getMessage());
            }
            if(e instanceof NoSuchFieldException)
            {
                error = new NoSuchFieldError(e.getMessage());
            }
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T
        {
            throw (T) t;
        }
    }

}
