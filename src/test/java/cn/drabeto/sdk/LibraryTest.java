/*
 * Exercises three utilities on a Robolectric activity. JavaLog writes priority-labelled lines to a
 * file under the SD card root. ShotScreenUtil renders a laid-out view to a JPEG file and reports
 * the bitmap and path to a callback. DevUtil reads the project ID from manifest metadata and keeps
 * it in an encoded file under external storage, and that file's value is preferred once it exists.
 */
package cn.drabeto.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Environment;
import android.view.View;
import android.widget.FrameLayout;

import cn.drabeto.sdk.common.utils.DevUtil;
import cn.drabeto.sdk.log.JavaLog;
import cn.drabeto.sdk.log.SampleJavaLogHelper;
import cn.drabeto.sdk.utils.ShotScreenUtil;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    @Test
    public void javaLogWritesEachPriorityWithItsName() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        JavaLog.InitContext(activity);
        SampleJavaLogHelper log = new SampleJavaLogHelper();
        assertTrue(log.create("sdk", "test.log", log, log, log));
        log.debug("Login", "opened");
        TimeZone zone = TimeZone.getDefault();
        // A zone where it is now 15:xx, so the line shows the afternoon hour.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT+%02d:00", (39 - LocalTime.now(ZoneOffset.UTC).getHour()) % 24)));
        String pay = log.info("Pay", "charge DM1");
        // The default zone is restored right after the one call that needed it, so the later lines
        // log in the usual zone.
        TimeZone.setDefault(zone);
        // The label is padded to seven characters, then a space. The regex accepts 15 or 16
        // because the hour can turn between picking the zone and logging. For example, at UTC hour
        // 14 the offset is (39 - 14) % 24 = 1, but a line logged at 15:00 UTC then shows 16.
        assertTrue(pay, pay.matches("INFO    \\S+ 1[56]:\\d\\d:\\d\\d \\[Pay\\]: charge DM1\n"));
        log.warning("Net", "slow");
        log.error("Net", "refused");
        log.fatal("Core", "stopped");
        log.destroy();
        String text = new String(Files.readAllBytes(new File(JavaLog.GetSdcardRootPath() + "test.log").toPath()), "UTF-8");
        // Each label appears padded to the seven-character width seen in the INFO line.
        for (String line : new String[]{"DEBUG  ", "[Login]: opened", "INFO   ", "[Pay]: charge DM1", "WARNING",
                "ERROR  ", "[Net]: refused", "FATAL  ", "[Core]: stopped"}) {
            assertTrue(line, text.contains(line));
        }
        // No notice-level call was made, so the absence of NOTICE shows that only the requested
        // priorities were written.
        assertEquals(-1, text.indexOf("NOTICE"));
    }

    @Test
    public void viewShotWritesAJpegOfALaidOutView() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View view = new View(activity);
        view.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        view.setBackgroundColor(0xffff9900);
        // Laying the view out by hand gives it a 120 by 80 size without a parent, and the bitmap
        // size is checked against it.
        view.layout(0, 0, 120, 80);
        File out = new File(activity.getCacheDir(), "shot.jpg");
        String[] seen = new String[1];
        ShotScreenUtil.viewShot(view, out.getPath(), (bitmap, path) -> seen[0] = bitmap.getWidth() + "x" + bitmap.getHeight() + " " + path);
        byte[] jpeg = Files.readAllBytes(out.toPath());
        // FF D8 is the JPEG start-of-image marker, so the file really was written as a JPEG.
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
        assertEquals("120x80 " + out.getPath(), seen[0]);
        assertEquals(120, view.getWidth());
        assertEquals(80, view.getHeight());
    }

    @Test
    public void projectIdComesFromTheManifestAndIsKeptEncrypted() throws Exception {
        // External storage is mounted first, because the project ID file lives under it.
        TestSupport.mountStorage();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertEquals("p1001", DevUtil.getProjectId(activity));
        File stored = new File(Environment.getExternalStorageDirectory(),
                "/Android/data/code/" + activity.getPackageName() + "/NDID.DAT");
        assertEquals("p1001", DevUtil.getContentFromFile(stored.getPath()));
        // Read as ISO-8859-1, every byte maps to a character, so this proves the raw file never
        // holds the ID in plain text even though getContentFromFile decodes it.
        assertTrue(!new String(Files.readAllBytes(stored.toPath()), "ISO-8859-1").contains("p1001"));
        assertEquals("p1001", DevUtil.getContentFromXML(activity, "projectID"));

        DevUtil.saveContentToFile("p2002", stored.getPath());
        // Once the file holds a different value, getProjectId returns the file's value instead of
        // the manifest's.
        assertEquals("p2002", DevUtil.getProjectId(activity));
    }
}
