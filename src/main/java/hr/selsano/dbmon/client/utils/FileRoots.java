/*
 * Maps file paths to the filesystem roots that hold them and collects each distinct root once. The
 * constructor, or a call to reset, loads the candidate roots for the OS: mount points from
 * /proc/mounts on Linux, drive roots on Windows, and none otherwise. addPath records the longest
 * candidate that is a prefix of the path ending at a separator, and getRoots returns the collected
 * set.
 */
package hr.selsano.dbmon.client.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FileRoots {
    /**
     * Candidate roots in reverse lexical order; null on an unrecognised OS, which makes addPath do
     * nothing.
     */
    private List<String> allRoots;
    private Set<String> roots;

    public FileRoots() {
        reset();
    }

    public void reset() {
        switch(OSCheck.getOperatingSystemType()) {
            case Windows:
                getWindowRoots();
                break;
            case Linux:
                getLinuxRoots();
                break;
            case Other:
                allRoots = null;
                break;
        }
        // Calling reset again also discards roots collected earlier.
        roots = new HashSet<String>();

    }

    public void addPath(String path) {
        if(null == allRoots) return;

        if(OSCheck.getOperatingSystemType() == OSCheck.OSType.Windows) {
            // Windows roots are stored upper-case, so the path is upper-cased to compare it
            // regardless of case.
            path = path.toUpperCase();
        }

        // allRoots is sorted in reverse, so the longest matching mount point wins
        for(String root : allRoots) {
            // The boundary test keeps /u01 from claiming /u010/x. With root /u01, the path /u01/x
            // matches at the separator and /u01 matches exactly, while /u010/x fails because the
            // next character is 0. The root / ends with the separator, so it matches any absolute
            // path.
            if(path.length() >= root.length() && path.startsWith(root)
                    && (root.endsWith(File.separator) || path.length() == root.length() || path.charAt(root.length()) == File.separatorChar)) {
                roots.add(root);
                return;
            }
        }

    }

    private void getLinuxRoots() {
        allRoots = new ArrayList<String>();
        try {
            BufferedReader bufferedReader = new BufferedReader( new InputStreamReader( new FileInputStream("/proc/mounts"), "UTF-8") );
            StringBuilder stringBuilder = new StringBuilder();
            String line;

            while ((line = bufferedReader.readLine()) != null) {
                // Runs of spaces become tabs so each line splits into fields, and field 1 is the
                // mount point.
                stringBuilder.append( line.replaceAll(" +", "\t") + "\n" );
            }

            bufferedReader.close();

            String[] mountPoints = stringBuilder.toString().split("\n");

            for (String mount: mountPoints) {
                allRoots.add(mount.split("\t")[1]);
            }

            Collections.sort(allRoots, Collections.reverseOrder());
        } catch(IOException e) {
        }

    }

    private void getWindowRoots() {
        allRoots = new ArrayList<String>();
        for (File f : File.listRoots()) {
            allRoots.add(f.getAbsolutePath().toUpperCase());
        }
        Collections.sort(allRoots, Collections.reverseOrder());
    }

    public Set<String> getRoots() {
        return roots;
    }
}
