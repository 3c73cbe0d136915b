/*
 * Button that, once setIcon is given a resource, draws that bitmap centred and draws its label
 * shifted; without an icon it draws as a plain Button.
 */
package com.privivia.channel.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.Button;

public class TextImageButton extends Button {
    private Bitmap icon;
    
	public TextImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setClickable(true);
	}
	
	public void setIcon(int id){
		icon = BitmapFactory.decodeResource(getResources(), id);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (icon == null) {
			super.onDraw(canvas);
		} else {
	        int dx = (getMeasuredWidth() - icon.getWidth()) / 2;
	        int dy = (getMeasuredHeight() - icon.getHeight()) / 2;
	        canvas.drawBitmap(icon, dx, dy, null);
	        
	        // Shifts the label by half the height minus the text size. At 100 px height and 30 px
	        // text, it moves down 20 px.
	        canvas.translate(0, getMeasuredHeight() / 2 - (int)getTextSize());
	        super.onDraw(canvas);
		}
		
	}
}
