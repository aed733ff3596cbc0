/*
 * Sends the lines of a log report to a server as parameters of one HTTP GET and tells the user
 * through the GUI whether it worked. The query string carries an app version, the device platform
 * and locale, the user name and the URL-encoded log; the log is cut to its last 2000 characters. A
 * static flag shared by every instance lets only one submit run at a time, and it is cleared in
 * the finally block once the request is over.
 */
package com.dalvivik.buddylocator2;

import com.dalvivik.log.Logger;
import com.dalvivik.format.UrlEncoder;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.AlertType;

/**
 * A separate task for submitting a BuddyLocator log online.
 * 
 */
public class SubmitLogTask implements Runnable {

    /**
     * Shared by every instance; the 0 argument is passed to the project's Logger unchanged.
     */
    private static final Logger log = new Logger(SubmitLogTask.class.getName(), 0);
    
    /* Whether a submit itself is going on. */
    private static boolean submitting;
    
    /* GUI where results should be shown. */
    private BuddyLocatorGUI gui;
    
    /* Lines of log report. */
    private String[] lines;
    
    /* Name of user. */
    private String userName;
    
    /**
     * Create a new instance.
     * 
     * @param gui GUI that called out
     * @param lines lines of report
     * @param userName name of user
     */
    public SubmitLogTask(BuddyLocatorGUI gui, String[] lines, String userName) {
        this.gui = gui;
        this.lines = lines;
        this.userName = userName;
    }
    
    /*
     * (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    public void run() {
        
        // Checking and setting the flag under the class lock keeps two tasks from both seeing it
        // false and submitting at once.
        synchronized (SubmitLogTask.class) {
            if (submitting) {
                gui.showAlert("Busy", "There's already a submit going on " +
                        "that hasn't finished. Please wait.", AlertType.WARNING, 
                        true);
                // Returns before the try block, so the flag owned by the running submit is not
                // cleared here.
                return;
            }
            submitting = true;
        }

        HttpConnection conn = null;
        InputStream is = null;
        
        String logUrl = "http://buddylocator.example/location/log.php?";

        String version = "2.0.01";
        // The base URL already ends in "?", so the query begins "?&v=...".
        String param = logUrl;
        param += "&v=" + UrlEncoder.encode(version);

        String platform = System.getProperty("microedition.platform");
        param += "&p=" + UrlEncoder.encode(platform);
        
        String locale = System.getProperty("microedition.locale");
        param += "&l=" + UrlEncoder.encode(locale);
        
        param += "&u=" + UrlEncoder.encode(userName);
        
        String generatedReport = "";
        // With null lines the log_report parameter is sent empty.
        if (lines != null) {

            StringBuffer logReport = new StringBuffer();
            for (int i = 0; i < lines.length; i++) {
                // Each line gets a newline before encoding, so the server receives the lines
                // separated as they were.
                String line = UrlEncoder.encode(lines[i] + "\n");
                logReport.append(line);
            }
            generatedReport = logReport.toString();
            
            // Keeps the tail of the encoded report, where the newest lines are: a 2300-character
            // report has an excess of 300 and substring(300) leaves the last 2000 characters.
            if (generatedReport.length() > 2000) {
                int excessLength = generatedReport.length() - 2000;
                generatedReport = generatedReport.substring(excessLength);
            }
        }
        
        // The report is appended as is because each line was encoded above.
        param += "&log_report=" + generatedReport;
        
        try {

            // Opened read-only with timeout notification requested, so a stalled connection can
            // end in an exception handled below.
            conn = (HttpConnection) Connector.open(param, Connector.READ, true);
            log.debug("URL [" + param + "] open...");
            is = conn.openDataInputStream();
            log.debug("...input stream open!");
            // Only HTTP 200 counts as success; any other code shows the failure alert and is
            // logged as an error.
            if (conn.getResponseCode() == HttpConnection.HTTP_OK) {
                gui.showAlert("Log submit sucessful", "Log was sucessfully " +
                        "submitted to the BuddyLocator server.", 
                        AlertType.CONFIRMATION, true);
                log.info("Response code [" + conn.getResponseCode() + "] " +
                        "when submitting log online.");
            } else {
                gui.showAlert("Log submit failed", "Failed to submit log to " +
                        "the BuddyLocator server." , AlertType.ERROR, 
                        true);
                log.error("Response code [" + conn.getResponseCode() + "] " +
                        "when submitting log online.");
            }
            
        } catch (Exception ex) {
            // Any exception, from opening the URL through reading the response code, ends in the
            // same failure alert as a bad response code.
            gui.showAlert("Log submit failed", "Failed to submit log to " +
                    "the BuddyLocator server." , AlertType.ERROR, true);
            log.error("Got exception while submitting log online:" + ex.getMessage()
                    + "," + ex.getClass());
        } finally {
            
            // Cleared on every path that got past the busy check, success or failure, so a later
            // submit can run.
            submitting = false;
            
            // Close connections if we got any.
            try {
                if (is != null) {
                    is.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (IOException ex) {
                log.error("Got IOException while closing external connection. " +
                        "Ignoring.");
            }
        }
        
    }
    
}
