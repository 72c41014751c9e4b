/*
 * Draws a semi-transparent bold clock and date label at the bottom-left of an effect layer.
 * applyEffect builds the label and attaches it, with size and margins scaled from the given width
 * and height. Once the label exists, refresh posts a text update to the UI queue. formatTime is
 * overridden to format in the US locale.
 */
package com.prilaren.indie.media.effectview;

import android.content.Context;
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

public class TapeView2 extends EffectLayerView
{
	private TextView timeText;

	public TapeView2(Context context)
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
		timeText.setTextSize(width * 0.03f);
		timeText.setAlpha(0.8F);

		if (effect.fonts != null && effect.fonts.size() > 0) {
			Typeface typeface = FontUtil.loadTypeface(new File(ConfigManager.effectFontDir, effect.fonts.get(0)).getPath());
			timeText.setTypeface(typeface, Typeface.BOLD);
		}

		RelativeLayout.LayoutParams rLp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		rLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		rLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		rLp.addRule(RelativeLayout.END_OF);
		// For a 1080 x 1920 layer, the margins are 75 px on the left and 96 px at the bottom.
		rLp.leftMargin = (int) (width * 0.07f);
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
		if (timeText == null) {
			return;
		}
		// The year in this pattern is literal digits. Only the time, day, month and the US weekday
		// abbreviation (E) change.
		String text = formatTime("HH:mm\ndd.MM.1988 E");
		timeText.setText(text);
	}

	@Override
	protected String formatTime(String format) {
		SimpleDateFormat formatter = new SimpleDateFormat(format, Locale.US);
		return formatter.format(new Date());
	}
}
