/*
 * Draws a row of rounded page-indicator bars, one per page, with the selected page wider and in
 * its own color. The count, the selected index and both colors come from XML attributes or from
 * setIndicator. onDraw lays the bars out left to right using fixed dp sizes set in initialize.
 */
package com.ralsatec.global.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import com.ralsatec.global.R;
import com.ralsatec.global.utils.ResUtils;

import java.util.Arrays;

public class HgBottomIndicatorView extends View {
    private static final int DEFAULT_SELECTED_COLOR = 0xFFEB433C;
    private static final int DEFAULT_NORMAL_COLOR = 0xFFDDDDDD;

    /**
     * One rectangle reused and moved along the row on each draw.
     */
    private RectF bounds;
    private Paint normalPaint;
    private Paint selectPaint;
    private int dotGap;
    private int normalWidth;
    private int selectedWidth;
    private int cornerRadius;
    private int selectedColor = DEFAULT_SELECTED_COLOR;
    private int normalColor = DEFAULT_NORMAL_COLOR;
    /**
     * With an index outside 0 to count minus 1, every bar is drawn as unselected.
     */
    private int count;
    private int selectIndex;


    public HgBottomIndicatorView(Context context) {
        this(context, null);
    }

    public HgBottomIndicatorView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HgBottomIndicatorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (attrs != null) {
            //获取自定义属性
            int[] ints = new int[]{
                    ResUtils.id(context, R.attr.count),
                    ResUtils.id(context, R.attr.select_index),
                    ResUtils.id(context, R.attr.select_color),
                    ResUtils.id(context, R.attr.normal_color)
            };
            // obtainStyledAttributes needs a sorted attribute array, so the index of each value is
            // then found by binary search rather than by declaration order.
            Arrays.sort(ints);
            TypedArray t = context.obtainStyledAttributes(attrs, ints, 0, 0);
            // Unset attributes default to two bars with the first selected.
            count = t.getInt(Arrays.binarySearch(ints, ResUtils.id(context, R.attr.count)), 2);
            selectIndex = t.getInt(Arrays.binarySearch(ints, ResUtils.id(context, R.attr.select_index)), 0);
            selectedColor = t.getColor(Arrays.binarySearch(ints, ResUtils.id(context, R.attr.select_color)), DEFAULT_SELECTED_COLOR);
            normalColor = t.getColor(Arrays.binarySearch(ints, ResUtils.id(context, R.attr.normal_color)), DEFAULT_NORMAL_COLOR);

            t.recycle();
        }
        // Runs after the attributes are read so the paints get the XML colors.
        initialize(context);
    }

    /**
     * 设置页面指示器
     *
     * @param selectIndex 指定选中的圆点
     * @param count       圆点总数
     */
    public void setIndicator(int selectIndex, int count) {
        // Only redraws; the measured size is not recomputed.
        this.selectIndex = selectIndex;
        this.count = count;
        invalidate();
    }

    /**
     * 初始化相关属性
     */
    private void initialize(Context context) {
        // All sizes are converted once from dp: the selected bar is 19dp wide against 6dp for the
        // others, with 5dp gaps.
        cornerRadius = dpToPx(context, 6);
        normalWidth = dpToPx(context, 6);
        selectedWidth = dpToPx(context, 19);
        dotGap = dpToPx(context, 5);

        bounds = new RectF();

        normalPaint = new Paint();
        normalPaint.setAntiAlias(true);
        normalPaint.setStyle(Paint.Style.FILL);
        normalPaint.setColor(normalColor);

        selectPaint = new Paint();
        selectPaint.setAntiAlias(true);
        selectPaint.setStyle(Paint.Style.FILL);
        selectPaint.setColor(selectedColor);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        resetBounds();
        // Each bar starts where the previous one ended plus the gap. For example, with three bars
        // and index 1 the left edges fall at about 0, 11dp and 35dp.
        for (int i = 0; i < count; i++) {
            if (i == selectIndex) {
                bounds.right += selectedWidth;
                canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, selectPaint);
                bounds.left += selectedWidth + dotGap;
            } else {
                bounds.right += normalWidth;
                canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, normalPaint);
                bounds.left += normalWidth + dotGap;
            }
            // Moves right onto the new left edge so the next bar's width is added from there.
            bounds.right = bounds.left;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int width = dpToPx(getContext(), 43);
        int height = cornerRadius;

        // Only wrap-content dimensions are overridden; when neither dimension is wrap-content, the
        // size measured by super stays.
        if (getLayoutParams().width == ViewGroup.LayoutParams.WRAP_CONTENT
                && getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT) {
            setMeasuredDimension(width, height);
        } else if (getLayoutParams().width == ViewGroup.LayoutParams.WRAP_CONTENT) {
            setMeasuredDimension(width, heightSize);
        } else if (getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT) {
            setMeasuredDimension(widthSize, height);
        }
    }


    private void resetBounds() {
        bounds.left = 0;
        bounds.top = 0;
        bounds.right = 0;
        // Bar height uses normalWidth, so an unselected bar is as tall as it is wide.
        bounds.bottom = normalWidth;
    }

    /**
     * dp转px
     */
    public int dpToPx(Context context, float dp) {
        // The int cast truncates, so 5.5 pixels becomes 5.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }
}
