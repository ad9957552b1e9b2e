/*
 * Wraps a single 16x16 bitmap. Given null or a bitmap of any other size, it keeps a shared
 * placeholder filled with DrawContext.nSpriteColorDefault, which is created on first use and
 * reused by every such sprite.
 */
package com.am.ddplay;

import android.graphics.Bitmap;

class Sprite
{
	public Bitmap oBitmap;
	
	private static Bitmap s_oBitmapUnknown;
	
	private static Bitmap getBitmapUnknown()
	{
		if (s_oBitmapUnknown == null)
		{
			Bitmap oBitmap = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
			oBitmap.eraseColor(DrawContext.nSpriteColorDefault);
			s_oBitmapUnknown = oBitmap;
		}
		
		return s_oBitmapUnknown;
	}
	
	Sprite(Bitmap oBitmap)
	{
		this.oBitmap = getBitmapUnknown();
		if (oBitmap != null)
		{
			if (16 == oBitmap.getWidth() &&
				16 == oBitmap.getHeight()) this.oBitmap = oBitmap;
			else Assert.False();
		}
	}
}
