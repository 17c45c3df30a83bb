/*
 * Checks a web API for a newer macOS client build of the installed application. Depending on the
 * HTTP status, it downloads and installs that build, does nothing, or uninstalls the application.
 * main loads configuration from a fixed support directory, sets up networking, and sends the
 * version read from the bundle's plist. For an update it chains downloadFile, unpackFile,
 * stopRunningAgents, moveFiles, a reinstall through PlatformManager and restartAgent. A
 * one-element int array carries cumulative progress: download adds 70 points and unpacking adds
 * 28. Agents running for each logged-in user are found with ps pipelines, stopped before files are
 * replaced, and relaunched afterwards.
 */
package com.calvelia.activities.updater.mac;

import com.calvelia.activities.platform2.Crypto;
import com.calvelia.activities.desktop.IOUtils;
import com.calvelia.activities.platform2.MachineId;
import com.calvelia.activities.platform2.TextUtils;
import com.calvelia.activities.platform2.ClockSync;
import com.calvelia.activities.installer.Version;
import com.calvelia.activities.installer.platform.PlatformManager;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketException;
import java.net.URI;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Observer;
import java.util.Properties;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class Main {

	/**
	 * The file handler is attached in main, so everything logged here goes to logs/updater.log
	 * under the support directory.
	 */
	private final static Logger LOGGER = Logger.getLogger("Updater");

	/**
	 * args[0] is the installation path, which is the bundle itself: version.plist is read from its
	 * Contents folder and its parent is passed to installApp and uninstallApp. Any Throwable that
	 * escapes ends the process with exit code -1.
	 */
	public static void main(String[] args) {
		try {
			File motherDir = new File("/Library/Application Support/calvelia/Activities");
			motherDir.mkdirs();
			File logsDir = new File(motherDir, "logs");
			logsDir.mkdirs();
			// Rotating log of at most 1024*1014 bytes per file across 3 files, opened in append
			// mode so output from earlier runs is kept.
			Handler handler = new FileHandler(new File(logsDir, "updater.log").getAbsolutePath(), 1024 * 1014, 3, true);
			handler.setFormatter(new SimpleFormatter());
			LOGGER.addHandler(handler);

			ClockSync.syncTimeZone();

			// These properties are set before any connection is opened. Connect and read timeouts
			// are 20 s and 30 s, and DNS answers are cached for 300 s. Failed lookups are not
			// cached, so they are retried at once. Errors are ignored and the JDK defaults stay in
			// effect.
			try {
				System.setProperty("http.agent", "CalveLia Activities Updater/0.9.8.96");
				System.setProperty("https.protocols", "TLSv1.1,TLSv1.2");
				System.setProperty("com.sun.security.enableAIAcaIssuers", "true");
				System.setProperty("http.keepAlive", "false");
				System.setProperty("sun.net.client.defaultConnectTimeout", "20000");
				System.setProperty("sun.net.client.defaultReadTimeout", "30000");
				Security.setProperty("networkaddress.cache.ttl", "300");
				Security.setProperty("networkaddress.cache.negative.ttl", "0");
			} catch (Exception e) {
			}

			// Directories, logging and network settings are already in place at this point, so a
			// call without arguments only prepares them.
			if (args == null || args.length <= 0) {
				return;
			}

			File motherTmpDir = new File(motherDir, "tmp");
			motherTmpDir.mkdirs();

			File installationDir = new File(args[0]);
			LOGGER.info("Checking for updates...");
			LOGGER.log(Level.INFO, "Instalation dir:{0}", installationDir.getAbsolutePath());

			Properties config = new Properties();
			// The encrypted config.bin takes precedence. If it is absent or fails to decrypt or
			// parse, config.properties is tried instead. If both fail, config stays empty and
			// every getProperty below falls back to its default, or to null for api-key.
			try {
				boolean loaded = false;
				File currentBin = new File(motherDir, "config.bin");
				if (currentBin.exists()) {
					try (FileInputStream input = new FileInputStream(currentBin)) {
						config.load(new StringReader(new String(Crypto.decrypt(IOUtils.readAsByteArray(input), Version.SECRET))));
						loaded = true;
					} catch (Exception e) {
					}
				}
				if (loaded == false) {
					try (FileInputStream input = new FileInputStream(new File(motherDir, "config.properties"))) {
						config.load(input);
					}
				}
			} catch (Exception ex) {
			}

			// The default applies when the key is absent: "true" unless Version.VPS is set, in
			// which case VPS_PROXY_USE_SYSTEM_SETTINGS decides.
			boolean useSystemProxy = Boolean.parseBoolean(config.getProperty("use-system-proxy", String.valueOf(!Version.VPS || Version.VPS_PROXY_USE_SYSTEM_SETTINGS)));
			if (useSystemProxy) {
				System.setProperty("java.net.useSystemProxies", "true");
				try {
					// Only logs what the system proxy selector picks for the API host. A DIRECT
					// entry has a null address and is logged as "No Proxy".
					List<Proxy> l = ProxySelector.getDefault().select(new URI("https://api.vendor.example/api"));
					if (l != null) {
						for (Iterator<Proxy> iter = l.iterator(); iter.hasNext();) {
							Proxy proxy = iter.next();
							InetSocketAddress addr = (InetSocketAddress) proxy.address();
							if (addr == null) {
								LOGGER.log(Level.INFO, "Proxy: No Proxy ({0})", proxy.type());
							} else {
								LOGGER.log(Level.INFO, "Proxy: {0}:{1} ({2})", new Object[] { addr.getHostName(), addr.getPort(), proxy.type() });
							}
						}
					}
				} catch (Exception ex) {
					LOGGER.log(Level.SEVERE, "Error while detecting proxy.", ex);
				}
			} else {
				if (Version.VPS) {
					String proxyHost = "";
					if (TextUtils.hasText(proxyHost)) {
						String proxyPort = "";
						System.setProperty("java.net.useSystemProxies", "false");
						System.setProperty("http.proxyHost", proxyHost);
						System.setProperty("https.proxyHost", proxyHost);
						if (TextUtils.hasText(proxyPort)) {
							System.setProperty("http.proxyPort", proxyPort);
							System.setProperty("https.proxyPort", proxyPort);
							LOGGER.log(Level.INFO, "Proxy: {0}:{1} ({2})", new Object[] { proxyHost, proxyPort, "FIXED" });
						} else {
							LOGGER.log(Level.INFO, "Proxy: {0} ({1})", new Object[] { proxyHost, "FIXED" });
						}
					}
				}
			}

			String apiKey = config.getProperty("api-key");
			String apiUrl = config.getProperty("api-url", "https://api.vendor.example/api/v1");

			// This observer ignores every notification, so the progress arrays and URL passed by
			// downloadFile and unpackFile are computed but go nowhere.
			Observer observer = (source, value) -> {
			};
			// A single-element array lets the helpers advance a shared total: 70 after download,
			// 98 after unpacking, and 100 sent once the update completes.
			int[] totalProgress = new int[] { 0 };
			String currentVersion = getVersion(installationDir);
			// The installed version becomes the last path segment, for example apiUrl +
			// "/client-version/M/x64/2.1.0".
			String urlStr = apiUrl + "/client-version/M/x64/" + currentVersion;
			HttpURLConnection connection = (HttpURLConnection) new URL(urlStr).openConnection();

			connection.addRequestProperty("api-key", apiKey);
			String identification = config.getProperty("identification");
			if (identification != null && !identification.isEmpty()) {
				connection.addRequestProperty("identifier", identification);
			}
			identification = config.getProperty("installation-identification");
			if (identification != null && !identification.isEmpty()) {
				connection.addRequestProperty("install-identifier", identification);
			}
			try {
				// The hostname header is optional; if the local name cannot be resolved, the
				// request is sent without it.
				connection.addRequestProperty("hostname", InetAddress.getLocalHost().getHostName());
			} catch (UnknownHostException ex) {
			}
			// Sets the Accept header to an empty value in place of the default one
			// HttpURLConnection would send.
			connection.setRequestProperty("Accept", "");
			// This first getResponseCode sends the request; the second call below returns the same
			// stored code.
			LOGGER.log(Level.INFO, "Client Version Response Code: {0}", connection.getResponseCode());

			try {
				int responseCode = connection.getResponseCode();
				// 200 carries a download URL in its body, 304 means up to date, 410 triggers
				// uninstall, and any other code is only logged.
				switch (responseCode) {
					case 200:
						File updateFile = downloadFile(motherTmpDir, apiKey, readString(connection.getInputStream()), observer, totalProgress);

						try {
							// The update folder is emptied first so files from an earlier unpack
							// are not merged into this install.
							File updateDir = new File(motherTmpDir, "update");
							if (updateDir.exists()) {
								deleteFile(updateDir);
							}
							updateDir.mkdir();
							unpackFile(updateDir, updateFile, observer, totalProgress);
							// Users are captured before stopping, so restartAgent relaunches the
							// agent only for users who had it running.
							List<String[]> users = getAgentIsRunningUsers();

							LOGGER.log(Level.INFO, "Update task started.");
							try {
								// A failure to stop agents is logged and the update continues
								// anyway.
								stopRunningAgents(motherDir, users, installationDir);
							} catch (Exception ex) {
								LOGGER.log(Level.SEVERE, "Problems while stopping agent.", ex.getMessage());
							}

							// The archive must contain a top-level folder named after the platform
							// executable filename; that folder's contents are merged into the
							// installation.
							moveFiles(new File(updateDir, PlatformManager.getInstance().getExecutableFilename()), installationDir);
							// This also removes the downloaded archive, which lives in tmp. The
							// delete in finally covers failures that happen before this point.
							deleteFile(motherTmpDir);

							LOGGER.log(Level.INFO, "Reinstalling services...");
							PlatformManager.getInstance().installApp(installationDir.getParentFile(), false, true, null);
							LOGGER.log(Level.INFO, "Services restarted.");

							try {
								// The installation identifier is generated only once. When it is
								// added, the whole config is rewritten encrypted to config.bin and
								// the plain config.properties is removed, so later runs load the
								// binary form. Errors here are ignored and do not fail the update.
								if (!config.containsKey("installation-identification")) {
									config.setProperty("installation-identification", MachineId.getNetworkUuid());
									try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
										config.store(output, null);
										try (FileOutputStream fileOut = new FileOutputStream(new File(motherDir, "config.bin"));) {
											fileOut.write(Crypto.encrypt(output.toByteArray(), Version.SECRET));
											fileOut.flush();
										}
										File oldConfig = new File(motherDir, "config.properties");
										if (oldConfig.exists()) {
											oldConfig.delete();
										}
									} catch (Exception ex) {
									}
								}
							} catch (Exception ex) {
							}

							restartAgent(users, installationDir);

							observer.update(null, 100);
						} finally {
							// Removing the archive on every exit path means the next run downloads
							// from scratch instead of resuming with a Range request.
							updateFile.delete();
						}
						break;
					case 304:
						LOGGER.log(Level.INFO, "No updates found, exiting...");
						break;
					case 410:
						try {
							// The agents are stopped before uninstalling; a stop failure is logged
							// and the uninstall proceeds.
							List<String[]> users = getAgentIsRunningUsers();
							stopRunningAgents(motherDir, users, installationDir);
						} catch (Exception ex) {
							LOGGER.log(Level.SEVERE, "Problems while stopping agent.", ex.getMessage());
						}

						LOGGER.log(Level.INFO, "Uninstalling application...");
						PlatformManager.getInstance().uninstallApp(installationDir.getParentFile(), true, null);
						LOGGER.log(Level.INFO, "Application uninstalled.");
						break;
					default:
						LOGGER.log(Level.INFO, "Request:{0}\r\nResponse Code: {1}", new Object[] { urlStr, responseCode });
						break;
				}
			} catch (SocketException | UnknownHostException ex) {
				LOGGER.log(Level.SEVERE, ex.getMessage());

			}
		} catch (Throwable ex) {
			LOGGER.log(Level.SEVERE, "Problems while updating.", ex);
			System.exit(-1);
		}
	}

	/**
	 * Writes the .shutdown flag, then polls for up to 30 × 500 ms = 15 s until no user has the
	 * agent running, then calls PlatformManager.stopApp. If agents remain, the flag is written
	 * again and polled for up to 10 × 500 ms = 5 s, and any launcher still alive is killed with
	 * kill -9. The flag is deleted in finally, or scheduled for deletion at JVM exit if that
	 * fails.
	 */
	private static void stopRunningAgents(File motherDir, List<String[]> users, File installationDir) throws IOException, InterruptedException {
		File shutdownFile = new File(motherDir, ".shutdown");
		try {
			IOUtils.write(shutdownFile, "updater");
			LOGGER.log(Level.INFO, "Shutdown flag created.");
			// The loop tests the list before sleeping, so when no agent is running there is no
			// wait at all.
			for (int i = 0; i < 30 && users != null && !users.isEmpty(); i++) {
				LOGGER.log(Level.INFO, "Waiting for shutdown ({0})...", i);
				Thread.sleep(500);
				users = getAgentIsRunningUsers();
			}

			LOGGER.log(Level.INFO, "Stopping services...");
			PlatformManager.getInstance().stopApp(installationDir);

			users = getAgentIsRunningUsers();
			if (users != null && !users.isEmpty()) {
				IOUtils.write(shutdownFile, "updater");
				for (int i = 0; i < 10 && users != null && !users.isEmpty(); i++) {
					LOGGER.log(Level.INFO, "Waiting for shutdown (2) ({0})...", i);
					Thread.sleep(500);
					users = getAgentIsRunningUsers();
				}
			}
			
			if(users != null && !users.isEmpty()) {
				// The kill matches every process whose command line contains the launcher path,
				// whichever user owns it.
				Runtime.getRuntime().exec(new String[] { "/bin/sh", "-c", "ps aux | grep \"/CalveLia Activities.app/Contents/MacOS/JavaAppLauncher\" | grep -v \" grep \" | awk '{print $2}' | xargs kill -9  " });
			}
			LOGGER.log(Level.INFO, "Services stopped.");
		} finally {
			if (!shutdownFile.delete()) {
				shutdownFile.deleteOnExit();
			}
		}
	}

	/**
	 * Merges sourceDir into targetDir by rename. An existing target file is deleted and replaced.
	 * An existing target directory is recursed into when the source is also a directory, and
	 * skipped otherwise. New entries are renamed in. Rename failures go to stderr and are not
	 * thrown. The final delete of sourceDir succeeds only if everything was moved out of it.
	 */
	private static void moveFiles(File sourceDir, File targetDir) {
		File[] listFiles = sourceDir.listFiles();
		for (File file : listFiles) {
			File destiny = new File(targetDir, file.getName());
			if (destiny.exists()) {
				if (destiny.isFile()) {
					deleteFile(destiny);
				}
				if (destiny.isDirectory()) {
					if (file.isDirectory()) {
						moveFiles(file, destiny);
					}
					continue;
				}
			}
			if (!file.renameTo(destiny)) {
				System.err.println("Cannot move " + file.getName());
			}
		}
		sourceDir.delete();
	}

	/**
	 * Reads the whole stream into a String through IOUtils.readAsString.
	 */
	private static String readString(InputStream input) throws IOException {
		return IOUtils.readAsString(input, 32).toString();
	}

	/**
	 * The local file name is the MD5 hex of the URL, so the same URL always maps to the same
	 * partial file. If that file exists, only the missing bytes are requested: with 4096 bytes on
	 * disk the header is "bytes=4096-". A 206 response appends to the file and a 200 overwrites
	 * it.
	 */
	private static File downloadFile(File tmpDir, String apiKey, String url, Observer observer, int[] currentProgress) throws MalformedURLException, IOException {
		HttpURLConnection connection;
		URL downloadUrl = new URL(url);
		connection = (HttpURLConnection) downloadUrl.openConnection();
		connection.addRequestProperty("api-key", apiKey);
		connection.setRequestProperty("Accept", "");
		File updateFile = new File(tmpDir, md5(url));
		if (updateFile.exists()) {
			connection.addRequestProperty("Range", "bytes=" + updateFile.length() + "-");
		}
		connection.setUseCaches(false);
		int status = connection.getResponseCode();

		switch (status) {
			case 200:
			case 206:
				byte[] buffer = new byte[1024];

				FileOutputStream fout = null;
				try {
					fout = new FileOutputStream(updateFile, status == 206);
					InputStream content = connection.getInputStream();
					float downloadSize = connection.getContentLength();
					float readed = 0;
					int read;
					while ((read = content.read(buffer)) != -1) {
						fout.write(buffer, 0, read);
						fout.flush();
						readed += read;

						// On a 206 the content length counts only the remaining bytes, so the
						// fraction refers to this response. Halfway through with base 0, the
						// update sends {35, 50}.
						float progress = (readed / downloadSize);
						observer.update(null, new Integer[] { currentProgress[0] + (int) (70 * progress), (int) (100 * progress) });
					}
				} finally {
					// The 70 points are added in finally, so the total advances even when the
					// transfer stops with an exception.
					currentProgress[0] += 70;
					observer.update(null, new Integer[] { currentProgress[0] });
					if (fout != null) {
						fout.close();
					}
				}
				observer.update(null, downloadUrl);
				break;
			// Error statuses become exceptions with short keys, and main's outer catch logs them
			// and exits with -1.
			case 400:
				throw new RuntimeException("api-key-invalid");
			case 404:
				throw new RuntimeException("platform.not-supported");
			default:
				throw new RuntimeException("unknow-error: " + connection.getResponseMessage());
		}
		return updateFile;
	}

	/**
	 * The first pass with ZipFile sums the uncompressed entry sizes to use as the progress
	 * denominator. The second pass streams the entries with ZipInputStream. Each entry's canonical
	 * path must start with the update folder's canonical path plus a separator, which rejects
	 * "../x" and sibling folders such as "update2". Existing targets are deleted before writing,
	 * and unpacking adds 28 points. For example, with a total of 1000 bytes, 250 written and a
	 * base of 70, the update sends {77, 25}.
	 */
	private static void unpackFile(File parentFile, File updateFile, Observer observer, int[] currentProgress) throws IOException {
		observer.update(null, new String[] { null, updateFile.getName() });
		ZipInputStream zis = null;
		try {
			float totalSize;
			try (ZipFile zipFile = new ZipFile(updateFile)) {
				Enumeration<? extends ZipEntry> entries = zipFile.entries();
				totalSize = 0;
				while (entries.hasMoreElements()) {
					ZipEntry entry = entries.nextElement();
					totalSize += entry.getSize();
				}
			}
			zis = new ZipInputStream(new FileInputStream(updateFile));
			ZipEntry entry;
			float unziped = 0;
			while ((entry = zis.getNextEntry()) != null) {
				File newFile = new File(parentFile, entry.getName());
				if (!newFile.getCanonicalPath().startsWith(parentFile.getCanonicalPath() + File.separator)) {
					throw new IOException("Entry outside the update folder: " + entry.getName());
				}
				if (newFile.exists()) {
					deleteFile(newFile);
				}
				if (entry.isDirectory()) {
					newFile.mkdirs();
				} else {
					try (FileOutputStream fout = new FileOutputStream(newFile);) {
						byte[] buffer = new byte[1024];
						int read;
						while ((read = zis.read(buffer)) != -1) {
							fout.write(buffer, 0, read);
							unziped += read;
							float progress = (unziped / totalSize);
							observer.update(null, new Integer[] { currentProgress[0] + (int) (28 * progress), (int) (100 * progress) });
						}
						fout.flush();
					}
				}
			}
			currentProgress[0] += 28;
			observer.update(null, new Integer[] { currentProgress[0] });
		} finally {
			if (zis != null) {
				zis.close();
			}
		}
	}

	/**
	 * Deletes children before their parent because File.delete fails on a non-empty directory.
	 * Failures are printed to stderr rather than thrown.
	 */
	private static void deleteFile(File file) {
		File[] files;
		if (file.isDirectory()) {
			files = file.listFiles();
			for (File child : files) {
				deleteFile(child);
			}
		}
		if (!file.delete()) {
			System.err.println("Cannot delete " + file.getName());
		}
	}

	/**
	 * Returns the MD5 digest as 32 lowercase hex characters, used only to name the download file.
	 */
	private static String md5(String text) {
		try {
			java.security.MessageDigest md = java.security.MessageDigest.getInstance("MD5");
			md.update(text.getBytes(), 0, text.length());
			byte[] array = md.digest();
			return convertToHex(array);
		} catch (java.security.NoSuchAlgorithmException ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Each byte becomes two characters, high nibble first. The do-while runs exactly twice per
	 * byte: two_halfs is 0 for the first pass and 1 for the second. For 0x3F this gives "3f". For
	 * the byte -1, the unsigned shift plus the mask yields 15 for both nibbles, giving "ff".
	 */
	private static String convertToHex(byte[] data) {
		StringBuilder buf = new StringBuilder();
		for (int i = 0; i < data.length; i++) {
			int halfbyte = (data[i] >>> 4) & 0x0F;
			int two_halfs = 0;
			do {
				if ((0 <= halfbyte) && (halfbyte <= 9)) {
					buf.append((char) ('0' + halfbyte));
				} else {
					buf.append((char) ('a' + (halfbyte - 10)));
				}
				halfbyte = data[i] & 0x0F;
			} while (two_halfs++ < 1);
		}
		return buf.toString();
	}

	/**
	 * Treats the plist as text and returns the trimmed content of the first <string> element after
	 * the CFBundleShortVersionString key, so <string> 2.1.0 </string> gives "2.1.0". A read
	 * failure propagates to main's outer catch.
	 */
	private static String getVersion(File installationDir) throws Exception {
		try (FileInputStream input = new FileInputStream(installationDir + "/Contents/version.plist")) {
			String infoStr = readString(input);
			int keyIndex = infoStr.indexOf("CFBundleShortVersionString") + 29;
			int valueStart = infoStr.indexOf("<string>", keyIndex) + 8;
			int valueEnd = infoStr.indexOf("</string>", valueStart);
			return infoStr.substring(valueStart, valueEnd).trim();
		}
	}

	/**
	 * Lists the loginwindow processes to find logged-in users as {user, pid} pairs taken from the
	 * awk output. For each user, it then runs a ps that keeps lines starting with that user name
	 * and containing the launcher path; any output line counts as a running agent. An IOException
	 * is logged, and the users gathered so far are returned, so the result is never null.
	 */
	public static List<String[]> getAgentIsRunningUsers() {
		List<String[]> agentIsRunningUsers = new ArrayList<>();
		try {
			Process process = Runtime.getRuntime().exec(new String[] { "/bin/sh", "-c", "ps auxww | grep \"/System/Library/CoreServices/loginwindow.app/Contents/MacOS/loginwindow\" | grep -v \"grep\" | awk '{print $1\",\"$2}'" });
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String user;
			List<String[]> loggedUsers = new ArrayList<>();

			while ((user = reader.readLine()) != null) {
				loggedUsers.add(user.split(","));
			}

			for (String[] userData : loggedUsers) {
				process = Runtime.getRuntime().exec(new String[] { "/bin/sh", "-c", "ps auxww | grep \"CalveLia Activities.app/Contents/MacOS/JavaAppLauncher\" | grep \"^" + userData[0] + "\" | grep -v \"grep\" | awk '{print $2}'" });
				reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
				if (reader.readLine() != null) {
					agentIsRunningUsers.add(userData);
				}
			}

		} catch (IOException ex) {
			LOGGER.throwing(Main.class.getName(), "getAgentIsRunningUsers", ex);
		}
		return agentIsRunningUsers;
	}

	/**
	 * For each user, resolves the numeric uid with id -u and asks the app to quit through
	 * osascript inside that user's session via launchctl asuser. If that exits non-zero, it
	 * retries with launchctl bsexec and the user's loginwindow pid. It then relaunches the bundle
	 * in the background with the bundle path and "updater" as arguments, using the same fallback.
	 * An interrupt restores the flag and skips the remaining users; an IOException is logged and
	 * the loop moves on to the next user.
	 */
	public static void restartAgent(List<String[]> users, File executablePath) {
		for (String[] userData : users) {
			try {
				Process process = Runtime.getRuntime().exec(new String[] { "id", "-u", userData[0] });
				BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
				String uid = reader.readLine();

				int result = Runtime.getRuntime().exec(new String[] { "/bin/sh", "-c", "launchctl asuser " + uid + " osascript -e 'quit app \"CalveLia Activities.app\"'" }).waitFor();
				if (result != 0) {
					Runtime.getRuntime().exec(new String[] { "/bin/sh", "-c", "launchctl bsexec " + userData[1] + " osascript -e 'quit app \"CalveLia Activities.app\"'" }).waitFor();
				}
				result = Runtime.getRuntime().exec(new String[] { "/bin/sh", "-c", "launchctl asuser " + uid + " open -g \"" + executablePath.getAbsolutePath() + "\" --args \"" + executablePath.getAbsolutePath() + "\" updater" }).waitFor();
				if (result != 0) {
					Runtime.getRuntime().exec(new String[] { "/bin/sh", "-c", "launchctl bsexec " + userData[1] + " open -g \"" + executablePath.getAbsolutePath() + "\" --args \"" + executablePath.getAbsolutePath() + "\" updater" }).waitFor();
				}
			} catch (InterruptedException ex) {
				Thread.currentThread().interrupt();
				return;
			} catch (IOException ex) {
				LOGGER.throwing(Main.class.getName(), "restartAgent:" + Arrays.toString(userData), ex);
			}
		}
	}

}
