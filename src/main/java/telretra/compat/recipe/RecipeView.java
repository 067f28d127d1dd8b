/*
 * Declares the recipe source and two value types: Recipe, a result stack plus nine grid cells that
 * each hold alternative stacks, and Need, one group of alternatives with the number of cells
 * asking for it. Recipe.shaped lays a shaped ingredient list into the grid, and needs() folds the
 * grid into Needs. toString, hashCode and equals of both types link a call site on first use
 * through RuntimeCompat.recordBootstrap, and Linkage$ caches each site, or its failure, in one
 * slot of a shared array.
 */
package telretra.compat.recipe;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.minecraft.client.Minecraft;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;

import telretra.compat.RecordInfo;
import telretra.compat.RuntimeCompat;

/** A recipe declaration derived from game state. */
public interface RecipeView {
    /**
     * ClientRecipes implements this and returns an empty list when the client has no player or
     * world.
     */
    List<Recipe> recipes(Minecraft minecraft);

    @RecordInfo({"result", "cells"})
    final class Recipe {
        // Keeps both references as given, without copying, so later changes to the list show
        // through this recipe.
        public Recipe(ItemStack result, List<List<ItemStack>> cells) {
            this.result = result;
            this.cells = cells;
        }

        // Lays a width × height ingredient list, read row by row, into nine row-major cells of a
        // 3×3 grid, filling the rest with empty lists. For width 2, height 1 and ingredients [a,
        // b], cell 0 is a, cell 1 is b and cells 2 to 8 are empty. Indexing uses the recipe's own
        // width, so columns or rows past the third are dropped. Fewer than width × height
        // ingredients makes get throw IndexOutOfBoundsException.
        public static Recipe shaped(ItemStack result, int width, int height, List<List<ItemStack>> ingredients) {
            List<List<ItemStack>> cells = new ArrayList<>();
            for (int y = 0; y < 3; y++) {
                for (int x = 0; x < 3; x++) {
                    cells.add(x < width && y < height ? ingredients.get(y * width + x) : RuntimeCompat.listOf());
                }
            }
            return new Recipe(result, RuntimeCompat.listCopyOf(cells));
        }

        // Counts non-empty cells per distinct ordered list of Items, in order of first appearance.
        // Cells [A], [A, B], [A] give Need([A], 2) then Need([A, B], 1). [A, B] and [B, A] stay
        // separate. The key holds only each stack's Item, so stacks that differ in anything else
        // are merged.
        public List<Need> needs() {
            Map<List<Item>, Need> needs = new LinkedHashMap<>();
            for (List<ItemStack> cell : cells) {
                if (cell.isEmpty()) {
                    continue;
                }
                List<Item> key = RuntimeCompat.streamToList(cell.stream().map(ItemStack::func_77973_b));
                Need seen = needs.get(key);
                // Replacing an entry keeps its first position in the LinkedHashMap, but choices
                // becomes the stacks of the latest matching cell.
                needs.put(key, new Need(cell, seen == null ? 1 : seen.count() + 1));
            }
            return RuntimeCompat.listCopyOf(needs.values());
        }

        private final ItemStack result;
        private final List<List<ItemStack>> cells;

        public ItemStack result() {
            return result;
        }

        public List<List<ItemStack>> cells() {
            return cells;
        }

        @Override
        public final String toString() {
            return linkToString(this);
        }

        @Override
        public final int hashCode() {
            return linkHashCode(this);
        }

        @Override
        public final boolean equals(Object other) {
            return linkEquals(this, other);
        }

        // Uses slot 4. The first call links "toString" as (Recipe)String, passing Recipe.class and
        // "result;cells" as extra arguments. A LinkageError is stored instead of a site, so every
        // later call throws that same error rather than retrying. invokeExact demands exactly this
        // shape, hence the String cast.
        private static String linkToString(Recipe recipe) {
            Linkage$ linked = Linkage$.linkages.get(4);
            if (linked == null) {
                try {
                    linked = Linkage$.keep(4,
                            Linkage$.site(bootstrap(), MethodHandles.lookup(), "toString", toStringType(), Recipe.class,
                            "result;cells"), null);
                } catch (LinkageError error) {
                    linked = Linkage$.keep(4, null, error);
                }
            }
            try {
                // Whatever the target throws, checked or not, leaves unchanged through
                // Linkage$.pass.
                return (String) ((CallSite) linked.get()).getTarget().invokeExact(recipe);
            } catch (Throwable thrown) {
                throw Linkage$.pass(thrown);
            }
        }

        // Slot 5 holds Recipe's handle to RuntimeCompat.recordBootstrap. A lookup failure is
        // stored as a LinkageError. Because get() rethrows that error inside the caller's try, the
        // caller also stores it in its own slot.
        private static MethodHandle bootstrap() {
            Linkage$ linked = Linkage$.linkages.get(5);
            if (linked == null) {
                try {
                    linked = Linkage$.keep(5,
                            MethodHandles.lookup().findStatic(RuntimeCompat.class, "recordBootstrap", bootstrapType()), null);
                } catch (ReflectiveOperationException error) {
                    linked = Linkage$.keep(5, null, Linkage$.failure(error));
                } catch (LinkageError error) {
                    linked = Linkage$.keep(5, null, error);
                }
            }
            return (MethodHandle) linked.get();
        }

        private static MethodType bootstrapType() {
            Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class};
            return MethodType.methodType(CallSite.class, parameters);
        }

        private static MethodType toStringType() {
            Class<?>[] parameters = {Recipe.class};
            return MethodType.methodType(String.class, parameters);
        }

        // Same scheme as linkToString, on slot 6, linking "hashCode" as (Recipe)int.
        private static int linkHashCode(Recipe recipe) {
            Linkage$ linked = Linkage$.linkages.get(6);
            if (linked == null) {
                try {
                    linked = Linkage$.keep(6,
                            Linkage$.site(bootstrap(), MethodHandles.lookup(), "hashCode", hashCodeType(), Recipe.class,
                            "result;cells"), null);
                } catch (LinkageError error) {
                    linked = Linkage$.keep(6, null, error);
                }
            }
            try {
                return (int) ((CallSite) linked.get()).getTarget().invokeExact(recipe);
            } catch (Throwable thrown) {
                throw Linkage$.pass(thrown);
            }
        }

        private static MethodType hashCodeType() {
            Class<?>[] parameters = {Recipe.class};
            return MethodType.methodType(int.class, parameters);
        }

        // Same scheme on slot 7, linking "equals" as (Recipe, Object)boolean.
        private static boolean linkEquals(Recipe recipe, Object other) {
            Linkage$ linked = Linkage$.linkages.get(7);
            if (linked == null) {
                try {
                    linked = Linkage$.keep(7,
                            Linkage$.site(bootstrap(), MethodHandles.lookup(), "equals", equalsType(), Recipe.class,
                            "result;cells"), null);
                } catch (LinkageError error) {
                    linked = Linkage$.keep(7, null, error);
                }
            }
            try {
                return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(recipe, other);
            } catch (Throwable thrown) {
                throw Linkage$.pass(thrown);
            }
        }

        private static MethodType equalsType() {
            Class<?>[] parameters = {Recipe.class, Object.class};
            return MethodType.methodType(boolean.class, parameters);
        }
    }

    @RecordInfo({"choices", "count"})
    final class Need {
        // needs() passes a count of at least 1: 1 for a first cell, then the previous count plus
        // one.
        public Need(List<ItemStack> choices, int count) {
            this.choices = choices;
            this.count = count;
        }

        private final List<ItemStack> choices;
        private final int count;

        public List<ItemStack> choices() {
            return choices;
        }

        public int count() {
            return count;
        }

        @Override
        public final String toString() {
            return linkToString(this);
        }

        @Override
        public final int hashCode() {
            return linkHashCode(this);
        }

        @Override
        public final boolean equals(Object other) {
            return linkEquals(this, other);
        }

        // Need uses slots 0 to 3 as Recipe uses 4 to 7: toString, bootstrap handle, hashCode,
        // equals. Slots must stay distinct per type. keep never overwrites a filled slot, so a
        // shared slot would hand back the other type's site, and invokeExact would then fail.
        private static String linkToString(Need need) {
            Linkage$ linked = Linkage$.linkages.get(0);
            if (linked == null) {
                try {
                    linked = Linkage$.keep(0,
                            Linkage$.site(bootstrap(), MethodHandles.lookup(), "toString", toStringType(), Need.class,
                            "choices;count"), null);
                } catch (LinkageError error) {
                    linked = Linkage$.keep(0, null, error);
                }
            }
            try {
                return (String) ((CallSite) linked.get()).getTarget().invokeExact(need);
            } catch (Throwable thrown) {
                throw Linkage$.pass(thrown);
            }
        }

        // Resolves the same RuntimeCompat.recordBootstrap as Recipe.bootstrap but caches it
        // separately, in slot 1.
        private static MethodHandle bootstrap() {
            Linkage$ linked = Linkage$.linkages.get(1);
            if (linked == null) {
                try {
                    linked = Linkage$.keep(1,
                            MethodHandles.lookup().findStatic(RuntimeCompat.class, "recordBootstrap", bootstrapType()), null);
                } catch (ReflectiveOperationException error) {
                    linked = Linkage$.keep(1, null, Linkage$.failure(error));
                } catch (LinkageError error) {
                    linked = Linkage$.keep(1, null, error);
                }
            }
            return (MethodHandle) linked.get();
        }

        private static MethodType bootstrapType() {
            Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class};
            return MethodType.methodType(CallSite.class, parameters);
        }

        private static MethodType toStringType() {
            Class<?>[] parameters = {Need.class};
            return MethodType.methodType(String.class, parameters);
        }

        private static int linkHashCode(Need need) {
            Linkage$ linked = Linkage$.linkages.get(2);
            if (linked == null) {
                try {
                    linked = Linkage$.keep(2,
                            Linkage$.site(bootstrap(), MethodHandles.lookup(), "hashCode", hashCodeType(), Need.class,
                            "choices;count"), null);
                } catch (LinkageError error) {
                    linked = Linkage$.keep(2, null, error);
                }
            }
            try {
                return (int) ((CallSite) linked.get()).getTarget().invokeExact(need);
            } catch (Throwable thrown) {
                throw Linkage$.pass(thrown);
            }
        }

        private static MethodType hashCodeType() {
            Class<?>[] parameters = {Need.class};
            return MethodType.methodType(int.class, parameters);
        }

        private static boolean linkEquals(Need need, Object other) {
            Linkage$ linked = Linkage$.linkages.get(3);
            if (linked == null) {
                try {
                    linked = Linkage$.keep(3,
                            Linkage$.site(bootstrap(), MethodHandles.lookup(), "equals", equalsType(), Need.class,
                            "choices;count"), null);
                } catch (LinkageError error) {
                    linked = Linkage$.keep(3, null, error);
                }
            }
            try {
                return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(need, other);
            } catch (Throwable thrown) {
                throw Linkage$.pass(thrown);
            }
        }

        private static MethodType equalsType() {
            Class<?>[] parameters = {Need.class, Object.class};
            return MethodType.methodType(boolean.class, parameters);
        }
    }

    /** Lazily linked call sites for the record methods, each cell filled once. */
    final class Linkage$ {
        /**
         * Each keep call in these types passes one of value or error as null.
         */
        final Object value;
        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * One slot per linked item, 0 to 3 for Need and 4 to 7 for Recipe. A new slot index needs
         * a larger array.
         */
        static final AtomicReferenceArray<Linkage$> linkages = new AtomicReferenceArray<>(8);

        /**
         * compareAndSet fills only an empty slot. When two threads link at once, the first stored
         * entry wins, and the other thread gets that entry back while its own result is discarded.
         */
        static Linkage$ keep(int cell, Object value, LinkageError error) {
            linkages.compareAndSet(cell, null, new Linkage$(value, error));
            return linkages.get(cell);
        }

        /**
         * Rethrows the stored error on every call, so a link that failed once fails the same way
         * each time.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * arguments follow the bootstrap order of lookup, name, type, then extras, so arguments[2]
         * is the requested MethodType. The target must match it exactly because callers use
         * invokeExact. Errors pass through. Any other throwable, including the ClassCastException
         * or WrongMethodTypeException raised here, is wrapped in BootstrapMethodError, a
         * LinkageError that callers then store.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                var made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps IllegalAccessException, NoSuchMethodException and NoSuchFieldException to the
         * matching error and anything else to IncompatibleClassChangeError. A cause that is
         * already a LinkageError is returned as it is. Otherwise the new error's cause is the
         * exception's cause, or the exception itself when it has none.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError cause) {
                return cause;
            }
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * The cast to T is not checked at run time, so any throwable, checked ones included, is
         * rethrown unchanged without being declared. It never returns; callers write throw
         * pass(...) only so Java sees the branch end.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
