/*
 * Draws the text normally, then a horizontal line at mid-height on each side of it with a 60 px
 * gap from the measured text.
 */
package com.pelrinex.print.view.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

public class OrTextView extends AppCompatTextView{

	private Rect lineBounds;
	private Paint linePaint;
	
	public OrTextView(Context context) {
		this(context, null);
	}
	
	/**
	 * This constructor does not chain to the three-argument one, so both set up the line paint.
	 */
	public OrTextView(Context context, AttributeSet attrs){
		super(context, attrs);
		lineBounds = new Rect(); 
		linePaint = new Paint(); 
		linePaint.setStyle(Paint.Style.STROKE); 
		linePaint.setColor(Color.WHITE);
	}
	
	public OrTextView(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
		lineBounds = new Rect(); 
		linePaint = new Paint(); 
		linePaint.setStyle(Paint.Style.STROKE); 
		linePaint.setColor(Color.WHITE);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
	    super.onDraw(canvas);
	    
	    getLineBounds(0, lineBounds);

	    int height = this.getHeight() / 2;
	    int width = this.getWidth();
	    Paint textpaint = new Paint();
	    Rect bounds = new Rect();
	    textpaint.setTypeface(Typeface.DEFAULT);

	    // The text width is measured with a new Paint using the default typeface.
	    textpaint.getTextBounds(this.getText().toString(), 0, this.getText().length(), bounds);
	    int textWidth = bounds.width();
	    // For a 600 px view and 40 px text, textStart is 280, so the left line runs to 220 and the
	    // right one starts at 380.
	    int textStart = (width / 2) - (textWidth / 2);

	    canvas.drawLine(0, height, textStart - 60, height, linePaint);

	    canvas.drawLine((width / 2) + (textWidth / 2) + 60, height, width, height, linePaint);
	}
}
