/*
 * Routes logging calls made through the shaded SLF4J API into Log4j. The provider hands out a
 * factory that caches one Log per logger name, a basic marker factory and a do-nothing MDC
 * adapter. Each Log answers level checks from the Log4j logger of the same name and formats SLF4J
 * placeholders itself before logging there.
 */
package telretra.compat.base;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import telretra.shaded.slf4j.ILoggerFactory;
import telretra.shaded.slf4j.IMarkerFactory;
import telretra.shaded.slf4j.Marker;
import telretra.shaded.slf4j.event.Level;
import telretra.shaded.slf4j.helpers.BasicMarkerFactory;
import telretra.shaded.slf4j.helpers.FormattingTuple;
import telretra.shaded.slf4j.helpers.LegacyAbstractLogger;
import telretra.shaded.slf4j.helpers.MessageFormatter;
import telretra.shaded.slf4j.helpers.NOPMDCAdapter;
import telretra.shaded.slf4j.spi.MDCAdapter;
import telretra.shaded.slf4j.spi.SLF4JServiceProvider;

/**
 * Bridges the shaded SLF4J API onto Log4j, so library output lands in the game
 * log. Vendored SLF4J's {@code LegacyAbstractLogger} supplies the varargs call
 * site; levels delegate to the Log4j logger, so the game's configuration governs
 * the output.
 */
public final class Slf4jToLog4j implements SLF4JServiceProvider {
    /**
     * Static, so every provider instance shares one cache; computeIfAbsent keeps exactly one Log
     * per name even when threads ask at once.
     */
    private static final ConcurrentMap<String, Log> LOGGERS = new ConcurrentHashMap<>();

    private final ILoggerFactory loggers = name -> LOGGERS.computeIfAbsent(name, Log::new);
    private final IMarkerFactory markers = new BasicMarkerFactory();
    private final MDCAdapter mdc = new NOPMDCAdapter();

    @Override
    public ILoggerFactory getLoggerFactory() {
        return this.loggers;
    }

    @Override
    public IMarkerFactory getMarkerFactory() {
        return this.markers;
    }

    @Override
    public MDCAdapter getMDCAdapter() {
        return this.mdc;
    }

    @Override
    public String getRequestedApiVersion() {
        return "2.0.99";
    }

    @Override
    public void initialize() {
        // The backing Log4j logger is looked up by name on each call, so no setup
        // precedes the first log call.
    }

    private static final class Log extends LegacyAbstractLogger {
        private static final long serialVersionUID = 1L;

        /**
         * The name field is inherited from the abstract logger and is the key used for every Log4j
         * lookup.
         */
        Log(String name) {
            this.name = name;
        }

        /**
         * The lookup is repeated on every call rather than stored, so each check and message goes
         * to whatever logger Log4j currently holds for this name.
         */
        private Logger target() {
            return LogManager.getLogger(this.name);
        }

        @Override
        public boolean isTraceEnabled() {
            return target().isTraceEnabled();
        }

        @Override
        public boolean isDebugEnabled() {
            return target().isDebugEnabled();
        }

        @Override
        public boolean isInfoEnabled() {
            return target().isInfoEnabled();
        }

        @Override
        public boolean isWarnEnabled() {
            return target().isWarnEnabled();
        }

        @Override
        public boolean isErrorEnabled() {
            return target().isErrorEnabled();
        }

        @Override
        protected String getFullyQualifiedCallerName() {
            return null;
        }

        @Override
        protected void handleNormalizedLoggingCall(Level level, Marker marker, String messagePattern,
                                                   Object[] arguments, Throwable throwable) {
            // Placeholders are filled in order: the pattern "loaded {} of {}" with arguments 3 and
            // 5 becomes "loaded 3 of 5". The marker is not forwarded to Log4j.
            FormattingTuple tuple = MessageFormatter.arrayFormat(messagePattern, arguments, throwable);
            target().log(map(level), tuple.getMessage(), tuple.getThrowable());
        }

        /**
         * Maps each of the five SLF4J levels to the Log4j level of the same name.
         */
        private static org.apache.logging.log4j.Level map(Level level) {
            switch (level) {
                case TRACE: return org.apache.logging.log4j.Level.TRACE;
                case DEBUG: return org.apache.logging.log4j.Level.DEBUG;
                case INFO: return org.apache.logging.log4j.Level.INFO;
                case WARN: return org.apache.logging.log4j.Level.WARN;
                case ERROR: return org.apache.logging.log4j.Level.ERROR;
                // Any constant beyond the five listed ends the call with an error instead of
                // logging at a guessed level.
                default: throw new IncompatibleClassChangeError();
            }
        }
    }
}
