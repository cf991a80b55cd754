/*
 * Draws a clickable round button in code: onDraw fills a circle in the paint colour and centres
 * the drawable at its intrinsic size. The nested Builder collects colour, drawable, gravity and dp
 * margins. create() then converts sizes by screen density and adds the view to the activity's
 * content frame with FrameLayout params.
 */
package ru.quavinex.paranoiafree.Utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A round button: a filled circle in the button colour with the drawable in its middle.
 */
public class FloatingActionButton extends View {
    private static final int SIZE_DP = 56;

    /**
     * Anti-aliasing smooths the circle's edge; create() sets the button colour on this paint.
     */
    private final Paint mButtonPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Drawable mDrawable;

    public FloatingActionButton(Context context) {
        super(context);
        setClickable(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The circle fits the shorter side: a 112 by 100 view gets radius 50, centred at 56, 50.
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, mButtonPaint);
        if (mDrawable != null) {
            // The drawable is centred unscaled, so one larger than the view gets negative offsets
            // and spills past the edges.
            int left = (getWidth() - mDrawable.getIntrinsicWidth()) / 2;
            int top = (getHeight() - mDrawable.getIntrinsicHeight()) / 2;
            mDrawable.setBounds(left, top, left + mDrawable.getIntrinsicWidth(), top + mDrawable.getIntrinsicHeight());
            mDrawable.draw(canvas);
        }
    }

    /**
     * create() adds the button to the activity's content with the given gravity and margins in dp.
     */
    public static class Builder {
        private final Activity mActivity;
        private Drawable mDrawable;
        private int mColor = Color.WHITE;
        private int mGravity = Gravity.BOTTOM | Gravity.RIGHT;
        /**
         * By default there are no margins; withMargins replaces the array in left, top, right,
         * bottom order.
         */
        private int[] mMargins = new int[4];

        public Builder(Activity activity) {
            mActivity = activity;
        }

        public Builder withDrawable(Drawable drawable) {
            mDrawable = drawable;
            return this;
        }

        public Builder withButtonColor(int color) {
            mColor = color;
            return this;
        }

        public Builder withGravity(int gravity) {
            mGravity = gravity;
            return this;
        }

        public Builder withMargins(int left, int top, int right, int bottom) {
            mMargins = new int[]{left, top, right, bottom};
            return this;
        }

        public FloatingActionButton create() {
            FloatingActionButton button = new FloatingActionButton(mActivity);
            button.mButtonPaint.setColor(mColor);
            button.mDrawable = mDrawable;
            float density = mActivity.getResources().getDisplayMetrics().density;
            // 56 dp at density 2 gives 112 pixels; the cast truncates, so density 1.5 gives 84 and
            // 2.625 gives 147.
            int size = (int) (SIZE_DP * density);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size, mGravity);
            // Each margin is converted the same way, so 16 dp at density 2 becomes 32 pixels.
            params.setMargins((int) (mMargins[0] * density), (int) (mMargins[1] * density),
                    (int) (mMargins[2] * density), (int) (mMargins[3] * density));
            ((ViewGroup) mActivity.findViewById(android.R.id.content)).addView(button, params);
            return button;
        }
    }
}
