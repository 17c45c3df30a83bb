package com.calvelia.activities.support;

import com.calvelia.activities.platform2.DataDirectory;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;
import java.util.logging.Logger;

/**
 * Flags are plain static fields with no synchronization, so a change made on one thread is not
 * guaranteed to be seen on another.
 */
public final class DebugLog {

    private static final Logger logger = Logger.getLogger("Debugger");
    /**
     * The start time is kept per thread, so timers started on different threads do not overwrite
     * each other.
     */
    private static final ThreadLocal<Long> startTime = new ThreadLocal<>();

    private static boolean debugEnabled = false;
    private static boolean traceEnabled = false;
    private static boolean traceMemEnabled = false;

    /**
     * Holds the last text logged per key by traceChanged. Entries are never removed, and the map
     * is an unsynchronized HashMap.
     */
    private static final Map<String, String> traceCache = new HashMap<>();

    /**
     * Evalua los archivos .debug .trace .traceMem y los valores de configstore para activar cada modo.
     *
     */
    public static void initFlags() {

        // A mode is on if its marker file exists in the data directory or the stored value is
        // "true" in any case. Any other value parses as false.
        debugEnabled = new File(DataDirectory.getPath() + File.separatorChar + ".debug").exists() || Boolean.valueOf(ConfigStore.getStoredValue("debug", "false"));
        traceEnabled = new File(DataDirectory.getPath() + File.separatorChar + ".trace").exists() || Boolean.valueOf(ConfigStore.getStoredValue("trace", "false"));
        traceMemEnabled = new File(DataDirectory.getPath() + File.separatorChar + ".traceMem").exists() || Boolean.valueOf(ConfigStore.getStoredValue("trace.memory", "false"));

        // These calls come after all flags are set, so each line is logged only when its own mode
        // is on.
        debug(() -> "Debug mode enabled.");
        trace(() -> "Trace mode enabled.");
        traceMemory(() -> "Trace memory mode enabled.");

    }

    /**
     * Estado del modo debug.
     *
     */
    public static boolean isDebugEnabled() {
        return debugEnabled;
    }

    public static void setDebugEnabled(boolean enabled) {
        debugEnabled = enabled;
    }

    /**
     * Estado del modo trace.
     *
     */
    public static boolean isTraceEnabled() {
        return traceEnabled;
    }

    public static void setTraceEnabled(boolean enabled) {
        traceEnabled = enabled;
    }

    /**
     * Logea un debug con el mensaje suministrado solo si {@code debugEnabled == true}
     *
     */
    public static void debug(Supplier<String> message) {

        if (debugEnabled) {
            // When the mode is off, the supplier is never called, so building the message costs
            // nothing.
            logger.info(() -> "[DEBUG]:" + message.get());
        }
    }

    /**
     * Logea un trace con el mensaje suministrado solo si {@code traceEnabled == true}
     *
     */
    public static void trace(Supplier<String> message) {
        if (traceEnabled) {
            logger.info(() -> "[TRACE]:" + message.get());
        }
    }

    /**
     * Logea un trace con el mensaje suministrado solo si {@code traceEnabled == true} y el valor a traquear
     * es distinto del cacheado.
     *
     */
    public static void traceChanged(String key, Supplier<String> message) {
        if (traceEnabled) {
            // The supplier runs before the comparison. A key is logged the first time, and after
            // that only when its text differs from the last logged text.
            String msg = message.get();
            String cached = traceCache.get(key);
            if (cached == null || !cached.equals(msg)) {
                traceCache.put(key, msg);
                logger.info(() -> "[TRACE]:" + key + ":" + msg);
            }
        }
    }

    /**
     * Logea un trace con el mensaje suministrado solo si {@code traceMemEnabled == true}.
     *
     */
    public static void traceMemory(Supplier<String> message) {
        if (traceMemEnabled) {
            logger.info(() -> "[TRACE MEMORY]:" + message.get());
        }
    }

    /**
     * Obtiene el stacktrace del throwable suministrado y lo logea como trace
     * solo si {@code traceEnabled == true}.
     *
     */
    public static void traceThrowable(Supplier<Throwable> supplier) {
        if (traceEnabled) {
            Throwable t = supplier.get();
            StringWriter sw = new StringWriter();
            // The stack trace is turned into text so it goes through the same logger as the other
            // traces.
            t.printStackTrace(new PrintWriter(sw));
            logger.info(() -> "[TRACE]: Throwable:\r\n" + sw.toString());
        }
    }

    /**
     * Inicia un timer para tracking del tiempo de ejecucion de una tarea, si {@code debugEnabled} o {@code traceEnabled} es {@code true}.
     *
     */
    public static void startTimer() {
        if (debugEnabled || traceEnabled) {
            // Nothing is recorded when both modes are off, so elapsedMillis then returns 0.
            startTime.set(System.currentTimeMillis());
        }
    }
    
    /**
     * Milisegundos transcurridos desde {@link #startTimer()}, o 0 si no hay timer.
     *
     */
    public static long elapsedMillis(){
        
        if(!debugEnabled && !traceEnabled) return 0;
        
        Long start = startTime.get();
        
        // This is also 0 when startTimer was never called on this thread.
        return start == null?0:System.currentTimeMillis() - start;
    }
}
