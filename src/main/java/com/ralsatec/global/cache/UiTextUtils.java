/*
 * Checks password-like strings with regexes, turns HTML links into tappable colored text for
 * agreement notices, and shows or hides the soft keyboard. setLoginProtocolText and
 * setEmailProtocolText pick a string resource and hand off to setProtocolText, which builds anchor
 * tags from the agreement URLs held by Global. setProtocolText and setAgreementText both pass
 * their HTML through linkifyHtml. They also set LinkMovementMethod so the spans receive taps.
 */
package com.ralsatec.global.cache;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.ralsatec.global.R;
import com.ralsatec.global.device.DeviceUtils;
import com.ralsatec.global.global.Global;
import com.ralsatec.global.utils.ResUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UiTextUtils {
    private static final String TAG = "hgsdk." + UiTextUtils.class.getName();

    /**
     * Receives the original URLSpan, so a handler can read its URL.
     */
    public interface SpanClickListener {
        void onSpanClick(View view, URLSpan urlSpan);
    }

    public static boolean isEmpty(CharSequence str) {
        return str == null || str.length() == 0;
    }

    /**
     * 是否包含字母数字和特殊字符，不能是纯数字，字母，特殊字符
     */
    public static boolean hasMixedCharTypes(String str) {
        // Each lookahead rejects a string made only of ASCII letters, only of digits, or only of
        // non-word characters. Example: "abc" and "123" fail, "abc1" passes, and "" passes because
        // .* matches empty. Underscore is a word character, so "___" passes.
        String limitchars = "^(?![a-zA-Z]+$)(?![0-9]+$)(?![\\W]+$).*$";
        Pattern mailPattern = Pattern.compile(limitchars);
        Matcher matcher = mailPattern.matcher(str);
        return matcher.matches();
    }

    /**
     * @param str :null or blank
     *            return true
     */
    public static boolean isBlank(String str) {
        // trim() strips every character up to and including space, so tabs and newlines count as
        // blank.
        if ((str == null) || (str.trim().length() == 0))
            return true;
        return false;
    }

    /**
     * @return 包含字母和数字并且长度为8-16
     */
    public static boolean hasLetterAndDigit(String str) {
        if (TextUtils.isEmpty(str)) return false;
        // Needs at least one digit and one ASCII letter in 8 to 16 characters without line breaks;
        // "abcd1234" passes and "abcdefgh" fails.
        String limitchars = "^(?=.*[0-9])(?=.*[a-zA-Z]).{8,16}$";
        try {
            Pattern mailPattern = Pattern.compile(limitchars);
            Matcher matcher = mailPattern.matcher(str);
            return matcher.matches();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 是否是强密码,不能是纯字母、纯数字或纯特殊字符,长度为8-16
     */
    public static boolean isStrongPassword(String str) {
        // Applies the same three exclusions as hasMixedCharTypes plus a length of 8 to 16;
        // "password" fails as all letters, while "pass_word" passes. A null str throws.
        Pattern p = Pattern.compile("^(?![a-zA-Z]+$)(?![0-9]+$)(?![\\W]+$).{8,16}$");
        Matcher m = p.matcher(str);
        return m.matches();
    }

    /**
     * 解析超链接接
     */
    public static CharSequence linkifyHtml(final Context context, String html, final SpanClickListener listener) {
        CharSequence charSequence = Html.fromHtml(html);
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(charSequence);
        int end = charSequence.length();
        // The URLSpans stay in place; the new spans are laid over the same range with the same
        // flags.
        final URLSpan[] urlSpans = spannableStringBuilder.getSpans(0, end, URLSpan.class);
        for (final URLSpan span : urlSpans) {
            int start = spannableStringBuilder.getSpanStart(span);
            end = spannableStringBuilder.getSpanEnd(span);
            int flags = spannableStringBuilder.getSpanFlags(span);

            //更改字体颜色,不要下划线
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View view) {
                    // listener is called without a null check, so callers must pass one.
                    listener.onSpanClick(view, span);
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    // Not calling super leaves out the underline, and the color comes from a
                    // resource looked up at draw time.
                    ds.setColor(context.getResources().getColor(ResUtils.id(context,R.color.hg_sdk_font_color_9)));
                }


            };
            spannableStringBuilder.setSpan(clickableSpan, start, end, flags);
            ForegroundColorSpan colorSpan = new ForegroundColorSpan(context.getResources().getColor(ResUtils.id(context,R.color.hg_sdk_protocol_text_color)));
            spannableStringBuilder.setSpan(colorSpan, start, end, flags);
        }
        return spannableStringBuilder;
    }

    /**
     * 登录界面 底部 超链接
     */
    public static void setLoginProtocolText(final Activity activity, TextView textView) {
        int resId = ResUtils.id(activity, R.string.hg_str_login_protocol_tip);
        // Each tapped link opens its URL through DeviceUtils.
        UiTextUtils.setProtocolText(activity, textView, resId, (view, urlSpan) -> {
            DeviceUtils.openUrl(activity, urlSpan.getURL());
        });
    }

    /**
     * 显示键盘
     */
    public static void showKeyboard(Context context, View view) {
        try {
            // The keyboard is requested only if the view actually took focus.
            if (view.requestFocus()) {
                InputMethodManager systemService = ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE));
                systemService.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 注册界面底部超链接
     */
    public static void setEmailProtocolText(final Activity activity, TextView textView) {
        int resId = ResUtils.id(activity, R.string.hg_str_email_register_protocol);
        UiTextUtils.setProtocolText(activity, textView, resId, (view, urlSpan) -> {

            DeviceUtils.openUrl(activity, urlSpan.getURL());
        });
    }

    /**
     * @param stringRId  超链接的部分汉字描述ID
     * @param clickable  设置超链接点击后的事件监听器
     */
    public static void setProtocolText(final Activity activity, TextView textView, int stringRId, final SpanClickListener clickable) {
        String localeName = DeviceUtils.getLocaleName(activity);

        // Korean locales use escaped angle brackets, which render as < and > because the text is
        // parsed as HTML.
        String startSymbol = "《";
        if (localeName.toUpperCase(Locale.getDefault()).startsWith("KO"))
            startSymbol = "&lt;";

        String endSymbol = "》";
        if (localeName.toUpperCase(Locale.getDefault()).startsWith("KO"))
            endSymbol = "&gt;";

        String htmlKey = " <a href=\"%1$s\">" + startSymbol + "%2$s" + endSymbol + "</a> ";
        // 后续链接以逗号分隔
        String htmlNextKey = ",<a href=\"%1$s\">" + startSymbol + "%2$s" + endSymbol + "</a> ";
        String htmlDefault1 = String.format(htmlKey, Global.getInstance().getUserAgrUrl(),
                activity.getString(ResUtils.id(activity, R.string.hg_str_user_agreement)));
        String htmlDefault2 = "";
        String htmlKey2 = "";

        // The rule-agreement link is added only when its URL is set, and it is placed last even
        // though it is built second.
        if (!TextUtils.isEmpty(Global.getInstance().getRuleAgrUrl())) {
            htmlKey2 = String.format(htmlNextKey, Global.getInstance().getRuleAgrUrl(),
                    activity.getString(ResUtils.id(activity, R.string.hg_str_rule_agreement)));
            htmlDefault2 = htmlKey2;
        }

        String htmlDefault3 = String.format(htmlNextKey, Global.getInstance().getPrivacyAgrUrl(),
                activity.getString(ResUtils.id(activity, R.string.hg_str_personnel_agreement)));
        // Order: user agreement, then privacy agreement, then the optional rule agreement.
        String htmlDefault = htmlDefault1 + htmlDefault3 + htmlDefault2;
        String protocolText = activity.getString(stringRId) + htmlDefault;

        // For ja_JP and Korean locales, the links come before the tip text instead of after it.
        if (localeName.equals("ja_JP") || localeName.toUpperCase(Locale.getDefault()).startsWith("KO")) {
            String htmlDefault1zh = htmlDefault1 + htmlDefault3 + htmlDefault2;
            protocolText = htmlDefault1zh + activity.getString(stringRId);
        }

        CharSequence protocolLinks = linkifyHtml(activity, protocolText,
                (view, urlSpan) -> clickable.onSpanClick(view, urlSpan));
        textView.setText(protocolLinks);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        // A transparent highlight keeps a tapped link from being tinted.
        textView.setHighlightColor(activity.getResources().getColor(android.R.color.transparent));
    }

    public static void setAgreementText(final Activity activity, TextView textView, String html, List<String> agrUrls, final SpanClickListener clickable) {
        if (agrUrls != null) {
            for (int index = 0; index < agrUrls.size(); index++) {
                String url = agrUrls.get(index);
                // Example: "Read $1Terms1$" with ["u"] becomes "Read <a href=\"u\">Terms</a>";
                // placeholders are numbered from 1 in list order.
                html = html.replace("$" + (index + 1), "<a href=\"" + url + "\">");
                html = html.replace((index + 1) + "$", "</a>");
            }
        } else {
            Log.d(TAG, "agrUrls == null");
        }

        CharSequence protocolLinks = linkifyHtml(activity, html,
                (view, urlSpan) -> clickable.onSpanClick(view, urlSpan));
        textView.setText(protocolLinks);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setHighlightColor(activity.getResources().getColor(android.R.color.transparent));
    }

    public static void hideKeyboard(Context context, View view) {
        try {
            InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

            if (inputMethodManager.isActive()) {
                // Walks down the chain of focused children until it reaches an EditText or a view
                // with no focused child, then hides the keyboard using that view's window token.
                while (view instanceof ViewGroup) {
                    View focusedChild = ((ViewGroup) view).getFocusedChild();
                    if (focusedChild == null) {
                        break;
                    }
                    if (focusedChild instanceof EditText) {
                        view = focusedChild;
                        break;
                    }
                    view = focusedChild;
                }
                if (view != null) {
                    inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }


        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static String formatTime(long timestamp){
        // A new formatter is made on each call, so no SimpleDateFormat is shared. The timestamp is
        // in milliseconds since the epoch and is shown in the default time zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(timestamp));
    }
}
