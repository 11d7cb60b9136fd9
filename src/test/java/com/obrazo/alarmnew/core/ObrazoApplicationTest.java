/*
 * Checks what the application did while Robolectric created it before the test body.
 * ObrazoForegroundService is the next started service, and the files directory holds one log file
 * containing the onCreate line.
 */
package com.obrazo.alarmnew.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.obrazo.alarmnew.service.ObrazoForegroundService;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ObrazoApplicationTest {

    @Test
    public void startWritesTheLogFileAndStartsTheSafetyService() throws Exception {
        ObrazoApplication app = (ObrazoApplication) RuntimeEnvironment.getApplication();
        assertEquals(ObrazoForegroundService.class.getName(),
            shadowOf(app).getNextStartedService().getComponent().getClassName());
        // listFiles gives null when the folder is missing, so the null check must come before the
        // length check.
        File[] logs = new File(app.getFilesDir(), "logs").listFiles();
        assertTrue(logs != null && logs.length == 1);
        String log = new String(Files.readAllBytes(logs[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(log, log.contains("ObrazoAlarmApplication onCreate"));
    }
}
