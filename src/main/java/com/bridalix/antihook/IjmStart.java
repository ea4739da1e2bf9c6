/*
 * Entry point for hook detection. init registers IjmReceiver on the application context for the
 * action "<package>.sendBroadcast" and returns what the native go() reports. MSend builds the
 * matching broadcast, limited to this package and stamped with a random token, and sends it only
 * while this app's package owns the top component. unregister releases the receiver and calls the
 * native onExit. init must run before MSend, unregister or the top checks, because all of them
 * read gContext.
 */
package com.bridalix.antihook;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import java.lang.reflect.Field;
import java.util.List;
import java.util.UUID;

public class IjmStart {
    private static Context gContext;
    private static String ACTION_SEND = ".sendBroadcast";
    private static IjmReceiver receiver;
    static final String EXTRA_TOKEN = "token";
    /**
     * Generated once when the class loads, so each process has its own token for IjmReceiver to
     * compare against.
     */
    static final String BROADCAST_TOKEN = UUID.randomUUID().toString();
    public interface CallBack {
        void callback(String attacktype);
    }

    static {
        // The native library loads during class initialization, before go() or onExit() can be
        // called.
        System.loadLibrary("antihook");
    }

    private native static boolean go();

    private native static void onExit();

    public static boolean init(Context context, CallBack callBack) {
        // The application context is stored so the static reference does not hold on to an
        // activity passed in.
        gContext = context.getApplicationContext();
        receiver = new IjmReceiver(callBack);
        gContext.registerReceiver(receiver, new IntentFilter(
                gContext.getPackageName() + ACTION_SEND));
        return go();
    }

    public static void MSend(String apkpath, String attacktype) {
        Intent intent = new Intent(gContext.getPackageName() + ACTION_SEND);
        // setPackage restricts delivery to receivers inside this app.
        intent.setPackage(gContext.getPackageName());
        intent.putExtra(EXTRA_TOKEN, BROADCAST_TOKEN);
        intent.putExtra("apkpath", apkpath);
        intent.putExtra("attacktype", attacktype);
        //只有在程序前台才可以抛窗口
        if (isTopActivity()) {
            gContext.sendBroadcast(intent);
        }
    }

    public static void unregister() {
        gContext.unregisterReceiver(receiver);
        onExit();
    }

    /**
     * A null component counts as not in front. When the component was built from a process name,
     * that name is compared with the package name.
     */
    public static boolean isTopActivity() {
        ComponentName topComponent = getTopPackageName();
        if (topComponent == null) {
            return false;
        }
        String top_packageName = topComponent.getPackageName();
        String mypackageName = gContext.getPackageName();
        if (top_packageName.equals(mypackageName)) {
            return true;
        }
        return false;
    }

    public static ComponentName getTopPackageName() {
        ComponentName componentName = null;
        try {
            ActivityManager am = (ActivityManager) gContext
                    .getSystemService(Context.ACTIVITY_SERVICE);
            // Above API 20 the running processes are scanned for one that is foreground, has an
            // unknown reason code, and whose processState field equals PROCESS_STATE_TOP. The
            // first match ends the scan.
            if (Build.VERSION.SDK_INT > 20) {
                int PROCESS_STATE_TOP = 2;
                Field field = null;
                // If the field lookup fails, field stays null and getInt throws inside the inner
                // try. state then stays null, so no process is selected and the result is null.
                try {
                    field = ActivityManager.RunningAppProcessInfo.class
                            .getDeclaredField("processState");
                } catch (Exception e) {
                }

                List<ActivityManager.RunningAppProcessInfo> appList = am
                        .getRunningAppProcesses();

                ActivityManager.RunningAppProcessInfo currentInfo = null;

                for (ActivityManager.RunningAppProcessInfo app : appList) {
                    if (app.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                            && app.importanceReasonCode == ActivityManager.RunningAppProcessInfo.REASON_UNKNOWN) {
                        Integer state = null;
                        try {
                            state = field.getInt(app);
                        } catch (Exception e) {
                        }
                        if (state != null && state == PROCESS_STATE_TOP) {
                            currentInfo = app;
                            break;
                        }
                    }
                }
                if (currentInfo != null) {
                    // Without a reason component, the fallback is a component whose package is the
                    // process name and whose class name is empty.
                    if (currentInfo.importanceReasonComponent != null) {
                        componentName = currentInfo.importanceReasonComponent;
                    } else
                        componentName = new ComponentName(currentInfo.processName,
                                "");
                }
            } else
                componentName = am.getRunningTasks(1).get(0).topActivity;
        } catch (Exception e) {
            // Any failure, such as an empty running-task list, leaves componentName null.
            e.printStackTrace();
        }
        return componentName;
    }
}
