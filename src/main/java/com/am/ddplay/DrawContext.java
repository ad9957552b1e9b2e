/*
 * Renders a cave as a grid of 16 by 16 pixel sprites in one ARGB bitmap, from an int array that
 * holds width, height, then width × height sprite codes row by row. drawSlow builds a new bitmap
 * and keeps the array and bitmap. drawFast repaints only the cells whose code differs from the
 * kept array, into that same bitmap, and falls back to drawSlow when the kept data cannot be
 * compared. Each code's high byte picks a sprite sheet and its low byte the sprite, and the two
 * sheets are loaded once and shared by every instance. hasFaultySprite tells whether the last draw
 * met a cell it could not show.
 */
package com.am.ddplay;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

class DrawContext
{
////////////////////////////////////////////////////////////////////////////////
// Variables  * V * A * R * I * A * B * L * E * S  ( private static )
////////////////////////////////////////////////////////////////////////////////

   private static SpriteFile s_oSpriteFileMain = null;
   /**
    * Both sheets are created by the first constructor call and shared from then on; later
    * constructors do not reload them from their Resources.
    */
   private static SpriteFile s_oSpriteFileRock = null;

////////////////////////////////////////////////////////////////////////////////
// Variables  * V * A * R * I * A * B * L * E * S  ( private )
////////////////////////////////////////////////////////////////////////////////

   private boolean m_bHasFaultySprite = false;

   /**
    * Array and bitmap of the last successful draw; the caller's array is kept by reference, so
    * changing it in place alters what the next drawFast compares against.
    */
   private int[] m_aSprite = null;
   private Bitmap m_oBitmap = null;

////////////////////////////////////////////////////////////////////////////////
// Variables  * V * A * R * I * A * B * L * E * S  ( public )
////////////////////////////////////////////////////////////////////////////////

   public  static final int nBitmapColorDefault = 0x40FF00FF; // Translucent magenta
   public  static final int nSpriteColorDefault = 0xFFFF00FF; // Magenta

////////////////////////////////////////////////////////////////////////////////
// Functions  * F * U * N * C * T * I * O * N * S  ( nested for and by SpriteReader )
////////////////////////////////////////////////////////////////////////////////

   class SpriteReader
   {
   /**
    * Data and read position; reading past the end calls Assert.False and gives 0.
    */
   int[] m_aData;
   int   m_nSeek;

   SpriteReader(int[] p_aData)
   {
   m_aData = p_aData;
   m_nSeek = 0; // Seek will increase when something is read from the data
   }

   /**
    * Counts the two size entries too, and gives 0 for a null array.
    */
   int length()
   {
   return (m_aData != null) ? m_aData.length : 0;
   }

   /**
    * True once every entry has been read, and also for null data.
    */
   boolean isEmpty( )
   {
   return m_aData == null || m_nSeek >= m_aData.length;
   }

   int read()
   {
   if (m_aData != null && m_nSeek < m_aData.length)
      {
      return m_aData[m_nSeek++];
      }
   else Assert.False();

   return 0;
   }
   }

////////////////////////////////////////////////////////////////////////////////
// Functions  * F * U * N * C * T * I * O * N * S  ( private )
////////////////////////////////////////////////////////////////////////////////

   private Sprite getSprite(int nSprite)
   {
   // Splits a code into page and index, e.g. 0x0203 gives page 2, index 3 from the rock sheet.
   final int nPage = (nSprite & 0xFF00) >> 8;
   final int nCode = (nSprite & 0x00FF);

   switch (nPage)
      {
      // Page 0 draws the main sheet's unknown sprite and marks the draw as faulty; any page above
      // 2 gives null, which callers also count as faulty.
      case 0: Sprite oSprite = s_oSpriteFileMain.getSpriteUnknown(); m_bHasFaultySprite = true; return oSprite;
      case 1:                    return s_oSpriteFileMain.getSprite(           nCode);
      case 2:                    return s_oSpriteFileRock.getSprite(           nCode);
      }                                                                     return null;
   }

////////////////////////////////////////////////////////////////////////////////
// Functions  * F * U * N * C * T * I * O * N * S  ( public )
////////////////////////////////////////////////////////////////////////////////

   DrawContext(Resources p_oResources)
   {
   if (s_oSpriteFileMain == null) s_oSpriteFileMain = new SpriteFile(p_oResources, R.drawable.sprite_main, 13);
   if (s_oSpriteFileRock == null) s_oSpriteFileRock = new SpriteFile(p_oResources, R.drawable.sprite_rock,  5);
   }

   boolean hasFaultySprite(
                  )
   {
   return m_bHasFaultySprite;
   }

   /**
    * Builds a new bitmap of 16 × width by 16 × height pixels, e.g. a 40 by 22 grid gives 640 by
    * 352, paints every cell, then keeps the array and bitmap for drawFast.
    */
   Bitmap drawSlow(int[]  p_aSprite)
   {
   // Cleared first, so a rejected array leaves nothing stale, and the next drawFast falls back to
   // drawSlow.
   m_aSprite = null;
   m_oBitmap = null;

   m_bHasFaultySprite = false;

   final SpriteReader oSpriteReader = new SpriteReader(p_aSprite);

   // NOTE: The order of the two next statements is important!
   //
   final int nWidth  = oSpriteReader.read();
   final int nHeight = oSpriteReader.read();

   // The length check after this needs the two size entries plus one code per cell, e.g. a 3 by 2
   // grid needs 8 entries; on either failure null is returned.
   if (nWidth <= 0 || nHeight <= 0 ||
       nWidth >=256 || nHeight >=256  ) // Only sizes from 1 to 255 are drawn
      {Assert.False( );}
   else
   if (oSpriteReader.length() != nWidth * nHeight + 2)
      {Assert.False();}
   else
      {
      final Bitmap oBitmap = Bitmap.createBitmap(16 * nWidth, 16 * nHeight, Bitmap.Config.ARGB_8888);

      // Cells left unpainted keep this translucent default.
      oBitmap.eraseColor(nBitmapColorDefault);

      final Canvas oCanvas = new Canvas(oBitmap);

      final Rect oSrc = new Rect(0, 0, 16, 16);
      final Rect oDst = new Rect(0, 0, 16, 16);

      for (int nY = 0; nY < nHeight; nY++)
          {
          for (int nX = 0; nX < nWidth; nX++)
              {
              // Codes are read row by row, matching the order of the nY and nX loops.
              final Sprite oSprite = getSprite(oSpriteReader.read());

              // A missing sprite leaves the cell at the default color and only sets the faulty
              // flag; the draw still finishes.
              if (oSprite != null && oSprite.oBitmap != null)
                 {
                 oDst.offsetTo(16 * nX, 16 * nY); oCanvas.drawBitmap(oSprite.oBitmap, oSrc, oDst, null);
                 }
              else m_bHasFaultySprite = true;
              }
          }

      Assert.Check(oSpriteReader.isEmpty());

      m_aSprite = p_aSprite;
      m_oBitmap = oBitmap;

      return m_oBitmap;
      }

   return null;
   }

   /**
    * Repaints only the changed cells into the kept bitmap and returns that same object, so a
    * caller holding it sees the update; the faulty flag then covers only the changed cells.
    */
   Bitmap drawFast(int[] p_aSprite)
   {
   boolean bDrawSlow = false;

   m_bHasFaultySprite = false;

   final SpriteReader oSpriteReader = new SpriteReader(p_aSprite);
   final SpriteReader oOldReader = new SpriteReader(m_aSprite); // Previous drawn cave object data sprite IDs

   final int nWidth  = oSpriteReader.read();
   final int nHeight = oSpriteReader.read();

   // With no kept draw or no bitmap, the cave is logged and drawn in full instead.
   if (oOldReader.isEmpty() || m_oBitmap == null) { bDrawSlow = true; Assert.False(); }
   else
      {
      // Reading the old size moves the old reader in step with the new one, so the cell loop
      // compares the same positions.
      final int oldWidth  = oOldReader.read();
      final int oldHeight = oOldReader.read();

      if (nWidth != oldWidth && nHeight != oldHeight)
         { bDrawSlow = true; Assert.False(); }
      else
      if (oSpriteReader.length() != oOldReader.length())
         { bDrawSlow = true; Assert.False(); }
      }

      // Something is different (any invalid reference)
      //
      if (bDrawSlow)
         {
         Diagnostic.e("Requires an unexpected call of the 'drawSlow' function");

         // drawSlow replaces the kept bitmap, so the caller gets a new object in this case.
         return drawSlow(p_aSprite);
         }
      else
         {
         if (nWidth <= 0 || nHeight <= 0 ||
             nWidth >=256 || nHeight >=256  ) // Only sizes from 1 to 255 are drawn
            {Assert.False( );}
         else
         if (oSpriteReader.length() != nWidth * nHeight + 2)
            {Assert.False();}

         else
            {
            final Canvas oCanvas = new Canvas(m_oBitmap);

            final Rect oSrc = new Rect(0, 0, 16, 16);
            final Rect oDst = new Rect(0, 0, 16, 16);

            // Only sprites that changed since the last draw are redrawn
            for (int nY = 0; nY < nHeight; nY++)
                for (int nX = 0; nX < nWidth; nX++)
                     {
                     // Both readers move once per cell, so each new code is compared with the code
                     // at the same position last time.
                     final int nNew = oSpriteReader.read();
                     final int nOld = oOldReader.read();

                     if (nOld != nNew)
                        {
                        final Sprite oSprite = getSprite(nNew);

                        if (oSprite != null && oSprite.oBitmap != null)
                           {
                           oDst.offsetTo(16 * nX, 16 * nY); oCanvas.drawBitmap(oSprite.oBitmap, oSrc, oDst, null);
                           }
                        else m_bHasFaultySprite = true;
                     }
                  }

               Assert.Check(oSpriteReader.isEmpty());
               Assert.Check(oOldReader.isEmpty());

               // Only the array is replaced; the bitmap object stays the same.
               m_aSprite = p_aSprite;

               return m_oBitmap;
            }
         }

   return null;
   }
}
