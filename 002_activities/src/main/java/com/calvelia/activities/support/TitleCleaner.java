/*
 * Strips a trailing " - name" part from window titles, along with any ": details" after it.
 */
package com.calvelia.activities.support;

import com.calvelia.activities.platform2.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class TitleCleaner {


    // Matches a title ending in " - name", optionally followed by ": details".
    private static final Pattern TITLE_PATTERN = Pattern.compile(".*( - )(?>\\S[^:\\n]*)(?>(?>\\:\\s)(?>.*)){0,1}");

    public static String cleanTitle(String title) {
        if (TextUtils.hasText(title)) {
            Matcher m = TITLE_PATTERN.matcher(title);
            if (m.matches()) {
                // Greedy .* picks the last fitting " - ", so "a - b - Editor: 2" becomes "a - b";
                // blank or non-matching titles come back unchanged.
                title = title.substring(0, m.start(1));
            }
        }

        return title;
    }


}
