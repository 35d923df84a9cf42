package com.layer_net.stepindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the StepIndicator library: one dot per page of the pager it is set up with, the
 * current page's dot dark, the others light. Its content description says which step is shown.
 */
public class StepIndicator extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int count;
    private int current;

    public StepIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setupWithViewPager(ViewPager pager) {
        count = pager.getAdapter().getCount();
        select(pager.getCurrentItem());
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                select(position);
            }
        });
    }

    private void select(int position) {
        current = position;
        setContentDescription("Step " + (current + 1) + " of " + count);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = getHeight() / 4f;
        for (int i = 0; i < count; i++) {
            paint.setColor(i == current ? Color.rgb(33, 33, 33) : Color.rgb(189, 189, 189));
            canvas.drawCircle(getWidth() * (i + 1f) / (count + 1), getHeight() / 2f, radius, paint);
        }
    }
}
