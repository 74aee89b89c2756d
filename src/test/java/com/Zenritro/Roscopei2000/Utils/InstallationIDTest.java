/*
 * Checks that InstallationID.id returns a 36-character id, writes exactly that text to the file
 * INSTALLATION under getFilesDir, gives the same id on a second call, and that shortId is its
 * first four characters.
 */
package com.Zenritro.Roscopei2000.Utils;

import static org.junit.Assert.*;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InstallationIDTest {
    @Test
    public void theIdIsMadeOnceAndKeptInTheInstallationFile() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String id = InstallationID.id(context);
        assertEquals(36, id.length());
        assertEquals(id, new String(Files.readAllBytes(new File(context.getFilesDir(), "INSTALLATION").toPath())));
        assertEquals(id, InstallationID.id(context));
        assertEquals(id.substring(0, 4), InstallationID.shortId(context));
    }
}
