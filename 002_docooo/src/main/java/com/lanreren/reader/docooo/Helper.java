/*
 * Checks whether a process with a given name is running by launching the Windows tasklist tool and
 * scanning its output for a case-insensitive match on the image name. The method is static and
 * keeps no state, so each call starts a new tasklist process. On any system whose name does not
 * contain "windows" it throws UnsupportedOperationException rather than answering false.
 */
package com.lanreren.reader.docooo;

import com.lanreren.reader.common.implement.ReaderMessages;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

public class Helper {

    /**
     * Check if a process is running.
     * 
     * @param pProcessName
     *            name of the process to test.
     * @return true of false if process running.
     * @throws IOException
     *             if an I/O error occurs
     */
    public static boolean isRunning(String pProcessName) throws IOException {

        String lOS = System.getProperty("os.name").toLowerCase();
        if (lOS.contains("windows")) {

            // SystemRoot must be set and must name an existing folder, otherwise
            // FileNotFoundException is thrown with a message from ReaderMessages.
            String lSystemPath = System.getenv("SystemRoot");
            if (lSystemPath == null) {
                throw new FileNotFoundException(String.format(ReaderMessages.getString("R02"), "SystemRoot"));
            }

            if (!new File(lSystemPath).exists()) {
                throw new FileNotFoundException(String.format(ReaderMessages.getString("R13"), lSystemPath));
            }

            File lTaskListExe = new File(lSystemPath, "\\System32\\tasklist.exe");
            if (!lTaskListExe.exists()) {
                lTaskListExe = new File(lSystemPath, "\\System32\\tasklist.exe");
            }
            if (!lTaskListExe.exists()) {
                throw new FileNotFoundException(lTaskListExe.toString());
            }

            // "/fo csv" makes every field quoted and comma-separated, and "/nh" drops the header
            // row, so each non-blank line is one process row.
            Process lProcess = new ProcessBuilder(lTaskListExe.getCanonicalPath(), "/fo", "csv", "/nh").start();
            BufferedReader lInput = new BufferedReader(new InputStreamReader(lProcess.getInputStream(), Charset.forName("UTF-8")));
            String lLine;

            while ((lLine = lInput.readLine()) != null) {
                if (!lLine.trim().equals("")) {
                    // Example: the row "soffice.bin","1234",... loses its first quote, then
                    // everything up to the next quote, soffice.bin, is compared with the requested
                    // name.
                    lLine = lLine.substring(1);
                    String lProcessName = lLine.substring(0, lLine.indexOf("\""));
                    if (lProcessName.compareToIgnoreCase(pProcessName) == 0) {
                        lInput.close();
                        return true;
                    }
                }
            }
            lInput.close();
        } else {
            throw new UnsupportedOperationException(ReaderMessages.getString("R11"));
        }
        // Reached only when no row matched, after the reader has been closed.
        return false;
    }
}
