/*
 * Keeps one instance per uid by holding an OS file lock on "<uid>.lock" in the data directory.
 * tryAcquire takes the lock, optionally writes lockText into the file, and registers a
 * LockReleaser as a shutdown hook that frees the lock when the JVM exits. release runs that same
 * releaser early, unregisters it and deletes the file. releaser and lockFile are shared static
 * state guarded by monitor.
 */
package com.calvelia.activities.platform2;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;

public class SingleInstance {

  private static final Object monitor = new Object();
  private static LockReleaser releaser;
  private static File lockFile;

  /**
   * Returns false once this call acquired the lock, true if it is already held.
   */
  public static boolean tryAcquire(String uid, String lockText) throws IOException {
    synchronized (monitor) {
      lockFile = new File(DataDirectory.getPath(false), uid + ".lock");

      // If the file is missing, any lock this JVM holds is on a deleted file, so release drops it
      // and the lock is taken on the new file.
      if (!lockFile.exists()) {
        release();
        lockFile.createNewFile();
      }

      if (releaser == null) {
        FileChannel channel = new RandomAccessFile(lockFile, "rw").getChannel();

        FileLock lock = null;
        try {
          // tryLock returns null when another process holds the lock and throws
          // OverlappingFileLockException when this JVM does; both cases report the lock as held.
          lock = channel.tryLock();
        }
        catch (OverlappingFileLockException e) {
        }

        if (lock == null) {
          channel.close();
          return true;
        }
        else {
          if (TextUtils.hasText(lockText)) {
            channel.truncate(0);
            channel.write(ByteBuffer.wrap(lockText.getBytes()));
            channel.force(true);
          }
          Runtime.getRuntime().addShutdownHook(releaser = new LockReleaser(channel, lock));
          return false;
        }
      }
      return true;
    }
  }

  private static class LockReleaser extends Thread {
    private final FileLock fileLock;
    private final FileChannel channel;

    public LockReleaser(FileChannel channel, FileLock lock) {
      this.channel = channel;
      this.fileLock = lock;
    }

    @Override
    public void run() {
      try {
        this.fileLock.release();
      }
      catch (Exception e) {
        // Ignore
      }
      try {
        this.channel.close();
      }
      catch (Exception e) {
        // Ignore
      }
    }
  }

  /**
   * Return true if the lock is held for this JVM
   */
  public static boolean isHeld() {
    return releaser != null;
  }

  public static boolean release() {
    synchronized (monitor) {
      if (releaser != null) {
        // run is called directly, so the lock is freed on the calling thread before the hook is
        // unregistered.
        releaser.run();
        Runtime.getRuntime().removeShutdownHook(releaser);
        releaser = null;
        lockFile.delete();
        return true;
      }
      return false;
    }
  }

}
