/*
 * Ends the JVM after a grace period: it waits five seconds, starts a halting copy of itself, then
 * calls System.exit. If exit has not finished three seconds later, Runtime.halt forces the end,
 * skipping any shutdown hooks still running.
 */
package com.calvelia.activities.support;

public class KillerThread extends Thread {

    private final String name;
    private final boolean halt;

    public KillerThread(String name, boolean halt) {
        // A 64 KiB stack size is requested, and daemon status means this thread never keeps the
        // JVM alive on its own.
        super(null, null, "KillerThread:" + name + (halt ? ":halt" : ":exit"), 1 << 16);
        this.name = name;
        this.halt = halt;
        setDaemon(true);
    }

    @Override
    public void run() {
        try {
            if (!halt) {

                Thread.sleep(5000);
                new KillerThread(name, true).start();
                System.exit(-1);
            } else {
                Thread.sleep(3000);
                Runtime.getRuntime().halt(-1);
            }
        } catch (InterruptedException iex) {
            // Interrupting the thread during either wait cancels the shutdown.
            Thread.currentThread().interrupt();
        }
    }
}
