/*
 * Decodes a sprite-sheet resource 128 pixels wide and slices it into 16x16 Sprite objects indexed
 * by their position, and also decodes a separate placeholder image. The constructor does all the
 * decoding, and getSprite and getSpriteUnknown only read the stored results.
 */
package com.am.ddplay;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

class SpriteFile
{
	// Одна строка спрайтового файла содержит 8 спрайтов 16x16 (8 * 16 = 128px)
	// Перечисление начинается с первой строки слева направо
	private Sprite[] m_aSprite = new Sprite[256];
	private Bitmap m_oBitmapUnknown;
	
	SpriteFile(Resources oResources, int nResourceID, int nFrameCount)
	{
		int SpritesInRow = 8;
		
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Turns off density scaling so the decoded pixels keep the 16-pixel grid that the size
		// checks and the slicing depend on.
		options.inScaled = false;
		m_oBitmapUnknown = BitmapFactory.decodeResource(oResources, R.drawable.sprite_unknown, options);
		if (m_oBitmapUnknown == null) { Assert.False(); }
		else
		{
			// Проверка размеров Unknown-спрайта
			Assert.Check(m_oBitmapUnknown.getWidth() == 16);
			Assert.Check(m_oBitmapUnknown.getHeight() == 16);
		}
		
		Bitmap oBitmap = BitmapFactory.decodeResource(oResources, nResourceID, options);
		if (oBitmap != null)
		{
			int SpriteWidthLimit = SpritesInRow * 16;// 128
			
			// Проверка размеров считанного изображения
			Assert.Check(oBitmap.getWidth() == SpriteWidthLimit);
			Assert.Check(oBitmap.getHeight() % 16 == 0);
			
			// Бежать по всем спрайтам
			int nSpriteX = 0;
			int nSpriteY = 0;
			
			int l_nFrameCount = nFrameCount;
			// nFrameCount is the number of sheet rows to cut. At the cap, 32 rows of 8 sprites
			// fill all 256 slots.
			if (l_nFrameCount > 32) { Assert.False(); l_nFrameCount = 32; }
			
			int nLoadedSprites = 0;
			
			for (int nSpriteRow = 0; nSpriteRow < l_nFrameCount; nSpriteRow++)
			{
				for (int nSpriteCol = 0; nSpriteCol < SpritesInRow; nSpriteCol++)
				{
					// The index is row times 8 plus column, so row 2, column 5 gives 21.
					int nSpriteID = (nSpriteRow << 3) | nSpriteCol;
					if (nSpriteID >= 256) continue;// За пределами массива спрайтов
						
					nSpriteX = nSpriteCol * 16;
					nSpriteY = nSpriteRow * 16;
					try
					{
						Bitmap oSpriteBitmap = Bitmap.createBitmap(oBitmap, nSpriteX, nSpriteY, 16, 16);
						if (oSpriteBitmap != null)
						{
							m_aSprite[nSpriteID] = new Sprite(oSpriteBitmap);
							nLoadedSprites += 1;
						}
						else Assert.False();
					}
					catch (Exception e)
					{
						// A rectangle outside the image makes createBitmap throw, so rows past the
						// sheet height are logged and their slots stay null.
						Diagnostic.e(String.format("Sprite loadind error: Y=%d, X=%d", nSpriteRow, nSpriteCol));
						// Бежать к следующему спрайту
					}
				}
			}

			// The sheets are expected to give 13 or 5 full rows of sprites.
			Assert.Check((104 == nLoadedSprites) || (40 == nLoadedSprites));
			Diagnostic.i("Sprites loaded: " + nLoadedSprites);
		}
	}
	
	/**
	 * A new Sprite is built on each call; if the placeholder failed to decode, Sprite falls back
	 * to its own default bitmap.
	 */
	public Sprite getSpriteUnknown() { return new Sprite(m_oBitmapUnknown); }
	
	public Sprite getSprite(int nSpriteIndex)
	{
		// Returns null both for indices of 256 or more and for slots that did not load.
		if (nSpriteIndex < m_aSprite.length) return m_aSprite[nSpriteIndex];
		else Assert.False();
		return null;
	}

}
