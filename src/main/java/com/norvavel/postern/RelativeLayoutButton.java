/*
 * Builds a clickable compound button by inflating the image_button layout as its single child and
 * exposing setters that fill one image and two text views inside it. Each setter goes through a
 * private helper that looks the child up by id and quietly does nothing if the view is missing or
 * of the wrong type.
 */
package com.norvavel.postern;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class RelativeLayoutButton extends LinearLayout {
	
	public RelativeLayoutButton(Context context) 
	{
		super(context);
		initView();
	}

	public RelativeLayoutButton(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		initView();
	}

	public RelativeLayoutButton(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
		initView();
	}
	
	/**
	 * Every constructor calls this, so each instance gets the inflated content exactly once.
	 * Turning off focus in touch mode lets a tap click at once instead of first taking focus.
	 */
	private void initView()	{
		View root = inflate(getContext(), R.layout.image_button, null);
		addView(root);
		
		/* Make sure the button will respond */
		setClickable(true);
		setFocusable(true);
		setFocusableInTouchMode(false);
	}

	private void setImageDrawable(int id, Drawable img) {
		View v = findViewById(id);
		if (v == null)
			return;
		if (!(v instanceof ImageView))
			return;
		
		((ImageView)v).setImageDrawable(img);
	}
	
	private void setImageResource(int id, int res) {
		View v = findViewById(id);
		if (v == null)
			return;
		if (!(v instanceof ImageView))
			return;
		
		((ImageView)v).setImageResource(res);
	}
	
	private void setText(int id, CharSequence text) {
		View v = findViewById(id);
		if (v == null)
			return;
		if (!(v instanceof TextView))
			return;
		
		((TextView)v).setText(text);
	}
	
	/**
	 * The ids must exist in the inflated layout for these setters to have any effect.
	 */
	public void setImageRes(int res) {
		setImageResource(R.id.rl_button_image, res);
	}
	
	public void setText1(CharSequence text) {
		setText(R.id.rl_button_text_big, text);
	}
	
	public void setText2(CharSequence text) {
		setText(R.id.rl_button_text_small, text);
	}
}
