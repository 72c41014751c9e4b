/*
 * Shows a pink date stamp turned on its side near the left edge of an effect layer. applyEffect
 * attaches the label first and styles it afterwards, using fixed dp conversions from ScreenUtil
 * rather than the given width and height. refresh posts the date update once the label exists.
 */
package com.prilaren.indie.media.effectview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.ViewGroup;
import android.util.TypedValue;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.prilaren.indie.billing.ConfigManager;
import com.prilaren.indie.bean.ViewEffect;
import com.prilaren.indie.util.FontUtil;
import com.prilaren.indie.util.ScreenUtil;

import java.io.File;

public class VHSView9 extends EffectLayerView
{
	private TextView timeText;
	
	public VHSView9(Context context)
	{
		super(context);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// Recording a size first leaves a measured dimension in place when super throws the caught
		// IllegalStateException.
		setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
		try
		{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
		catch (IllegalStateException e)
		{
			e.printStackTrace();
		}
	}
	
	@Override
	public void applyEffect(ViewEffect effect, int width, int height)
	{
		super.applyEffect(effect, width, height);
		if (effect == null)
		{
			return;
		}

		timeText = new TextView(getContext());

		RelativeLayout.LayoutParams rLp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		rLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		rLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		rLp.addRule(RelativeLayout.END_OF);
		// A negative left margin of 15 dp places the unrotated label past the parent's left edge.
		rLp.leftMargin = ScreenUtil.dp2px(-15F);
		rLp.bottomMargin = ScreenUtil.dp2px(90F);
		timeText.setLayoutParams(rLp);
		addView(timeText, rLp);

		// Rotation is applied at draw time about the label's centre and does not change its layout
		// bounds. The margins above therefore describe the unrotated box.
		timeText.setRotation(90f);
		// The size is given in px from a dp conversion, so it does not follow system font scaling.
		timeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtil.dp2px(8F));
		timeText.setTextColor(Color.parseColor("#ffccff"));

		if (effect.fonts != null && effect.fonts.size() > 0) {
			Typeface tf = FontUtil.loadTypeface(new File(ConfigManager.effectFontDir, effect.fonts.get(0)).getPath());
			timeText.setTypeface(tf);
		}
	}

	@Override
	public void refresh()
	{
		if (shouldRefresh())
		{
			if (timeText == null) {
				return;
			}
			post(() -> updateText());
		}
	}

	private void updateText() {
		timeText.setText(formatTime("yyyy.MM.dd"));
	}
}
