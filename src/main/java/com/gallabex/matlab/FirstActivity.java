/*
 * Gates the app's first launch on privacy consent: onCreate asks PrivacyConsentStore and either
 * forwards to MainActivity or shows a consent dialog that cannot be cancelled. In that dialog,
 * accepting records consent before forwarding, and declining finishes the activity. The two
 * document links open a second dialog with a locked-down WebView that renders an HTML file read
 * from the app's assets. Every navigation in that WebView passes through handleDocumentNavigation,
 * which keeps only local asset URLs inside the view. Each dialog field holds at most one live
 * dialog; dismiss listeners clear a field only if it still points at that dialog, and onDestroy
 * dismisses whatever remains.
 */
package com.gallabex.matlab;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.gallabex.matlab.databinding.FragmentYinsiBinding;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * 引导页：负责首次启动的隐私协议流程。
 */
public class FirstActivity extends AppCompatActivity {
    /** 隐私协议弹窗 */
    private AlertDialog consentDialog;
    /** 用户协议或隐私政策文档弹窗 */
    private Dialog documentDialog;

    /**
     * Host of a made-up HTTPS origin used as the base URL for asset documents; isLocalAsset
     * compares against it to tell in-view navigation from external links.
     */
    private static final String LOCAL_ASSET_HOST = "documents.matlab.local";
    private static final String LOCAL_ASSET_ORIGIN = "https://" + LOCAL_ASSET_HOST;
    /**
     * Required path prefix, so a URL on the same host but outside /assets/ is treated as external
     * by isLocalAsset.
     */
    private static final String ASSET_PATH = "/assets/";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_first);

        // 未同意隐私协议时先询问用户，拒绝则退出应用
        routeFromConsentState();
    }

    /**
     * 依据本地同意版本决定进入引导页还是直接进入主页。
     */
    private void routeFromConsentState() {
        // When consent is already current, MainActivity is started and this activity finishes at
        // once, so the consent dialog is never built.
        if (PrivacyConsentStore.hasCurrentConsent(this)) {
            openMainActivity();
        } else {
            showConsentDialog();
        }
    }

    /**
     * 弹出隐私协议对话框
     */
    private void showConsentDialog() {
        // Inflated with no parent because AlertDialog.setView supplies the container.
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_privacy_show, null, false);
        final TextView okButton = dialogView.findViewById(R.id.but_ok);
        final TextView returnButton = dialogView.findViewById(R.id.but_return);
        final TextView userAgreementButton = dialogView.findViewById(R.id.YinSi);
        final TextView privacyPolicyButton = dialogView.findViewById(R.id.YongHu);
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(dialogView)
                .setCancelable(false)
                .create();
        consentDialog = dialog;
        dialog.setCanceledOnTouchOutside(false);
        // Sizing is done on show, once the dialog window is laid out: 92% by 90% of the screen,
        // capped by resizeDialog at 560dp by 720dp.
        dialog.setOnShowListener(d -> resizeDialog(dialog, 0.92F, 0.90F));
        dialog.setOnDismissListener(d -> {
            // The identity check stops an older dialog's dismissal from clearing the reference to
            // a newer one.
            if (consentDialog == dialog) {
                consentDialog = null;
            }
        });

        // 用户协议点击事件，用户协议弹窗
        userAgreementButton.setOnClickListener(v -> showLocalDocument("用户协议", "xieyi"));
        // 隐私政策点击事件，隐私政策弹窗
        privacyPolicyButton.setOnClickListener(v -> showLocalDocument("隐私政策", "yinsi"));
        // 点击不同意后退出应用
        returnButton.setOnClickListener(v -> finish());
        // 点击同意
        okButton.setOnClickListener(v -> {
            // Disabled first so a double tap cannot run grantCurrentConsent twice; it is
            // re-enabled only on failure so the user can retry.
            okButton.setEnabled(false);
            if (PrivacyConsentStore.grantCurrentConsent(this)) {
                dialog.dismiss();
                openMainActivity();
            } else {
                okButton.setEnabled(true);
                Toast.makeText(this, "无法保存同意状态，请重试。", Toast.LENGTH_LONG).show();
            }
        });

        dialog.show();
    }

    private void openMainActivity() {
        // finish removes this activity from the back stack, so Back from MainActivity does not
        // return to the consent screen.
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    /**
     * 在内置浏览器中显示本地协议文档。
     *
     * @param title 弹窗标题
     * @param docName 本地资源文件名，不包含 HTML 扩展名
     */
    private void showLocalDocument(String title, String docName) {
        // Only these two names are accepted, so docName can never build any other asset path in
        // loadLocalDocument; any other value opens nothing.
        if (!"xieyi".equals(docName) && !"yinsi".equals(docName)) {
            return;
        }
        // Opening a document closes any open one, whose dismiss listener then destroys its
        // WebView.
        if (documentDialog != null) {
            documentDialog.dismiss();
        }

        FragmentYinsiBinding dialogBinding = FragmentYinsiBinding.inflate(getLayoutInflater());
        final LinearLayout root = dialogBinding.getRoot();
        final TextView titleView = dialogBinding.thirdTitle;
        final View closeButton = dialogBinding.thirdCloseButton;
        final WebView webView = dialogBinding.thirdWebview;
        final ProgressBar progress = dialogBinding.thirdProgress;
        final View errorContainer = dialogBinding.thirdErrorContainer;
        final TextView errorMessage = dialogBinding.thirdErrorMessage;
        final Button retryButton = dialogBinding.thirdRetryButton;
        titleView.setText(title);
        // Settings and client are installed before any load; the first load waits for the show
        // listener.
        configureDocumentWebView(webView, progress, errorContainer, errorMessage);
        retryButton.setOnClickListener(v -> loadLocalDocument(webView, docName, progress, errorContainer, errorMessage));

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(root);
        dialog.setCancelable(true);
        // Back still closes the document (setCancelable(true)), but taps outside the window do
        // not.
        dialog.setCanceledOnTouchOutside(false);
        documentDialog = dialog;

        closeButton.setOnClickListener(v -> dialog.dismiss());
        dialog.setOnShowListener(d -> {
            resizeDialog(dialog, 0.96F, 0.92F);
            // After show, the root carries the dialog frame's layout params; forcing MATCH_PARENT
            // makes the content fill the resized window.
            ViewGroup.LayoutParams params = root.getLayoutParams();
            if (params != null) {
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                params.height = ViewGroup.LayoutParams.MATCH_PARENT;
                root.setLayoutParams(params);
            }
            loadLocalDocument(webView, docName, progress, errorContainer, errorMessage);
        });
        dialog.setOnDismissListener(d -> {
            // Runs on every dismissal (close button, Back, a replacing document or onDestroy), so
            // the WebView is always released with its dialog.
            retryButton.setOnClickListener(null);
            closeButton.setOnClickListener(null);
            destroyWebView(webView);
            if (documentDialog == dialog) {
                documentDialog = null;
            }
        });

        dialog.show();
    }

    /**
     * 收紧协议浏览器能力：禁用 JS、本地文件与多窗口，并把网络跳转交给系统浏览器。
     */
    private void configureDocumentWebView(WebView webView,
                                          ProgressBar progress,
                                          View errorContainer,
                                          TextView errorMessage) {
        webView.setBackgroundColor(ContextCompat.getColor(this, R.color.app_surface));
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setDomStorageEnabled(false);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setSupportMultipleWindows(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // With network loads blocked, only the HTML passed to loadDataWithBaseURL renders; web
        // links are handed out by handleDocumentNavigation.
        settings.setBlockNetworkLoads(true);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setLoadWithOverviewMode(false);
        settings.setUseWideViewPort(false);
        // Example: fontScale 1.3 gives 130% text zoom; 0.85 gives 85, raised to 100; 2.5 gives
        // 250, lowered to 200.
        int fontScale = Math.round(getResources().getConfiguration().fontScale * 100F);
        settings.setTextZoom(Math.max(100, Math.min(200, fontScale)));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            settings.setSafeBrowsingEnabled(true);
        }

        webView.setWebViewClient(new WebViewClient() {
            // Set by main-frame errors, because onPageFinished still fires after a failure and
            // would otherwise hide the error panel and reveal the blank view.
            private boolean mainFrameFailed;

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning true cancels loading in the view; handleDocumentNavigation returns
                // false only for local asset URLs.
                return handleDocumentNavigation(request.getUrl());
            }

            @Override
            @SuppressWarnings("deprecation")
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleDocumentNavigation(Uri.parse(url));
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Reset for each page, so a successful retry after a failure shows the page again.
                mainFrameFailed = false;
                progress.setVisibility(View.VISIBLE);
                errorContainer.setVisibility(View.GONE);
                view.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (!mainFrameFailed) {
                    progress.setVisibility(View.GONE);
                    errorContainer.setVisibility(View.GONE);
                    view.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onReceivedError(WebView view,
                                        WebResourceRequest request,
                                        WebResourceError error) {
                // Failures of subresources such as images are ignored; only a failure of the
                // document itself switches to the error panel.
                if (request.isForMainFrame()) {
                    mainFrameFailed = true;
                    showDocumentError(webView, progress, errorContainer, errorMessage,
                            "文档暂时无法打开，请重试。");
                }
            }

            @Override
            public void onReceivedHttpError(WebView view,
                                            WebResourceRequest request,
                                            WebResourceResponse errorResponse) {
                if (request.isForMainFrame()) {
                    mainFrameFailed = true;
                    showDocumentError(webView, progress, errorContainer, errorMessage,
                            "文档加载失败（" + errorResponse.getStatusCode() + "），请重试。");
                }
            }
        });
    }

    /**
     * 读取应用内置的协议文档。基准地址仅用于解析相对资源路径；网络请求已由
     * {@link WebSettings#setBlockNetworkLoads(boolean)} 阻断。
     */
    private void loadLocalDocument(WebView webView,
                                   String docName,
                                   ProgressBar progress,
                                   View errorContainer,
                                   TextView errorMessage) {
        // Puts the views into the loading state right away; onPageStarted repeats this when the
        // WebView begins.
        progress.setVisibility(View.VISIBLE);
        errorContainer.setVisibility(View.GONE);
        webView.setVisibility(View.INVISIBLE);
        try {
            String html = readUtf8Asset("json/" + docName + ".html");
            webView.loadDataWithBaseURL(
                    LOCAL_ASSET_ORIGIN + ASSET_PATH + "json/",
                    html,
                    "text/html",
                    StandardCharsets.UTF_8.name(),
                    null);
        } catch (IOException e) {
            // Reached when the asset is missing or unreadable; a retry takes the same path again.
            showDocumentError(webView, progress, errorContainer, errorMessage,
                    "文档资源缺失，请重新安装应用。");
        }
    }

    /**
     * Reads the whole asset into memory in 4096-char chunks, decoding as UTF-8 to match the
     * encoding given to loadDataWithBaseURL; try-with-resources closes both streams even when a
     * read fails.
     */
    private String readUtf8Asset(String assetPath) throws IOException {
        StringBuilder builder = new StringBuilder();
        char[] buffer = new char[4096];
        try (InputStream input = getAssets().open(assetPath);
             InputStreamReader reader = new InputStreamReader(input, StandardCharsets.UTF_8)) {
            for (int read; (read = reader.read(buffer)) != -1; ) {
                builder.append(buffer, 0, read);
            }
        }
        return builder.toString();
    }

    private void showDocumentError(WebView webView,
                                   ProgressBar progress,
                                   View errorContainer,
                                   TextView errorMessage,
                                   String message) {
        progress.setVisibility(View.GONE);
        // INVISIBLE rather than GONE keeps the WebView's layout space while the error panel shows.
        webView.setVisibility(View.INVISIBLE);
        errorMessage.setText(message);
        errorContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Checks run in order: mailto goes to openMailClient, then local asset URLs load in place,
     * then any scheme other than http or https is refused with a toast, and the rest go to an
     * external app; every path but the local one returns true.
     */
    private boolean handleDocumentNavigation(Uri uri) {
        String scheme = uri.getScheme();
        if ("mailto".equalsIgnoreCase(scheme)) {
            openMailClient(uri.toString());
            return true;
        }
        if (isLocalAsset(uri)) {
            return false;
        }
        if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
            Toast.makeText(this, "无法打开此链接", Toast.LENGTH_SHORT).show();
            return true;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // BROWSABLE limits resolution to activities that declare they can be opened from web
            // links.
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "设备上没有可打开网页的应用", Toast.LENGTH_LONG).show();
        }
        return true;
    }

    private boolean isLocalAsset(Uri uri) {
        // All three parts must match; the null check on the path comes before startsWith.
        return "https".equals(uri.getScheme())
                && LOCAL_ASSET_HOST.equals(uri.getHost())
                && uri.getPath() != null
                && uri.getPath().startsWith(ASSET_PATH);
    }

    private void openMailClient(String mailUri) {
        Uri uri = Uri.parse(mailUri);
        String schemeSpecificPart = uri.getSchemeSpecificPart();
        String recipient = "";
        if (schemeSpecificPart != null) {
            // The recipient is the text before the first '?' and then before the first '#', with
            // CR and LF removed and spaces trimmed.
            recipient = schemeSpecificPart.split("\\?", 2)[0].split("#", 2)[0]
                    .replace("\r", "")
                    .replace("\n", "")
                    .trim();
        }
        // An empty recipient or a URI over 12,000 characters is rejected before any intent is
        // built.
        if (!"mailto".equalsIgnoreCase(uri.getScheme()) || recipient.isEmpty() || mailUri.length() > 12_000) {
            Toast.makeText(this, "邮件地址无效", Toast.LENGTH_LONG).show();
            return;
        }

        // SENDTO with the mailto URI limits handlers to apps that accept that scheme; EXTRA_EMAIL
        // also carries the extracted recipient.
        Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{recipient});
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "设备上没有可处理邮件的应用", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Example on a 1080x2400 px screen at density 2.75 with ratios 0.92 and 0.90: the width is
     * 994, under the 1540 cap. The height is 2160, over the 1980 cap, so the window is set to 994
     * by 1980.
     */
    private void resizeDialog(Dialog dialog, float widthRatio, float heightRatio) {
        Window window = dialog.getWindow();
        if (window == null) {
            return;
        }
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int width = Math.round(metrics.widthPixels * widthRatio);
        int height = Math.round(metrics.heightPixels * heightRatio);
        window.setLayout(
                Math.min(width, dpToPx(560)),
                Math.min(height, dpToPx(720))
        );
    }

    private int dpToPx(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    /**
     * Swapping in a plain WebViewClient stops late callbacks from touching the dialog's views. The
     * view is detached from its parent before destroy, and destroy comes last.
     */
    private void destroyWebView(WebView webView) {
        webView.stopLoading();
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl("about:blank");
        webView.clearHistory();
        if (webView.getParent() instanceof ViewGroup) {
            ((ViewGroup) webView.getParent()).removeView(webView);
        }
        webView.removeAllViews();
        webView.destroy();
    }

    @Override
    protected void onDestroy() {
        // Dismissing here runs each dialog's dismiss listener, so the document WebView is
        // destroyed before the activity goes away.
        if (documentDialog != null) {
            documentDialog.dismiss();
            documentDialog = null;
        }
        if (consentDialog != null) {
            consentDialog.dismiss();
            consentDialog = null;
        }
        super.onDestroy();
    }
}
