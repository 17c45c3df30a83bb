package com.calvelia.activities.installer;

import com.calvelia.activities.platform2.TextUtils;
import com.calvelia.activities.platform2.OsDetector;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Communications with Activities API.
 */
public final class ActivitiesClient {

    private static String lastError = null;

    /** The API's base URL: the api-url setting (system property) */
    static String apiUrl() {
        return System.getProperty("api-url", "https://api.vendor.example/api/v1");
    }

    public static String authenticate(String username, char[] password) throws Exception {
        lastError = null;
        URL url = new URL(apiUrl() + "/oauth/token");
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Authorization", "Basic " + encodeBase64("CLIENT_ID:CLIENT_SECRET".getBytes()));
        conn.setRequestProperty("content-type", "application/x-www-form-urlencoded");
        StringBuffer parameters = new StringBuffer();
        parameters.append("username=").append(URLEncoder.encode(username, "UTF-8"));
        parameters.append("&password=").append(URLEncoder.encode(new String(password), "UTF-8"));
        parameters.append("&grant_type=password");
        parameters.append("&scope=").append("read");
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(conn.getOutputStream()));
        writer.write(parameters.toString());
        writer.flush();
        writer.close();
        int responseCode = conn.getResponseCode();
        if (responseCode == 400) {
            lastError = TextUtils.getMessage("mainDialog.invalid-user-or-pass");
        } else {
            StringBuilder sb = new StringBuilder();
            byte[] input = new byte[1024];
            int len;
            while ((len = conn.getInputStream().read(input)) != -1) {
                sb.append(new String(input, 0, len));
            }
            // the access token is the response's access_token value
            Matcher matcher = Pattern.compile("\"access_token\"\\s*:\\s*\"([^\"]+)\"").matcher(sb);
            if (!matcher.find()) {
                throw new IOException("No access token in the response");
            }
            return matcher.group(1);
        }
        return null;
    }
    
    private static final char[] base64Alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();
    
    private static String encodeBase64(byte[] input) {
    	int length  = ((input.length + 2) / 3) * 4;
        char[] out  = new char[length];
        int outIndex = 0;
        
        for (int inIndex = 0; inIndex < input.length; ) {
            int b1 = input[inIndex++] & 0xff;
            int b2 = inIndex < input.length ? input[inIndex++] & 0xff : 0;
            int b3 = inIndex < input.length ? input[inIndex++] & 0xff : 0;
            
            out[outIndex++] = base64Alphabet[b1>>2 & 0x3f];
            out[outIndex++] = base64Alphabet[(b1 << 4 | b2 >> 4) & 0x3f];
            out[outIndex++] = base64Alphabet[(b2 << 2 | b3 >> 6) & 0x3f];
            out[outIndex++] = base64Alphabet[b3 & 0x3f];
        }
        
        switch (input.length % 3) {
            case 1: out[--outIndex] = '='; 
            case 2: out[--outIndex] = '='; break;
        }
        return new String(out);
    }
    
    private static final Pattern accountPattern = Pattern.compile("\"name\":\"([^\"]*)\",\"apiKey\":\"([^\"]*)\"");
    
    public static Map fetchAccounts(final String accessToken) throws Exception {
        lastError = null;
        URL url = new URL(apiUrl() + "/account");
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("GET");
        conn.setRequestProperty("Authorization", "Bearer " + accessToken);
        Map accounts = new HashMap();
        final int responseCode = conn.getResponseCode();
        if (responseCode == HttpURLConnection.HTTP_OK) {
            StringBuilder sb = new StringBuilder();
            byte[] input = new byte[1024];
            int len;
            while ((len = conn.getInputStream().read(input)) != -1) {
                sb.append(new String(input, 0, len));
            }
            String result = sb.toString();
            Matcher matcher = accountPattern.matcher(result);
            while(matcher.find()) {
                accounts.put(matcher.group(2), matcher.group(1));
            }
        }
        return accounts;
    }

    public static String getLastError() {
        return lastError;
    }

    public static boolean isInstallerUpToDate(String appKey) {
        lastError = null;
        int responseCode = -1;
        try {
            URL url = new URL(new StringBuilder().append(apiUrl() + "/client-version/").append("installer/").
            		append(OsDetector.getOsCode()).append(OsDetector.isWindows() ? "/x86/" : "/x64/").append("0.9.8.96").toString());
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(20000);
            conn.setRequestProperty("api-key", appKey);
            responseCode = conn.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                String content = null;
                String version = null;
                if ((content = readStream(conn.getInputStream())) != null) {
                    Pattern pattern = Pattern.compile(".*_([0-9|\\.]*)\\.zip");
					Matcher matcher = pattern.matcher(content);
					if (matcher.matches()) {
						version = matcher.group(1);
					}
                }
                if (version == null || TextUtils.isSameVersion("0.9.8.96", version)) {
                	return true;
                } else {
                	return false;
                }
            }
        } catch (Exception e) {
            lastError = new StringBuilder().append(TextUtils.getMessage("mainDialog.server-connection-problems")).
            					append("\r\n\r\n").append("https://api.vendor.example/api").append("\r\n\r\n").append(e.getMessage()).toString();
        }
        if (responseCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
            return false;
        }
        if(responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
            lastError = TextUtils.getMessage("mainDialog.account-or-license-problems");
        } else if (lastError == null) {
            lastError = new StringBuilder().append(TextUtils.getMessage("mainDialog.server-connection-problems")).
            					append("\r\n\r\n").append("https://api.vendor.example/api").append("\r\n\r\nResponse Code: ").append(responseCode).toString();
        }
        return false;
    }
    
    private static String readStream(InputStream is) throws IOException {
        byte[] buffer = new byte[32];
        int len;
        StringBuilder sb = new StringBuilder();
        while ((len = is.read(buffer)) != -1) {
            sb.append(new String(buffer, 0, len));
        }
        return sb.toString();
    }
    
    public static boolean sendInstallerEvent(String appKey, String hostIdentifier, boolean install, boolean incognito, boolean identifierByUser) throws IOException {
    	int zoneOffset = 0;
    	try {
    		TimeZone zone = TimeZone.getDefault();
    		Calendar cal = GregorianCalendar.getInstance(zone);
    		long currentTimeInMillis = cal.getTimeInMillis();
    		zoneOffset = zone.getOffset(currentTimeInMillis);
    	} catch (Exception e) {  // the offset stays 0
    	}
        StringBuilder sb = new StringBuilder("{\"hostIdentifier\":\"");
        sb.append(escapeJson(hostIdentifier)).append("\",\"hostName\":\"").append(escapeJson(getHostName()));
        sb.append("\",\"os\":\"").append(OsDetector.getOsCode());
        sb.append("\",\"osPlatform\":\"").append(OsDetector.is32BitOs() ? "x86" : "x64");
        sb.append("\",\"jvmPlatform\":\"").append(OsDetector.isWindows() ? "x86" : "x64");
        sb.append("\",\"osVersion\":\"").append(OsDetector.getOsInfo().getVersion());
        sb.append("\",\"clientVersion\":\"").append("0.9.8.96");
        sb.append("\",\"localUser\":\"").append(escapeJson(TextUtils.stripAccents(System.getProperty("user.name").toLowerCase())));
        sb.append("\",\"timestamp\":").append(new Date().getTime() + zoneOffset);
        sb.append(",\"type\":\"").append(install ? "I" : "U");
        sb.append("\",\"incognito\":").append(incognito);
        sb.append(",\"identifierByUser\":").append(identifierByUser).append("}");
        String json = sb.toString();
        
        lastError = null;
        URL url = new URL(apiUrl() + "/event/installer");
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setDoOutput(true);
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(20000);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Authorization", "Basic " + encodeBase64("CLIENT_ID:CLIENT_SECRET".getBytes()));
        conn.setRequestProperty("content-type", "application/json; charset=UTF-8");
        conn.setRequestProperty("api-key", appKey);
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(conn.getOutputStream(), StandardCharsets.UTF_8));
        writer.write(json);
        writer.flush();
        writer.close();
        return (conn.getResponseCode() == HttpURLConnection.HTTP_CREATED || conn.getResponseCode() == HttpURLConnection.HTTP_ACCEPTED);
    }

    // escapes backslashes and quotes for use inside a JSON string value
    private static String escapeJson(String text) {
        if (text == null) {
            return null;
        }
        return text.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    public static Properties loadConfiguration(String appKey) {
        try {
            URL url = new URL(apiUrl() + "/host/configuration/base");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(20000);
            conn.setRequestProperty("api-key", appKey);
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                Properties props = new Properties();
                props.load(new InputStreamReader(conn.getInputStream()));
                return props;
            } else if (conn.getResponseCode() == HttpURLConnection.HTTP_NO_CONTENT) {
            	return new Properties();
            } else {
                return null;
            }
        } catch (Exception e) {
            return null;
        }
    }
    
    private static String getHostName() {
        String text = System.getenv("HOSTNAME");
        if (TextUtils.isBlank(text)) {
            text = System.getenv("COMPUTERNAME");
        }
        if (TextUtils.isBlank(text)) {
            try {
                text = new BufferedReader(new InputStreamReader(Runtime.getRuntime().exec("hostname").getInputStream())).readLine();
            } catch (Exception e) {
            }
            if (TextUtils.isBlank(text)) {
                try {
                    text = InetAddress.getLocalHost().getHostName();
                } catch (UnknownHostException e) {
                    text = "unknown";
                }
            }
        }
        return text;
    }
    
}
