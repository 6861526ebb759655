/*
 * Checks that InfoReport turns flat setInfo calls into a nested JSON tree and writes it to
 * jsontext.txt in external storage. The saved helper asserts that save returns 0 and then parses
 * the file back. Each test therefore inspects what was written, not the object's in-memory state.
 * The two module versions land in a modules array, player first and common second.
 */
package com.talmerex.MediaPlayer;

import static org.junit.Assert.assertEquals;

import android.os.Environment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InfoReportTest {

    /**
     * Shared by both tests: save must return 0 before the file is read and parsed.
     */
    private static JSONObject saved(InfoReport report) throws Exception {
        assertEquals(0, report.save());
        File file = new File(Environment.getExternalStorageDirectory(), "jsontext.txt");
        return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void savedReportHoldsTheDeviceAndAppTree() throws Exception {
        InfoReport report = new InfoReport();
        // setInfo reports success as 0, checked here on the first and last calls.
        assertEquals(0, report.setInfo(InfoReport.SET_DEVICE_MODEL, "Pixel"));
        report.setInfo(InfoReport.SET_ARCHITECTURE, "arm64-v8a");
        report.setInfo(InfoReport.SET_CORES, 8);
        report.setInfo(InfoReport.SET_PROCESSOR_MODEL, "Tensor");
        report.setInfo(InfoReport.SET_OS_TYPE, "Android");
        report.setInfo(InfoReport.SET_OS_VERSION, "15");
        report.setInfo(InfoReport.SET_RESOLUTION_WIDTH, 1080);
        report.setInfo(InfoReport.SET_RESOLUTION_HEIGHT, 2400);
        report.setInfo(InfoReport.SET_APP_NAME, "Player");
        report.setInfo(InfoReport.SET_LICENSEE_ID, "lic-1");
        report.setInfo(InfoReport.SET_SDK_PLAYER_MODULE, "2.1");
        assertEquals(0, report.setInfo(InfoReport.SET_SDK_COMMON_MODULE, "1.4"));

        JSONObject root = saved(report);
        JSONObject device = root.getJSONObject("deviceinfo");
        assertEquals("Pixel", device.getString("model"));
        JSONObject processor = device.getJSONObject("processor");
        assertEquals("arm64-v8a", processor.getString("architecture"));
        assertEquals("8", processor.getString("cores"));
        assertEquals("Tensor", processor.getString("model"));
        // OS and resolution are sub-objects of deviceinfo, beside processor.
        assertEquals("Android", device.getJSONObject("OS").getString("type"));
        assertEquals("15", device.getJSONObject("OS").getString("version"));
        assertEquals("1080", device.getJSONObject("resolution").getString("width"));
        assertEquals("2400", device.getJSONObject("resolution").getString("height"));

        JSONObject app = root.getJSONObject("appinfo");
        assertEquals("Player", app.getString("appname"));
        JSONObject sdk = app.getJSONObject("sdkinfo");
        assertEquals("lic-1", sdk.getString("licenseeId"));
        JSONArray modules = sdk.getJSONArray("modules");
        // The array holds exactly two entries, the player and common module versions in that
        // order, each with name and version fields.
        assertEquals(2, modules.length());
        assertEquals("player", modules.getJSONObject(0).getString("name"));
        assertEquals("2.1", modules.getJSONObject(0).getString("version"));
        assertEquals("common", modules.getJSONObject(1).getString("name"));
        assertEquals("1.4", modules.getJSONObject(1).getString("version"));
    }

    @Test
    public void codesOutsideTheHandledOnesStoreNothing() throws Exception {
        InfoReport report = new InfoReport();
        // Group codes, the reserved app code and the extra code are all accepted by setInfo, which
        // still returns 0, but none of them adds a field.
        int[] ignored = {InfoReport.GROUP_DEVICE, InfoReport.GROUP_APP,
                InfoReport.APP_RESERVED_CODE, InfoReport.EXTRA_CODE};
        for (int code : ignored) {
            assertEquals("code " + code, 0, report.setInfo(code, "x"));
        }
        // Both top-level objects are written even when empty. The exact string match also pins the
        // key order read from the file, appinfo before deviceinfo.
        assertEquals("{\"appinfo\":{},\"deviceinfo\":{}}", saved(report).toString());
    }
}
