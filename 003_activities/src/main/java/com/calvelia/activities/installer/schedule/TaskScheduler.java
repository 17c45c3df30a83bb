package com.calvelia.activities.installer.schedule;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A Windows Task Scheduler task: written as Task Scheduler 1.2 XML and registered with schtasks.
 */
public final class TaskScheduler {

    private static final Logger LOG = Logger.getLogger("task-scheduler");

    private final String taskName;
    /** The program the task runs */
    public String command;
    /** Its arguments, XML-escaped */
    public String arguments;

    public TaskScheduler(String taskName) {
        this.taskName = taskName;
    }

    /**
     * Registers the task with the given triggers (Task Scheduler XML), run by the logged-in users when interactive,
     * else by the system account.
     */
    public boolean createTask(StringBuilder triggersXml, boolean interactive) {
        return register(triggersXml, interactive, false);
    }

    /** Registers a task that runs a minute from now, then every 5 minutes when repeat; late runs start when possible */
    public boolean install(boolean repeat, boolean startWhenAvailable) {
        StringBuilder trigger = new StringBuilder("    <TimeTrigger>\n      <StartBoundary>")
                .append(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date(System.currentTimeMillis() + 60_000)))
                .append("</StartBoundary>\n");
        if (repeat) {
            trigger.append("      <Repetition>\n        <Interval>PT5M</Interval>\n      </Repetition>\n");
        }
        trigger.append("    </TimeTrigger>\n");
        return register(trigger, false, startWhenAvailable);
    }

    public boolean delete() {
        return run("schtasks", "/Delete", "/TN", taskName, "/F");
    }

    private boolean register(StringBuilder triggersXml, boolean interactive, boolean startWhenAvailable) {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-16\"?>\n"
                + "<Task version=\"1.2\" xmlns=\"http://schemas.microsoft.com/windows/2004/02/mit/task\">\n"
                + "  <Triggers>\n" + triggersXml + "  </Triggers>\n"
                + "  <Principals>\n    <Principal id=\"Author\">\n"
                + (interactive ? "      <GroupId>S-1-5-4</GroupId>\n" : "      <UserId>S-1-5-18</UserId>\n")
                + "      <RunLevel>HighestAvailable</RunLevel>\n    </Principal>\n  </Principals>\n"
                + "  <Settings>\n    <MultipleInstancesPolicy>IgnoreNew</MultipleInstancesPolicy>\n"
                + "    <DisallowStartIfOnBatteries>false</DisallowStartIfOnBatteries>\n"
                + "    <StopIfGoingOnBatteries>false</StopIfGoingOnBatteries>\n"
                + "    <StartWhenAvailable>" + startWhenAvailable + "</StartWhenAvailable>\n"
                + "    <ExecutionTimeLimit>PT1H</ExecutionTimeLimit>\n    <Enabled>true</Enabled>\n  </Settings>\n"
                + "  <Actions Context=\"Author\">\n    <Exec>\n      <Command>" + command + "</Command>\n"
                + "      <Arguments>" + arguments + "</Arguments>\n    </Exec>\n  </Actions>\n</Task>\n";
        File file = null;
        try {
            file = File.createTempFile(taskName, ".xml");
            Files.write(file.toPath(), xml.getBytes(StandardCharsets.UTF_16));
            return run("schtasks", "/Create", "/TN", taskName, "/XML", file.getAbsolutePath(), "/F");
        } catch (Exception e) {
            LOG.log(Level.WARNING, "Task " + taskName + " not created", e);
            return false;
        } finally {
            if (file != null) {
                file.delete();
            }
        }
    }

    private boolean run(String... command) {
        try {
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            process.getInputStream().readAllBytes();
            return process.waitFor(60, TimeUnit.SECONDS) && process.exitValue() == 0;
        } catch (Exception e) {
            LOG.log(Level.WARNING, "schtasks failed for " + taskName, e);
            return false;
        }
    }
}
