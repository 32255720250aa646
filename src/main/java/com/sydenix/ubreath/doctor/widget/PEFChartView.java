/*
 * Setting the predicted value or the review only stores it and calls invalidate, and onDraw builds
 * the whole chart from that state on each pass. onDraw first works out the plot rectangle inside
 * the padding and fixed margins. getMaxValue then fixes the top of the y scale, and valueToY maps
 * any reading into that rectangle for the zones, grid, predicted line and both series. Painting
 * goes in a set order (zones, grid and y labels, predicted line, legend, dates, then PEF1 and
 * PEF2), so later layers cover earlier ones. The paints and mPath are shared between these steps
 * and reset or recoloured before each use.
 */
package com.sydenix.ubreath.doctor.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.sydenix.ubreath.doctor.core.data.PEFReviewInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 峰流速(PEF)曲线图
 * Draws the PEF records of a review in their list order, evenly spaced from left to right: pef1
 * and pef2 as two lines, a reading of 0 counting as none. Behind them lie the zones of the
 * predicted value (green from 80%, yellow from 50% to 80%, red below 50%) and a dashed line at
 * the predicted value itself. The x axis shows "MM/dd" of the first record, every 7th and the
 * last; the y axis runs from 0 to a round value above the largest reading and the predicted
 * value.
 */
public class PEFChartView extends View {

    private static final int COLOR_PEF1 = 0xFF2E9BF0;
    private static final int COLOR_PEF2 = 0xFFFF9C2B;
    private static final int COLOR_AXIS = 0xFFCCCCCC;
    private static final int COLOR_GRID = 0xFFEEEEEE;
    private static final int COLOR_TEXT = 0xFF999999;
    private static final int COLOR_PREDICTED = 0xFF4CAF50;
    private static final int COLOR_ZONE_GREEN = 0x1A4CAF50;
    private static final int COLOR_ZONE_YELLOW = 0x1AFFC107;
    private static final int COLOR_ZONE_RED = 0x1AF44336;
    /**
     * Gives six horizontal lines at i/5 of the y maximum; with a maximum of 600 the labels read 0,
     * 120, 240, 360, 480 and 600.
     */
    private static final int Y_DIVISIONS = 5;

    private float mPredictedValue = 0;
    private List<PEFReviewInfo.BriefPEFInfo> mPEFs = new ArrayList<PEFReviewInfo.BriefPEFInfo>();

    private Paint mLinePaint;
    private Paint mPointPaint;
    private Paint mTextPaint;
    private Paint mFillPaint;
    private Paint mDashPaint;
    /**
     * Reused for the dashed predicted line and for each series; every user calls reset first.
     */
    private Path mPath = new Path();
    private SimpleDateFormat mDateFormat = new SimpleDateFormat("MM/dd", Locale.CHINA);

    public PEFChartView(Context context) {
        super(context);
        init();
    }

    public PEFChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PEFChartView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mLinePaint.setStyle(Paint.Style.STROKE);
        mLinePaint.setStrokeWidth(dp2Px(1.5f));

        mPointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPointPaint.setStyle(Paint.Style.FILL);

        mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setColor(COLOR_TEXT);
        mTextPaint.setTextSize(sp2Px(10));

        mFillPaint = new Paint();
        mFillPaint.setStyle(Paint.Style.FILL);

        mDashPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mDashPaint.setStyle(Paint.Style.STROKE);
        mDashPaint.setColor(COLOR_PREDICTED);
        mDashPaint.setStrokeWidth(dp2Px(1));
        mDashPaint.setPathEffect(new DashPathEffect(new float[]{dp2Px(4), dp2Px(3)}, 0));
    }

    /**
     * The predicted (normal) PEF of the patient, in L/min; 0 or less draws no zones.
     */
    public void setPredictedValue(float value) {
        mPredictedValue = value;
        invalidate();
    }

    /**
     * Takes the review's PEF records; null draws an empty chart.
     */
    public void setPEFReview(PEFReviewInfo review) {
        mPEFs = review == null ? new ArrayList<PEFReviewInfo.BriefPEFInfo>() : review.getPEFs();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = (int) dp2Px(200) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Margins leave 36dp on the left for the y labels, 24dp at the top for the legend and 22dp
        // at the bottom for the dates.
        float left = getPaddingLeft() + dp2Px(36);
        float right = getWidth() - getPaddingRight() - dp2Px(12);
        float top = getPaddingTop() + dp2Px(24);
        float bottom = getHeight() - getPaddingBottom() - dp2Px(22);
        // A view too small for these margins draws nothing, not even the axes.
        if (right <= left || bottom <= top) {
            return;
        }

        // getMaxValue never returns less than 100, so valueToY never divides by zero.
        float maxValue = getMaxValue();
        float chartHeight = bottom - top;

        // 分区: 绿 >=80%, 黄 50%-80%, 红 <50%
        if (mPredictedValue > 0) {
            // With a predicted value of 500 the maximum is 600, so the 80% line (400) sits a third
            // of the chart height below top and the 50% line (250) a little below the middle.
            float y80 = valueToY(mPredictedValue * 0.8f, maxValue, top, chartHeight);
            float y50 = valueToY(mPredictedValue * 0.5f, maxValue, top, chartHeight);
            mFillPaint.setColor(COLOR_ZONE_GREEN);
            // The green zone starts at top, not at the predicted value, because the y maximum
            // always lies above the predicted value.
            canvas.drawRect(left, top, right, y80, mFillPaint);
            mFillPaint.setColor(COLOR_ZONE_YELLOW);
            canvas.drawRect(left, y80, right, y50, mFillPaint);
            mFillPaint.setColor(COLOR_ZONE_RED);
            canvas.drawRect(left, y50, right, bottom, mFillPaint);
        }

        // 横向网格和纵坐标
        mTextPaint.setTextAlign(Paint.Align.RIGHT);
        for (int i = 0; i <= Y_DIVISIONS; i++) {
            float value = maxValue * i / Y_DIVISIONS;
            float y = valueToY(value, maxValue, top, chartHeight);
            // Index 0 is the baseline, drawn in the axis colour. The stroke width is set again
            // because drawSeries leaves this paint at 1.5dp.
            mLinePaint.setColor(i == 0 ? COLOR_AXIS : COLOR_GRID);
            mLinePaint.setStrokeWidth(dp2Px(1));
            canvas.drawLine(left, y, right, y, mLinePaint);
            // The label is right-aligned 4dp left of the axis and moved down a third of the text
            // size so it sits about level with its line; the value is cut to a whole number.
            canvas.drawText(String.valueOf((int) value), left - dp2Px(4), y + mTextPaint.getTextSize() / 3, mTextPaint);
        }
        mLinePaint.setColor(COLOR_AXIS);
        canvas.drawLine(left, top, left, bottom, mLinePaint);

        // 预计值
        if (mPredictedValue > 0) {
            float y = valueToY(mPredictedValue, maxValue, top, chartHeight);
            mPath.reset();
            mPath.moveTo(left, y);
            mPath.lineTo(right, y);
            canvas.drawPath(mPath, mDashPaint);
            mTextPaint.setTextAlign(Paint.Align.LEFT);
            mTextPaint.setColor(COLOR_PREDICTED);
            // The colour is put back after drawing because mTextPaint is shared with the date
            // labels.
            canvas.drawText("预计值 " + Math.round(mPredictedValue), left + dp2Px(4), y - dp2Px(3), mTextPaint);
            mTextPaint.setColor(COLOR_TEXT);
        }

        // 图例
        mTextPaint.setTextAlign(Paint.Align.RIGHT);
        float legendY = getPaddingTop() + dp2Px(14);
        float legendX = right;
        // PEF2 is drawn first at the right edge, and its return value places PEF1 12dp further
        // left.
        legendX = drawLegend(canvas, legendX, legendY, "PEF2", COLOR_PEF2);
        drawLegend(canvas, legendX - dp2Px(12), legendY, "PEF1", COLOR_PEF1);

        int count = mPEFs.size();
        if (count == 0) {
            return;
        }

        // 横坐标日期: 第一条, 每7条, 最后一条
        float step = count > 1 ? (right - left - dp2Px(16)) / (count - 1) : 0;
        float startX = count > 1 ? left + dp2Px(8) : (left + right) / 2;
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        float dateY = bottom + mTextPaint.getTextSize() + dp2Px(4);
        for (int i = 0; i < count; i++) {
            if (i % 7 == 0 || i == count - 1) {
                // The last label is skipped when it falls closer to the previous 7th label than
                // the width of "00/00" plus 4dp; with 9 records it lies only one step from label
                // 7.
                if (i % 7 != 0 && step * (i % 7) < mTextPaint.measureText("00/00") + dp2Px(4)) {
                    // 与前一个日期太近时不画
                    continue;
                }
                String date = mDateFormat.format(new Date(mPEFs.get(i).getTime() * 1000L));
                // 不超出右边缘
                float dateX = Math.min(startX + step * i,
                        getWidth() - getPaddingRight() - mTextPaint.measureText(date) / 2);
                canvas.drawText(date, dateX, dateY, mTextPaint);
            }
        }

        // PEF2 is painted after PEF1, so it lies on top where the lines cross.
        drawSeries(canvas, true, startX, step, maxValue, top, chartHeight, COLOR_PEF1);
        drawSeries(canvas, false, startX, step, maxValue, top, chartHeight, COLOR_PEF2);
    }

    /**
     * Draws the legend entry ending at x and returns where the next entry must end.
     */
    private float drawLegend(Canvas canvas, float x, float y, String label, int color) {
        canvas.drawText(label, x, y, mTextPaint);
        float textWidth = mTextPaint.measureText(label);
        float radius = dp2Px(3);
        mPointPaint.setColor(color);
        // The caller has right-aligned the text at x, so the dot is centred one radius beyond the
        // 4dp gap to the left of the text.
        canvas.drawCircle(x - textWidth - dp2Px(4) - radius, y - mTextPaint.getTextSize() / 3, radius, mPointPaint);
        // The returned x is the left edge of the dot: text width, gap and dot diameter to the left
        // of x.
        return x - textWidth - dp2Px(4) - radius * 2;
    }

    /**
     * Draws one reading of every record as a line through its points; a 0 reading breaks the
     * line.
     */
    private void drawSeries(Canvas canvas, boolean first, float startX, float step, float maxValue,
                            float top, float chartHeight, int color) {
        mLinePaint.setColor(color);
        mLinePaint.setStrokeWidth(dp2Px(1.5f));
        mPointPaint.setColor(color);
        mPath.reset();
        // After a skipped reading the next point starts a new subpath with moveTo, so one path
        // holds every segment and a lone point shows only as its dot.
        boolean lineStarted = false;
        float radius = dp2Px(2.5f);
        for (int i = 0; i < mPEFs.size(); i++) {
            PEFReviewInfo.BriefPEFInfo pef = mPEFs.get(i);
            int value = first ? pef.getPef1() : pef.getPef2();
            if (value <= 0) {
                lineStarted = false;
                continue;
            }
            float x = startX + step * i;
            float y = valueToY(value, maxValue, top, chartHeight);
            if (lineStarted) {
                mPath.lineTo(x, y);
            } else {
                mPath.moveTo(x, y);
                lineStarted = true;
            }
            // Dots are drawn inside the loop and the path after it, so the line is painted over
            // the dots.
            canvas.drawCircle(x, y, radius, mPointPaint);
        }
        canvas.drawPath(mPath, mLinePaint);
    }

    /**
     * The top of the y axis: the largest reading or predicted value plus 10%, rounded up to a
     * multiple of 100 (at least 100).
     */
    private float getMaxValue() {
        // Starting from the predicted value keeps the dashed line and zones inside the scale even
        // with no records.
        float max = mPredictedValue;
        for (PEFReviewInfo.BriefPEFInfo pef : mPEFs) {
            max = Math.max(max, Math.max(pef.getPef1(), pef.getPef2()));
        }
        max = max * 1.1f;
        // For a largest value of 430: 430 × 1.1 = 473, which rounds up to 500; with no readings
        // and no predicted value the result is 100.
        return Math.max(100, (float) Math.ceil(max / 100) * 100);
    }

    private float valueToY(float value, float maxValue, float top, float chartHeight) {
        // 0 maps to the chart bottom and maxValue to top.
        return top + chartHeight * (1 - value / maxValue);
    }

    private float dp2Px(float dp) {
        return dp * getResources().getDisplayMetrics().density;
    }

    private float sp2Px(float sp) {
        // scaledDensity also applies the user's font scale, unlike dp2Px.
        return sp * getResources().getDisplayMetrics().scaledDensity;
    }
}
