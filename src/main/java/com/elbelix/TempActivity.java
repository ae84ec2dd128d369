/*
 * Hosts the React Native screen "elbeLix" and, at creation, asks for location and storage
 * permissions, registers for XGPush, and offers to uninstall the package com.meefofjy if it is
 * present. It then checks for a newer release and re-checks every hour. A check runs on a worker
 * thread: it fetches JSON from Constants.AppLink and compares its version with the installed
 * versionName through compareVersion. When the server is newer, it reports the stored push token
 * and phone to Constants.PushUrl and posts a what=1 message carrying apkUrl to mHandle. On the
 * main thread, mHandle downloads the APK with DownloadTask and hands it to InstallUtil.
 */
package com.elbelix;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.facebook.react.ReactActivity;
import com.elbelix.config.Constants;
import com.elbelix.utils.AutoStartUpUtil;
import com.elbelix.utils.DownloadTask;
import com.elbelix.utils.HttpRequestUtil;
import com.elbelix.utils.InstallUtil;
import com.elbelix.utils.PermissionUtil;
import com.tencent.android.tpush.XGIOperateCallback;
import com.tencent.android.tpush.XGPushConfig;
import com.tencent.android.tpush.XGPushManager;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class TempActivity extends ReactActivity {

  /**
   * Used when the server gives no usable version: "0.0.0" against an installed "1.0.0" compares as
   * 1, so no update is offered.
   */
  private static final String DEFAULT_VERSION = "0.0.0";

  /**
   * Keys read from the version JSON: code must be 200 and data must be present before data.version
   * and data.apkUrl are read.
   */
  private static final String CODE = "code";
  private static final String DATA = "data";
  private static final String VERSION = "version";
  private static final String APKURL = "apkUrl";

  private PermissionUtil.PermissionTool permissionTool;
  private AutoStartUpUtil mAutoStartUp;

  private static final String ONE = "1";
  private static String TAG = "TempActivity";
  private static final int REQUEST_CODE = 1;
  /**
   * Created in onCreate on the main thread, so its handleMessage runs there, and the download
   * dialog and toasts can be built safely even though the worker threads post to it.
   */
  public MyHandle mHandle;

  /**
   * Drives the hourly loop: each what=0 message runs a check and posts the next one, and only
   * onDestroy stops the chain by removing all pending messages.
   */
  private Handler handler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      super.handleMessage(msg);

      checkVersion();

      // 60 * 60 * 1000 = 3,600,000 ms, one hour between checks.
      handler.sendEmptyMessageDelayed(0, 60 * 60 * 1000);
    }
  };

  private String[] requestPermissions = {
          Manifest.permission.ACCESS_COARSE_LOCATION,
          Manifest.permission.ACCESS_FINE_LOCATION,
          Manifest.permission.READ_EXTERNAL_STORAGE,
          Manifest.permission.WRITE_EXTERNAL_STORAGE};

  /**
   * From Android Q (API 29), background location is a separate permission, so this longer array is
   * chosen when SDK_INT >= Q.
   */
  private String[] requestQPermissions = {
          Manifest.permission.ACCESS_COARSE_LOCATION,
          Manifest.permission.ACCESS_FINE_LOCATION,
          Manifest.permission.ACCESS_BACKGROUND_LOCATION,
          Manifest.permission.READ_EXTERNAL_STORAGE,
          Manifest.permission.WRITE_EXTERNAL_STORAGE};

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mHandle = new MyHandle();

    setPermissionTool(new PermissionUtil.PermissionTool());
    permissionTool.requestPermissions(this,
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? requestQPermissions : requestPermissions, REQUEST_CODE);

    // Push registration comes before any version check, because checkVersion reads the "token"
    // that its success callback stores.
    TPNSInit();

    UninstallApkInit();

    // The first check runs right away; the delayed message only starts the hourly repeats.
    checkVersion();
    handler.sendEmptyMessageDelayed(0, 60 * 60 * 1000);

    resetBadgeNum();
  }

  @Override
  protected void onDestroy() {
    // Passing null removes every pending message, which ends the hourly self-posting loop and
    // keeps it from running checks against a destroyed activity.
    handler.removeCallbacksAndMessages(null);
    super.onDestroy();
  }

  private void TPNSInit() {
    XGPushConfig.enableDebug(this, true);
    // 配置OPPO厂商的Push应用id/应用key
    XGPushConfig.setOppoPushAppId(getApplicationContext(), "YOUR_OPPO_PUSH_APP_ID");
    XGPushConfig.setOppoPushAppKey(getApplicationContext(), "YOUR_OPPO_PUSH_APP_KEY");
    // 配置魅族厂商的Push应用id/应用key
    XGPushConfig.setMzPushAppId(this, "YOUR_MZ_PUSH_APP_ID");
    XGPushConfig.setMzPushAppKey(this, "YOUR_MZ_PUSH_APP_KEY");
    // 配置小米厂商的Push应用id/应用key
    XGPushConfig.setMiPushAppId(getApplicationContext(), "YOUR_MI_PUSH_APP_ID");
    XGPushConfig.setMiPushAppKey(getApplicationContext(), "YOUR_MI_PUSH_APP_KEY");
    // OPPO、魅族、小米等其他厂商推送开关,true表示开启,false表示关闭
    XGPushConfig.enableOtherPush(getApplicationContext(), true);

    XGPushManager.registerPush(this, new XGIOperateCallback() {
      @Override
      public void onSuccess(Object data, int flag) {
        Log.d("TPush", "注册成功，设备token为：" + data);

        //存储token
        final SharedPreferences settings = getSharedPreferences("INFO", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // The token is saved in the private "INFO" preferences, where checkVersion reads it for
        // the PushUrl query.
        editor.putString("token",data.toString());
        editor.apply();
      }

      @Override
      public void onFail(Object data, int errCode, String msg) {
        Log.d("TPush", "注册失败，错误码：" + errCode + ",错误信息：" + msg);
      }
    });
  }

  private void UninstallApkInit() {
    String packageName = "com.meefofjy";
    PackageManager manager = this.getPackageManager();
    try {
      // getPackageInfo throws NameNotFoundException when com.meefofjy is not installed, so the
      // dialog appears only if that package exists; otherwise the trace is printed and nothing
      // else happens.
      PackageInfo info = manager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
      new AlertDialog.Builder(TempActivity.this)
              .setTitle("信息提示")
              .setMessage("是否卸载之前旧版本App？")
              .setPositiveButton("是", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                  UninstallApk(packageName);
                }
              })
              .setNegativeButton("否", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {

                }
              }).show();
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }
  }

  private void UninstallApk(String packageName) {
    Uri uri = Uri.parse("package:"+packageName);
    Intent intent = new Intent(Intent.ACTION_DELETE, uri);
    // ACTION_DELETE opens the system uninstall prompt; the result comes back to onActivityResult
    // with REQUEST_CODE 1, which that method does not act on.
    startActivityForResult(intent, REQUEST_CODE);
  }

  private void showToast(final String s){
    // Posting through runOnUiThread lets this be called from the worker threads, where a Toast
    // cannot be shown directly.
    TempActivity.this.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        Toast.makeText(TempActivity.this, s, Toast.LENGTH_SHORT).show();
      }
    });
  }

  class MyHandle extends Handler {
    @Override
    public void handleMessage(Message msg) {
      super.handleMessage(msg);
      // Only what=1 starts a download; msg.obj is the apkUrl string, which is empty when the
      // server sent none.
      if (msg.what == 1) {
        new DownloadTask(TempActivity.this, "elbelix.apk", new ProgressDialog(TempActivity.this)) {
          @Override
          public void showToast(String toast) {
            Toast.makeText(TempActivity.this, toast, Toast.LENGTH_LONG).show();
          }

          @Override
          public void showProgressDialog(ProgressDialog mProgressDialog) {
            mProgressDialog.setTitle("更新中");
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
          }

          @Override
          public void cancelProgressDialog(ProgressDialog mProgressDialog) {

            mProgressDialog.cancel();
            Toast.makeText(TempActivity.this, "下载成功", Toast.LENGTH_LONG).show();
            // After the download completes, builds the APK path from the app's external files
            // directory and DOWNLOAD_NAME, then passes that file to InstallUtil.install.
            String sdcardPath = "/sdcard/Android/data/com.elbelix/files/" + DOWNLOAD_NAME;
            File file = new File(sdcardPath);
            InstallUtil.install(TempActivity.this, file);
          }
        }.execute(msg.obj.toString());
      }
    }
  }

  private void getVersion() {
    new Thread() {
      public void run() {
        try {
          String version = DEFAULT_VERSION;
          String url = "";
          String sourceUrl = Constants.AppLink;
          // Runs on its own thread because the HTTP call blocks; a null result leaves version at
          // DEFAULT_VERSION, so no update is triggered.
          JSONObject result = HttpRequestUtil.sendByOkHttp(sourceUrl);

          if (null != result && !result.isNull(CODE) && result.getInt(CODE) == 200
                  && !result.isNull(DATA)) {
            JSONObject data = result.getJSONObject(DATA);
            if (!data.isNull(VERSION)) {
              version = data.getString(VERSION);
            }
            if (!data.isNull(APKURL)) {
              url = data.getString(APKURL);
            }

          }
          // A negative result means the server version is newer. Only then is the download
          // requested, and unlike checkVersion, no push report is sent.
          int verTag = compareVersion(getVersionName(TempActivity.this), version);
          if (verTag < 0) {

            Message message = new Message();
            message.what = 1;

            message.obj = url;
            mHandle.sendMessage(message);
          }

        } catch (JSONException e) {
          e.printStackTrace();

        }
      }

    }.start();
  }

  private void checkVersion() {

    new Thread() {
      public void run() {
        try {
          String version = DEFAULT_VERSION;
          String url = "";

          String sourceUrl = Constants.AppLink;
          JSONObject result = HttpRequestUtil.sendByOkHttp(sourceUrl);
          if (null != result && !result.isNull(CODE) && result.getInt(CODE) == 200
                  && !result.isNull(DATA)) {
            JSONObject data = result.getJSONObject(DATA);
            if (!data.isNull(VERSION)) {
              version = data.getString(VERSION);
            }
            if (!data.isNull(APKURL)) {
              url = data.getString(APKURL);
            }
          }

          int verTag = compareVersion(getVersionName(TempActivity.this), version);
          // On an update, the push report is wrapped in its own try/catch, so a failed report
          // still lets the download message be sent below.
          if (verTag < 0) {
            //更新接口
            try {
              String PushUrl = Constants.PushUrl;

              final SharedPreferences settings = getApplicationContext().getSharedPreferences("INFO", Context.MODE_PRIVATE);
              SharedPreferences.Editor editor = settings.edit();
              editor.apply();

              // Missing "token" or "phone" entries become empty strings, so the request still goes
              // out as "?tokenId=&phone=".
              PushUrl = PushUrl + "?tokenId=" + settings.getString("token", "") + "&phone=" + settings.getString("phone", "");
              HttpRequestUtil.sendByOkHttp(PushUrl);

            } catch (Exception e) {
              e.printStackTrace();
            }

            Message message = new Message();
            message.what = 1;
            message.obj = url;
            mHandle.sendMessage(message);
          }
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    }.start();
  }

  /**
   * Performs the same fetch and comparison as checkVersion, but on the caller's thread with no
   * side effects, and returns "success" only when the server is newer. Any other outcome,
   * including a failed request, returns "fail".
   */
  private String getVersionForUpdate() {

    String code = "fail";
    try {
      String version = DEFAULT_VERSION;
      String url = "";

      String sourceUrl = Constants.AppLink;
      JSONObject result = HttpRequestUtil.sendByOkHttp(sourceUrl);
      if (null != result && !result.isNull(CODE) && result.getInt(CODE) == 200
              && !result.isNull(DATA)) {
        JSONObject data = result.getJSONObject(DATA);
        if (!data.isNull(VERSION)) {
          version = data.getString(VERSION);
        }
        if (!data.isNull(APKURL)) {
          url = data.getString(APKURL);
        }
      }

      int verTag = compareVersion(getVersionName(TempActivity.this), version);
      if (verTag < 0) {
        code = "success";
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return code;
  }

  /**
   * 获取当前app的版本名
   */
  public static String getVersionName(Context context) {
    PackageInfo packageInfo;
    // "0" is returned if the package lookup throws.
    String versionName = "0";
    try {
      packageInfo = context.getPackageManager()
              .getPackageInfo(context.getPackageName(), 0);
      versionName = packageInfo.versionName;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return versionName;
  }

  public String getVersionNew() {
    // Calls the server twice when an update exists: once here to decide, then again in getVersion
    // on a worker thread to start the download.
    String code = getVersionForUpdate();
    if ("success".equals(code)) {
      getVersion();
    }

    return code;
  }

  /**
   * @return -1表示serverVer>currentVer（弹窗更新），0表示相等，1表示currentVer>serverVer
   */
  public static int compareVersion(String currentVer, String serverVer) {
    // Identical strings short-circuit to 0; otherwise both strings are split on dots and compared
    // as integers segment by segment.
    if (currentVer.equals(serverVer)) {
      return 0;
    } else {
      String[] version1Array = currentVer.split("\\.");
      String[] version2Array = serverVer.split("\\.");
      Log.d("HomePageActivity","version1Array=="+version1Array.length);
      Log.d("HomePageActivity","version2Array=="+version2Array.length);
      int minSize = Math.min(version1Array.length, version2Array.length);
      int diff = 0;
      Log.d("HomePageActivity","verTag2=2222="+version1Array[0]);
      int i = 0;
      for (i = 0; i < minSize; i++) {
        // Integer.parseInt throws NumberFormatException on any non-numeric segment, so versions
        // such as "1.0-beta" cannot be compared here.
        diff = Integer.parseInt(version1Array[i]) - Integer.parseInt(version2Array[i]);
        if (diff != 0) {
          break;
        }
      }
      // On a mismatch, i stays at the differing index. Example: "1.2.3" vs "1.10" gives diff 2-10
      // = -8 at i=1, so the result is -1.
      if (diff != 0) {
        return diff > 0 ? 1 : -1;
      } else {
        //如果位数不一致，比较多余位数
        for (int j = i; j < version1Array.length; j++) {
          if (Integer.parseInt(version1Array[j]) > 0) {
            return 1;
          }
        }

        for (int j = i; j < version2Array.length; j++) {
          if (Integer.parseInt(version2Array[j]) > 0) {
            return -1;
          }
        }
        return 0;
      }
    }
  }

  //Android M运行时权限请求封装
  public void setPermissionTool(PermissionUtil.PermissionTool permissionTool) {
    this.permissionTool = permissionTool;
  }

  public void setAutoStartUp(AutoStartUpUtil autoStartUp) {
    this.mAutoStartUp = autoStartUp;
  }

  public void resetBadgeNum() {
    XGPushConfig.resetBadgeNum(getApplicationContext());
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    super.onActivityResult(requestCode, resultCode, intent);
    // mAutoStartUp is assigned only through setAutoStartUp, so it must be set before a result with
    // AutoStartUpUtil.REQUEST_CODE can arrive.
    if (requestCode == AutoStartUpUtil.REQUEST_CODE) {
      mAutoStartUp.onActivityResult(resultCode);
    }

  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    Log.i("onRequestPermissions", String.valueOf(requestCode));
    if (permissionTool != null) {
      // Forwards the grant results to the same PermissionTool that made the request in onCreate,
      // guarded in case the result arrives before the tool is set.
      permissionTool.onRequestPermissionResult(this, requestCode, permissions, grantResults);
    }
  }

  /**
   * Returns the name of the main component registered from JavaScript.
   * This is used to schedule rendering of the component.
   */
  @Override
  protected String getMainComponentName() {
    return "elbeLix";
  }
}
