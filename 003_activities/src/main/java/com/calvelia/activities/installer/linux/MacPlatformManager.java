package com.calvelia.activities.installer.linux;

import com.calvelia.activities.desktop.IOUtils;
import com.calvelia.activities.desktop.DirectoriesUtil;
import com.calvelia.activities.platform2.TextUtils;

import java.awt.Image;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Observer;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

public final class MacPlatformManager extends PlatformManager
{
  private static final Logger logger = Logger.getLogger("mac-platform");

  @Override
  public final void setDockIcon(final Image icon)
  {
    try
    {
      Class<?> appClass = Class.forName("com.apple.eawt.Application");
      Object application = appClass.getDeclaredMethod("getApplication").invoke(null);
      appClass.getDeclaredMethod("setDockIconImage", new Class<?>[]
      {Image.class}).invoke(application, new Object[]
      {icon});
    }
    catch(Exception e)
    {
    }
  }

  @Override
  public final String getDefaultInstallDir()
  {
    return "/Applications";
  }

  @Override
  public final void stopApp(final File installedApp)
  {
    try
    {
      waitForExit(Runtime.getRuntime().exec(new String[] {"/bin/sh", "-c", "ps aux | grep \"/" + "CalveLia Activities" + ".app/Contents/MacOS/JavaAppLauncher" + "\" | grep -v \" grep \" | awk " + "'{print $2}'" + " | xargs kill -9"}), 15);
    }
    catch(Exception e)
    {
      logger.throwing("MacPlatformManagerImpl", "stopApp (kill java)", e);
    }

    try
    {
      Runtime.getRuntime().exec(new String[] {"/bin/sh", "-c", "kill -s HUP 1"});
    }
    catch(Exception e)
    {
      logger.throwing("MacPlatformManagerImpl", "stopApp (HUP launchp)", e);
    }
  }

  @Override
  public final boolean install(final File destDir, final boolean clearData, final boolean installServices, final boolean runAtStartup, final Runnable doneCallback) throws Exception
  {
    try
    {
      if(clearData)
      {
        List<Object> sessions = runCommandLines("dscacheutil -q user | grep -A 3 -B 2 -e uid:\\ 5'[0-9][0-9]' | grep -e dir:\\  | awk '{print $2}'");

        for(int i = 0; i < sessions.size(); i++)
        {
          String name = sessions.get(i).toString();
          IOUtils.deleteRecursively(new File(DirectoriesUtil.getWorkingDirectoryByUser(name)));
        }
      }
    }
    catch(Exception e)
    {
      logger.throwing("MacPlatformManagerImpl", "clearUserData", e);
    }

    try
    {
      File app = destDir;

      waitForExit(Runtime.getRuntime().exec(new String[] {"sudo", "chmod", "+x", app.getAbsolutePath() + File.separator + "CalveLia Activities" + ".app/Contents/MacOS/JavaAppLauncher"}), 5);
      waitForExit(Runtime.getRuntime().exec(new String[] {"sudo", "chmod", "+x", app.getAbsolutePath()+File.separator+"CalveLia Activities"+".app/Contents/PlugIns/JRE/Contents/Home/jre/bin/java"}), 5);
      waitForExit(Runtime.getRuntime().exec(new String[] {"sudo", "chmod", "+x", app.getAbsolutePath()+File.separator+"CalveLia Activities"+".app/Contents/PlugIns/JRE/Contents/Home/jre/lib/jspawnhelper"}), 5);
    }
    catch(Exception e)
    {
      logger.throwing("MacPlatformManagerImpl", "correctPermissions", e);
    }

    uninstallAgentDaemon(true);
    installAgentDaemon(destDir);
    uninstallWatcherDaemon(true);
    installWatcherDaemon(destDir);

    return false;
  }

  /** <p>Checks whether the application bundle launcher exists in the given directory</p> */
  @Override
  public final boolean isInstalled(final File destDir)
  {
    return new File(destDir.getAbsolutePath() + File.separator + "CalveLia Activities" + ".app/Contents/MacOS", "JavaAppLauncher").exists();
  }

  @Override
  @SuppressWarnings("deprecation")
  public final void uninstall(final File destDir, final boolean clearData, final Observer progressObserver) throws Exception
  {
    if(progressObserver != null)
    {
      progressObserver.update(null, new String[] {TextUtils.getMessage("installer.uninstalling-services")});
      progressObserver.update(null, 10);
    }
    uninstallAgentDaemon(progressObserver == null);
    uninstallWatcherDaemon(progressObserver == null);

    if(progressObserver != null)
    {
      progressObserver.update(null, new String[] {TextUtils.getMessage("installer.uninstalling-application")});
      progressObserver.update(null, 20);
    }
    IOUtils.deleteRecursively(new File(destDir.getAbsolutePath(), "CalveLia Activities" + ".app"));

    if(clearData)
    {
      List<Object> sessions = runCommandLines("dscacheutil -q user | grep -A 3 -B 2 -e uid:\\ 5'[0-9][0-9]' | grep -e dir:\\  | awk '{print $2}'");

      for(int i = 0; i < sessions.size(); i++)
      {
        String name = sessions.get(i).toString();
        IOUtils.deleteRecursively(new File(DirectoriesUtil.getWorkingDirectoryByUser(name)));
      }
    }

    if(progressObserver != null)
    {
      progressObserver.update(null, new String[] {TextUtils.getMessage("installer.uninstall-application")});
      progressObserver.update(null, 95);
    }
  }



  private static List<Object> runCommandLines(final String commandLine) throws IOException
  {
    String line;
    BufferedReader reader = new BufferedReader(new InputStreamReader(Runtime.getRuntime().exec(new String[] {"/bin/sh", "-c", commandLine}).getInputStream()));
    List<Object> rt = new ArrayList<Object>();

    while((line = reader.readLine()) != null)
      rt.add(line);

    return rt.isEmpty() ? null : rt;
  }


  /** <p>Method for uninstall the agent daemon from the system using launchctl</p> */
  private static void uninstallAgentDaemon(final boolean ignoreErrors)
  {
    try
    {
      File watcherFile = new File("/Library/LaunchAgents/com.calvelia.activities.LaunchAgent.plist");

      if(watcherFile.exists())
      {
        waitForExit(Runtime.getRuntime().exec(new String[] {"sudo", "launchctl", "remove", "com.calvelia.activities.LaunchAgent"}), 15);
        if(!watcherFile.delete() && !ignoreErrors)
          throw new RuntimeException("Cannot delete file: \"" + watcherFile.getAbsolutePath() + "\"");
      }
    }
    catch(Exception e)
    {
      logger.throwing("MacPlatformManagerImpl", "uninstallAgentDaemon", e);
      if(!ignoreErrors)
        throw new RuntimeException(e);
    }
  }



  /** <p>Writes the launch agent plist that opens the application in the background at load</p> */
  private static void installAgentDaemon(final File destDir) throws IOException
  {
    OutputStream out = new FileOutputStream("/Library/LaunchAgents/com.calvelia.activities.LaunchAgent.plist");

    StringBuilder plist = new StringBuilder();
    plist.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
    plist.append("<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n");
    plist.append("<plist version=\"1.0\">\n");
    plist.append("<dict>\n");
      plist.append("\t<key>Label</key>\n");
      plist.append("\t<string>com.calvelia.activities.LaunchAgent</string>\n");
      plist.append("\t<key>ProgramArguments</key>\n");
      plist.append("\t<array>\n");
        plist.append("\t\t<string>open</string>\n");
        plist.append("\t\t<string>-g</string>\n");
        plist.append("\t\t<string>-a</string>\n");
        plist.append("\t\t<string>" + escapeXml(destDir.getAbsolutePath()) + File.separator + "CalveLia Activities" + ".app</string>\n");
      plist.append("\t</array>\n");
      plist.append("\t<key>RunAtLoad</key>\n");
      plist.append("\t<true/>\n");
    plist.append("</dict>\n");
    plist.append("</plist>");

    out.write(plist.toString().getBytes());
    out.flush();
    out.close();
  }



  /** <p>Method for uninstall the watcher daemon from the system using launchctl</p> */
  private static void uninstallWatcherDaemon(final boolean ignoreErrors)
  {
    try
    {
      File watcherFile = new File("/Library/LaunchDaemons/com.calvelia.activities.LaunchWatcher.plist");

      if(watcherFile.exists())
      {
        waitForExit(Runtime.getRuntime().exec(new String[] {"sudo", "/bin/sh", "-c", "launchctl remove com.calvelia.activities.LaunchWatcher"}), 15);
        if(!watcherFile.delete() && !ignoreErrors)
          throw new RuntimeException("Cannot delete file: \"" + watcherFile.getAbsolutePath() + "\"");
      }
    }
    catch(Exception e)
    {
      logger.throwing("MacPlatformManagerImpl", "uninstallWatcherDaemon", e);
      if(!ignoreErrors)
        throw new RuntimeException(e);
    }
  }



  /** <p>Writes the watcher daemon plist and reloads it with launchctl</p> */
  private static void installWatcherDaemon(final File destDir) throws Exception
  {
    OutputStream out = new FileOutputStream("/Library/LaunchDaemons/com.calvelia.activities.LaunchWatcher.plist");

    StringBuilder plist = new StringBuilder();
    plist.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
    plist.append("<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n");
    plist.append("<plist version=\"1.0\">\n");
    plist.append("<dict>\n");
      plist.append("\t<key>Label</key>\n");
      plist.append("\t<string>com.calvelia.activities.LaunchWatcher</string>\n");
      plist.append("\t<key>ProgramArguments</key>\n");
      plist.append("\t<array>\n");
        plist.append("\t\t<string>" + escapeXml(destDir.getAbsolutePath()) + File.separator + "CalveLia Activities" + ".app/Contents/PlugIns/JRE/Contents/Home/jre/bin/java</string>\n");
        plist.append("\t\t<string>-Djava.awt.headless=true</string>\n");
        plist.append("\t\t<string>-Dsun.java2d.fontpath=</string>\n");
        plist.append("\t\t<string>-XX:+DisableAttachMechanism</string>\n");
        plist.append("\t\t<string>-Xms32m</string>\n");
        plist.append("\t\t<string>-Xmx64m</string>\n");
        plist.append("\t\t<string>-jar</string>\n");
        plist.append("\t\t<string>" + escapeXml(destDir.getAbsolutePath()) + File.separator + "CalveLia Activities" + ".app/Contents/Java/lib/watcher.jar</string>\n");
        plist.append("\t\t<string>" + escapeXml(destDir.getAbsolutePath()) + File.separator + "CalveLia Activities"+".app</string>\n");
      plist.append("\t</array>\n");
      plist.append("\t<key>KeepAlive</key>\n");
      plist.append("\t<true/>\n");
      plist.append("\t<key>ThrottleInterval</key>\n");
      plist.append("\t<integer>5</integer>\n");
    plist.append("</dict>\n");
    plist.append("</plist>");

    out.write(plist.toString().getBytes());
    out.flush();
    out.close();

    try
    {
      Runtime.getRuntime().exec(new String[] {"/bin/sh", "-c", "launchctl unload -F \"/Library/LaunchDaemons/com.calvelia.activities.LaunchWatcher.plist\""}).waitFor(60, TimeUnit.SECONDS);
    }
    catch(Exception e)
    {
      logger.throwing("MacPlatformManagerImpl", "installWatcherDaemon (unload)", e);
    }

    try
    {
      Runtime.getRuntime().exec(new String[] {"/bin/sh", "-c", "launchctl load -w -F \"/Library/LaunchDaemons/com.calvelia.activities.LaunchWatcher.plist\""});
    }
    catch(IOException e)
    {
      logger.throwing("MacPlatformManagerImpl", "installWatcherDaemon (load)", e);
      throw new RuntimeException(e);
    }
  }


  /** <p>Escapes a value for use as text inside the plist XML</p> */
  private static String escapeXml(final String text)
  {
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }


  /** <p>Returns the login sessions of the running loginwindow processes, each
   * in the format "user,pid"</p> */
  @Override
  public final String[] getLoginSessions() throws Exception
  {
    String line;
    Process p = Runtime.getRuntime().exec(new String[] {"/bin/sh", "-c", "ps auxww | grep \"/System/Library/CoreServices/loginwindow.app/Contents/MacOS/loginwindow\" | grep -v \"grep\" | awk '{print $1\",\"$2}'"});

    BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
    List<String> users = new ArrayList<String>();

    while((line = reader.readLine()) != null)
      users.add(line);

    return users.toArray(new String[users.size()]);
  }


  /** <p>Returns the application data directory inside the home folder of
   * the session's user</p> */
  @Override
  public final File getUserHome(final String session) throws Exception
  {
    // the user name is handed to the shell as a positional parameter, not spliced into the script
    Process p = Runtime.getRuntime().exec(new String[] {
      "/bin/sh",
      "-c",
      "dscacheutil -q user | grep -A 10 -B 0 -e \"name: $1\" | grep -e 'dir: ' | awk '{print $2}'",
      "sh",
      session.split(",")[0]
    });

    BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
    return new File(reader.readLine() + "/Library/Application Support/calvelia/Activities");
  }
}
