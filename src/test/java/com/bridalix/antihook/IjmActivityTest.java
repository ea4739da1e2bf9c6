/*
 * Robolectric tests for the warning screen, which is started with an intent carrying "apkpath" and
 * "attacktype". One test checks that the dialog names the attack type, consumes every listed key,
 * cannot be cancelled and leaves the activity running. The other presses the positive button and
 * expects four things before System.exit(0): the receiver from IjmStart.init is removed, a home
 * intent is started, the activity finishes and the process is killed.
 */
package com.bridalix.antihook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import java.security.Permission;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("removal")
public class IjmActivityTest {
    /**
     * Builds the same extras a report delivers. setup() drives the activity to resumed, so the
     * dialog already exists when getLatestAlertDialog is read.
     */
    private static IjmActivity warn(String attacktype) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), IjmActivity.class)
                .putExtra("apkpath", "/data/hook.jar").putExtra("attacktype", attacktype);
        return Robolectric.buildActivity(IjmActivity.class, intent).setup().get();
    }

    @Test
    public void dialogNamesAttackAndCannotBeClosed() {
        IjmActivity activity = warn("Substrate");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("安全提示", shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("Substrate"));
        assertFalse(shadowOf(dialog).isCancelable());
        assertFalse(shadowOf(dialog).isCancelableOnTouchOutside());
        // Each key must be consumed twice, by the dialog's dispatchKeyEvent and by the activity's
        // onKeyDown, so no key can dismiss the dialog or reach the activity's default handling.
        for (int key : new int[] {KeyEvent.KEYCODE_HOME, KeyEvent.KEYCODE_BACK,
                KeyEvent.KEYCODE_CALL, KeyEvent.KEYCODE_STAR, KeyEvent.KEYCODE_VOLUME_UP,
                KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent.KEYCODE_SYM, KeyEvent.KEYCODE_SEARCH}) {
            assertTrue(dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key)));
            assertTrue(activity.onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key)));
        }
        // Idling runs any posted dismiss or finish before the last two checks, so a deferred close
        // would still fail the test.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog.isShowing());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void confirmUnregistersGoesHomeAndEndsProcess() {
        Application app = RuntimeEnvironment.getApplication();
        // init comes first so the test can later prove that confirming removed its receiver.
        IjmStart.init(app, null);
        IjmActivity activity = warn("Xposed");
        SecurityManager previous = System.getSecurityManager();
        // System.exit throws instead of ending the test JVM.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        // The click and the idle must run while the exit-throwing manager is installed. The
        // finally restores the previous manager whether or not exit was reached.
        try {
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            fail("no System.exit");
        } catch (SecurityException expected) {
            assertEquals("exit 0", expected.getMessage());
        } finally {
            System.setSecurityManager(previous);
        }
        // These run only after exit was intercepted. Because the throw stops the click handler,
        // every effect checked here must happen before System.exit in that handler.
        assertFalse(shadowOf(app).hasReceiverForIntent(IjmStartTest.report(app)));
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }
}
