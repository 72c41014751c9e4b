/*
 * Overlays a white clock near the bottom centre and a fixed quotation at the top of an effect
 * layer. applyEffect adds the clock at once and queues the quote on the clock's message queue 200
 * ms later. refresh updates only the clock, and only after both labels exist.
 */
package com.prilaren.indie.media.effectview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.prilaren.indie.billing.ConfigManager;
import com.prilaren.indie.bean.ViewEffect;
import com.prilaren.indie.util.FontUtil;

import java.io.File;

public class QuoteView12 extends EffectLayerView
{
	private TextView timeText;
	private TextView quoteText;

	public QuoteView12(Context context)
	{
		super(context);
	}

	public QuoteView12(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// Setting a size first means onMeasure has still recorded one when super throws the
		// IllegalStateException caught below.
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
		// setTextSize(float) is in sp, so a width of 1080 gives 54 sp here and 10.8 sp for the
		// quote.
		timeText.setTextSize(width * 0.05f);
		timeText.setTextColor(Color.parseColor("#ffffff"));
		Typeface typeface = Typeface.DEFAULT;
		if (effect.fonts != null && effect.fonts.size() > 0) {
			typeface = FontUtil.loadTypeface(new File(ConfigManager.effectFontDir, effect.fonts.get(0)).getPath());
		}
		timeText.setTypeface(typeface);
		RelativeLayout.LayoutParams rLp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		rLp.addRule(RelativeLayout.CENTER_IN_PARENT);
		rLp.addRule(RelativeLayout.END_OF);
		rLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		rLp.bottomMargin = (int) (height * 0.25F);
		addView(timeText, rLp);

		Typeface finalTypeface = typeface;
		// The delay lets timeText be laid out, so addQuoteText can read its bottom edge.
		// finalTypeface exists because a lambda can only use an effectively final variable.
		timeText.postDelayed(() -> addQuoteText(width, finalTypeface, effect), 200);
	}

	private void addQuoteText(int width, Typeface typeface, ViewEffect effect) {
		quoteText = new TextView(getContext());
		quoteText.setTextSize(width * 0.01f);
		quoteText.setTextColor(Color.parseColor("#ffffff"));
		String text = "Whatever you do, do it well.\n\t\t- Walt Disney";
		quoteText.setText(text);

		Typeface quoteTypeface = typeface;
		// A second font overrides the quote's typeface. Otherwise the quote reuses the clock's
		// typeface, and it is drawn in italic either way.
		if (effect.fonts != null && effect.fonts.size() > 1)
		{
			quoteTypeface = FontUtil.loadTypeface(new File(ConfigManager.effectFontDir, effect.fonts.get(1)).getPath());
		}
		quoteText.setTypeface(quoteTypeface, Typeface.ITALIC);

		RelativeLayout.LayoutParams rLp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		rLp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		rLp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		rLp.addRule(RelativeLayout.END_OF);
		// If no layout pass has run yet, getBottom() is 0 and the top margin is just 5 px.
		rLp.topMargin = timeText.getBottom() + 5;
		addView(quoteText, rLp);
	}

	@Override
	public void refresh()
	{
		if (shouldRefresh())
		{
			// Only the delayed addQuoteText assigns quoteText, so refresh calls made before it
			// runs return here.
			if (timeText == null || quoteText == null) {
				return;
			}
			post(() -> updateText());
		}
	}

	private void updateText() {
		String text = formatTime("HH:mm");
		timeText.setText(text);
	}
}
