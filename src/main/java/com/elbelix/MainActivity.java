/*
 * Gates entry to the app behind a privacy consent flag stored in this activity's preferences. If
 * the flag is already true, onCreate forwards straight to TempActivity and finishes. Otherwise it
 * builds two CommonDialogs and shows the first. Agreeing saves the flag and forwards. Refusing
 * swaps to a second dialog, which either opens the policy in WebViewActivity and brings the first
 * dialog back, or finishes the activity. The key written on agreement must match the key read at
 * startup, because that read alone chooses the path.
 */
package com.elbelix;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.text.style.ClickableSpan;
import android.view.View;

import com.elbelix.config.Constants;
import com.elbelix.utils.AutoStartUpUtil;
import com.elbelix.utils.PermissionUtil;

public class MainActivity extends Activity {
    private static String TAG = "MainActivity";

    private AutoStartUpUtil mAutoStartUp;
    private CommonDialog privacyDialog;
    private CommonDialog secondDialog;
    private SharedPreferences.Editor editor;


    private String userRegisterPolicyUrl = Constants.privacyPolicyUrl; //用户注册条款的URL

    private String privacyPolicyUrl = Constants.privacyPolicyUrl; //隐私协议的URL
    private PermissionUtil.PermissionTool permissionTool;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so that it is in effect when the window is
        // created.
        setTheme(R.style.AppTheme);
        // Passing null in place of the saved bundle restores no state on recreation, so the
        // preference check decides the flow again every time.
        super.onCreate(null);
        checkIfAgreePrivacy();
    }


    private void checkIfAgreePrivacy() {
        //获取是否同意隐私
        SharedPreferences sharedPreferences = this.getPreferences(Activity.MODE_PRIVATE);
        boolean ifAgreePrivacy = sharedPreferences.getBoolean("ifAgreePrivacy", false);
        if (!ifAgreePrivacy) {
            //初始化隐私协议dialog
            initPrivacyDialog();
            //初始化二次确认dialog
            initSecondDialog();
            // Only the first dialog is shown here. The second is built in advance so that the
            // refuse callback can show it.
            privacyDialog.show();
        } else {
            Intent intent = new Intent(MainActivity.this, TempActivity.class);
            startActivity(intent);
            finish();
        }
    }

    private void initPrivacyDialog() {
        privacyDialog = new CommonDialog(this);
        //同意按钮点击监听
        privacyDialog.setYesOnclickListener("同意", new CommonDialog.yesButtonOnclickListener() {
            @Override
            public void onYesClick() {

                //保存已同意隐私
                SharedPreferences sharedPreferences = getPreferences(Activity.MODE_PRIVATE);
                editor = sharedPreferences.edit();
                editor.putBoolean("ifAgreePrivacy", true);
                // commit writes synchronously, so the flag is stored before finish and the next
                // launch takes the forwarding branch.
                editor.commit();

                privacyDialog.dismiss();
                Intent intent = new Intent(MainActivity.this, TempActivity.class);
                startActivity(intent);
                finish();
            }
        });
        privacyDialog.setNoOnclickListener("不同意", new CommonDialog.noButtonOnclickListener() {
            @Override
            public void onNoClick() {
                privacyDialog.dismiss();
                // Refusing does not exit. It only swaps to the second dialog, which holds the exit
                // choice.
                secondDialog.show();

            }
        });

        privacyDialog.setMessageOnclickListener(new CommonDialog.messageOnclickListener() {
            @Override
            public void messageClick(String url) {
                // A null or empty URL is ignored, so no WebViewActivity is started.
                if (url != null && !url.isEmpty()) {
                    //跳转到webview进行显示
                    Intent intent = new Intent(MainActivity.this, WebViewActivity.class);
                    intent.putExtra("url", url);
                    startActivity(intent);
                }

            }
        });
        privacyDialog.setTitle("温馨提示");

        SpannableStringBuilder span = new SpannableStringBuilder();
        span.append("亲爱的用户，感谢您使用非羁码应用！\n为了更好地保护您的权益，同时遵守相关监管要求，在您使用服务前，请仔细阅读《非羁码平台隐私政策》，\n以便您能更好地行驶个人权利和保护个人信息，特向您说明如下：\n1、为向您提供基本服务，我们会遵循正当、合法、必要的原则收集和使用必要的信息；\n2、为实现消息推送，我们需要获取本机识别码权限；为了实现定位打卡功能，我们需要获取地理位置权限；为了实现图片上传功能，我们需要获取本地存储读写权限、相册权限；为了实现在案件空间发送语音的功能，我们需要获取录音权限；所有获取权限描述和用途在隐私协议中有详细说明；\n3、未经您的授权同意，我们不会将您的信息提供给第三方；\n如您同意此协议，请点击“同意”并开始使用我们的服务，如您无法认同此协议，很遗憾，我们将无法为您提供服务。");

        // This marks a fixed character range of the text above as tappable, which works only
        // because CommonDialog gives its message view a LinkMovementMethod. The indices point into
        // that exact string, so they must move if the text changes. SPAN_INCLUSIVE_INCLUSIVE also
        // grows the span over text inserted at either end.
        span.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                //点击事件,打开一个网页,显示隐私政策
                startWebView(privacyPolicyUrl);

            }

            //设置链接颜色
            @Override
            public void updateDrawState(TextPaint ds) {
                // The super call keeps the default link styling, and then only the colour is
                // replaced.
                super.updateDrawState(ds);
                ds.setColor(Color.parseColor("#26B3A3"));
            }
        }, 54, 65, Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        new CharacterStyle() {
            @Override
            public void updateDrawState(TextPaint textPaint) {
            }

        };

        privacyDialog.setMessage(span);
    }

    private void initSecondDialog() {
        secondDialog = new CommonDialog(this);
        //查看协议按钮点击监听
        secondDialog.setYesOnclickListener("查看协议", new CommonDialog.yesButtonOnclickListener() {
            @Override
            public void onYesClick() {
                // The policy page opens on top, and the first dialog is shown again underneath it
                // so the choice is waiting on return.
                startWebView(privacyPolicyUrl);

                secondDialog.dismiss();
                privacyDialog.show();
            }
        });
        secondDialog.setNoOnclickListener("退出应用", new CommonDialog.noButtonOnclickListener() {
            @Override
            public void onNoClick() {
                secondDialog.dismiss();
                // Exiting leaves the consent flag unset, so the next launch shows the first dialog
                // again.
                finish();
            }
        });


        secondDialog.setTitle("您需要同意本隐私政策才能继续使用APP");

        SpannableStringBuilder span = new SpannableStringBuilder();
        span.append("如你不同意本隐私协议，很遗憾我们将无法为你提供服务。");


        secondDialog.setMessage(span);
    }

    /**
     * Passes the address under the "url" extra, the same key that the message-click listener uses.
     */
    private void startWebView(String url) {
        Intent intent = new Intent(MainActivity.this, WebViewActivity.class);
        intent.putExtra("url", url);
        startActivity(intent);
    }
}
