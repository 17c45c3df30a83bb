/*
 * String helpers: message lookup in resource bundles named after the key's prefix, blank checks,
 * cutting and cleaning of text, accent stripping, and comparison of dot-separated versions. The
 * getMessage overloads that take arguments all lead to the array form, which formats the looked-up
 * text. The four version predicates share one private comparison.
 */
package com.calvelia.activities.platform2;

import java.text.MessageFormat;
import java.util.ResourceBundle;
import java.util.regex.Pattern;

public final class TextUtils {

  /**
   * Pattern.LITERAL makes "." match only a dot, not any character as in a plain regex.
   */
  private static final Pattern literalDot = Pattern.compile(".", Pattern.LITERAL);

  /**
   * @param key e.g. contract.expired
   */
  public static String getMessage(String key) {

    // The key is split at its first dot: "contract.expired" reads "expired" from bundle
    // "i18n/contract/contract", while "a.b.c" reads "b.c" from bundle "a". A missing bundle or
    // entry returns the tag itself, and a null or blank key returns null.
    if (hasText(key)) {
      int dot = key.indexOf('.');
      String dir = key.substring(0, dot);
      String tag = key.substring(dot + 1);
      try {
        ResourceBundle bundle = ResourceBundle.getBundle("i18n/" + dir + "/" + dir);
        return bundle.getString(tag);
      }
      catch (Exception e) {
        return tag;
      }
    }
    return null;
  }

  public static String getMessage(String key, Object arg) {
    return getMessage(key, new Object[] { arg });
  }

  public static String getMessage(String key, Object arg1, Object arg2) {
    return getMessage(key, new Object[] { arg1, arg2 });
  }

  /**
   * A null lookup skips formatting; otherwise MessageFormat fills {0}, {1} and so on, and treats a
   * single quote in the text as a quoting character.
   */
  public static String getMessage(String key, Object[] args) {
    String msg = getMessage(key);
    if (msg != null) {
      msg = MessageFormat.format(msg, args);
    }
    return msg;
  }

  /**
   * Only the first character is upper-cased, e.g. "hello world" becomes "Hello world"; empty and
   * null strings come back unchanged.
   */
  public static String capitalize(String s) {
    if (s != null) {
      if (s.length() > 1) {
        s = s.substring(0, 1).toUpperCase() + s.substring(1);
      }
      else {
        s = s.toUpperCase();
      }
    }
    return s;
  }

  /**
   * trim drops characters up to U+0020, so "\t \n" counts as blank.
   */
  public static boolean hasText(String s) {
    return s != null && s.trim().length() > 0;
  }

  public static boolean isBlank(String s) {
    return s == null || s.trim().length() == 0;
  }

  public static final String sanitize(final String string) {
    if (string == null) {
      return null;
    }
    final String nonNullString = truncateAtNull(string);
    final String nonControlChar = nonNullString.replaceAll("[^\\x20-\\xff]", "");
    return nonControlChar;
  }

  private static String truncateAtNull(final String string) {
    final int nullIndex = string.indexOf(0);
    if (nullIndex != -1) {
      return string.substring(0, nullIndex);
    }

    return string;
  }

  public static final String truncate(final String string, final int size) {
    String retVal = string;
    if ((string != null) && (string.length() > size)) {
      retVal = string.substring(0, size);
    }
    return retVal;
  }

  /**
   * For example, ("abcdef", 3) gives "def"; null and strings no longer than size are returned as
   * they are.
   */
  public static final String lastChars(final String string, final int size) {
    String retVal = string;
    if ((string != null) && (string.length() > size)) {
      retVal = string.substring(string.length() - size, string.length());
    }
    return retVal;
  }

  /**
   * For example, ("7", 3, '0') gives "007"; strings already at size or longer stay unchanged.
   */
  public static final String padLeft(String string, int size, char pad) {
    while (string.length() < size) {
      string = pad + string;
    }
    return string;
  }

  /*
   * This method will take a string that has accent and will return a copy 
   * that does not have accents. 
   */
  public static String stripAccents(String s) {
    // Only the accented vowels listed here and c-cedilla are mapped; every other character is
    // copied unchanged.
    char content[] = s.toCharArray();
    for (int i = 0; i < content.length; i++) {
      switch (content[i]) {
        case 'ì':
        case 'í':
        case 'î':
        case 'ï':
          content[i] = 'i';
          break;
        case 'è':
        case 'é':
        case 'ê':
        case 'ë':
          content[i] = 'e';
          break;
        case 'à':
        case 'á':
        case 'â':
        case 'ã':
        case 'ä':
          content[i] = 'a';
          break;
        case 'ò':
        case 'ó':
        case 'ô':
        case 'õ':
        case 'ö':
          content[i] = 'o';
          break;
        case 'ù':
        case 'ú':
        case 'û':
        case 'ü':
          content[i] = 'u';
          break;
        case 'ç':
          content[i] = 'c';
          break;
        case 'Ì':
        case 'Í':
        case 'Î':
        case 'Ï':
          content[i] = 'I';
          break;
        case 'È':
        case 'É':
        case 'Ê':
        case 'Ë':
          content[i] = 'E';
          break;
        case 'À':
        case 'Á':
        case 'Â':
        case 'Ã':
        case 'Ä':
          content[i] = 'A';
          break;
        case 'Ò':
        case 'Ó':
        case 'Ô':
        case 'Õ':
        case 'Ö':
          content[i] = 'O';
          break;
        case 'Ù':
        case 'Ú':
        case 'Û':
        case 'Ü':
          content[i] = 'U';
          break;
        case 'Ç':
          content[i] = 'C';
          break;
      }
    }
    return new String(content);
  }

  /**
   * A missing part counts as "0", and both parts are left-padded with zeros to equal length before
   * a string comparison. So "1.10" against "1.9" compares "10" with "09" and is greater, and "1.0"
   * equals "1". Non-numeric parts compare by character code.
   */
  private static int compareVersions(String version1, String version2) {
    String[] parts1 = literalDot.split(version1); // Splits the version at literal dots
    String[] parts2 = literalDot.split(version2); // Splits the version at literal dots
    int maxParts = Math.max(parts1.length, parts2.length);
    for (int i = 0; i < maxParts; i++) {
      String part1 = (i < parts1.length) ? parts1[i] : "0";
      String part2 = (i < parts2.length) ? parts2[i] : "0";
      int maxPartLength = Math.max(part1.length(), part2.length());
      int diff = padLeft(part1, maxPartLength, '0').compareTo(padLeft(part2, maxPartLength, '0'));
      if (diff != 0) {
        return diff;
      }
    }
    return 0;
  }

  public static boolean isVersionAtLeast(String versionToTest, String baseVersion) {
    return compareVersions(versionToTest, baseVersion) >= 0;
  }

  public static boolean isVersionBefore(String versionToTest, String baseVersion) {
    return compareVersions(versionToTest, baseVersion) < 0;
  }

  public static boolean isVersionAtMost(String versionToTest, String baseVersion) {
    return compareVersions(versionToTest, baseVersion) <= 0;
  }

  public static boolean isSameVersion(String versionToTest, String baseVersion) {
    return compareVersions(versionToTest, baseVersion) == 0;
  }
}
