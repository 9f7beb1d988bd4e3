/*
 * Asks the package manager which activities in this app's own package answer a MAIN intent with
 * the LAUNCHER category, and expects exactly six, so adding or removing a launcher entry in the
 * manifest breaks this test.
 */
package com.MelroLio.EricThomasMotivationalApp;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ManifestTest {
    @Test
    public void sixTopLevelScreensAreLauncherEntries() {
        // setPackage limits the query to this app, so any other launcher activities registered in
        // the environment are not counted.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> entries = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launcher, 0);
        assertEquals(6, entries.size());
    }
}
