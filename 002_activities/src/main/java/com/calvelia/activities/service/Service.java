package com.calvelia.activities.service;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Serviço de aplicação.
 */
public abstract class Service {

    private final String name;
    private boolean started = false;

    /**
     * Construtor padrão.
     */
    Service(String name) {
        this.name = name;
    }

    /**
     * Inicializa o serviço
     * @throws Exception
     */
    public final void startService() throws Exception {
        // started is set only after onStart returns, so a failed start can be retried and a second
        // call does nothing.
        if (!started) {
            onStart();
            started = true;
        }
    }

    /**
     * Executado ao iniciar o serviço.
     * @throws Exception
     */
    abstract protected void onStart() throws Exception;

    /**
     * Encerra o serviço
     * @throws Exception
     */
    public void stopService() throws Exception {
        // If onStop throws, started stays true.
        if (started) {
            onStop();
            started = false;
        }
    }

    /**
     * Executado ao encerrar o serviço.
     * @throws Exception 
     */
    abstract protected void onStop() throws Exception;

    /**
     * Obtem started.
     * @return retorna o valor de started
     */
    public final boolean isStarted() {
        return started;
    }

    /**
     * Nome do serviço.
     * @return retorna o nome do serviço.
     */
    public String getName() {
        return name;
    }

    /** One daemon thread for a service's periodic work */
    static ScheduledExecutorService newScheduler(String threadName) {
        return Executors.newSingleThreadScheduledExecutor(r -> {
            // 256 KiB stack; daemon, so it never keeps the JVM alive.
            Thread thread = new Thread(null, r, threadName, 256 * 1024);
            thread.setDaemon(true);
            return thread;
        });
    }

    /** Stops a service's periodic work, waiting a little for the running pass */
    static void shutdown(ScheduledExecutorService executor) throws InterruptedException {
        // Interrupts the running pass first, then waits up to 3 s; the result of the wait is
        // ignored.
        executor.shutdownNow();
        executor.awaitTermination(3, TimeUnit.SECONDS);
    }
}
