package com.calvelia.activities.installer.linux;

import com.calvelia.activities.desktop.IOUtils;
import com.calvelia.activities.platform2.OsDetector;
import com.calvelia.activities.installer.Main;
import com.calvelia.activities.installer.RequerimentException;

import java.awt.Image;
import java.io.File;
import java.io.InputStream;
import java.util.Observer;
import java.util.logging.Level;

public abstract class PlatformManager
{
  private static PlatformManager instance;
  protected boolean done = false;

  static
  {
    if(OsDetector.isMac())
      instance = new MacPlatformManager();                    //Mac
    else if(OsDetector.isWindows())
      instance = new WindowsPlatform();                       //Windows
    else if(OsDetector.isLinux())
      instance = new LinuxPlatformManagerImpl();              //Linux
    else throw new RuntimeException("Unknow OS:" + OsDetector.getOsInfo());                  //Unknow
  }



  public void setDockIcon(final Image icon)
  {
  }



  public abstract String getDefaultInstallDir();


  public static InputStream openOfflineResource(final String path)
  {
    Main.LOGGER.log(Level.INFO, "Offline installer file {0}: {1}", new Object[] {path, PlatformManager.class.getResource("/" + path)});
    return PlatformManager.class.getResourceAsStream("/" + path);
  }


  public abstract boolean install(File destDir, boolean clearData, boolean runServices, boolean runAtStartup, Runnable doneCallback) throws Exception;

  public abstract boolean isInstalled(File destDir);

  public abstract void uninstall(File destDir, boolean clearData, Observer progressObserver) throws Exception;


  public abstract void stopApp(File installedApp);

  public abstract String[] getLoginSessions() throws Exception;
  public abstract File getUserHome(String session) throws Exception;

  public final void markDone()
  {
    done = true;
  }


  public void prepare()
  {
  }

  public void checkRequirements(boolean offline) throws RequerimentException
  {
  }



  public static PlatformManager getInstance()
  {
    return instance;
  }



  public static void createLockFiles() throws Exception
  {
    PlatformManager platform = PlatformManager.getInstance();
    String[] sessions = platform.getLoginSessions();

    if(sessions != null)
    {
      for(String session : sessions)
      {
        if(session != null && !"root".equals(session.toLowerCase()) && !session.toLowerCase().startsWith("root,"))
        {
          File dotDir = platform.getUserHome(session);

          if(dotDir != null)
          {
            if(!dotDir.exists())
            {
              dotDir.mkdirs();
              dotDir.setReadable(true, false);
              dotDir.setWritable(true, false);
            }

            File lock = new File(dotDir, "activities.lock");
            IOUtils.write(lock, "");
            lock.setReadable(true, false);
            lock.setWritable(true, false);
            lock.setExecutable(true, false);
          }
        }
      }
    }
  }


  public static int waitForExit(final Process process, final int timeout) throws InterruptedException
  {
    int count = 0;
    int max = timeout * 20;

    while(true)
    {
      if(++count > max)
      {
        if(count > max + 1)
          return -1;
        else process.destroy();
      }

      Thread.sleep(50);
      if(!isRunning(process))
        return process.exitValue();
    }
  }


  private static boolean isRunning(final Process process)
  {
    try
    {
      process.exitValue();
      return false;
    }
    catch(IllegalThreadStateException ex)
    {
      return true;
    }
  }
}
