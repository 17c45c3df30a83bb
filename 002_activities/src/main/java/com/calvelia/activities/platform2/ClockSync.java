package com.calvelia.activities.platform2;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Uses date and time commands on common operating systems to detect whether the
 * default timezone reported by Java is wrong. If detected, the timezone is
 * adjusted accordingly.
 */
public final class ClockSync {

  /**
   * This stays null when neither Unix nor Windows is detected, and syncTimeZone then does nothing.
   */
  private static TimeSource source = null;

  static {
    OsDetector.initialize();
    if (OsDetector.isUnix())
      source = new UnixTimeSource();
    else if (OsDetector.isWindows())
      source = new WindowsTimeSource();

    // Round the default time zone to whole hours to keep the
    // results from SimpleDateFormat predictable, where that changes no time:
    // a zone with minutes or daylight saving time stays as it is

    int offsetHours = TimeZone.getDefault().getRawOffset() / 3600000;
    // Only whole-hour zones without daylight saving are replaced. Example: a raw offset of
    // -18000000 gives "GMT-5", because a negative number carries its own sign. Only the positive
    // branch adds "+".
    boolean wholeHours = TimeZone.getDefault().getRawOffset() % 3600000 == 0 && !TimeZone.getDefault().useDaylightTime();
    if (wholeHours && offsetHours >= 0) {
      TimeZone.setDefault(TimeZone.getTimeZone("GMT+" + offsetHours));
      System.setProperty("user.timezone", "GMT+" + offsetHours);
    }
    else if (wholeHours) {
      TimeZone.setDefault(TimeZone.getTimeZone("GMT" + offsetHours));
      System.setProperty("user.timezone", "GMT" + offsetHours);
    }
  }

  /**
   * @return Flag indicating whether the timezone had to be redetected.
   */
  public static boolean syncTimeZone() {
    boolean changed = false;

    if (source != null) {
      // Unlike the static block, this offset includes daylight saving at the current instant.
      int originalOffsetHours = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 3600000;
      int detectedOffsetHours = originalOffsetHours;

      SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
      int sameMinuteSamples = 0;

      // There are at most 15 reads. If no run of four completes, the offset stays as it was and
      // false is returned.
      for (int i = 0; i < 15; i++) {
        try {
          String systemTime = source.readTime();

          // null could come either from an exception or simply because
          // the process returned nothing
          if (systemTime == null) {
            sameMinuteSamples = 0;
          }
          else {
            // Output shorter than "HH:mm" or not numeric throws. The catch below then ends the
            // loop with no change.
            int osMinute = Integer.parseInt(systemTime.substring(3, 5));
            String time = formatter.format(new Date());
            int javaMinute = Integer.parseInt(time.substring(3, 5));

            // minutes must match, otherwise keep looping until they do
            if (osMinute != javaMinute) {
              sameMinuteSamples = 0;
            }
            else {
              int osHour = Integer.parseInt(systemTime.substring(0, 2));
              // Windows reports 12-hour time, so "09:59 PM" becomes 21 and "12:05 AM" becomes 0.
              // Unix output has no suffix and passes through unchanged.
              if (osHour < 12) {
                if (systemTime.endsWith("PM"))
                  osHour += 12;
              }
              else if (osHour == 12 && systemTime.endsWith("AM")) {
                osHour = 0;
              }
              int javaHour = Integer.parseInt(time.substring(0, 2));

              // collect a few samples to check for equally matched hours
              if (osHour == javaHour)
                break;

              // This is reached only after four reads in a row with equal minutes and unequal
              // hours. A null read or a minute mismatch resets the run.
              if (sameMinuteSamples >= 3) {
                // the hours apart, the shorter way around midnight
                detectedOffsetHours += (osHour - javaHour + 36) % 24 - 12;
                break;
              }
              else {
                sameMinuteSamples++;
              }
            }
          }
        }
        catch (Exception e) {
          break;
        }
        try {
          // Wait long while no run is in progress, and short while collecting one.
          Thread.sleep(sameMinuteSamples == 0 ? 500 : 50);
        }
        catch (InterruptedException e) {
          break;
        }
      }

      // The replacement is a fixed GMT offset, so any daylight saving rules of the previous
      // default are dropped.
      if (detectedOffsetHours != originalOffsetHours) {
        // this offset is different than the default reported by Java
        changed = true;
        if (detectedOffsetHours >= 0) {
          TimeZone.setDefault(TimeZone.getTimeZone("GMT+" + detectedOffsetHours));
          System.setProperty("user.timezone", "GMT+" + detectedOffsetHours);
        }
        else {
          TimeZone.setDefault(TimeZone.getTimeZone("GMT" + detectedOffsetHours));
          System.setProperty("user.timezone", "GMT" + detectedOffsetHours);
        }
      }
    }

    return changed;
  }

  private interface TimeSource {
    /**
     * Read the system's current time. On Windows, this is in the form
     * "09:59 AM", on Unix/Posix/Linux/Mac, this is in the form "09:59".
     * 
     * @return The local system time in the format HH:mm
     */
    String readTime();
  }

  private static final class UnixTimeSource implements TimeSource {
    private static final ProcessBuilder command = new ProcessBuilder("date", "+%H:%M");

    @Override
    public String readTime() {
      try {
        return new BufferedReader(new InputStreamReader(command.start().getInputStream())).readLine();
      }
      catch (Exception e) {
        return null;
      }
    }
  }

  private static final class WindowsTimeSource implements TimeSource {
    private static final ProcessBuilder command = new ProcessBuilder("cmd", "/c", "time", "/t");

    @Override
    public String readTime() {
      try {
        return new BufferedReader(new InputStreamReader(command.start().getInputStream())).readLine();
      }
      catch (Exception e) {
        return null;
      }
    }
  }
}
