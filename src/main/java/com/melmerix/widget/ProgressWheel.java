/*
 * Draws a filled circle, a full ring and a progress arc over it, with text centered inside. Stroke
 * widths and text style are read from XML attributes once in the constructor; colors, text and
 * progress come through setters that redraw.
 */
package com.melmerix.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.melmerix.hibot.R;

public class ProgressWheel extends View {

	private Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private RectF rect = new RectF();
	private String text = "";
	private int progress;

	public ProgressWheel(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ProgressWheel);
		barPaint.setStrokeWidth(a.getDimension(R.styleable.ProgressWheel_barWidth, 10));
		rimPaint.setStrokeWidth(a.getDimension(R.styleable.ProgressWheel_rimWidth, 10));
		textPaint.setColor(a.getColor(R.styleable.ProgressWheel_textColor, Color.BLACK));
		textPaint.setTextSize(a.getDimension(R.styleable.ProgressWheel_textSize, 30));
		a.recycle();
		barPaint.setStyle(Paint.Style.STROKE);
		rimPaint.setStyle(Paint.Style.STROKE);
		textPaint.setTextAlign(Paint.Align.CENTER);
	}

	public void setRimColor(int color) {
		rimPaint.setColor(color);
		invalidate();
	}

	public void setBarColor(int color) {
		barPaint.setColor(color);
		invalidate();
	}

	public void setCircleColor(int color) {
		circlePaint.setColor(color);
		invalidate();
	}

	public void setText(String text) {
		this.text = text;
		invalidate();
	}

	/**
	 * progress is the sweep angle in degrees, drawn clockwise from the top, so 90 fills a quarter
	 * and 360 the whole ring.
	 */
	public void setProgress(int progress) {
		this.progress = progress;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		// Half the wider stroke is taken off so the stroke stays inside the view: a 200×100 view
		// with 10-pixel strokes gives radius 45.
		float radius = Math.min(getWidth(), getHeight()) / 2f
				- Math.max(barPaint.getStrokeWidth(), rimPaint.getStrokeWidth()) / 2f;
		rect.set(cx - radius, cy - radius, cx + radius, cy + radius);
		canvas.drawCircle(cx, cy, radius, circlePaint);
		canvas.drawOval(rect, rimPaint);
		canvas.drawArc(rect, -90, progress, false, barPaint);
		// ascent is negative, so subtracting half of ascent plus descent puts the middle of the
		// text on cy.
		canvas.drawText(text, cx, cy - (textPaint.ascent() + textPaint.descent()) / 2f, textPaint);
	}
}
