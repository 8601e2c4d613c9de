// Stand-in for the kenyang PieChart view: draws one slice per percentage in the given colours,
// refuses percentages whose total is not 100 ("NOT_EQUAL_TO_100"), and tells its listener the
// index of the slice touched.
package net.kenyang.piechart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

public class PieChart extends View {
	/** Float sums of percentages made to add up to 100 may miss it by rounding. */
	private static final float TOLERANCE = 0.01f;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF oval = new RectF();
	private float[] percentages = new float[0];
	private int[] colors = new int[0];
	private OnSelectedLisenter listener;

	public PieChart(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdapter(ArrayList<Float> percentages, String[] colors) throws Exception {
		float total = 0;
		for (Float p : percentages)
			total += p;
		if (Math.abs(total - 100f) > TOLERANCE)
			throw new Exception("NOT_EQUAL_TO_100");
		float[] values = new float[percentages.size()];
		int[] parsed = new int[values.length];
		for (int i = 0; i < values.length; i++) {
			values[i] = percentages.get(i);
			parsed[i] = Color.parseColor(colors[i]);
		}
		this.percentages = values;
		this.colors = parsed;
		invalidate();
	}

	public void setOnSelectedListener(OnSelectedLisenter listener) {
		this.listener = listener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float radius = radius();
		float cx = getWidth() / 2f, cy = getHeight() / 2f;
		oval.set(cx - radius, cy - radius, cx + radius, cy + radius);
		paint.setStyle(Paint.Style.FILL);
		float start = -90f;
		for (int i = 0; i < percentages.length; i++) {
			float sweep = percentages[i] * 3.6f;
			paint.setColor(colors[i]);
			canvas.drawArc(oval, start, sweep, true, paint);
			start += sweep;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN)
			return true;
		if (event.getAction() != MotionEvent.ACTION_UP)
			return false;
		int index = sliceAt(event.getX(), event.getY());
		if (index >= 0 && listener != null)
			listener.onSelected(index);
		return true;
	}

	/** The slice under a point, or -1 outside the pie. Angles run clockwise from 12 o'clock. */
	private int sliceAt(float x, float y) {
		float dx = x - getWidth() / 2f, dy = y - getHeight() / 2f;
		if (Math.hypot(dx, dy) > radius())
			return -1;
		double angle = Math.toDegrees(Math.atan2(dy, dx)) + 90;
		if (angle < 0)
			angle += 360;
		float end = 0;
		for (int i = 0; i < percentages.length; i++) {
			end += percentages[i] * 3.6f;
			if (angle < end)
				return i;
		}
		return percentages.length - 1;
	}

	private float radius() {
		return Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
				getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
	}

	public interface OnSelectedLisenter {
		void onSelected(int iSelectedIndex);
	}
}
