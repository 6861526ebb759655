/*
 * Drives CdnDispatcher and InfoReport from system properties: source is the starting url, codes a
 * comma-separated list of error codes, dispatch the service address, and app and appver the app
 * fields. Each qualifying code asks for a new domain and, when one comes back, makes it the
 * current url for later codes. Successive codes therefore walk through the dispatched list. It
 * then fills a report from Robolectric's Build values and prints the file that save writes.
 */
package com.talmerex.MediaPlayer;

import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The library's example, run under Robolectric as Android's stand-in (see README): a player's part
 * on playback errors, then the device and app report.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        // Sends android.util.Log output to the console so log lines from the classes under test
        // appear in the run.
        ShadowLog.stream = System.out;

        String url = System.getProperty("source");
        CdnDispatcher dispatcher = new CdnDispatcher(url);
        // Entries are trimmed, so a list written as "100005, 10400" still parses.
        for (String code : System.getProperty("codes").split(",")) {
            int errorCode = Integer.parseInt(code.trim());
            boolean dispatch = dispatcher.isDispatchErrorCode(errorCode);
            System.out.println("error " + errorCode + " qualifies for dispatch: " + dispatch);
            if (dispatch) {
                String newUrl = dispatcher.dispatchCdnDomain(System.getProperty("dispatch"), url);
                System.out.println("dispatched url: " + newUrl);
                // A null result leaves url as it was, so the next qualifying code asks again from
                // the same url.
                if (newUrl != null) {
                    url = newUrl;
                }
            }
        }

        InfoReport report = new InfoReport();
        report.setInfo(InfoReport.SET_DEVICE_MODEL, Build.MODEL);
        // Only the first supported ABI is reported.
        report.setInfo(InfoReport.SET_ARCHITECTURE, Build.SUPPORTED_ABIS[0]);
        report.setInfo(InfoReport.SET_CORES, Runtime.getRuntime().availableProcessors());
        report.setInfo(InfoReport.SET_OS_TYPE, "Android");
        report.setInfo(InfoReport.SET_OS_VERSION, Build.VERSION.RELEASE);
        report.setInfo(InfoReport.SET_APP_NAME, System.getProperty("app"));
        report.setInfo(InfoReport.SET_APP_VERSION, System.getProperty("appver"));
        report.save();
        // Reads back the file in external storage that InfoReportTest also expects save to write.
        File saved = new File(Environment.getExternalStorageDirectory(), "jsontext.txt");
        System.out.println("saved report: " + new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
    }
}
