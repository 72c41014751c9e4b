/*
 * Shows a faded khaki month, day and time stamp at the top-right of an effect layer. applyEffect
 * only builds the label. placeRight attaches it 400 ms later, scheduled on the inherited
 * topDecorView, and that view's height then sets the top margin. If topDecorView is absent, the
 * label is never attached, though refresh still updates its text.
 */
package com.prilaren.indie.media.effectview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.prilaren.indie.billing.ConfigManager;
import com.prilaren.indie.bean.ViewEffect;
import com.prilaren.indie.util.FontUtil;

import java.io.File;

public class TapeView3 extends EffectLayerView
{
	private TextView timeText;

	public TapeView3(Context context)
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
		timeText.setTextSize(width * 0.025f);
		timeText.setTextColor(Color.parseColor("#9c8d64"));
		timeText.setAlpha(0.65F);
		timeText.setLetterSpacing(0.1f);

		if (effect.fonts != null && effect.fonts.size() > 0) {
			Typeface tf = FontUtil.loadTypeface(new File(ConfigManager.effectFontDir, effect.fonts.get(0)).getPath());
			timeText.setTypeface(tf, Typeface.BOLD);
		}

		if (topDecorView != null) {
			// The delay gives topDecorView time to be laid out, so getHeight() returns its real
			// height rather than 0.
			topDecorView.postDelayed(() -> placeRight(width), 400);
		}
	}

	private void placeRight(int width) {
		RelativeLayout.LayoutParams rLp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		rLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		rLp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		rLp.addRule(RelativeLayout.END_OF);
		// Example: a width of 1080 gives a 52 px right margin, and a topDecorView 200 px high
		// gives a 90 px top margin.
		rLp.rightMargin = (int) (width * 0.049f);
		if (topDecorView == null) {
			return;
		}
		rLp.topMargin = (int) (topDecorView.getHeight() * 0.45f);
		if (timeText == null) {
			return;
		}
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
		timeText.setText(formatTime("MM:dd.HH:mm"));
	}
}
