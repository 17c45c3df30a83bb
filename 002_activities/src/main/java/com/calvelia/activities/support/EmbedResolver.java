/*
 * Resolves the author of a social-network post from its URL. loadProviders builds a volatile list
 * of regex-based providers from configuration, and no public lookup does anything until that list
 * is non-null. A shared URL cache keeps the first provider whose pattern matches each URL, or a
 * sentinel when none does. Each provider then pulls an id out of the URL and loads
 * "authorUrl|authorName" over HTTP into its own cache. Reloading the providers clears the URL
 * cache, so earlier matches are not reused.
 */
package com.calvelia.activities.support;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.calvelia.activities.AppConfig;
import com.calvelia.activities.platform2.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class EmbedResolver {

    /**
     * A null list means embed support is off, so supports, lookupCached and resolve return false
     * or null.
     */
    private static volatile List<EmbedProvider> providers = null;

    /**
     * A sentinel stands for "no match", because a LoadingCache loader must not return null.
     */
    private static final EmbedProvider NO_PROVIDER = new NullProvider();

    /**
     * Cache que mantiene los providers activos para las urls.
     */
    private static final LoadingCache<String, EmbedProvider> cache
            = CacheBuilder.newBuilder().maximumSize(512).concurrencyLevel(1)
                    .expireAfterAccess(15, TimeUnit.MINUTES)
                    .build(new CacheLoader<String, EmbedProvider>() {

                        @Override
                        public EmbedProvider load(String key) throws Exception {

                            // The list is read once into a local, so a concurrent reload cannot
                            // swap it in the middle of the loop. Order matters: the first provider
                            // that matches wins.
                            List<EmbedProvider> current = providers;

                            if (current != null) {

                                for (EmbedProvider provider : current) {
                                    if (provider.matches(key)) {
                                        return provider;
                                    }
                                }
                            }

                            return NO_PROVIDER;
                        }
                    });

    /**
     * Verifica que al menos exista un proveedor para la url suministrada.
     *
     */
    public static boolean supports(String url) {
        // An identity check against the sentinel is enough, since the loader only ever returns
        // list members or NO_PROVIDER.
        return providers != null && cache.getUnchecked(url) != NO_PROVIDER;
    }

    /**
     * Obtiene el autor solo si ya esta resuelto en cache.
     *
     */
    public static String lookupCached(String url, String id) {

        if (providers != null) {

            // getIfPresent never runs the loader. This returns a value only when both the URL
            // match and the author for its id are already cached, so no network call is made.
            EmbedProvider provider = cache.getIfPresent(url);

            return provider != null && provider != NO_PROVIDER ? provider.lookupCached(id) : null;
        }

        return null;
    }

    /**
     * Obtiene el nombre del autor para el evento, tratando primero de
     * resolverlo desde cache y depues buscandolo por internet.
     *
     * @param url La url del evento en la red social correspondiente.
     *
     */
    public static String resolve(String url, String id) {

        if (providers != null) {

            // getUnchecked may run both the URL loader and the provider's HTTP loader, so this
            // call can block on the network. Errors other than "no author found" come back as
            // unchecked exceptions.
            EmbedProvider provider = cache.getUnchecked(url);

            return provider != null ? provider.resolve(id) : null;
        }

        return null;
    }

    public static void clear() {
        cache.cleanUp();
        List<EmbedProvider> current = providers;
        if (current != null) {

            current.forEach(EmbedProvider::clear);
        }
    }

    /**
     * Evalua y carga en memoria las entradas de configuracion que solicitan
     * soporte para obtener los datos de publicación desde la red.
     *
     */
    public static void loadProviders(Map<String, String> classifiers) {

        // With no configuration, dev mode still enables the built-in YouTube provider, and
        // otherwise embed support is turned off.
        if (classifiers == null || classifiers.isEmpty()) {
            if (AppConfig.devMode) {
                List<EmbedProvider> loaded = new ArrayList<>(1);
                loaded.add(MetadataProvider.youtubeProvider());
                providers = loaded;
            } else {
                providers = null;
            }
        } else {

            List<EmbedProvider> loaded = new ArrayList<>(classifiers.size());

            for (Map.Entry<String, String> entry : classifiers.entrySet()) {
                try {

                    // Each value has the form type|idRegex|urlTemplate|urlRegex1;urlRegex2. The
                    // map keys are not used. Example: "OEmbed|id|tpl|a;b" yields two providers
                    // that share one id pattern and one template.
                    String parts[] = entry.getValue().split("\\|");

                    // OEmbed entries with four parts or fewer are skipped quietly. A YouTube entry
                    // that is too short throws, and the catch below drops just that entry.
                    if ("OEmbed".equalsIgnoreCase(parts[0])) {

                        if (parts.length > 3) {
                            Pattern idPattern = Pattern.compile(parts[1]);
                            for (String patStr : parts[3].split("\\;")) {
                                loaded.add(new MetadataProvider(Pattern.compile(patStr),
                                        idPattern,
                                        parts[2],
                                        null));
                            }
                        }
                        
                    } else if ("YouTube".equalsIgnoreCase(parts[0])) {
                        Pattern idPattern = Pattern.compile(parts[1]);
                        for (String patStr : parts[3].split("\\;")) {
                            loaded.add(new MetadataProvider(Pattern.compile(patStr),
                                    idPattern,
                                    parts[2],
                                    null));
                        }
                    }
                } catch (Exception e) {
                }

            }
            
            // The built-in YouTube provider goes last, so configured patterns take priority for
            // URLs that both match.
            if(AppConfig.devMode){
                loaded.add(MetadataProvider.youtubeProvider());
            }

            providers = loaded.isEmpty() ? null : loaded;            
        }

        // Cached matches point to providers from the old list, so they are all dropped after a
        // reload.
        cache.invalidateAll();
        cache.cleanUp();
    }

    private static class EmbedProvider {

        final Pattern urlPattern;
        final Pattern idPattern;

        final LoadingCache<String, String> cache;

        /**
         * The whole URL must match, not just a part of it.
         */
        boolean matches(String url) {
            return urlPattern != null ? urlPattern.matcher(url).matches() : false;
        }

        /**
         * Capture group 1 of a full match against idPattern is taken as the id.
         */
        String extractId(String url) {
            if (idPattern != null) {
                Matcher matcher = idPattern.matcher(url);
                if (matcher.matches()) {
                    return matcher.group(1);
                }
            }
            return null;
        }

        String resolve(String url) {

            String id = extractId(url);

            try {
                // A loader that returns null makes Guava throw InvalidCacheLoadException, and that
                // case is mapped to null here. Failed loads are not cached, so a later call tries
                // the network again.
                return id != null ? cache.getUnchecked(id) : null;
            } catch (CacheLoader.InvalidCacheLoadException e) {
                return null; // the provider found no author
            }
        }

        String lookupCached(String id) {

            // The argument goes through extractId just as in resolve, so callers pass the same
            // URL-shaped value to both.
            String extracted = extractId(id);

            return extracted != null ? cache.getIfPresent(extracted) : null;
        }

        void clear() {
            if (cache != null) {
                cache.cleanUp();
            }
        }

        public EmbedProvider(Pattern urlPattern, Pattern idExtractor, LoadingCache<String, String> cache) {
            this.urlPattern = urlPattern;
            this.idPattern = idExtractor;
            this.cache = cache;
        }

    }

    private static class MetadataProvider extends EmbedProvider {

        /**
         * One HTTP request factory is shared by every provider. Its initializer adds the fixed
         * default headers to each request.
         */
        private static final com.google.api.client.http.HttpRequestFactory requestFactory;

        private static com.google.api.client.http.HttpHeaders defaultHeaders = new com.google.api.client.http.HttpHeaders().setUserAgent("Mozilla/5.0 (iPhone; CPU iPhone OS 9_1 like Mac OS X) AppleWebKit/601.1.46 (KHTML, like Gecko) Version/9.0 Mobile/13B143 Safari/601.1 (compatible; AdsBot-Google-Mobile; +http://www.google.com/mobile/adsbot.html)");

        static {
            requestFactory = new com.google.api.client.http.javanet.NetHttpTransport().createRequestFactory((request) -> {

                com.google.api.client.http.HttpHeaders headers = request.getHeaders();

                if (headers != null) {
                    headers.fromHttpHeaders(defaultHeaders);
                } else {
                    request.setHeaders(defaultHeaders);
                }

                // This stops the HTTP library from adding its own suffix, so the configured user
                // agent is sent exactly as it is.
                request.setSuppressUserAgentSuffix(true);
            });
        }

        final String urlTemplate;

        MetadataProvider(Pattern urlPattern, Pattern idExtractor, String urlTemplate, Function<String, String> youtubeDecoder) {
            super(urlPattern, idExtractor, CacheBuilder.newBuilder().maximumSize(512).concurrencyLevel(1)
                    .expireAfterAccess(15, TimeUnit.MINUTES)
                    .build(new CacheLoader<String, String>() {

                        @Override
                        public String load(String id) throws Exception {

                            // The id is put into the template's %s. HTTP error statuses do not
                            // throw; they fall through to the decoder or to null.
                            com.google.api.client.http.HttpResponse response = requestFactory.buildGetRequest(new com.google.api.client.http.GenericUrl(String.format(urlTemplate, id)))
                                    .setThrowExceptionOnExecuteError(false)
                                    .setConnectTimeout(20 * 1000)
                                    .setReadTimeout(15 * 1000)
                                    .execute();
                            
                            Map data = null;
                            
                            if (response.isSuccessStatusCode()) {

                                data = Json.fromJson(response.parseAsString(), Map.class);
                            }

                            if (data != null) {
                                // A '|' inside the URL is encoded as %7C and one inside the name
                                // becomes '-', so the single '|' stays an unambiguous separator.
                                // Missing keys become "unknown".
                                return String.valueOf(data.getOrDefault("author_url", "unknown")).replace("|", "%7C")
                                        + "|" + TextUtils.sanitize(String.valueOf(data.getOrDefault("author_name", "unknown")))
                                                .replace('|', '-');
                            } else if(youtubeDecoder != null) {
                               // This fallback only runs when the JSON endpoint gave no usable
                               // data. It exists only for providers created with a decoder, which
                               // here means the built-in YouTube one.
                               return youtubeDecoder.apply(id);
                            }else{
                                return null;
                            }
                        }
                    }));

            this.urlTemplate = urlTemplate;
        }

        private static MetadataProvider youtubeProvider() {
            return create(".*\\.?youtube.com\\.?.*\\/?", ".*v=([^#\\&\\?]*).*");
        }

        private static MetadataProvider create(String urlPattern, String idPattern) {
            return new MetadataProvider(Pattern.compile(urlPattern), Pattern.compile(idPattern), "https://www.youtube.com/oembed?url=https://www.youtube.com/watch?v=%s", (id) -> {
                try {
                    // The decoder scrapes the mobile watch page when the oEmbed call fails. It
                    // builds the same "url|name" format, and any error gives null.
                    com.google.api.client.http.HttpResponse response = requestFactory.buildGetRequest(new com.google.api.client.http.GenericUrl("http://m.youtube.com/watch?v=" + id))
                            .setThrowExceptionOnExecuteError(false)
                            .setConnectTimeout(20 * 1000)
                            .setReadTimeout(15 * 1000)
                            .execute();
                    String html = response.parseAsString();
                    return extractField(html, "ownerProfileUrl").replace("|", "%7C")
                            + "|" + TextUtils.sanitize(extractField(html, "ownerChannelName")).replace('|', '-');
                } catch (Exception ex) {
                    return null;
                }
            });
        }

    }
    
    private static class NullProvider extends EmbedProvider {
        NullProvider() {
            // Null patterns and a null cache are fine, because the overrides below stop every
            // lookup before it reaches them.
            super(null, null, null);
        }
        
        @Override
        boolean matches(String url){
            return false;
        }

        @Override
        String extractId(String url) {
            return null;
        }
    }

    /**
     * Reads a JSON string value by searching the raw text, with no parsing. Example: in
     * {"a":1,"ownerChannelName":"Foo"} the field ownerChannelName yields "Foo". If the key or its
     * closing quote is not found, the result is "unknown".
     */
    private static String extractField(String json, String field) {

        final String key = "\"" + field + "\":\"";

        if (json != null) {

            int i = json.indexOf(key);
            if (i > 0) {
                i += key.length();
                int j = json.indexOf('"', i);

                if (j > 0) {
                    return json.substring(i, j);
                }
            }
        }
        return "unknown";
    }
}
