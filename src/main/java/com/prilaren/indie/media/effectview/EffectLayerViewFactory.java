/*
 * Maps an effect's layer name to a concrete EffectLayerView subclass. It falls back to the plain
 * EffectLayerView when the effect has no name, the name is null, or no case matches. create checks
 * haveViewName before reading layerName, and createByName matches the name exactly, including
 * case.
 */
package com.prilaren.indie.media.effectview;

import android.content.Context;

import com.prilaren.indie.bean.ViewEffect;

public class EffectLayerViewFactory
{
	public static EffectLayerView create(Context context, ViewEffect viewEffect)
	{
		if (viewEffect.haveViewName())
		{
			return createByName(context, viewEffect.layerName);
		}
		else
		{
			return new EffectLayerView(context);
		}
	}

	private static EffectLayerView createByName(Context context, String viewName)
	{
		// This null check is required because a switch on a null String throws
		// NullPointerException.
		if (viewName == null)
		{
			return new EffectLayerView(context);
		}

		switch (viewName)
		{
			case "LomoView1":
				return new LomoView1(context);
			case "LomoView2":
				return new LomoView2(context);
			case "VHSView7":
				return new VHSView7(context);
			case "VHSView8":
				return new VHSView8(context);
			case "VHSView9":
				return new VHSView9(context);
			case "TapeView2":
				return new TapeView2(context);
			case "TapeView3":
				return new TapeView3(context);
			case "TapeView5":
				return new TapeView5(context);
			case "TapeView6":
				return new TapeView6(context);
			case "TapeView7":
				return new TapeView7(context);
			case "TapeView8":
				return new TapeView8(context);
			case "QuoteView10":
				return new QuoteView10(context);
			case "QuoteView11":
				return new QuoteView11(context);
			case "QuoteView12":
				return new QuoteView12(context);
			// Any name with no case here yields the base view, for example "lomoview1" in lower
			// case.
			default:
				return new EffectLayerView(context);
		}
	}

}
