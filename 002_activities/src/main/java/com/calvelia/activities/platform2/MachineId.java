/*
 * Builds identifiers for the current machine from three sources: a hardware serial read by running
 * an OS-specific command, a LAN address picked from the network interfaces, and a UUID derived
 * from one interface's MAC address. The static initializer chooses the serial source once through
 * OsDetector, and getSerial caches what that source returns. getNetworkUuid calls getSerial and
 * hashes the serial together with the MAC-based UUID, so its result depends on both.
 */
package com.calvelia.activities.platform2;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Scanner;
import java.util.UUID;

/**
 * Provide a few mechanisms for identifying the machine in which the software is
 * running.
 */
public final class MachineId {

  private static SerialSource provider;
  private static Boolean cacheFlag = null;

  static {
    // Any OS that is neither Windows nor Mac gets LinuxSerial, which falls back to "NOSERIAL" when
    // neither of its commands yields a serial.
    if (OsDetector.isWindows()) {
      provider = new WindowsSerial();
    }
    else if (OsDetector.isMac()) {
      provider = new MacSerial();
    }
    else { // assumes Linux
      provider = new LinuxSerial();
    }
  }

  /**
   * Filled by the first getSerial call and never reset, so the serial command runs once per JVM.
   */
  private static String cachedId = null;

  /**
   * Synchronized so that concurrent first calls run the command only once; the value is trimmed
   * and upper-cased, e.g. " abc-12 " becomes "ABC-12".
   */
  public static synchronized String getSerial() {
    if (cachedId == null)
      cachedId = provider.getSerial().trim().toUpperCase();
    return cachedId;
  }

  /**
   * Any failure is rethrown as an UnknownHostException carrying only the original message, so
   * callers see a single exception type. This includes a SocketException from the interface scan
   * and the null check on getLocalHost. The name checks lower-case the name first, so "VMnet8" is
   * skipped as well.
   */
  public static InetAddress getLanAddress() throws UnknownHostException {
    try {
      InetAddress candidateAddress = null;
      // Prefer a site-local IPv4 address, else pick the first non-loopback address
      Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();
      while (ifaces.hasMoreElements()) {
        NetworkInterface iface = ifaces.nextElement();
        // check if iface is vmnet* related
        if (iface.getName().toLowerCase().startsWith("vmnet"))
          continue;
        if (iface.getName().toLowerCase().startsWith("virtual"))
          continue;
        // Skip loopback, virtual, point-to-point and sub-interfaces
        if (iface.isLoopback())
          continue;
        if (iface.isVirtual())
          continue;
        if (iface.isPointToPoint())
          continue;
        if (iface.getHardwareAddress() == null)
          continue;
        if (iface.getParent() != null)
          continue;
        Enumeration<InetAddress> inetAddrs = iface.getInetAddresses();
        while (inetAddrs.hasMoreElements()) {
          InetAddress inetAddr = inetAddrs.nextElement();
          if (!inetAddr.isLoopbackAddress()) {
            // This match returns at once, so a non-site-local address kept earlier as candidate,
            // such as an IPv6 address, loses to a later 192.168.1.20.
            if (inetAddr.isSiteLocalAddress() && (inetAddr instanceof Inet4Address))
              return inetAddr;
            else if (candidateAddress == null)
              candidateAddress = inetAddr;
          }
        }
      }
      if (candidateAddress != null)
        return candidateAddress;
      // At this point, we did not find a non-loopback address.
      // Fall back to returning whatever InetAddress.getLocalHost() returns.
      InetAddress jdk = InetAddress.getLocalHost();
      if (jdk == null)
        throw new UnknownHostException("The JDK InetAddress.getLocalHost() method unexpectedly returned null.");
      return jdk;
    }
    catch (Exception e) {
      throw new UnknownHostException("Failed to determine LAN address: " + e.getMessage());
    }
  }

  /**
   * The MAC of the chosen interface becomes a name-based UUID, and that UUID is hashed again with
   * the serial, e.g. the bytes of "ABC123|" followed by the MAC UUID. If no interface qualifies, a
   * random UUID takes the MAC UUID's place, so the result then differs on every call.
   */
  public static String getNetworkUuid() {
    String id = null;
      try {
        NetworkInterface firstInterface = null;
        Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();
        while (ifaces.hasMoreElements()) {
          // An exception while examining one interface, including one from the local host lookup
          // below, only skips that interface.
          try {
            NetworkInterface iface = ifaces.nextElement();
            String name = iface.getName();
            if (name != null)
              name = name.toLowerCase();
            String displayName = iface.getDisplayName();
            if (displayName != null)
              displayName = displayName.toLowerCase();
            // An interface with neither name is skipped; the following checks match the
            // lower-cased names by substring, so "myVPN0" is excluded as well as "Hamachi".
            if ((name == null) && (displayName == null))
              continue;

            // check if interface is vmnet*, vpn or virtual related
            // as well as hamachi (another virtual adapter)
            // as well as Bluetooth (PAN) related
            if ((name != null)
                && ((name.contains("vmnet")) || (name.contains("virtual")) || (name.contains("hamachi")) || (name.contains("bluetooth")) || (name.contains("vpn")))
                || ((displayName != null)
                    && ((displayName.contains("vmnet")) || (displayName.contains("virtual")) || (displayName.contains("hamachi")) || (displayName.contains("bluetooth")) || (displayName.contains("vpn"))))) {
              continue;
            }
            // Skip loopback, virtual, point-to-point and sub-interfaces
            if (iface.isLoopback())
              continue;
            if (iface.isVirtual())
              continue;
            if (iface.isPointToPoint())
              continue;
            if (iface.getHardwareAddress() == null)
              continue;
            if (iface.getParent() != null)
              continue;
            // A later interface is considered only if its index is lower than the chosen one's,
            // and it also has to be the interface bound to the local host address. Otherwise the
            // first qualifying interface in enumeration order is kept.
            if ((firstInterface != null) && (firstInterface.getIndex() <= iface.getIndex())) {
              continue;
            }
            if ((firstInterface != null) && (iface.getIndex() != NetworkInterface.getByInetAddress(InetAddress.getLocalHost()).getIndex())) {
              // Only replace the chosen interface with the one bound to the
              // local host address.
              continue;
            }
            firstInterface = iface;
          }
          catch (Exception e) {
          }
        }
        if (firstInterface != null) {
          // nameUUIDFromBytes is MD5-based, so the same MAC always yields the same UUID.
          id = UUID.nameUUIDFromBytes(firstInterface.getHardwareAddress()).toString();
        }
      }
      catch (Throwable t) {
      }
      if (id == null) {
        id = UUID.randomUUID().toString();
      }

      // The "|" separator keeps the serial and the UUID apart before hashing; getBytes uses the
      // platform default charset.
      id = UUID.nameUUIDFromBytes((MachineId.getSerial() + "|" + id).getBytes()).toString();
      return id;
  }

  private interface SerialSource {
    String getSerial();
  }

  /**
   * Tries dmidecode, then lshal, then the constant "NOSERIAL". Each reader returns null on any
   * exception or when no matching line appears, and that null moves on to the next step.
   */
  private static final class LinuxSerial implements SerialSource {
    @Override
    public String getSerial() {
      String s = readDmidecodeSerial();
      if (s == null) {
        s = readLshalSerial();
      }
      if (s == null) {
        s = "NOSERIAL";
      }
      return s;
    }

    private static String readDmidecodeSerial() {
      BufferedReader stdOut = null;
      try {
        Process p = Runtime.getRuntime().exec(new String[] { "dmidecode", "-t", "system" });
        stdOut = new BufferedReader(new InputStreamReader(p.getInputStream()));
        String line = null;
        while ((line = stdOut.readLine()) != null) {
          if (line.contains("Serial Number:")) {
            // For example, "\tSerial Number: XY12" gives "XY12". If nothing follows the label,
            // split drops the empty trailing piece and index 1 throws. The catch then returns
            // null, so lshal is tried next.
            return line.split("Serial Number:")[1].trim();
          }
        }
        return null;
      }
      catch (Exception e) {
        return null;
      }
      finally {
        if (stdOut != null) {
          try {
            stdOut.close();
          }
          catch (Exception e2) {
            // Ignore.
          }
        }
      }
    }

    private static String readLshalSerial() {
      BufferedReader stdOut = null;
      try {
        Process p = Runtime.getRuntime().exec(new String[] { "lshal" });
        stdOut = new BufferedReader(new InputStreamReader(p.getInputStream()));
        String line = null;
        while ((line = stdOut.readLine()) != null) {
          // For example, "system.hardware.serial = 'XY12'  (string)" leaves " 'XY12'  (string)"
          // after the split. The replace then removes "(string)" and every single quote, and trim
          // gives "XY12".
          if (line.contains("system.hardware.serial =")) {
            // Remove the leading property name
            line = line.split("system.hardware.serial =")[1];
            // Remove the string type marker and the string delimiters
            line = line.replaceAll("\\(string\\)|(\\')", "");
            return line.trim();
          }
        }
        return null;
      }
      catch (Exception e) {
        return null;
      }
      finally {
        if (stdOut != null) {
          try {
            stdOut.close();
          }
          catch (Exception e2) {
            // Ignore.
          }
        }
      }
    }
  }

  /**
   * Takes the first report line containing "Serial Number" and returns the text between its first
   * and second colon, trimmed, e.g. "Serial Number (system): C02X" gives "C02X"; any exception
   * gives "NOSERIAL".
   */
  private static final class MacSerial implements SerialSource {
    @Override
    public String getSerial() {
      Process p = null;
      try {
        p = Runtime.getRuntime().exec(new String[] { "/usr/sbin/system_profiler", "SPHardwareDataType" });

        BufferedReader stdOut = new BufferedReader(new InputStreamReader(p.getInputStream()));

        String line = null;
        while ((line = stdOut.readLine()) != null) {
          if (line.contains("Serial Number")) {
            return line.split(":")[1].trim();
          }
        }
        return "NOSERIAL";
      }
      catch (Exception e) {
        return "NOSERIAL";
      }
      finally {
        if (p != null) {
          try {
            p.getInputStream().close();
          }
          catch (Exception e2) {
            // Ignore all errors.
          }
        }

      }
    }
  }

  /**
   * The serial is the whitespace-separated token right after the "SerialNumber" header, so a
   * serial containing spaces yields only its first word. A missing header or any exception gives
   * "NOSERIAL".
   */
  private static final class WindowsSerial implements SerialSource {
    @Override
    public String getSerial() {
      Process p = null;
      try {
        p = Runtime.getRuntime().exec(new String[] { "wmic", "bios", "get", "serialnumber" });

        Scanner scanner = new Scanner(p.getInputStream());

        while (scanner.hasNext()) {
          if ("SerialNumber".equals(scanner.next())) {
            return scanner.next().trim();
          }
        }
        return "NOSERIAL";
      }
      catch (Exception e) {
        return "NOSERIAL";
      }
      finally {
        if (p != null) {
          try {
            p.getInputStream().close();
          }
          catch (Exception e2) {
            // Ignore all errors.
          }
        }

      }
    }
  }
}
