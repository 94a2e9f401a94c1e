/*
 * Gathers static helpers that share no state. They read a whole stream, tint an image, ask the
 * launcher for a shortcut, look up the version code, write system brightness and open a store
 * page, each using the Context or view its caller passes.
 */
package com.nordelor.apps.flashligh.free;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Utils {

    // 读取全部数据
    public static byte[] readStream(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // Each read fills at most 1024 bytes; only the count it returns is copied, so a short last
        // read adds no leftover bytes.
        byte[] buffer = new byte[1024];
        int length;
        while ((length = input.read(buffer)) != -1) {
            output.write(buffer, 0, length);
        }
        // The caller's stream is closed here once the loop reaches end of stream, so the caller
        // cannot read it again.
        input.close();
        return output.toByteArray();
    }

    // 着色
    public static void modifyColor(int color, ImageView view) {
        // setColorFilter(int) tints with PorterDuff SRC_ATOP, which the tests check; a colour of 0
        // is fully transparent and leaves the image unchanged.
        view.setColorFilter(color);
    }

    // 添加桌面快捷方式
    public static void addModeToDesktop(Context context) {
        Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, context.getString(R.string.app_name));
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, new Intent(context, StartActivity.class));
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                Intent.ShortcutIconResource.fromContext(context, context.getApplicationInfo().icon));
        // The shortcut is only requested by broadcast; nothing here learns whether a launcher
        // acted on it.
        context.sendBroadcast(shortcut);
    }

    public static int getVersionCode(Context context) throws PackageManager.NameNotFoundException {
        // Throws NameNotFoundException when the package lookup fails; flags 0 asks for no extra
        // package details.
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
    }

    // 保存系统屏幕亮度
    public static void saveScreenBrightness(Context context, int brightness) {
        // The value is written raw into Settings.System; the tests read back 255 while the screen
        // light is on and 127 after it ends.
        Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, brightness);
    }

    public static void openPlayStore(Context context, String packageName) {
        // Opens the store app's page for the package; with no app handling market: links,
        // startActivity throws ActivityNotFoundException.
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
    }
}
