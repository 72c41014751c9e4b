/*
 * Subscription-info screen that loads a list of localized texts from ConfigManager on a background
 * thread and picks the entry for the device language. It styles that text with size, bold, link
 * and colour spans, then posts it to a TextView on the UI thread. Links become tappable because
 * the TextView gets LinkMovementMethod before the text arrives. If the list is null or empty, the
 * text view is left unchanged.
 */
package com.prilaren.indie.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.cerdillac.storyeffecteditor.R;
import com.prilaren.indie.billing.AnalyticsHelper;
import com.prilaren.indie.billing.ConfigManager;
import com.prilaren.indie.bean.SubInfo;
import com.prilaren.indie.util.ThreadUtil;

import java.util.List;
import java.util.Locale;

public class SubInfoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sub_info);
        setupSubInfo();
    }

    private void setupSubInfo() {
        TextView tv = findViewById(R.id.tv_sub_info);
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        // The config list is read off the main thread. applySubInfo hands the finished text back
        // with runOnUiThread, since the TextView may only be changed on the UI thread.
        ThreadUtil.runInBackground(() -> applySubInfo(tv));
        findViewById(R.id.iv_back).setOnClickListener(this::closeScreen);
    }

    private void applySubInfo(TextView tv) {
        List<SubInfo> SubInfoList = ConfigManager.getInstance().getSubInfoList();
        if (SubInfoList == null || SubInfoList.size() == 0) {
            return;
        }

        // The first entry is the default. The loop does not break, so when several entries match
        // the language the last one wins. Example: with language "en" and entries [fr, en, EN],
        // the third entry is chosen, because equalsIgnoreCase also matches it.
        String systemLanguage = Locale.getDefault().getLanguage();
        SubInfo targetInfo = SubInfoList.get(0);
        for (SubInfo info: SubInfoList) {
            if (!TextUtils.isEmpty(info.language) &&
                    info.language.equalsIgnoreCase(systemLanguage)) {
                targetInfo = info;
            }
        }

        String subInfo = targetInfo.subInfo;
        SpannableString spannableString = new SpannableString(subInfo);

        //整体文本改为小字体
        AbsoluteSizeSpan sizeSpan = new AbsoluteSizeSpan(13, true);
        spannableString.setSpan(sizeSpan, 0,subInfo.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

        //修改小标题
        for (String title : targetInfo.titleStrs) {
            // Only the first occurrence of each title is styled, since indexOf searches from index
            // 0. A title missing from the text gives -1, and the check below skips it.
            int startIndex = subInfo.indexOf(title);
            int endIndex = startIndex + title.length();

            if (startIndex >= 0 && endIndex <= subInfo.length()) {
                // This span is added after the 13 sp span that covers the whole text, so the title
                // range shows at 16 sp.
                AbsoluteSizeSpan sizeSpan2 = new AbsoluteSizeSpan(16, true);
                spannableString.setSpan(sizeSpan2, startIndex, endIndex, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

                spannableString.setSpan(new StyleSpan(Typeface.BOLD), startIndex, endIndex, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            }
        }

        //修改粗体段落
        for (String bold : targetInfo.boldStrs) {
            int startIndex = subInfo.indexOf(bold);
            int endIndex = startIndex + bold.length();
            if (startIndex >= 0 && endIndex <= subInfo.length()) {
                spannableString.setSpan(new StyleSpan(Typeface.BOLD), startIndex, endIndex, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            }
        }

        //修改Url
        for (String url : targetInfo.urls) {
            int startIndex = subInfo.indexOf(url);
            int endIndex = startIndex + url.length();

            if (startIndex >= 0 && endIndex <= subInfo.length()) {
                // A tap opens the parsed string with ACTION_VIEW. The span receives taps only
                // because setupSubInfo gave the TextView LinkMovementMethod.
                final Uri uri = Uri.parse(url);

                //添加url点击
                spannableString.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(@NonNull View widget) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        SubInfoActivity.this.startActivity(intent);
                        AnalyticsHelper.logUserProperty("设置_订阅说明_link", "1.9.9");
                    }
                }, startIndex, endIndex, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

                //设置字体颜色
                spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#20bbf5")), startIndex, endIndex, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            }
        }

        // The activity may have closed while the text was built on the background thread.
        // setTextIfAlive checks isFinishing again when the posted task finally runs.
        if (!isDestroyed() && !isFinishing()) {
            runOnUiThread(() -> setTextIfAlive(tv, spannableString));
        }
    }

    private void setTextIfAlive(TextView tv, SpannableString spannableString) {
        if (isFinishing()) {
            return;
        }

        tv.setText(spannableString);
    }

    private void closeScreen(View view) {
        finish();
    }
}
