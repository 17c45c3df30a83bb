/*
 * Gives identifying facts about the running host and process: the JVM process id, a stable machine
 * identifier, the host name and the LAN address. Each value is computed on first use and then
 * reused. The identifier comes either from the user context hashed with the stored API key, or
 * from a network UUID saved to the config store. The address lives in a one-entry cache that
 * expires after five minutes, so it gets looked up again later. Each lookup tries fallbacks and
 * ends in an "unknown" or null result instead of throwing.
 */
package com.calvelia.activities.support;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.calvelia.activities.platform.PlatformManager;
import com.calvelia.activities.platform2.MachineId;
import com.calvelia.activities.platform2.TextUtils;
import com.calvelia.activities.service.ServiceManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class HostIdentity {

    private static String processId;
    private static String identifier;
    private static String hostName;

    private HostIdentity() {

    }

    /**
     * Obtiene el id del proceso de la JVM.
     *
     */
    public static String getProcessId() {

        // There is no locking, so concurrent first calls may each run the query. They get the same
        // value, and the last write wins.
        if (processId == null) {
            processId = queryProcessId();
        }

        return processId;
    }

    private static String queryProcessId() {

        try {
            // Reflection avoids a hard dependency on java.management. getName usually returns
            // "pid@host", and the part before '@' is taken as the pid.
            Class<?> clazz = Class.forName("java.lang.management.RuntimeMXBean");
            Method getName = clazz.getMethod("getName");

            clazz = Class.forName("java.lang.management.ManagementFactory");
            Method method = clazz.getMethod("getRuntimeMXBean");

            Object runtimeBean = method.invoke(null);
            String jvmName = String.valueOf(getName.invoke(runtimeBean));

            int i = jvmName.indexOf('@');

            if (i > 1) {
                try {
                    return jvmName.substring(0, i);
                } catch (NumberFormatException e) {

                }
            }
        } catch (Throwable t) {
        }

        try {
            // The second fallback uses ProcessHandle, which is also reached by reflection. If both
            // fail, the fixed string "unknow" is returned.
            Class<?> clazz = Class.forName("java.lang.ProcessHandle");

            Method method = clazz.getMethod("current");

            Object processHandle = method.invoke(null);

            Object pid = clazz.getMethod("pid").invoke(processHandle);

            return String.valueOf(pid);
        } catch (Throwable t) {
            return "unknow";
        }
    }

    /**
     * Identificador unico de la maquina.
     *
     */
    public static synchronized String getIdentifier() {
        if (identifier == null) {
            try {
                // When the identifier is by user, it is derived on every JVM start. Otherwise a
                // value is generated once, persisted under "identification" and reused on later
                // runs.
                if (ServiceManager.getInstance().isIdentifierByUser()) {
                    identifier = computeIdentifier();
                } else {
                    identifier = ConfigStore.getStoredValue("identification");
                    if (TextUtils.isBlank(identifier)) {
                        identifier = MachineId.getNetworkUuid();
                        ConfigStore.setValue("identification", identifier);
                    }
                }
            } catch (Exception e) {
                // On failure nothing is stored, so the next call retries instead of keeping
                // "unknown".
                return "unknown";
            }
        }
        return identifier;

    }

    /**
     * Devuelve el nombre de la maquina.
     *
     */
    public static String getHostName() {

        if (hostName == null) {

            String result = null;

            try {
                result = PlatformManager.getInstance().getHostName();
            } catch (Exception e) {
            }

            if (TextUtils.isBlank(result)) {

                try {
                    // The external hostname command is the second source. It gets up to 15
                    // seconds, and only its first output line is read.
                    Process exec = Runtime.getRuntime().exec("hostname");
                    if (exec.waitFor(15, TimeUnit.SECONDS)) {
                        result = new BufferedReader(new InputStreamReader(exec.getInputStream())).readLine();
                    }
                } catch (InterruptedException e) {
                    // The interrupt flag is restored so that callers further up can still see the
                    // interruption.
                    Thread.currentThread().interrupt();
                    return "unknown";
                } catch (Exception e) {
                }

                if (TextUtils.isBlank(result)) {
                    try {
                        result = InetAddress.getLocalHost().getHostName();
                    } catch (UnknownHostException e) {
                        return "unknown";
                    }
                }
            }

            // Only non-blank names are cached. The early "unknown" returns leave hostName null, so
            // the next call retries.
            if (TextUtils.hasText(result)) {
                hostName = result;
            }
        }

        return hostName;
    }

    /**
     * Devuelve el ip del host, o null si no se pudo detectar.
     *
     */
    public static String getPublicIp() {

        ipCache.cleanUp();

        // The cache holds just one constant key. The sentinel value stands for a failed lookup,
        // because a Guava loader cannot return null. It is mapped back to null here.
        String ip = ipCache.getUnchecked("No-IP-Detected");

        return !"No-IP-Detected".equals(ip) ? ip : null;
    }

    /**
     * Obtiene la identificación del host desde el contexto del usuario.
     *
     * Usa el user.name y, si el usuario esta en la lista de administradores,
     * tambien el hostname.
     *
     */
    static String computeIdentifier() {

        // The user name is lower-cased and has its accents stripped, so "José" and "jose" give the
        // same identifier.
        String userName = TextUtils.stripAccents(System.getProperty("user.name").toLowerCase());

        if (ServiceManager.getInstance()
                .getAdminUsers().contains(userName)) {

            // Admin users also get the host name mixed in, so the same admin account on different
            // machines gets different identifiers.
            userName += "|" + getHostName();
        }

        // The result is a name-based UUID from "apiKey|user", which is stable for the same API
        // key, user and platform charset.
        return UUID.nameUUIDFromBytes((ConfigStore.getStoredValue("api-key") + "|" + userName).getBytes()).toString();
    }

    /**
     * Cache que obtiene el ip del host.
     */
    private static final LoadingCache<String, String> ipCache
            = CacheBuilder.newBuilder().maximumSize(1).concurrencyLevel(1)
                    .expireAfterWrite(5, TimeUnit.MINUTES)
                    .build(new CacheLoader<String, String>() {

                        @Override
                        public String load(String key) throws Exception {
                            try {
                                // Expiring five minutes after write means a changed address is
                                // noticed within that time. A failure is cached as the sentinel
                                // for the same five minutes.
                                return MachineId.getLanAddress().getHostAddress();
                            } catch (Exception e) {
                                Logger.getLogger(HostIdentity.class.getName()).log(Level.SEVERE, null, e);
                                return "No-IP-Detected";
                            }
                        }
                    });

}
