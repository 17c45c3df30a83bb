/*
 * Implements the Windows side of the installer platform layer by running cmd.exe, sc, reg,
 * tasklist, taskkill, schtasks and wmic and parsing their text output. Requirement checks come
 * first. installApp then reads the version resource of the installed launcher, writes the
 * Uninstall and Active Setup registry entries, reinstalls the watcher service through its own
 * binary and recreates the scheduled tasks that start it. uninstallApp reverses these steps and
 * schedules removal of the folder. Command output is gathered through runCommandLines, and each
 * service change is confirmed by polling the service binary's status output.
 */
package com.calvelia.activities.installer.platform;

import com.calvelia.activities.desktop.IOUtils;
import com.calvelia.activities.platform2.TextUtils;
import com.calvelia.activities.platform2.OsDetector;
import com.calvelia.activities.installer.RequerimentException;
import com.calvelia.activities.installer.schedule.TaskScheduler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Observer;
import java.util.Scanner;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class WinPlatformManagerImpl extends PlatformManager {
    
    private final static Logger LOG = Logger.getLogger("win-platform");
    private final static Pattern PROFILE_PATH_PATTERN = Pattern.compile("\\ *ProfileImagePath\\ *REG_EXPAND_SZ\\ *(\\w\\:.*)");
    
    @Override
    public final String getDefaultDir() {
        // With a 32-bit JVM on 64-bit Windows, ProgramFiles reads "C:\Program Files (x86)";
        // removing " (x86)" gives "C:\Program Files\CalveLia Activities", so both JVM kinds choose
        // the same folder.
        return System.getenv("ProgramFiles").replaceAll(" \\(x86\\)", "") + File.separator + "CalveLia Activities";
    }
    
    @Override
    public String getExecutableFilename() {
        // Gives Activities.exe when the inherited force32Bits flag is set or the JVM is 32-bit,
        // otherwise Activities-x64.exe; isInstalled, stopApp and installApp all depend on this
        // name.
        return "Activities"+ (force32Bits || OsDetector.is32BitJvm() ? "" : "-x64") +".exe";
    }
    
    @Override
    public final void checkRequeriments(boolean silent) throws RequerimentException {
        super.checkRequeriments(silent);
        
        // check path
        try {
            // runCommandLines puts chcp 65001 first, and its "Active code page" line comes first
            // in the output, so index 1 is the first path printed by where; fewer than two lines
            // or a missing file means sc is not reachable, which fails only when not silent.
            List<String> res; if ((res = runCommandLines("where sc")) == null || res.size() < 2 || !new File(res.get(1)).exists()) {
                if (!silent) throw new RequerimentException("installer.requeriments.win-path", true);
            }
        } catch (IOException ex) {
            if (!silent) throw new RequerimentException("installer.requeriments.win-path", true);
        }
        
        // check schedule task service is running
        List<String> notAvailableService = new ArrayList<>();
        // For a running service, sc query prints a STATE line ending in "4  RUNNING" (state code 4
        // and two spaces), so a suffix match on each trimmed line is enough.
        String searchString = "4  RUNNING";
        try {
            // A null result or no matching line records the Schedule service as missing; an
            // IOException is ignored and counts as available.
            List<String> res; if ((res = runCommandLines("sc query Schedule")) == null || !listContainsSuffix(searchString, res)) {
                notAvailableService.add(TextUtils.getMessage("installer.requeriments.win-schedule"));
            }
        } catch (IOException ex) {
        }
        
        // Unlike the other checks, this one throws even in silent mode, listing each missing
        // service on its own CRLF-terminated line.
        if (!notAvailableService.isEmpty()) {
            StringBuilder res = new StringBuilder(); for(String s : notAvailableService) res.append(s).append("\r\n");
            throw new RequerimentException("installer.requeriments.not-found", res, false);
        }
        
        // check other sofware that can delay launching your application
        String softwareName = "IBM Security Trusteer";
        try {
            Process p = Runtime.getRuntime().exec("sc query RapportMgmtService");
            // sc query exits with 0 when the named service exists, so a zero from waitProcess
            // flags the conflicting software; any exception leaves this check passed.
            boolean found = (0 == waitProcess(p, 15));
            if (!silent && found) throw new RequerimentException("installer.incompatible.software", softwareName, true);
        } catch (InterruptedException ex) {
        } catch (IOException ex) {
        }
    }
    
    @Override
    public final void stopApp(File installDir) {
        // The steps run in order: stop the service, kill the helper javaw, kill the launcher, and
        // when the 32-bit name is in use, kill the x64 launcher as well. Each step catches its own
        // IOException, so one failure does not skip the rest, while an interruption ends all
        // remaining steps and restores the interrupt flag.
        try {
            // stop watcher service
            stopService(installDir, "ActivitiesWatcherService.exe");
            // kill hidden server process
            try {
                // Verbose CSV output without a header gives one row per javaw.exe process, split
                // on any line break by the \R delimiter.
                Scanner sc = new Scanner(Runtime.getRuntime().exec("tasklist /fo csv /nh /v /fi \"imagename eq javaw.exe\"").getInputStream()).useDelimiter("\\R");
                List<String> list = new ArrayList<>();
                while (sc.hasNext()) list.add(sc.next());
                if (!list.isEmpty()) {
                    // get matching pids from csv
                    List<String> pids = new ArrayList<>();
                    for(int i=0; i<list.size(); i++) {
                        // Splitting on the "," separator leaves the outer quotes on the first and
                        // last fields. Index 1 is the PID, and index 8 is the window title still
                        // carrying its closing quote, which is why the compared text ends in a
                        // quote.
                        String[] values = list.get(i).split("\",\"");
                        if (values.length >= 9 && "CalveLiaActivities hidden helper window to catch Windows events\"".equals(values[8]))
                            pids.add(values[1]);
                    }
                    // kill it if needed
                    for(int i=0; i<pids.size(); i++) {
                        // /T also ends the child processes of each matched PID.
                        execAndWaitArgs(new String[] {"taskkill", "/F", "/T", "/PID", pids.get(i)});
                        LOG.log(Level.INFO, "Killed javaw process {0}.", pids.get(i));
                    }
                }
            } catch (IOException ex) {
                LOG.log(Level.SEVERE, null, ex);
            }
            // kill current executable
            try {
                // The image-name filter targets every running copy of the launcher rather than one
                // PID.
                execAndWaitArgs(new String[] {"taskkill", "/F", "/T", "/FI", "\"IMAGENAME eq "+getExecutableFilename()+"\""});
            } catch (IOException ex) {
                LOG.log(Level.SEVERE, null, ex);
            }
            // also kill the x64 executable when the current one is Activities.exe
            try {
                // While the 32-bit name is in use, getExecutableFilename never returns the x64
                // name, so that binary is killed here separately, and only if it is present in
                // installDir.
                if (force32Bits || OsDetector.is32BitJvm()) {
                    if (new File(installDir, "Activities-x64.exe").exists()) {
                        execAndWaitArgs(new String[] {"taskkill", "/F", "/T", "/FI", "\"IMAGENAME eq Activities-x64.exe\""});
                    }
                }
            } catch (IOException ex) {
                LOG.log(Level.SEVERE, null, ex);
            }
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }
    
    /**
     * Runs the binary's stop command up to 5 times, with 5 status polls each. NonExistent also
     * counts as success, so a service that was never installed gives true as long as its binary
     * exists.
     */
    private static boolean stopService(File installDir, String serviceBinName) {
        try {
            return waitForServiceState(installDir, serviceBinName, "stop", 5, 5, new String[] {"NonExistent", "Stopped"});
        } catch (InterruptedException ex) {
            LOG.log(Level.SEVERE, "Problems on stopping service '"+serviceBinName+"'", ex);
            return false;
        }
    }
    
    /**
     * Stops the service first and ignores that result, then repeats uninstall until the status
     * reads NonExistent.
     */
    private static boolean uninstallService(File installDir, String serviceBinName) {
        try {
            stopService(installDir, serviceBinName);
            return waitForServiceState(installDir, serviceBinName, "uninstall", 5, 5, new String[] {"NonExistent"});
        } catch (InterruptedException ex) {
            LOG.log(Level.SEVERE, "Problems on uninstalling service '"+serviceBinName+"'", ex);
            return false;
        }
    }
    
    /**
     * Installation accepts Stopped or Started, and its result is ignored. Start gets 2 attempts
     * with 3 polls each; only if those never see Started is restart tried, 3 times with 5 polls
     * each.
     */
    private static boolean installService(File installDir, String serviceBinName) {
        try {
            waitForServiceState(installDir, serviceBinName, "install", 5, 5, new String[] {"Stopped", "Started"});
            if (waitForServiceState(installDir, serviceBinName, "start", 2, 3, new String[] {"Started"})) return true;
            return waitForServiceState(installDir, serviceBinName, "restart", 3, 5, new String[] {"Started"});
        } catch (InterruptedException ex) {
            LOG.log(Level.SEVERE, "Problems on installing service '"+serviceBinName+"'", ex);
            return false;
        }
    }
    
    /**
     * Returns false at once when the service binary is absent from installDir. Otherwise each of
     * the runCmd rounds runs the command and then polls the status checkOut times, sleeping
     * (j+1)*100 ms before each poll, so 5 polls wait 100+200+300+400+500 = 1500 ms per round. Only
     * the first output line is compared, exactly, against expects. I/O failures and interrupted
     * sleeps inside a poll are swallowed, and the loop goes on.
     */
    private static boolean waitForServiceState(File installDir, String serviceBinName, String modeMsg, int runCmd, int checkOut, String[] expects) throws InterruptedException{
        if (!(new File(installDir, serviceBinName).exists())) return false;
        for (int i=0; i<runCmd; i++) {
            runServiceCommand(installDir, serviceBinName, modeMsg);
            for (int j=0; j<checkOut; j++) {
                try {
                    Thread.sleep((j+1)*100);
                    List<String> status; if ((status = queryServiceStatus(installDir, serviceBinName, "status", 5)) != null && !status.isEmpty()) {
                        if (arrayContains(status.get(0), expects)) {
                            LOG.log(Level.INFO, "Service {0} {1} status done ({2}).", new Object[]{serviceBinName, modeMsg, status.get(0)});
                            return true;
                        } else {
                            // The {2}{3} pair joins the round offset and the poll index as text,
                            // so round 1, poll 2 with checkOut 5 logs "52".
                            LOG.log(Level.INFO, "Waiting service {0} {1} not found ({2}{3} status({4}) on response ({5}).", new Object[]{serviceBinName, modeMsg, i*checkOut, j, joinWithCommas(expects), status});
                        }
                    } else {
                        LOG.log(Level.INFO, "Waiting service {0} {1} no response ({2}{3}).", new Object[]{serviceBinName, modeMsg, i*checkOut, j});
                    }
                } catch (IOException | InterruptedException ex) {
                }
            }
        }
        return false;
    }
    
    private static String joinWithCommas(String[] elems) {
        // A comma is written before every element and the first one is dropped:
        // {"Stopped","Started"} gives "Stopped,Started", and an empty array gives an empty string.
        StringBuilder sb = new StringBuilder(); for (String s:elems) sb.append(",").append(s);
        if (sb.length() == 0) return ""; return sb.substring(1);
    }
    
    private static boolean arrayContains(String str, String[] arr) {
        for(String s:arr) if (s.equals(str)) return true; return false;
    }
    
    private static boolean listContainsSuffix(String str, List<String> arr) {
        for(String s:arr) if (s.endsWith(str)) return true; return false;
    }
    
    private static List<String> queryServiceStatus(File installDir, String serviceBinName, String argString, int timeOut) throws IOException, InterruptedException {
        String cmdargs[] = {"cmd", "/c", new File(installDir, serviceBinName).getAbsolutePath(), argString};
        Process p = Runtime.getRuntime().exec(cmdargs);
        waitProcess(p, 5);
        BufferedReader stdInput = new BufferedReader(new InputStreamReader(p.getInputStream()));
        List<String> list = new ArrayList<>();
        String s; while ((s = stdInput.readLine()) != null) list.add(s);
        return list.isEmpty() ? null : list;
    }
    
    private static String readFileVersion(String exeFile) throws Exception {
        FileInputStream fis = new FileInputStream(exeFile);
        try {
            // parse file trying to locate FileVersion string
            byte[] buffer = new byte[32 * 1024];
            // 11 characters give 22 bytes, each ASCII character followed by a zero byte.
            byte[] fileVersionKey = toUtf16Bytes("FileVersion");
            byte[] terminator = new byte[]{0, 0};
            byte[] previous = null;
            // move through the whole file in 32KB blocks
            while (fis.read(buffer) != -1) {
                byte[] chunk;
                // Joining the previous block with the new one (64 KB in all) lets the search find
                // a key that is split across a block boundary.
                if (previous != null) { // resume from previous chunk
                    chunk = appendChunk(previous, buffer);
                } else {
                    chunk = buffer.clone();
                }
                int versionOffset;
                // The 26 added next covers the 22 bytes of the key plus 4 more bytes before the
                // value starts.
                if ((versionOffset = indexOfBytes(chunk, fileVersionKey, 0)) != -1) {
                    // version string found, skip the "FileVersion" key and padding
                    versionOffset += 26;
                    // look for 2 zero bytes in the end of
                    // version string
                    int pos = indexOfBytes(chunk, terminator, versionOffset);
                    // until found, the next blocks are read as well
                    while (pos == -1 && fis.read(buffer) != -1) {
                        // Each extra block grows the chunk by 32768 bytes; the old bytes stay at
                        // the front, so versionOffset stays valid.
                        chunk = appendChunk(chunk, buffer);
                        pos = indexOfBytes(chunk, terminator, versionOffset);
                    }
                    if (pos != -1) {
                        // extract version string
                        String ver = new String(chunk, versionOffset, pos - versionOffset);
                        // remove extra zeroes
                        ver = ver.replaceAll("\\x00", "");
                        return ver;
                    }
                    // A key with no terminator before end of file stops the scan and falls through
                    // to the exception.
                    break;
                }
                // save current chunk and read next
                previous = buffer.clone();
            }
        } finally {
            fis.close();
        }
        throw new RuntimeException("No version found:" + exeFile);
    }
    
    private static byte[] toUtf16Bytes(String str) {
        char[] chars = str.toCharArray();
        // Writes each character's low byte at the even positions and leaves the odd positions
        // zero, which equals UTF-16 little-endian only for characters below 256.
        byte[] bytes = new byte[chars.length << 1];

        for (int i = 0, j = 0; i < chars.length; ++i, j += 2) {
            bytes[j] = (byte) chars[i];
        }
        return bytes;
    }
    
    private static int indexOfBytes(byte[] buffer, byte[] subBuffer, int startPos) {
        // The bound keeps bi + si inside buffer; when subBuffer is longer than the part being
        // searched, the loop never runs and -1 is returned.
        for (int bi = startPos; bi < buffer.length - subBuffer.length + 1; bi++) {
            boolean found = true;
            for (int si = 0; si < subBuffer.length; si++) {
                if (buffer[bi + si] != subBuffer[si]) {
                    found = false;
                    break;
                }
            }
            if (found) {
                return bi;
            }
        }
        return -1;
    }
    
    private static byte[] appendChunk(byte[] chunk, byte[] buffer) {
        // Always appends exactly 32768 bytes taken from buffer, so buffer must be at least that
        // long. The result is a new array, and neither input is changed.
        byte[] newchunk = new byte[chunk.length + 32768];
        System.arraycopy(chunk, 0, newchunk, 0, chunk.length);
        System.arraycopy(buffer, 0, newchunk, chunk.length, 32768);
        return newchunk;
    }
    
    @Override
    public final boolean isInstalled(File installDir) {
        // Installed means only that the launcher for the current bitness exists in installDir.
        return (new File(installDir.getAbsolutePath() + File.separator + getExecutableFilename())).exists();
    }
    
    @Override
    public final boolean installApp(File installDir, boolean clearUserData, boolean buildDebPkg, boolean isUpdateOpt, Runnable addDataFiles) throws Exception {
        File exeFile = new File(installDir, getExecutableFilename());
        // The version is read before any registry write, so if it cannot be found, the exception
        // ends the install with nothing registered.
        String fileVersion = readFileVersion(exeFile.getAbsolutePath());
        
        // Updates keep the existing Uninstall entry and launcher copy; only Active Setup, user
        // data, the service and the tasks are redone.
        if (!isUpdateOpt) {
            // register the uninstall entry and copy the launcher binary
            String fileName = System.getProperty("launch4j.exefile");
            // Without this property, the Uninstall key gets only DisplayVersion and EstimatedSize,
            // and no launcher copy is made.
            if (fileName != null) {
                File current = new File(fileName);
                regAddString("HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\CalveLia Activities", "DisplayName", "CalveLia Activities");
                regAddString("HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\CalveLia Activities", "DisplayIcon", new File(installDir, getExecutableFilename()).getAbsolutePath());
                regAddString("HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\CalveLia Activities", "Publisher", "CalveLia Software");
                regAddString("HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\CalveLia Activities", "InstallLocation", installDir.getAbsolutePath());
                // UninstallString points at the copy made below in installDir, under the running
                // executable's own file name, followed by the -uninstall argument.
                regAddString("HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\CalveLia Activities", "UninstallString", "\\\"" + new File(installDir, current.getName()).getAbsolutePath() + "\\\" -uninstall");
                regAddDword("HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\CalveLia Activities", "NoModify", 1L);
                // Copies the running executable into installDir in 32 KB transfers, closing the
                // output before the input.
                FileInputStream fi = new FileInputStream(current);
                try {
                    FileOutputStream fo = new FileOutputStream(new File(installDir, current.getName()));
                    try {
                        IOUtils.transfer(fi, fo, 32768);
                    } finally {
                        fo.close();
                    }
                } finally {
                    fi.close();
                }
            }
            regAddString("HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\CalveLia Activities", "DisplayVersion", fileVersion);
            // directorySize counts bytes and EstimatedSize is in KB: 5,242,880 bytes give 5120,
            // written as 0x1400. The size is measured after the copy above, so the launcher copy
            // is counted.
            regAddDword("HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\CalveLia Activities", "EstimatedSize", directorySize(installDir) / 1024);
        }
        
        // active setup
        regAddString("HKEY_LOCAL_MACHINE\\Software\\Microsoft\\Active Setup\\Installed Components\\Activities - Calvelia Software", "StubPath", "\\\"" + new File(installDir, getExecutableFilename()).getAbsolutePath() + "\\\" \\\"" + installDir.getAbsolutePath() + "\\\" firstlogon");
        regAddString("HKEY_LOCAL_MACHINE\\Software\\Microsoft\\Active Setup\\Installed Components\\Activities - Calvelia Software", "Version", fileVersion.replace('.', ','));
        
        try {
            // Failures are logged per profile, so one folder that cannot be deleted does not stop
            // the others; the outer catch covers listUserLocalDirs itself.
            if (clearUserData) {
                File[] users = listUserLocalDirs();
                for(File localconfig : users) {
                    try {
                        IOUtils.deleteRecursively(new File(localconfig.getAbsolutePath(), "calvelia\\Activities"), true);
                    } catch (Exception ex) {
                        LOG.throwing("WinPlatformManagerImpl", "clearUserData ("+localconfig.getAbsolutePath()+")", ex);
                    }
                }
            }
        } catch (Exception ex) {
            LOG.throwing("WinPlatformManagerImpl", "clearUserData (listUser)", ex);
        }
        
        // register watchers
        uninstallService(installDir, "ActivitiesWatcherService.exe");
        // The service is uninstalled just before, so install starts from a NonExistent state.
        // deleteScheduledTasks then clears every Activities-* task before the three below are
        // created.
        installService(installDir, "ActivitiesWatcherService.exe");
        deleteScheduledTasks();
        // on startup
        TaskScheduler onStart = new TaskScheduler("Activities-OnStart-Watcher");
        onStart.command = "CMD";
        // The text is already XML-escaped (&amp; for &), like the Subscription query below. With &
        // the exit /b 0 runs after SC START whatever its result, so the task ends with code 0 even
        // if the service is already running.
        onStart.arguments = "/C \"SC START calveliaActivitiesWatcher &amp; exit /b 0\"";
        // StartBoundary is the current local time, formatted without a time zone, so the boot
        // trigger takes effect from install time on.
        onStart.createTask(new StringBuilder("    <BootTrigger>\n"+
                        "      <StartBoundary>"+(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")).format(new Date())+"</StartBoundary>\n"+
                        "    </BootTrigger>\n"), false);
        // on power state change
        TaskScheduler onResume = new TaskScheduler("Activities-OnResume-Watcher");
        onResume.command = "CMD";
        onResume.arguments = "/C \"SC START calveliaActivitiesWatcher &amp; exit /b 0\"";
        // The subscription fires on System log event 1 from Power-Troubleshooter, which Windows
        // writes on resume from a low-power state.
        onResume.createTask(new StringBuilder("    <EventTrigger>\n"+
                        "      <StartBoundary>"+(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")).format(new Date())+"</StartBoundary>\n"+
                        "      <Subscription>&lt;QueryList&gt;&lt;Query&gt;&lt;Select Path='System'&gt;*[System[Provider[@Name='Microsoft-Windows-Power-Troubleshooter'] and EventID=1]]&lt;/Select&gt;&lt;/Query&gt;&lt;/QueryList&gt;</Subscription>\n"+
                        "    </EventTrigger>\n"), false);
        // keep alive watcher
        TaskScheduler keepAlive = new TaskScheduler("Activities-KeepAlive-Watcher");
        keepAlive.command = "CMD";
        keepAlive.arguments = "/C \"SC START calveliaActivitiesWatcher &amp; exit /b 0\"";
        keepAlive.install(true, true);
        
        return false;
    }
    
    /**
     * Sums file lengths in bytes, descending into subfolders; a folder whose listFiles gives null
     * counts as 0.
     */
    private static long directorySize(File dirFile) {
        long size = 0;
        File[] flist = dirFile.listFiles();
        if (flist != null) {
            for (File f : flist) {
                if (f.isFile()) size += f.length();
                else size += directorySize(f);
            }
        }
        return size;
    }
    
    @Override
    public final void uninstallApp(File installDir, boolean uninstallUserData, Observer progress) throws Exception {
        // The Observer receives either a String[] status message or an Integer percentage, always
        // with a null Observable; the percentage moves through 10, 20 and 95.
        if (progress != null) {
            progress.update(null, new String[] {TextUtils.getMessage("installer.uninstalling-services")});
            progress.update(null, 10);
        }
        
        // registry entries
        regDelete("HKEY_LOCAL_MACHINE\\Software\\Microsoft\\Active Setup\\Installed Components\\Activities - Calvelia Software");
        regDelete("HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\CalveLia Activities");
        
        // remove watcher services
        uninstallService(installDir, "ActivitiesWatcherService.exe");
        if (progress != null) {
            progress.update(null, new String[] {TextUtils.getMessage("installer.uninstalling-application")});
            progress.update(null, 20);
        }
        
        // Removes every Activities-* task. The DeleteActivities task created next lacks that
        // prefix, so a later deleteScheduledTasks leaves it alone.
        deleteScheduledTasks();
        // self delete folder command
        TaskScheduler deleteTask = new TaskScheduler("DeleteActivities");
        deleteTask.command = "CMD";
        // RMDIR /S /Q removes the whole install folder without prompting, including the launcher
        // copy made by installApp.
        deleteTask.arguments = "/C RMDIR /S /Q \"" + installDir.getAbsolutePath() + "\"";
        deleteTask.install(false, false);
        
        // Unlike in installApp, a failure deleting one profile's data propagates here and ends the
        // uninstall before the final progress update.
        if (uninstallUserData) {
            File[] users = listUserLocalDirs();
            for(File localconfig : users) {
                IOUtils.deleteRecursively(new File(localconfig.getAbsolutePath(), "calvelia\\Activities"), true);
            }
        }
        
        if (progress != null) {
            progress.update(null, new String[] {TextUtils.getMessage("installer.uninstall-application")});
            progress.update(null, 95);
        }
    }
    
    private static void deleteScheduledTasks() {
        // delete old tasks
        for(String tskName : listTaskNames()) {
            new TaskScheduler(tskName).delete();
        }
    }
    
    private static List<String> listTaskNames() {
        List<String> retVal = new ArrayList<>();
        try {
            String procCmd = "schtasks /query /fo csv";
            // A schtasks CSV row such as "\Activities-OnStart-Watcher","…" yields
            // Activities-OnStart-Watcher: substring(2) drops the opening quote and the backslash,
            // and the name ends at the first field separator.
            for(String tsk : runCommandLines(procCmd)) if (tsk.startsWith("\"\\Activities-")) retVal.add(tsk.substring(2, tsk.indexOf("\",\"")));
        } catch (IOException ex) {
            LOG.log(Level.SEVERE, null, ex);
        }
        return retVal;
    }
    
    private static File[] listUserLocalDirs() throws IOException {
        Matcher matcher;
        List<String> list = runCommandLines("reg query \"HKLM\\Software\\Microsoft\\Windows NT\\CurrentVersion\\ProfileList\" /s /v ProfileImagePath");
        List<File> users = new ArrayList<>();
        for(int ln=0; ln<list.size(); ln++) {
            matcher = PROFILE_PATH_PATTERN.matcher(list.get(ln));
            // Known service profiles are excluded by their path suffix, and each remaining profile
            // maps to its AppData\Local folder.
            if (matcher.matches()) {
                String profilePath;
                // skip service and system profiles
                if ( !((profilePath = matcher.group(1)).endsWith("\\LocalService")) && 
                     !(profilePath.endsWith("\\NetworkService")) &&
                     !(profilePath.endsWith("\\system32\\config\\systemprofile")) ) users.add(new File(new File(profilePath, "AppData"), "Local"));
            }
        }
        return users.toArray( new File[users.size()] );
    }
    
    private static List<String> runCommandLines(String command) throws IOException {
        // chcp 65001 switches the console to UTF-8 before the command runs, to match the UTF-8
        // reader below. Its own "Active code page" line is part of the output, so callers either
        // index past it or filter it out by pattern.
        ProcessBuilder proc = new ProcessBuilder("cmd.exe", "/c", "chcp 65001 && "+command);
        BufferedReader stdInput = new BufferedReader(new InputStreamReader(proc.start().getInputStream(), Charset.forName("UTF-8")));
        List<String> list = new ArrayList<>();
        // Lines are trimmed and blank ones dropped. Only stdout is read, and a command with no
        // output gives null rather than an empty list.
        String s; while ((s = stdInput.readLine()) != null) if (!(s = s.trim()).isEmpty()) list.add(s);
        return list.isEmpty() ? null : list;
    }
    
    @Override
    public final String[] getLoggedUsers() throws Exception {
        // users owning an explorer.exe process
        List<String> list = runCommandLines("tasklist /fo csv /nh /v /fi \"Imagename eq explorer.exe\"");
        List<String> users = new ArrayList<>();
        // The seventh field of each explorer.exe row is the owning user, such as DOMAIN\name. Rows
        // with fewer fields, like the code page line, are skipped, and a user with several
        // explorer processes appears more than once.
        if (list != null) for(int i=0; i<list.size(); i++) {
            String[] values = list.get(i).split("\",\"");
            if (values.length >= 7) users.add(values[6]);
        }
        return users.toArray( new String[users.size()] );
    }
    
    @Override
    public final File getUserHome(String loginUser) throws Exception {
        File retVal = null;
        
        // Quotes left over from CSV parsing are removed, and a DOMAIN\name login is split at the
        // first backslash; a plain name leaves domain null.
        String domain = null, userName = loginUser.replaceAll("\"", "");
        int idx; if ((idx=userName.indexOf('\\'))!=-1) {
            domain = userName.substring(0, idx);
            userName = userName.substring(idx+1);
        }
        
        // try get SID from AD or Local computer
        String userSID = null;
        List<String> output;
        if (domain != null) {
            // search account on specific domain
            if ( (output=runCommandLines("wmic useraccount where (name='"+escapeCmdText(userName)+"' and domain='"+escapeCmdText(domain)+"') get sid")) != null && (output.size()>1) ) {
                // The SID header sits at index 0 or, after the code page line, at index 1; the
                // value is taken from the line after it.
                if ("SID".equalsIgnoreCase(output.get(0))) userSID = output.get(1);
                else if ( (output.size()>2) && ("SID".equalsIgnoreCase(output.get(1))) ) userSID = output.get(2);
            }
        }
        if (userSID == null) {
            // search normal account
            if ( (output=runCommandLines("wmic useraccount where name='"+escapeCmdText(userName)+"' get sid")) != null && (output.size()>1) ) {
                if ("SID".equalsIgnoreCase(output.get(0))) userSID = output.get(1);
                else if ( (output.size()>2) && ("SID".equalsIgnoreCase(output.get(1))) ) userSID = output.get(2);
            }
        }
        
        // With a SID, only that profile's key is queried; without one, every profile is listed and
        // matched by folder name below.
        String regTarget = userSID==null?"reg query \"HKLM\\Software\\Microsoft\\Windows NT\\CurrentVersion\\ProfileList\" /s /v ProfileImagePath" : "reg query \"HKLM\\Software\\Microsoft\\Windows NT\\CurrentVersion\\ProfileList\\"+userSID+"\" /s /v ProfileImagePath";
        // check exist in ProfileList registry
        if ( (output=runCommandLines(regTarget)) != null ) {
            for(int ln=0; ln<output.size(); ln++) {
                String line = output.get(ln);
                Matcher matcher;
                if ((matcher = PROFILE_PATH_PATTERN.matcher(line)).matches()) {
                    line = matcher.group(1);
                    // check correct if no direct user SID query: line main folder term contain username
                    if ( (userSID != null) ||
                         (line.toUpperCase().endsWith("\\"+userName.toUpperCase()) || (domain!=null && line.toUpperCase().endsWith("\\"+(userName+"."+domain).toUpperCase()))) ) {
                        // The result is the app's data folder under that profile, whether or not
                        // it exists yet.
                        retVal = new File(line+"/"+"AppData/Local/calvelia/Activities");
                        break;
                    }
                }
            }
        }
        
        // The fallback tries C: before D:, and on each drive the name.DOMAIN folder before the
        // plain one; only an existing folder is returned, otherwise the result is null.
        if (retVal==null) {
            // fall back to the standard locations on C: and D:
            List<File> locations = new ArrayList<>();
            if (domain!=null) locations.add(new File("c:/Users/"+userName+"."+domain+"/AppData/Local/calvelia/Activities"));
            locations.add(new File("c:/Users/"+userName+"/AppData/Local/calvelia/Activities"));
            if (domain!=null) locations.add(new File("d:/Users/"+userName+"."+domain+"/AppData/Local/calvelia/Activities"));
            locations.add(new File("d:/Users/"+userName+"/AppData/Local/calvelia/Activities"));
            for(File l : locations) if (l.exists()) {
                retVal = l;
                break;
            }
        }
        
        return retVal;
    }
    
    /**
     * Example: a&b(1) becomes a^&b^(1^) before it is placed inside the wmic where clause.
     */
    private static String escapeCmdText(String text) {
        // prefix cmd.exe special characters with the caret escape
        return text.replaceAll("([&|<>^()%\"])", "^$1");
    }
    
    private static void regAddString(String key, String name, String value) throws IOException, InterruptedException {
        // /f overwrites an existing value without prompting; the exit code from execAndWait is not
        // passed on.
        execAndWait("reg add \""+key+"\" /t REG_SZ /v \""+name+"\" /d \""+value+"\" /f");
    }
    
    private static void regAddDword(String key, String name, long value) throws IOException, InterruptedException {
        // The value is written in hex with a 0x prefix, so 1 gives 0x1 and 5120 gives 0x1400.
        execAndWait("reg add \""+key+"\" /t REG_DWORD /v \""+name+"\" /d 0x"+Long.toHexString(value)+" /f");
    }
    
    private static void regDelete(String key) throws IOException, InterruptedException {
        // /f deletes the key with all its subkeys and values without asking for confirmation.
        execAndWait("reg delete \""+key+"\" /f");
    }
    
    /**
     * Returns the process exit code, -1 when the command could not be started, and -2 when
     * interrupted while waiting.
     */
    private static int runServiceCommand(File installDir, String serviceBinName, String argString) {
        int exitValue = -1;
        String cmd[] = {"cmd", "/c", new File(installDir, serviceBinName).getAbsolutePath(), argString};
        try {
            exitValue = execAndWaitArgs(cmd);
            return exitValue;
        } catch (IOException ex) {
            LOG.log(Level.SEVERE, null, ex);
        } catch (InterruptedException ex) {
            LOG.log(Level.SEVERE, null, ex);
            return -2;
        }
        return exitValue;
    }
    
    private static int execAndWait(String command) throws IOException, InterruptedException {
        // Both exec helpers pass 10 as the limit to the inherited waitProcess and return whatever
        // it returns.
        return waitProcess(Runtime.getRuntime().exec(command), 10);
    }
    
    private static int execAndWaitArgs(String cmd[]) throws IOException, InterruptedException {
        return waitProcess(Runtime.getRuntime().exec(cmd), 10);
    }
    
}
