/*
 * Derives short labels from URLs and paths. normalizeHost extracts a host and normalizes it
 * through Guava's InternetDomainName. lastPathSegments builds a trailing "a/b/alt" label.
 * pathSegment returns the leading path segments after the host. Unusable input gives "" from the
 * host methods and null from pathSegment.
 */
package com.calvelia.activities.support;

import com.google.common.net.InternetDomainName;
import com.calvelia.activities.platform2.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public final class UrlUtil {

	/**
	 * The pattern requires a first label and then one to three dot-prefixed labels, optionally
	 * followed by a '/' or ':' and anything after it.
	 */
	private static final Pattern HOST_VALIDATION_PATTERN = Pattern.compile("([\\-\\d\\w]+)((\\.[\\-\\d\\w]*){1,3})[\\/\\:]{0,1}.*");
	private static final Pattern DRIVE_WITHOUT_SLASH = Pattern.compile("^\\w\\:.*");

	private static String extractHost(String input) {
		if(input == null || input.length() == 0) return "";
		
		int bare = input.indexOf("//");
		
		int startIndex = (bare == -1) ? 0 : bare + 2;
		int slashIndex = input.indexOf('/', startIndex);
		int endIndex = (slashIndex >= 0) ? slashIndex : input.length();

		int colonIndex = input.indexOf(':', startIndex);
		endIndex = (colonIndex > 0 && colonIndex < endIndex) ? colonIndex : endIndex;

		String host = input.substring(startIndex, endIndex).replaceFirst("^ww[^.]*\\.", "");
		return ("localhost".equals(host) || HOST_VALIDATION_PATTERN.matcher(host).matches()) ? host : "";
	}
	
	public static String normalizeHost(String url) {
		try {
			String founded = extractHost(url);
            // InternetDomainName.from rejects empty or malformed names with
            // IllegalArgumentException, which is turned into "" below.
            return ("localhost".equals(founded)) ? founded : InternetDomainName.from(founded).toString();
		} catch(IllegalArgumentException ex) {
			return "";
		}
	}
	
	public static String lastPathSegments(String content, String alt, int segments) {

		if (content == null) {
			return alt;
		}

		boolean urlFormat = false;
		// The assignment sits inside the condition, so a URL scheme sets urlFormat and selects "/"
		// as the splitter. A drive prefix such as "C:" is stripped and the platform separator is
		// used. Any other content counts as a URL unless content/alt exists on disk.
		if (urlFormat = content.startsWith("http:") || content.startsWith("https:") || content.startsWith("ftp:") || content.startsWith("ftps:") || content.startsWith("sftp:")) {
			// pass
		} else if (DRIVE_WITHOUT_SLASH.matcher(content).find()) {
			content = content.substring(2);
		} else {
			try {
				urlFormat = !new File(content, alt).exists();
			} catch (Exception ex) {
				urlFormat = true;
			}
		}

		String pathSplitter = (urlFormat) ? "/" : File.separator;
		List<String> pp = new ArrayList<String>();
		pp.add(alt);

		int lastIdx = content.lastIndexOf(pathSplitter);
		if (lastIdx != -1) {
			while (lastIdx != -1 && pp.size() < segments) {
				pp.add(content.substring(lastIdx + 1));
				content = content.substring(0, lastIdx);
				lastIdx = content.lastIndexOf(pathSplitter);
			}
		} else {
			// Without a splitter, the whole content comes before alt, giving "content/alt".
			pp.add(content);
		}

		Collections.reverse(pp);

		String st = pp.stream().collect(Collectors.joining("/"));
		return (st.startsWith("/")) ? st.substring(1)
			: (st.startsWith("\\") ? st.substring(1) : st);
	}

	public static String pathSegment(String urlLike, int depth) {
		if(urlLike == null) return null;
		
		int bare = urlLike.indexOf("://");
		int startFrom = (bare < 0) ? 0 : bare + 3;
		
		int firstFound = urlLike.indexOf('/', startFrom);
		int startIdx = firstFound;
		int endIdx = startIdx;

		int idx = 0;
		
		while(startIdx > 0 && idx < depth) {
			idx += 1;
			
			startIdx = urlLike.indexOf('/', startIdx + 1);
			if(startIdx == -1) {
				endIdx = urlLike.length();
				continue;
			}
			
			endIdx = startIdx;
		}
		
		if(firstFound > 0 && firstFound != endIdx) {
			String founded = urlLike.substring(firstFound, endIdx);
			if(founded.startsWith("/")) {
				founded = founded.substring(1);
			}

			// A query is cut off at the last '?', and a segment that begins with '?' yields null.
			int qm = founded.lastIndexOf('?');
            if(qm > 0) {
                founded = founded.substring(0, qm);
            } else if(qm == 0) {
                return null;
            }

            if(founded.startsWith("#/")) {
                founded = founded.substring(2);
            }

            int amp = founded.lastIndexOf('&');
            if(amp > 0) {
                founded = founded.substring(0, amp);
            }

            if(founded.endsWith("#")) {
                founded = founded.substring(0, founded.length() - 1);
            }

            if(founded.endsWith("/")) {
                founded = founded.substring(0, founded.length() - 1);
            }

            return TextUtils.truncate(founded, 255);
		}
		
		return null;
	}
}
