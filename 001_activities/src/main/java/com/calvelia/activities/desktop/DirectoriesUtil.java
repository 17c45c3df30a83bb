package com.calvelia.activities.desktop;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.HashSet;
import java.util.Set;

import com.calvelia.activities.platform2.OsDetector;
import com.calvelia.activities.platform2.TextUtils;

/**
 * Utilities class for directories.
 */
public final class DirectoriesUtil {

	/**
	 * Private constructor.
	 */
	private DirectoriesUtil() {
	}

	private static String cachedWorkingDir;

	/**
	 * Obtain the absolute path of the working directory and create it if not exists.
	 * 
	 * @return the absolute path.
	 */
	public static String getWorkingDirectory() {
		return getWorkingDirectory(getActivitiesSuffix(), false);
	}

	public static String getWorkingDirectory(boolean sudo) {
		return getWorkingDirectory(getActivitiesSuffix(), sudo);
	}

	public static String getWorkingDirectory(String suffix, boolean sudo) {
		if (cachedWorkingDir == null) {
			cachedWorkingDir = getWorkingDirectory(System.getProperty("user.home"), true, suffix);
			if (OsDetector.isUnix()) {
				try {
					Thread chModThread = new Thread(new Runnable() {

						@Override
						public void run() {
							try {
								Set<PosixFilePermission> perms = new HashSet<>();
								perms.add(PosixFilePermission.OWNER_READ);
								perms.add(PosixFilePermission.OWNER_WRITE);
								perms.add(PosixFilePermission.OWNER_EXECUTE);
								if (sudo) {
									perms.add(PosixFilePermission.GROUP_READ);
									perms.add(PosixFilePermission.GROUP_WRITE);
									perms.add(PosixFilePermission.GROUP_EXECUTE);
									perms.add(PosixFilePermission.OTHERS_READ);
									perms.add(PosixFilePermission.OTHERS_WRITE);
									perms.add(PosixFilePermission.OTHERS_EXECUTE);
								}
								Files.setPosixFilePermissions(new File(cachedWorkingDir).toPath(), perms);
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
					}, "UnixChmodOnWorkingDirThread");
					chModThread.start();
					chModThread.join(5000);
					chModThread.interrupt();
				} catch (InterruptedException ex) {
					Thread.currentThread().interrupt();
				} catch (Exception ex) {
				}
			}
			return cachedWorkingDir;
		} else {
			return cachedWorkingDir;
		}
	}

	public static String getWorkingDirectoryByUser(String userHome) {
		return getWorkingDirectory(userHome, false, getActivitiesSuffix());
	}

	private static String getActivitiesSuffix() {
		return (OsDetector.isMac() || OsDetector.isWindows() ? "/calvelia/Activities" : "/.local/share/.calvelia/.activities");
	}

	/**
	 * Get the absolute path to the configuration directory.
	 * 
	 * @param userHome the user home directory.
	 * @param mkDirs create directory if not exists.
	 * @param suffix the path appended to the base directory, may be null.
	 * @return the absolute path.
	 */
	private static String getWorkingDirectory(String userHome, boolean mkDirs, String suffix) {
		String workingDirectory;
		if (OsDetector.isWindows()) {
			workingDirectory = System.getenv("LocalAppData"); // Get installation product path by user (not in Program Files)
			if (TextUtils.isBlank(workingDirectory)) {
				workingDirectory = userHome + "/AppData/Local";
			}
		} else {
			workingDirectory = userHome;
			if (OsDetector.isMac()) {
				workingDirectory = workingDirectory + "/Library/Application Support";
			}
		}
		if (suffix != null) {
			workingDirectory += suffix;
		}
		File fileDir = new File(workingDirectory);
		if (mkDirs) {
			fileDir.mkdirs();
		}
		return fileDir.getAbsolutePath();
	}
}
