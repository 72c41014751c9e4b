/*
 * Shows a bold rose-tinted clock and date at the bottom-left of an effect layer. applyEffect
 * builds the label and attaches it straight away. Once the label exists, refresh posts a text
 * update. The overridden formatTime uses the US locale, so the AM/PM marker and the month
 * abbreviation come out in English.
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

public class TapeView5 extends EffectLayerView
{
	private TextView timeText;

	public TapeView5(Context context)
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
		timeText.setTextSize(width * 0.035f);
		timeText.setTextColor(Color.parseColor("#cb9f9c"));
		timeText.setAlpha(1F);
		timeText.setLetterSpacing(0.1f);

		if (effect.fonts != null && effect.fonts.size() > 0) {
			Typeface tf = FontUtil.loadTypeface(new File(ConfigManager.effectFontDir, effect.fonts.get(0)).getPath());
			timeText.setTypeface(tf, Typeface.BOLD);
		}

		RelativeLayout.LayoutParams rLp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		rLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		rLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		rLp.addRule(RelativeLayout.END_OF);
		// For a 1080 x 1920 layer, the text is 37.8 sp, the left margin is 86 px and the bottom
		// margin is 96 px.
		rLp.leftMargin = (int) (width * 0.08f);
		rLp.bottomMargin = (int) (height * 0.05f);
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
		// The pattern puts an AM/PM marker before the 24-hour HH field, so an afternoon time
		// prints as PM 14:05. The abbreviated month, day and year go on the second line.
		timeText.setText(formatTime("a HH:mm\nMMM.dd. yyyy"));
	}

	@Override
	protected String formatTime(String format) {
		SimpleDateFormat formatter = new SimpleDateFormat(format, Locale.US);
		return formatter.format(new Date());
	}
}
