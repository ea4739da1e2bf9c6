/*
 * Shows a warning dialog that cannot be cancelled. The dialog names the detected framework and,
 * once confirmed, shuts the app down. onCreate reads the "apkpath" and "attacktype" extras that
 * IjmReceiver puts on the launch intent and passes them to Dialog. The confirm button calls
 * IjmStart.unregister first, then sends the user to the home screen, finishes the activity and
 * kills the process. The dialog's key listener and onKeyDown consume the same keys, so back cannot
 * dismiss the warning.
 */
package com.bridalix.antihook;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.KeyEvent;

public class IjmActivity extends Activity {
    public final static int FLAG_HOMEKEY_DISPATCHED = 0x80000000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The constant is passed as both the flag and the mask, so only that bit of the window
        // flags changes.
        getWindow().setFlags(FLAG_HOMEKEY_DISPATCHED, FLAG_HOMEKEY_DISPATCHED);
        // getExtras() is dereferenced directly, so the activity must be started with extras, as
        // IjmReceiver does.
        String apkpath = getIntent().getExtras().getString("apkpath");
        String attacktype = getIntent().getExtras().getString("attacktype");
        Dialog(apkpath, attacktype);
    }

    public boolean Dialog(String apkpath, String attacktype) {
        String applicationName = "";
        // The label is read only for paths ending in .apk; otherwise, or if the archive cannot be
        // parsed, applicationName keeps its initial value.
        if (apkpath != null && apkpath.endsWith(".apk")) {
            PackageManager pm = getPackageManager();
            PackageInfo info = pm.getPackageArchiveInfo(apkpath.trim(), PackageManager.GET_ACTIVITIES);
            if (info != null) {
                ApplicationInfo appInfo = info.applicationInfo;
                applicationName = (String) pm.getApplicationLabel(appInfo);
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(IjmActivity.this);
        builder.setTitle("安全提示");
        // attacktype is inserted as is, so a null extra is formatted as the text "null".
        builder.setMessage(String.format("检测到app给%s框架注入,存在被调试的风险,点击确定退出!",
                attacktype));
        builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The receiver is released and the native exit hook runs before the process is
                // killed, while gContext is still set.
                IjmStart.unregister();
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addCategory(Intent.CATEGORY_HOME);
                startActivity(intent);
                IjmActivity.this.finish();
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(0);
            }
        });
        // With setCanceledOnTouchOutside(false) and the key listener below, this leaves the
        // confirm button as the only way to close the dialog.
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            // Returning true consumes the key, and the codes listed match onKeyDown, so the same
            // keys are blocked whether the dialog or the activity has focus.
            public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_HOME:
                    case KeyEvent.KEYCODE_BACK:
                    case KeyEvent.KEYCODE_CALL:
                    case KeyEvent.KEYCODE_STAR:
                    case KeyEvent.KEYCODE_VOLUME_UP:
                    case KeyEvent.KEYCODE_VOLUME_DOWN:
                    case KeyEvent.KEYCODE_SYM:
                    case KeyEvent.KEYCODE_SEARCH:
                        return true;
                    default:
                        return false;
                }
            }
        });
        dialog.show();
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_HOME:
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_CALL:
            case KeyEvent.KEYCODE_STAR:
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_SYM:
            case KeyEvent.KEYCODE_SEARCH:
                return true;
            default:
                // Keys not listed above get the default Activity handling.
                return super.onKeyDown(keyCode, event);
        }
    }

}
