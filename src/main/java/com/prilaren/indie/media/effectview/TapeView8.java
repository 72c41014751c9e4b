/*
 * Stacks two black-backed labels, the date above the clock, at the bottom-left of an effect layer.
 * applyEffect derives one text size from the width. It places the clock three truncated text-size
 * units below the date's bottom margin. refresh posts updateText only when both labels exist, and
 * the overridden formatTime uses the US locale.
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
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TapeView8 extends EffectLayerView
{
	private TextView dateLabel;
	private TextView clockLabel;

	public TapeView8(Context context)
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

	/**
	 * Two black-backed labels share one size, font and left edge. The one with the larger bottom
	 * margin (dateLabel) sits higher.
	 */
	@Override
	public void applyEffect(ViewEffect effect, int width, int height)
	{
		super.applyEffect(effect, width, height);
		if (effect == null)
		{
			return;
		}

		// setTextSize(float) reads this value as sp, and a width of 1080 gives 23.76.
		float textSize = width * 0.022f;
		dateLabel = new TextView(getContext());
		dateLabel.setTextSize(textSize);
		dateLabel.setTextColor(Color.parseColor("#dddddd"));
		dateLabel.setAlpha(1F);

		dateLabel.setBackgroundColor(Color.parseColor("#000000"));
		dateLabel.setLetterSpacing(0.1f);

		// Kept outside the if so clockLabel gets the same typeface, or the default when no font is
		// given.
		Typeface typeface = Typeface.DEFAULT;

		// When no font is listed, dateLabel keeps its own default typeface and clockLabel gets
		// Typeface.DEFAULT.
		if (effect.fonts != null && effect.fonts.size() > 0) {
			typeface = FontUtil.loadTypeface(new File(ConfigManager.effectFontDir, effect.fonts.get(0)).getPath());
			dateLabel.setTypeface(typeface);
		}

		RelativeLayout.LayoutParams rLp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		rLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		rLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		rLp.addRule(RelativeLayout.END_OF);
		rLp.leftMargin = (int)(width * 0.1f);
		float bottom = height * 0.16f;
		rLp.bottomMargin = (int) bottom;
		// padding and line offset use the text size truncated to whole units
		float lineSize = (int) textSize;
		// Example with a width of 1080: lineSize is 23, and the padding is (int) 27.6 = 27 px on
		// the left and right.
		int padding = (int) (lineSize * 1.2f);
		dateLabel.setPadding(padding, 0, padding, 0);
		addView(dateLabel, rLp);

		clockLabel = new TextView(getContext());
		clockLabel.setTextSize(textSize);
		clockLabel.setTextColor(Color.parseColor("#dddddd"));
		clockLabel.setAlpha(1F);
		clockLabel.setTypeface(typeface);

		clockLabel.setBackgroundColor(Color.parseColor("#000000"));
		clockLabel.setLetterSpacing(0.1f);

		RelativeLayout.LayoutParams dLp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		dLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		dLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		dLp.addRule(RelativeLayout.END_OF);
		dLp.leftMargin = (int)(width * 0.1f);
		// Traced for a 1080 x 1920 layer: bottom is 307.2, so dateLabel's margin is 307 px. This
		// label's margin is (int)(307.2 - 69) = 238 px, which puts the clock below the date.
		dLp.bottomMargin = (int)(bottom - lineSize - lineSize - lineSize);
		clockLabel.setPadding(padding, 0, padding, 0);
		addView(clockLabel, dLp);
	}

	@Override
	public void refresh()
	{
		if (shouldRefresh())
		{
			// applyEffect sets both labels together, so this check blocks refreshes until that
			// method has run with a non-null effect.
			if (dateLabel == null || clockLabel == null) {
				return;
			}
			// post runs updateText on the UI thread through the view's message queue.
			post(() -> updateText());
		}

	}

	private void updateText() {
		// The upper label shows the date and the lower one the clock.
		dateLabel.setText(formatTime("yyyy.MM.dd"));
		clockLabel.setText(formatTime("HH:mm:ss"));
	}

	@Override
	protected String formatTime(String format) {
		SimpleDateFormat formatter = new SimpleDateFormat(format, Locale.US);
		return formatter.format(new Date());
	}
}
