/*
 * Gates the start of UnityPlayerActivity behind a consent screen that appears until the user
 * accepts. onCreate reads a boolean from the "PrivacyConsent" shared preferences. If it is already
 * true, it forwards straight to UnityPlayerActivity and finishes. Otherwise it builds a
 * full-screen dialog in code with scrollable terms text, tappable agreement titles that open web
 * pages, and two buttons. Accepting stores true under the same key and forwards, while declining
 * sends the task to the background without storing anything, so the dialog appears again on the
 * next launch.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class PrivacyConsentActivity extends Activity {

    /**
     * Preference file and key shared by hasConsented and setConsented; renaming either would make
     * earlier consent unreadable and show the dialog again.
     */
    private static final String PREF_NAME = "PrivacyConsent";
    private static final String KEY_CONSENTED = "hasConsented";

    private Button confirmButton;
    private Button cancelButton;

    private static final String PRIVACY_URL = "https://legal.example/privacy.html";
    private static final String EULA_URL = "https://legal.example/eula.html";

    /**
     * 添加缓存破坏参数，强制每次都重新加载页面而不是使用缓存
     */
    private String addCacheBuster(String url) {
        // Appends a t=<current millis> query parameter, using & when the URL already has a query
        // and ? otherwise, e.g. a page ending in eula.html becomes eula.html?t=<millis>; null or
        // empty input is returned unchanged.
        if (url == null || url.isEmpty()) {
            return url;
        }
        // 检查URL是否已经包含查询参数
        String separator = url.contains("?") ? "&" : "?";
        // 添加时间戳作为缓存破坏参数
        return url + separator + "t=" + System.currentTimeMillis();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Returning users skip the UI entirely; the return keeps window flags and content from
        // being set on an activity that is already finishing.
        if (hasConsented()) {
            startUnityActivity();
            finish();
            return;
        }

        // 无标题栏并全屏显示
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // requestWindowFeature must run before setContentView, which createPrivacyDialog calls
        // last, so this order has to be kept; FLAG_FULLSCREEN hides the status bar.
        getWindow().setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        );

        createPrivacyDialog();
    }

    private boolean hasConsented() {
        // Defaults to false when the key was never written, so a first launch shows the dialog.
        SharedPreferences prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        return prefs.getBoolean(KEY_CONSENTED, false);
    }

    private void setConsented(boolean consented) {
        SharedPreferences prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        // apply() updates the in-memory preferences at once and writes to disk asynchronously, so
        // a later hasConsented check in the same process already sees the new value.
        prefs.edit().putBoolean(KEY_CONSENTED, consented).apply();
    }

    /**
     * Builds the whole view tree in code: a grey full-screen FrameLayout holds a centred white
     * LinearLayout with a title, a scroll area and a vertical button column, then installs it with
     * setContentView.
     */
    private void createPrivacyDialog() {
        // 主布局 - 占满整个屏幕
        FrameLayout mainLayout = new FrameLayout(this);
        mainLayout.setLayoutParams(new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ));
        mainLayout.setBackgroundColor(Color.parseColor("#F5F5F5"));

        // 弹窗容器（圆角效果）
        LinearLayout dialogContainer = new LinearLayout(this);
        dialogContainer.setOrientation(LinearLayout.VERTICAL);
        dialogContainer.setPadding(dp(30), dp(30), dp(30), dp(30));
        dialogContainer.setBackgroundColor(Color.WHITE);
        
        // 设置圆角背景
        android.graphics.drawable.GradientDrawable dialogBg = new android.graphics.drawable.GradientDrawable();
        dialogBg.setColor(Color.WHITE);
        dialogBg.setCornerRadius(dp(16));
        // The GradientDrawable replaces the plain white background set above, adding corners
        // rounded by dp(16).
        dialogContainer.setBackground(dialogBg);

        // 弹窗布局参数（居中，四周留边距）
        FrameLayout.LayoutParams dialogParams = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        );
        // MATCH_PARENT width minus these margins leaves a 20dp gap on each side; WRAP_CONTENT
        // height with CENTER gravity keeps the dialog vertically centred.
        dialogParams.setMargins(dp(20), dp(20), dp(20), dp(20));
        dialogParams.gravity = android.view.Gravity.CENTER;
        dialogContainer.setLayoutParams(dialogParams);

        // 标题
        TextView titleText = new TextView(this);
        titleText.setText("用户协议与隐私协议");
        titleText.setTextSize(20);
        titleText.setTextColor(Color.BLACK);
        titleText.setTypeface(null, android.graphics.Typeface.BOLD);
        titleText.setPadding(0, 0, 0, dp(20));
        titleText.setGravity(android.view.Gravity.CENTER);
        dialogContainer.addView(titleText);

        // 内容文本
        TextView contentText = new TextView(this);
        String contentStr = "请你务必审慎阅读、充分理解《用户协议》和《隐私协议》各条款，包括但不限于：\n\n" +
                      "【信息收集说明】\n" +
                      "为了向您提供明眸应用的视觉功能训练和治疗服务，我们需要收集和使用以下个人信息：\n\n" +
                      "1. 账户信息：内部派发的账号信息（如内部用户ID），用于登录验证和服务提供。\n\n" +
                      "2. 传感器信息：陀螺仪、加速度计、方向传感器数据（包括设备朝向、倾斜角度、旋转速度和加速度），用于实现治疗训练中的动作追踪和交互功能。\n\n" +
                      "3. 设备与服务信息：\n" +
                      "   • 设备标识信息：IMEI、IMSI、Android ID、OAID、设备MAC地址、SUPI、SUCI等\n" +
                      "   • 设备硬件信息：设备型号、操作系统版本\n" +
                      "   • 软件安装列表：设备上已安装的应用程序列表\n" +
                      "   • 网络信息：IP地址、WiFi信息（BSSID、SSID）等\n" +
                      "   • 服务日志信息：应用使用情况、操作记录、错误日志、性能日志等\n\n" +
                      "4. 第三方SDK信息：\n" +
                      "   • Unity3d引擎：可能收集设备标识信息、传感器信息、软件安装列表、日志信息等，用于提供应用程序基础框架、渲染引擎、性能优化、故障诊断、安全保障。\n" +
                      "   • 其他第三方SDK：可能根据功能需要收集相关信息（详见隐私协议）。\n\n" +
                      "【信息使用目的】\n" +
                      "我们收集上述信息将用于：\n" +
                      "• 提供和优化应用服务，实现视觉功能训练和治疗功能\n" +
                      "• 保障服务安全和正常运行，进行故障排查和安全风控\n" +
                      "• 进行数据分析和产品改进，优化用户体验\n\n" +
                      "【重要提示】\n" +
                      "• 我们承诺，只有在您明确同意本隐私政策后，才会开始收集您的个人信息。在您未同意隐私政策前，我们不会收集这些信息。\n" +
                      "• 位置、联系人、通话记录、日历、短信、本机电话号码、图片、音视频等信息仅在应用明确申请相应权限且您授权后才会收集。\n" +
                      "• 您可以通过阅读《用户协议》和《隐私协议》了解详细信息，包括信息收集的完整清单、使用方式、存储期限、您的权利等。\n\n" +
                      "如果您同意上述内容，请点击\"同意并接受\"按钮开始使用我们的服务。";
        
        // 创建SpannableString来添加链接样式
        android.text.SpannableString spannableString = new android.text.SpannableString(contentStr);
        
        // 为《用户协议》添加颜色和点击事件
        String userAgreementText = "《用户协议》";
        // Each occurrence of the bracketed title gets a clickable span and a colour span; the next
        // search starts at the previous end, so matches never overlap and the loop stops when
        // indexOf returns -1. The text holds this title twice, so both become links.
        int userAgreementStart = contentStr.indexOf(userAgreementText);
        while (userAgreementStart >= 0) {
            int userAgreementEnd = userAgreementStart + userAgreementText.length();
            spannableString.setSpan(new android.text.style.ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    // 添加时间戳参数强制不缓存
                    String urlWithTimestamp = addCacheBuster(EULA_URL);
                    // The cache-busting timestamp is computed at tap time, so each tap requests a
                    // fresh URL; ACTION_VIEW hands it to whichever app handles web links.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlWithTimestamp));
                    startActivity(intent);
                }
            }, userAgreementStart, userAgreementEnd, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new android.text.style.ForegroundColorSpan(Color.parseColor("#1a5276")), userAgreementStart, userAgreementEnd, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            userAgreementStart = contentStr.indexOf(userAgreementText, userAgreementEnd);
        }
        
        // 为《隐私协议》添加颜色和点击事件
        String privacyText = "《隐私协议》";
        // Same tagging as for the user agreement; the mention without the 《》 marks in the SDK
        // paragraph does not match and stays plain text.
        int privacyStart = contentStr.indexOf(privacyText);
        while (privacyStart >= 0) {
            int privacyEnd = privacyStart + privacyText.length();
            spannableString.setSpan(new android.text.style.ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    // 添加时间戳参数强制不缓存
                    String urlWithTimestamp = addCacheBuster(PRIVACY_URL);
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlWithTimestamp));
                    startActivity(intent);
                }
            }, privacyStart, privacyEnd, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new android.text.style.ForegroundColorSpan(Color.parseColor("#1a5276")), privacyStart, privacyEnd, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            privacyStart = contentStr.indexOf(privacyText, privacyEnd);
        }
        
        contentText.setText(spannableString);
        contentText.setTextSize(14);
        contentText.setTextColor(Color.parseColor("#333333"));
        // Adds dp(3) pixels between lines; the LinkMovementMethod set next is what routes taps to
        // the ClickableSpan handlers, without it the links would not respond.
        contentText.setLineSpacing(dp(3), 1.0f);
        // 可点击，用于打开链接
        contentText.setMovementMethod(android.text.method.LinkMovementMethod.getInstance());
        // 添加左右padding，防止文字顶格
        contentText.setPadding(dp(5), 0, dp(5), dp(20));
        
        // 将文本包装在ScrollView中，限制可视区域高度，超出时可滚动
        ScrollView scrollView = new ScrollView(this);
        
        // 滚动区域高度取屏幕高度的 55%
        int maxHeight = (int) (getResources().getDisplayMetrics().heightPixels * 0.55);
        
        // Height is forced to 55% of the screen rather than wrapping, e.g. a 2000-pixel-tall
        // screen gives 1100, leaving room for the title and buttons while long text scrolls
        // inside.
        LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        );
        // 显式设置滚动区域高度
        scrollParams.height = maxHeight;
        scrollView.setLayoutParams(scrollParams);
        // 确保滚动功能启用
        scrollView.setVerticalScrollBarEnabled(true);
        scrollView.setScrollBarStyle(View.SCROLLBARS_INSIDE_INSET);
        scrollView.setPadding(0, 0, 0, dp(10));
        // 确保ScrollView可以滚动
        scrollView.setFillViewport(true);
        // A ScrollView takes one direct child; the fill-viewport setting above stretches it to the
        // fixed height when the text is shorter.
        scrollView.addView(contentText);
        dialogContainer.addView(scrollView);

        // 按钮容器布局（垂直排列）
        LinearLayout buttonContainer = new LinearLayout(this);
        buttonContainer.setOrientation(LinearLayout.VERTICAL);
        buttonContainer.setPadding(0, 0, 0, 0);

        // 同意并接受按钮（深蓝色，无边框无背景）
        confirmButton = new Button(this);
        confirmButton.setText("同意并接受");
        confirmButton.setTextSize(16);
        confirmButton.setTextColor(Color.parseColor("#1a5276")); // 深蓝色
        confirmButton.setBackground(null); // 完全取消背景，无边框
        confirmButton.setPadding(0, dp(15), 0, dp(15));
        confirmButton.setEnabled(true);
        confirmButton.setAllCaps(false); // 确保文字不转换为大写
        // Consent is saved before forwarding so the next launch skips the dialog; finish removes
        // this screen from the back stack.
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 用户同意隐私政策
                setConsented(true);
                
                // 跳转到Unity Activity
                startUnityActivity();
                finish();
            }
        });
        LinearLayout.LayoutParams confirmParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        );
        confirmButton.setLayoutParams(confirmParams);
        buttonContainer.addView(confirmButton);

        // 取消按钮（灰色，无边框无背景）
        cancelButton = new Button(this);
        cancelButton.setText("暂不同意");
        cancelButton.setTextSize(16);
        cancelButton.setTextColor(Color.parseColor("#666666"));
        cancelButton.setBackground(null); // 取消边框和背景
        cancelButton.setPadding(0, dp(10), 0, dp(10));
        cancelButton.setAllCaps(false);
        // Declining stores nothing: moveTaskToBack(true) hides the app even when this is not the
        // root activity, and finish destroys this screen, so the next launch shows the dialog
        // again.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 不同意，最小化到后台
                moveTaskToBack(true);
                finish();
            }
        });
        LinearLayout.LayoutParams cancelParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        );
        cancelParams.setMargins(0, dp(10), 0, 0);
        cancelButton.setLayoutParams(cancelParams);
        buttonContainer.addView(cancelButton);

        dialogContainer.addView(buttonContainer);

        // 将弹窗添加到主布局
        mainLayout.addView(dialogContainer);
        setContentView(mainLayout);
    }

    /**
     * Converts density-independent pixels to pixels with rounding, e.g. density 2.75 turns dp(30)
     * into Math.round(82.5) = 83 and dp(16) into 44.
     */
    private int dp(int dp) {
        float density = getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }

    private void startUnityActivity() {
        Intent intent = new Intent(this, UnityPlayerActivity.class);
        // NEW_TASK with CLEAR_TASK starts UnityPlayerActivity as the root of a cleared task, so
        // Back from it cannot return to this consent screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }
}
