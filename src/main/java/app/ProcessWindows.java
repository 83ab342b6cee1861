/*
 * Finds the process IDs of running processes with a given image name. It runs the Windows tasklist
 * command with a filter, CSV output and no header row, then parses each line; each match becomes a
 * ProcessWindows that holds only its pid.
 */
package app;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * A running Windows process, as listed by tasklist.
 */
public class ProcessWindows {
    private static final Logger logger = Logger.getLogger(ProcessWindows.class);

    private final int pid;

    public ProcessWindows(int pid) {
        this.pid = pid;
    }

    public int getPid() {
        return pid;
    }

    /**
     * Empty when tasklist can't run, as on Linux.
     */
    public static List<ProcessWindows> listRunningProcessesByName(String imageName) {
        List<ProcessWindows> processList = new ArrayList<>();
        try {
            Process process = new ProcessBuilder("tasklist", "/FI", "IMAGENAME eq " + imageName, "/FO", "CSV", "/NH").start();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // "image.exe","4120","Console","1","10,000 K"
                    String[] columns = line.split("\",\"");
                    if (columns.length > 1 && columns[0].replace("\"", "").equalsIgnoreCase(imageName)) {
                        processList.add(new ProcessWindows(Integer.parseInt(columns[1])));
                    }
                }
            }
        } catch (Exception ex) {
            logger.error(ex);
        }
        return processList;
    }

    @Override
    public String toString() {
        return "ProcessWindows{pid=" + pid + '}';
    }
}
