/*
 * Searches a text file line by line for a regular expression and keeps the last line read. Callers
 * step through matches with find and findNext, then pull substrings out of the current line with
 * getSubStr. The file is decoded as Cp1250 on Windows and as ISO-8859-2 elsewhere. Accented
 * letters are mapped to plain ASCII before matching, so patterns can be written in ASCII.
 */
package hr.selsano.dbmon.client.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Grep {

    /**
     * line and lineNo hold the most recent line read and its counter, which starts at -1, so the
     * first line of the first file read gets 0.
     */
    private String line = "";
    private int lineNo = -1;
    private Scanner scan = null;
    private Pattern pat = null;

    public Grep() {
        // empty
    }

    public int find(String fileName, String pattern) throws FileNotFoundException {
        File in = new File(fileName);
        BufferedReader bi;

        if( OSCheck.getOperatingSystemType() == OSCheck.OSType.Windows ) {
            bi = new BufferedReader(new InputStreamReader(new FileInputStream(in), Charset.forName("Cp1250")));
        } else {
            bi = new BufferedReader(new InputStreamReader(new FileInputStream(in), Charset.forName("ISO-8859-2")));
        }
        if (scan != null) {
            scan.close();
        }
        scan = new Scanner(bi);

        pat = Pattern.compile(pattern);

        return findNext();
    }

    /**
     * find must run first, because scan is null until then. The search resumes after the last
     * match; at the end of the file the file is closed, so call find again to search it anew.
     */
    public int findNext() {
        while (scan.hasNextLine()) {
            line = scan.nextLine();
            lineNo++;

            Matcher match = pat.matcher(RemoveUnicode(line));
            if (match.find()) {
                return lineNo;
            }
        }
        scan.close();
        return -1;
    }

    /**
     * Replaces the search pattern, so a later findNext also uses this one. It returns the first
     * match in the mapped current line, or an empty string.
     */
    public String getSubStr(String pattern) {
        pat = Pattern.compile(pattern);

        Matcher match = pat.matcher(RemoveUnicode(line));
        if (match.find()) {
            return match.group();
        }
        return "";

    }

    private String RemoveUnicode(String str) {
        String returnStr = str;
        returnStr = returnStr.replace('\u010C', 'C');
        returnStr = returnStr.replace('\u0106', 'C');
        returnStr = returnStr.replace('\u010D', 'c');
        returnStr = returnStr.replace('\u0107', 'c');
        returnStr = returnStr.replace('\u0160', 'S');
        returnStr = returnStr.replace('\u0161', 's');
        returnStr = returnStr.replace('\u017D', 'Z');
        returnStr = returnStr.replace('\u017E', 'z');
        // These map one letter to two, so match positions in the mapped line can differ from the
        // raw line.
        returnStr = returnStr.replace("\u0110", "Dj");
        returnStr = returnStr.replace("\u0111", "dj");

        return returnStr;
    }

    public String getLine() {
        return line;
    }

    public int getLineNo() {
        return lineNo;
    }

}
