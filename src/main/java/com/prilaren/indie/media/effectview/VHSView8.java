/*
 * Shows a time and month stamp at the bottom-left of an effect layer. Its size and offsets are
 * fixed ScreenUtil conversions rather than values from the given width and height. applyEffect
 * builds the label and attaches it, and refresh posts updateText once the label exists.
 */
package com.prilaren.indie.media.effectview;

import android.content.Context;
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

public class VHSView8 extends EffectLayerView
{
	private TextView timeText;
	
	public VHSView8(Context context)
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
		timeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtil.sp2px(6F));

		if (effect.fonts != null && effect.fonts.size() > 0) {
			Typeface tf = FontUtil.loadTypeface(new File(ConfigManager.effectFontDir, effect.fonts.get(0)).getPath());
			timeText.setTypeface(tf);
		}

		RelativeLayout.LayoutParams rLp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		rLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		rLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		rLp.addRule(RelativeLayout.END_OF);
		rLp.leftMargin = ScreenUtil.dp2px(30F);
		// The left offset matches VHSView7, but the label sits 60 dp up instead of 40 dp, so the
		// stamp is higher.
		rLp.bottomMargin = ScreenUtil.dp2px(60F);
		timeText.setLayoutParams(rLp);
		addView(timeText, rLp);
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
		// The pattern's first line holds the 24-hour time and an AM/PM marker. The second line
		// holds the month as text, the month number and the year.
		timeText.setText(formatTime("HH:mm  aa\nMMM. MM yyyy"));
	}
}
