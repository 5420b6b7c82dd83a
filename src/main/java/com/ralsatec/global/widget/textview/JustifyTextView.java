/*
 * Draws its own text so that each full line stretches to the view's width. onDraw walks the lines
 * of the TextView's Layout, measures each one, and sends it to drawJustifiedLine, which spreads
 * the spare width evenly between characters. The last line, and any line ending in a newline, is
 * drawn as is. Lines starting with two ASCII spaces or two full-width spaces keep that indent
 * drawn as a block with no added spacing. The fields hold the width and current baseline that
 * onDraw sets for drawJustifiedLine.
 */
package com.ralsatec.global.widget.textview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 两端对齐显示文本
 */
public class JustifyTextView extends TextView {
    /**
     * Set from the measured width at the start of each onDraw and used as the target width for
     * justified lines.
     */
    private int viewWidth;
    /**
     * Vertical position of the line being drawn. It is advanced by one line height per line in
     * onDraw, and drawJustifiedLine draws at it.
     */
    private int baseline;

    public JustifyTextView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    /**
     * 画一行文本
     *
     * @param canvas
     * @param start      //开始位置
     * @param text       //文本内容
     * @param textWidth //文本宽度
     */
    private void drawJustifiedLine(Canvas canvas, int start, String text, float textWidth) {
        float x = 0;//横坐标
        // A leading pair of ASCII spaces is drawn as one block, and then removed so it gets no
        // extra spacing.
        if (isIndented(start, text)) {
            canvas.drawText("  ", 0, baseline, getPaint());
            x += Layout.getDesiredWidth("  ", getPaint());
            text = text.substring(2);
        }
        // Gaps between characters: n characters leave n - 1 gaps for the spare width.
        int count = text.length() - 1;
        int first = 2;
        // 行首两个全角空格整体绘制，不加字间距
        if (text.length() > 2 && text.charAt(0) == '\u3000' && text.charAt(1) == '\u3000') {
            String indent = text.substring(0, 2);
            float indentWidth = Layout.getDesiredWidth(indent, getPaint());
            canvas.drawText(indent, x, baseline, getPaint());
            x += indentWidth;
        } else {
            first = 0;
        }
        //字间距
        float spacing = (viewWidth - textWidth) / count;
        for (int i = first; i < text.length(); i++) {
            String c = String.valueOf(text.charAt(i));//字符
            float charSize = Layout.getDesiredWidth(c, getPaint());//字符宽带
            canvas.drawText(c, x, baseline, getPaint());
            x += (charSize + spacing);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The paint color and drawable state are copied from the view so the custom drawing
        // matches normal TextView colors, including pressed or disabled states.
        TextPaint paint = getPaint();
        paint.setColor(getCurrentTextColor());
        paint.drawableState = getDrawableState();
        // 设置文本行的宽度
        viewWidth = getMeasuredWidth();
        String text = getText().toString();
        // The first baseline is placed one text size below the top, for example at 40 px for 40 px
        // text, and not at the font's ascent.
        baseline = 0;
        float textHeight = getTextSize();
        baseline += textHeight;
        Layout layout = getLayout();
        if (layout != null) {
            Paint.FontMetrics fontMetrics = paint.getFontMetrics();
            float fontHeight = fontMetrics.descent - fontMetrics.ascent;
            int ceilFontHeight = (int) Math.ceil(fontHeight);
            // Line height repeats the layout's rules. For example, a font height of 20.3 rounds up
            // to 21, times a multiplier of 1.2 gives 25.2, plus an add of 0 gives 25 after the int
            // cast.
            int h = (int) (ceilFontHeight * layout.getSpacingMultiplier() + layout.getSpacingAdd());
            for (int i = 0; i < layout.getLineCount(); i++) {
                // 获取每一行文本的起始位置
                int lineStart = layout.getLineStart(i);
                int lineEnd = layout.getLineEnd(i);
                //行宽
                float width = Layout.getDesiredWidth(text, lineStart, lineEnd, getPaint());
                String line = text.substring(lineStart, lineEnd);
                //判断是不是最后一行
                if (i < layout.getLineCount() - 1) {
                    if (needsJustify(line)) {
                        drawJustifiedLine(canvas, lineStart, line, width);
                    } else {
                        canvas.drawText(line, 0, baseline, paint);
                    }
                } else {
                    canvas.drawText(line, 0, baseline, paint);
                }
                baseline += h;
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    /**
     * True only for lines longer than three characters that begin with two ASCII spaces. The start
     * argument is not used in the check.
     */
    private boolean isIndented(int start, String text) {
        return text.length() > 3 && text.charAt(0) == ' ' && text.charAt(1) == ' ';
    }

    /**
     * A line ending in a newline closes a paragraph and is drawn without stretching. Empty or null
     * text is never justified.
     */
    private boolean needsJustify(String text) {
        if (text == null || text.length() == 0) {
            return false;
        }
        return text.charAt(text.length() - 1) != '\n';
    }
}
