/*
 * Reports which header declares a library name, for use against names met in a program. A name is
 * first looked up exactly in a fixed table of standard C functions, macros and types, then matched
 * by prefix against a short list of telretra headers. Listed names that map to the unsupported
 * marker are kept apart from names that are simply unknown, which give null.
 */
package telretra.lang.sema;

import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

import telretra.compat.RuntimeCompat;

final class KnownLibraryNames {
    /**
     * Returned by headerOf in place of a header for listed names such as gets, fopen, fgets, qsort
     * and bsearch.
     */
    static final String UNSUPPORTED = "unsupported";
    static final String NONE = "none";
    /**
     * The exact-name table, checked before any prefix; besides functions it holds macros and types
     * such as NULL, size_t, errno and INT_MAX, and an entry here wins over any prefix match.
     */
    private static final Map<String, String> HEADERS = RuntimeCompat.mapOfEntries(
        RuntimeCompat.mapEntry("printf", "<stdio.h>"), RuntimeCompat.mapEntry("puts", "<stdio.h>"), RuntimeCompat.mapEntry("putchar", "<stdio.h>"), RuntimeCompat.mapEntry("scanf", "<stdio.h>"),
        RuntimeCompat.mapEntry("gets", UNSUPPORTED), RuntimeCompat.mapEntry("getchar", "<stdio.h>"), RuntimeCompat.mapEntry("fopen", UNSUPPORTED), RuntimeCompat.mapEntry("fclose", UNSUPPORTED),
        RuntimeCompat.mapEntry("fprintf", "<stdio.h>"), RuntimeCompat.mapEntry("sprintf", "<stdio.h>"), RuntimeCompat.mapEntry("snprintf", "<stdio.h>"), RuntimeCompat.mapEntry("fgets", UNSUPPORTED),
        RuntimeCompat.mapEntry("malloc", "<stdlib.h>"), RuntimeCompat.mapEntry("calloc", "<stdlib.h>"), RuntimeCompat.mapEntry("realloc", "<stdlib.h>"), RuntimeCompat.mapEntry("free", "<stdlib.h>"),
        RuntimeCompat.mapEntry("exit", "<stdlib.h>"), RuntimeCompat.mapEntry("abort", "<stdlib.h>"), RuntimeCompat.mapEntry("atoi", "<stdlib.h>"), RuntimeCompat.mapEntry("rand", "<stdlib.h>"),
        RuntimeCompat.mapEntry("srand", "<stdlib.h>"), RuntimeCompat.mapEntry("qsort", UNSUPPORTED), RuntimeCompat.mapEntry("bsearch", UNSUPPORTED), RuntimeCompat.mapEntry("abs", "<stdlib.h>"),
        RuntimeCompat.mapEntry("strlen", "<string.h>"), RuntimeCompat.mapEntry("strcpy", "<string.h>"), RuntimeCompat.mapEntry("strncpy", "<string.h>"), RuntimeCompat.mapEntry("strcmp", "<string.h>"),
        RuntimeCompat.mapEntry("strncmp", "<string.h>"), RuntimeCompat.mapEntry("strcat", "<string.h>"), RuntimeCompat.mapEntry("strchr", "<string.h>"), RuntimeCompat.mapEntry("strstr", "<string.h>"),
        RuntimeCompat.mapEntry("memcpy", "<string.h>"), RuntimeCompat.mapEntry("memset", "<string.h>"), RuntimeCompat.mapEntry("memcmp", "<string.h>"), RuntimeCompat.mapEntry("memmove", "<string.h>"),
        RuntimeCompat.mapEntry("sqrt", "<math.h>"), RuntimeCompat.mapEntry("pow", "<math.h>"), RuntimeCompat.mapEntry("sin", "<math.h>"), RuntimeCompat.mapEntry("cos", "<math.h>"),
        RuntimeCompat.mapEntry("fabs", "<math.h>"), RuntimeCompat.mapEntry("floor", "<math.h>"), RuntimeCompat.mapEntry("ceil", "<math.h>"), RuntimeCompat.mapEntry("isdigit", "<ctype.h>"),
        RuntimeCompat.mapEntry("isalpha", "<ctype.h>"), RuntimeCompat.mapEntry("isspace", "<ctype.h>"), RuntimeCompat.mapEntry("toupper", "<ctype.h>"), RuntimeCompat.mapEntry("tolower", "<ctype.h>"),
        RuntimeCompat.mapEntry("assert", "<assert.h>"), RuntimeCompat.mapEntry("errno", "<errno.h>"), RuntimeCompat.mapEntry("size_t", "<stddef.h>"), RuntimeCompat.mapEntry("NULL", "<stddef.h>"),
        RuntimeCompat.mapEntry("offsetof", "<stddef.h>"), RuntimeCompat.mapEntry("INT_MAX", "<limits.h>"), RuntimeCompat.mapEntry("INT_MIN", "<limits.h>"), RuntimeCompat.mapEntry("va_start", "<stdarg.h>"),
        RuntimeCompat.mapEntry("va_arg", "<stdarg.h>"), RuntimeCompat.mapEntry("va_end", "<stdarg.h>"), RuntimeCompat.mapEntry("time", "<time.h>")
    );

    /**
     * Checked in list order, so the first matching prefix wins; each prefix includes its trailing
     * underscore, so "bot" alone matches nothing here.
     */
    private static final List<Map.Entry<String, String>> PREFIXES = RuntimeCompat.listOf(
        RuntimeCompat.mapEntry("bot_", "<telretra/bot.h>"), RuntimeCompat.mapEntry("inv_", "<telretra/bot.h>"), RuntimeCompat.mapEntry("world_", "<telretra/world.h>"), RuntimeCompat.mapEntry("net_", "<telretra/net.h>"), RuntimeCompat.mapEntry("proc_", "<telretra/proc.h>")
    );

    /**
     * The private constructor stops instances of this holder of static lookups from being made.
     */
    private KnownLibraryNames() {}

    /**
     * Returns a header, UNSUPPORTED, or null when the name is neither listed nor starts with a
     * known prefix. For example, "strlen" gives "<string.h>", "bot_move" gives "<telretra/bot.h>" and
     * "foo" gives null.
     */
    static @Nullable String headerOf(String name) {
        // Exact lookup first, so a listed name never falls through to the prefix scan.
        var header = HEADERS.get(name);
        if (header != null) return header;
        // For "net_send", the exact lookup fails, bot_, inv_ and world_ do not match, and net_
        // gives "<telretra/net.h>".
        for (var prefix : PREFIXES) {
            if (name.startsWith(prefix.getKey())) return prefix.getValue();
        }
        return null;
    }
}
