/*
 * Robolectric tests for IjmStart. init registers a receiver for "<package>.sendBroadcast", MSend
 * reports a path and attack type, and unregister removes the receiver. A report reaches the
 * callback, or starts IjmActivity when there is no callback, only once the app's process is marked
 * foreground. The last test maps real files named like hook frameworks and waits for both
 * detections, then checks that reports stop after unregister. IjmStart state is static, so each
 * test unregisters in finally.
 */
package com.bridalix.antihook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IjmStartTest {
    /** Longer than the native SCAN_INTERVAL_SECONDS. */
    private static final long ROUND_MILLIS = 3500;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Host state: puts the app's running process in front (2, PROCESS_STATE_TOP). */
    static void bringToFront(Application app) throws Exception {
        Field field = ActivityManager.RunningAppProcessInfo.class.getDeclaredField("processState");
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        // Sets the state on every process the shadow ActivityManager lists, so the app's own entry
        // is covered without matching a pid.
        for (ActivityManager.RunningAppProcessInfo process : am.getRunningAppProcesses()) {
            field.setInt(process, 2);
        }
    }

    /**
     * Lets hasReceiverForIntent check registration without sending anything.
     */
    static Intent report(Application app) {
        return new Intent(app.getPackageName() + ".sendBroadcast");
    }

    @Test
    public void initRegistersReceiverAndUnregisterRemovesIt() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(IjmStart.init(app, null));
        assertTrue(shadowOf(app).hasReceiverForIntent(report(app)));
        IjmStart.unregister();
        assertFalse(shadowOf(app).hasReceiverForIntent(report(app)));
    }

    @Test
    public void reportIsDroppedBehindAndReachesCallbackInFront() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<String> received = new ArrayList<>();
        IjmStart.init(app, received::add);
        try {
            // The process state is still the default here, so this first report must be dropped
            // and received stays empty.
            IjmStart.MSend("/data/hook.apk", "Xposed");
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(received.isEmpty());

            bringToFront(app);
            IjmStart.MSend("/data/hook.apk", "Xposed");
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(Collections.singletonList("Xposed"), received);
        } finally {
            IjmStart.unregister();
        }
    }

    @Test
    public void receiverIgnoresForeignBroadcastAndStartsWarningWithoutCallback() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        IjmStart.init(app, null);
        try {
            Intent forged = report(app).putExtra("attacktype", "Frida");
            // A broadcast whose EXTRA_TOKEN does not match must not start any activity, so
            // getNextStartedActivity returns null.
            app.sendBroadcast(forged.putExtra(IjmStart.EXTRA_TOKEN, "other"));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(null, shadowOf(app).getNextStartedActivity());

            bringToFront(app);
            // With a null callback, a foreground report starts IjmActivity from the application
            // context. That requires FLAG_ACTIVITY_NEW_TASK, and the path and type must arrive
            // unchanged.
            IjmStart.MSend("/data/hook.apk", "Frida");
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(app).getNextStartedActivity();
            assertEquals(IjmActivity.class.getName(), started.getComponent().getClassName());
            assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
            assertEquals("/data/hook.apk", started.getStringExtra("apkpath"));
            assertEquals("Frida", started.getStringExtra("attacktype"));
        } finally {
            IjmStart.unregister();
        }
    }

    /**
     * Writes one byte and maps it read-only. The mapping outlives the closed channel, so the file
     * stays in the process maps while the buffer is alive.
     */
    private ByteBuffer map(String name) throws Exception {
        File file = folder.newFile(name);
        Files.write(file.toPath(), new byte[] {1});
        try (FileChannel channel = FileChannel.open(file.toPath())) {
            return channel.map(FileChannel.MapMode.READ_ONLY, 0, 1);
        }
    }

    /** Unmaps at once, so the file leaves the maps that later tests' detection reads. */
    private static void unmap(ByteBuffer buffer) throws Exception {
        // invokeCleaner releases the mapping now instead of at garbage collection.
        Class<?> unsafe = Class.forName("sun.misc.Unsafe");
        Field instance = unsafe.getDeclaredField("theUnsafe");
        instance.setAccessible(true);
        unsafe.getMethod("invokeCleaner", ByteBuffer.class).invoke(instance.get(null), buffer);
    }

    @Test
    public void nativeDetectionReportsMappedFrameworksUntilUnregister() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ByteBuffer xposed = map("XposedBridge.jar");
        ByteBuffer frida = map("frida-agent.so");
        Set<String> received = new HashSet<>();
        try {
            bringToFront(app);
            // init runs after mapping and bringToFront, so the first scan finds both files and
            // passes the foreground check.
            IjmStart.init(app, received::add);
            // The deadline is two rounds, 7000 ms. Idling every 50 ms delivers queued broadcasts
            // to the callback, and the loop stops as soon as both types arrive.
            long deadline = System.currentTimeMillis() + 2 * ROUND_MILLIS;
            while (received.size() < 2 && System.currentTimeMillis() < deadline) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(new HashSet<>(Arrays.asList("Xposed", "Frida")), received);
            // Either framework may be reported first, so the expected file is picked from the
            // broadcast's own attacktype. For example, "Xposed" must carry the full path of
            // XposedBridge.jar in the temporary folder.
            Intent sent = shadowOf(app).getBroadcastIntents().get(0);
            assertEquals(new File(folder.getRoot(), sent.getStringExtra("attacktype").equals("Xposed")
                    ? "XposedBridge.jar" : "frida-agent.so").getPath(), sent.getStringExtra("apkpath"));

            IjmStart.unregister();
            shadowOf(app).clearBroadcastIntents();
            // Waiting one full round, longer than the scan interval, with no new broadcasts shows
            // that scanning stopped after unregister.
            Thread.sleep(ROUND_MILLIS);
            assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
        } finally {
            // Unmapping in finally keeps these files out of later tests even when an assertion
            // fails.
            unmap(xposed);
            unmap(frida);
        }
    }
}
