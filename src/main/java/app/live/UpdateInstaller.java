/*
 * Runs after an update download. It dismisses the dialog and either shows the error as a toast or
 * opens the APK for install. The content URI is built from the FileProvider with authority package
 * name plus .updates. It uses the configured root with the longest path that contains the file,
 * then starts a VIEW intent with the package-archive type and read permission.
 */
package app.live;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Set;

import util.BatteryStatusFormatter;
import provider.ProviderInfo;

public final class UpdateInstaller implements Runnable {
  public final AlertDialog dialog;
  public final String errorMessage;
  public final Activity activity;
  public final File apkFile;

  public UpdateInstaller(AlertDialog dialog, String error, Activity act, File apk) {
    this.dialog = dialog;
    this.errorMessage = error;
    activity = act;
    apkFile = apk;
  }

  @Override
  public final void run() {
    File apk = apkFile;
    dialog.dismiss();
    String errorMessage = this.errorMessage;
    Activity activity = this.activity;
    if (errorMessage != null) {
      Toast.makeText(activity,
          "Güncelleme indirilemedi: " + errorMessage,
          Toast.LENGTH_LONG)
          .show();
    } else {
      String parentDir;
      ProviderInfo info = FileProvider.getProviderInfo(activity,
          activity.getPackageName() + ".updates");
      try {
        // parentDir holds the APK file's own canonical path, with links and .. resolved, so prefix
        // checks against the roots line up.
        parentDir = apk.getCanonicalPath();
      } catch (IOException e) {
        throw new IllegalArgumentException(
            "Failed to resolve canonical path for " + apk);
      }
      Map.Entry longestPrefix = null;
      // Among roots for which ProviderInfo.contains holds, the longest path wins. With roots /a
      // and /a/b both matching, /a/b is used.
      for (Map.Entry entry : (Set<Map.Entry>) info.roots.entrySet()) {
        String rootPath = ((File) entry.getValue()).getPath();
        if (ProviderInfo.contains(parentDir, rootPath)) {
          if (longestPrefix == null || rootPath.length() > ((File) longestPrefix.getValue()).getPath().length()) {
            longestPrefix = entry;
          }
        }
      }
      // A file outside every configured root cannot be shared and ends with
      // IllegalArgumentException.
      if (longestPrefix == null) {
        throw new IllegalArgumentException(BatteryStatusFormatter.concat(
            "Failed to find configured root that contains ",
            parentDir));
      }
      String r = ((File) longestPrefix.getValue()).getPath();
      String subPath;
      if (r.endsWith("/")) {
        String rootPath = r;
        subPath = parentDir.substring(rootPath.length());
      } else {
        String rootPath = r;
        // The root and its separator are stripped. For root /a/b and path /a/b/c.apk, substring(5)
        // gives c.apk.
        subPath = parentDir.substring(rootPath.length() + 1);
      }
      String encodedRoot = Uri.encode((String) longestPrefix.getKey());
      String files = Uri.encode(subPath, "/");
      String path = encodedRoot + "/" + files;
      Uri parse = new Uri.Builder().scheme("content").authority(info.authority).encodedPath(path).build();
      // The read grant lets the activity that handles the intent open the content URI.
      Intent intent = new Intent("android.intent.action.VIEW").setDataAndType(parse, "application/vnd.android.package-archive").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      activity.startActivity(intent);
    }

  }

}
