/*
 * Shows a bold lavender HH:mm:ss clock at the bottom-right of an effect layer. applyEffect only
 * builds the label. When the inherited bottomDecorView exists, it schedules placeBottomRight on
 * that view 400 ms later, and that call sizes the bottom margin from the decor view's height. If
 * bottomDecorView is absent, the label is never attached, while refresh still sets its text.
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

public class TapeView6 extends EffectLayerView
{
	private TextView timeText;

	public TapeView6(Context context)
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
		timeText.setTextSize(width * 0.038f);
		timeText.setTextColor(Color.parseColor("#cdc3db"));
		timeText.setAlpha(1F);

		if (effect.fonts != null && effect.fonts.size() > 0) {
			Typeface tf = FontUtil.loadTypeface(new File(ConfigManager.effectFontDir, effect.fonts.get(0)).getPath());
			timeText.setTypeface(tf, Typeface.BOLD);
		}

		if (bottomDecorView != null) {
			// The delay lets bottomDecorView be laid out, so its getHeight() gives a usable value.
			bottomDecorView.postDelayed(() -> placeBottomRight(width, height), 400);
		}
	}

	private void placeBottomRight(int width, int height) {
		RelativeLayout.LayoutParams rLp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		rLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		rLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		rLp.addRule(RelativeLayout.END_OF);
		rLp.rightMargin = (int) (width * 0.066f);
		// The margin is 28% of the decor view's height, so 150 px gives 42 px. The 4%-of-height
		// fallback applies only if the field became null after the call was scheduled.
		rLp.bottomMargin = bottomDecorView != null ? (int) (bottomDecorView.getHeight() * 0.28f) : (int) (height * 0.04f);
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
		timeText.setText(formatTime("HH:mm:ss"));
	}
}
