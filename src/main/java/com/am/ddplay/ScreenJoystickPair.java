/*
 * Turns multi-touch events into a bitmask of game controls from two on-screen joystick images, and
 * swaps each image's bitmap to show its current state. onTouch gives each new pointer to the
 * joystick whose image center is nearest, then passes moves and lifts on by pointer id; a final
 * lift or cancel clears both joysticks. getGameControl ORs the two joysticks' masks, each made of
 * one direction bit from the latest touch's offset from that joystick's center plus an ACTION bit
 * for touches held near the center. Both joysticks share the outer class's preloaded bitmaps, and
 * init must run first because centers are measured from the views passed in.
 */
package com.am.ddplay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.InputStream;
import java.util.ArrayList;

class ScreenJoystickPair {

    /**
     * One joystick: tracks the pointers assigned to it by id and caches its image center after the
     * first successful lookup.
     */
    private class ScreenJoystick {

		/**
		 * Single-bit flags that are ORed together, so for example MOVE_R | ACTION gives 18 and
		 * each bit can be tested on its own.
		 */
		static final int MOVE_L = 1;
		static final int MOVE_R = 2;
		static final int MOVE_U = 4;
		static final int MOVE_D = 8;
		static final int ACTION = 16;
    	
        /**
         * Last known position of one pointer; bTakeMode lives on across getGameControl calls so
         * its enter/leave hysteresis can keep the earlier state.
         */
        private class Touch {
        	float x = 0;
        	float y = 0;
        	int nId = -1;
        	boolean bTakeMode = false;
        	
        	Touch(int nPointerId, float fX, float fY) {
        		nId = nPointerId;
        		x = fX;
        		y = fY;
        	}
        }

        private int  m_nJoystickId = -1;

        /**
         * Holds at most one entry per pointer id; null slots exist only for the moment between
         * removeTouch marking them and removeTouchNull compacting them.
         */
        private ArrayList<Touch> m_aTouch = new ArrayList<Touch> (16);

        private ViewGroup m_oViewGroup = null;
        private ImageView m_oImageView = null;
        private Bitmap    m_oBitmap = null;
        private PointF    m_oCenter = null;

        ScreenJoystick(int nId) {
            m_nJoystickId = nId;
        }

        /**
         * Each remove(null) call drops one null, so the loop runs once per null; after 16 it logs
         * an error and stops, leaving any further nulls in the list.
         */
        private void removeTouchNull() {
            int nNulls = 0;
            while (m_aTouch.remove(null))
                if (++nNulls >= 16) {
                	Diagnostic.e("A large number of null elements found in the touch-array: " + nNulls);
                	return;
                }
	
            Assert.Check(nNulls <= 1);// It is enough one only!
		}

		/**
		 * Matches are set to null by index instead of being removed inside the loop, so the
		 * indices of later elements do not shift while the loop is still walking; the nulls are
		 * compacted afterwards. Callers expect a count of 0 or 1.
		 */
		private int removeTouch(int nId) {
            int nRemoved = 0;
            for (int nIndex = 0; nIndex < m_aTouch.size(); nIndex++) { // NOTE: here simple "for" because of needs modify collection 
        		Touch touch = m_aTouch.get (nIndex);
        		if (null != touch) {
        			if (nId == touch.nId) {
        				m_aTouch.set (nIndex, null);
        				nRemoved++;
        			}
        			
        		} else Assert.False (); // Unexpected
            }
            removeTouchNull ();

            Assert.Check(nRemoved <= 1);// It is enough one only!
            return nRemoved;
        }

        /**
         * Resets the cached center so it is measured again against the new views on the next
         * getCenter call.
         */
        void init(ViewGroup oViewGroup, ImageView oImageView) {
            m_oViewGroup = oViewGroup;
            Assert.Check(m_oViewGroup);

            m_oImageView = oImageView;
            Assert.Check(m_oImageView);

        	m_oCenter = null;
        }

        @Override
        public String toString() {
        	return new StringBuffer(64).append("JOYSTICK_").append(m_nJoystickId).append("( touches: ").append(m_aTouch.size()).append(" )").toString();
        }
        
        /**
         * Measures the image's drawing rect, moves it into the view group's coordinates, and
         * caches its middle point. It returns null while the image is hidden or the views are
         * unset; nothing is cached then, so a later call tries again.
         */
        PointF getCenter() {
            if(null == m_oCenter) {
                if(null != m_oViewGroup) {
                    if(null != m_oImageView) {
						int nVisibility = m_oImageView.getVisibility();
                        if(View.VISIBLE == nVisibility) {
                            Rect oRect = new Rect();
                            m_oImageView.getDrawingRect(oRect);
                            m_oViewGroup.offsetDescendantRectToMyCoords(m_oImageView, oRect);
                            m_oCenter = new PointF(oRect.centerX(), oRect.centerY());
                        }
                        else Assert.False(); // Unexpected
                    }
                    else Assert.False(); // Unexpected
                }
                else Assert.False(); // Unexpected
            }

            return m_oCenter;
        }

        /**
         * Clearing the center as well makes the next touch-down measure it again, so a layout that
         * moved the image is picked up.
         */
        void toucheReset() {
        	m_aTouch.clear(); Assert.Check(m_aTouch.isEmpty());
        	
        	m_oCenter = null;
        }

        /**
         * Any stale entry with the same pointer id is dropped before adding, so a pointer id never
         * appears twice in the list.
         */
        void toucheBegan(int nId, float fX, float fY) {
            Touch touch = new Touch (nId, fX, fY);

            int nRemoved = removeTouch (nId); Assert.Check (0 == nRemoved);
            m_aTouch.add (touch);

            int nTouchCount = m_aTouch.size();
            if(nTouchCount >= 4)
            	Diagnostic.w("A large number of touches found for " + toString());
        }

        /**
         * Returns true only when this joystick owns the pointer; onTouch uses this to check that
         * exactly one joystick claims each moving pointer.
         */
        boolean toucheMoved(int nId, float fX, float fY) {
        	int nMoved = 0;
        	for (Touch touch : m_aTouch) {
        		if (null != touch) {
        			if (nId == touch.nId) {
        				touch.x = fX;
        				touch.y = fY;
        				nMoved++;
        			}
        			
        		} else Assert.False (); // Unexpected
        	}
        	
        	if (nMoved > 0) {
        		Assert.Check (1 == nMoved);
        		return true;
        	}
        	
        	Assert.Check (0 == nMoved);
        	return false;
        }

        /**
         * Returns true when this joystick held the pointer and has removed it.
         */
        boolean toucheEnded(int nId, float fX, float fY) {
            int nRemoved = removeTouch (nId);
            if (nRemoved > 0) {
            	Assert.Check (1 == nRemoved);
                return true;
            }

            Assert.Check (0 == nRemoved);
            return false;
        }

        /**
         * Returns 0 until getCenter has succeeded once. Take mode uses hysteresis: it turns on
         * below the enter distance, turns off above the leave distance, and keeps its earlier
         * value in between. At the default 320 dpi those are 57.6 px and 160 px, so a touch 100 px
         * from the center keeps whatever state it had.
         */
        int getGameControl() {
            int nControl = 0;
            if(null != m_oCenter) {
            	float fDistanceTakeModeEnter = Settings.getDistanceTakeModeEnter();
            	float fDistanceTakeModeLeave = Settings.getDistanceTakeModeLeave();

            	int nTakeMode = 0;

            	Touch touch = null;
            	// ACTION is set if any touch is in take mode, but the direction comes only from
            	// the last entry, which is the pointer that began most recently.
            	for (Touch touchCurrent : m_aTouch) {
            		if (null != touchCurrent) {
                        float fDistance = getDistance(m_oCenter.x, m_oCenter.y, touchCurrent.x, touchCurrent.y);
                        if (fDistance < fDistanceTakeModeEnter)
                        	touchCurrent.bTakeMode = true;
                        
                        if (fDistance > fDistanceTakeModeLeave)
                        	touchCurrent.bTakeMode = false;
                        
                        if (touchCurrent.bTakeMode)
                        	nTakeMode |= ACTION; // Action

                        touch = touchCurrent;
            		}
            		else Assert.False (); // Unexpected
            	}
            	
        		if (null != touch) {
        			float fX = touch.x;
                    float fY = touch.y;

        			// A direction is reported only outside the enter radius and outside the
        			// top-right ignore band; otherwise only the ACTION bit, if any, is returned.
        			if(getDistance(m_oCenter.x, m_oCenter.y, fX, fY) > fDistanceTakeModeEnter &&
        				!isIgnoreTouch (touch)) {
            			float fDeltaX = fX - m_oCenter.x;
                        float fDeltaY = fY - m_oCenter.y;
                        
                        // The two comparisons split the plane along both diagonals into four
                        // quarters, with screen y growing downward. Example: dx = 10, dy = -30
                        // gives dx > dy true and dx > 30 false, so MOVE_U; dx = -5, dy = 40 gives
                        // false then true, so MOVE_D. On a diagonal such as dx = dy = 20 the
                        // result is MOVE_D.
                        boolean bXMoreThenY = (fDeltaX > fDeltaY);
                        boolean bXMoreThenMinusY = (fDeltaX > - fDeltaY);
                        if (bXMoreThenY) {
                            if (bXMoreThenMinusY)
                            	nControl = MOVE_R; // Right
                            else nControl = MOVE_U; // Up
                        }
                        else {
                            if (bXMoreThenMinusY)
                            	nControl = MOVE_D; // Down
                            else nControl = MOVE_L; // Left
                        }
                        
                        nControl |= nTakeMode;
                    }
                    else nControl = nTakeMode; // Inside the center area or ignored touch
        			
        		} else nControl = nTakeMode; // No touches
            }

            // The bitmap is updated even while the center is unknown, which shows the neutral
            // image for mask 0; setImageBitmap is called only when the chosen reference changes,
            // so the view is not reset on every poll.
            if(null != m_oImageView) {
                Bitmap oBitmap = ScreenJoystickPair.this.getJoystickBitmap(nControl);
                if(oBitmap != m_oBitmap) {
               		m_oImageView.setImageBitmap (oBitmap);
                    m_oBitmap = oBitmap;
                }
            }

            return nControl;
        }

        /**
         * True when the touch lies in a band at the top right of the group: within fIgnoreToucheX
         * of the right edge and with y below fIgnoreToucheY. At 320 dpi that band is 128 px wide
         * and 64 px tall. Unusable arguments also count as ignored.
         */
        boolean isIgnoreTouch(Touch touch) {
        	if (null != touch) {
                if (null != m_oViewGroup) {
                    Rect oRect = new Rect();
                    m_oViewGroup.getDrawingRect(oRect);
                    
                    float fIgnoreToucheX = Settings.getDistanceIgnoreToucheX();
                    float fIgnoreToucheY = Settings.getDistanceIgnoreToucheY();
                	
                    boolean bX = (oRect.right - touch.x < fIgnoreToucheX);
                    boolean bY = (touch.y < fIgnoreToucheY);
                    return (bX && bY);
                }
                else Assert.False(); // Unexpected
        		
        	} else Assert.False(); // Unexpected
        	
        	return true;
        }
    }

    /**
     * The ids only label the joysticks in toString output.
     */
    private ScreenJoystick m_oScreenJoystick1 = new ScreenJoystick(1);
    private ScreenJoystick m_oScreenJoystick2 = new ScreenJoystick(2);

    /**
     * X* bitmaps are used without ACTION and C* bitmaps with it; the second letter is the
     * direction, or X for none, as chosen by getJoystickBitmap.
     */
    private Bitmap m_oJoystickBitmapXX = null;
    private Bitmap m_oJoystickBitmapXD = null;
    private Bitmap m_oJoystickBitmapXL = null;
    private Bitmap m_oJoystickBitmapXR = null;
    private Bitmap m_oJoystickBitmapXU = null;
    private Bitmap m_oJoystickBitmapCX = null;
    private Bitmap m_oJoystickBitmapCD = null;
    private Bitmap m_oJoystickBitmapCL = null;
    private Bitmap m_oJoystickBitmapCR = null;
    private Bitmap m_oJoystickBitmapCU = null;

    /**
     * Asset folder prefix; the constructor switches it to the second set on tablet-sized screens.
     */
    private String m_sFilePath = "on-screen-joystick/set-1/";

    /**
     * Returns null and logs an error when the asset cannot be opened or decoded, so callers may
     * hold null bitmaps.
     */
    private Bitmap loadJoystickBitmap(Context oContext, String sName) {
    	try {
            String sFileName = m_sFilePath + sName + ".png";
            
            // A missing asset file makes open(...) throw
            InputStream oStream = oContext.getAssets().open(sFileName);
            Bitmap oBitmap = BitmapFactory.decodeStream (oStream);
            oStream.close();
            if(null != oBitmap)
                return oBitmap;

            Assert.False();
            
    	} catch (Exception e) {
        	Diagnostic.e("Unexpected loadJoystickBitmap(...) exception for '" + sName + "' file");
    	}

        return null;
    }

    /**
     * The folder depends on Settings.isDeviceTablet, so Settings.initDeviceMetrics must run before
     * construction; otherwise the default 5-inch diagonal selects the phone set.
     */
    ScreenJoystickPair(Context oContext) {
        if(Settings.isDeviceTablet())
            m_sFilePath = "on-screen-joystick/set-2/";
        
        m_oJoystickBitmapXX = loadJoystickBitmap (oContext, "xx");
        m_oJoystickBitmapXD = loadJoystickBitmap (oContext, "xd");
        m_oJoystickBitmapXL = loadJoystickBitmap (oContext, "xl");
        m_oJoystickBitmapXR = loadJoystickBitmap (oContext, "xr");
        m_oJoystickBitmapXU = loadJoystickBitmap (oContext, "xu");
        m_oJoystickBitmapCX = loadJoystickBitmap (oContext, "cx");
        m_oJoystickBitmapCD = loadJoystickBitmap (oContext, "cd");
        m_oJoystickBitmapCL = loadJoystickBitmap (oContext, "cl");
        m_oJoystickBitmapCR = loadJoystickBitmap (oContext, "cr");
        m_oJoystickBitmapCU = loadJoystickBitmap (oContext, "cu");
    }

    /**
     * The first image view drives joystick 1 and the fixed image view drives joystick 2.
     */
    void init(ViewGroup oViewGroup, ImageView oImageView, ImageView oImageViewFixed) {
        m_oScreenJoystick1.init (oViewGroup, oImageView);
        m_oScreenJoystick2.init (oViewGroup, oImageViewFixed);
    }

    /**
     * Each joystick adds its own bits, so one can steer left while the other holds ACTION, giving
     * 17.
     */
    int getGameControl() {
    	return (m_oScreenJoystick1.getGameControl() | m_oScreenJoystick2.getGameControl());
    }
    
    void onTouch(MotionEvent event) {
		try {
	        int nActionMasked = event.getActionMasked();
			// The last pointer leaving, or a cancelled gesture, ends every touch, so both
			// joysticks are cleared without looking at pointer ids.
			if (MotionEvent.ACTION_UP == nActionMasked || MotionEvent.ACTION_CANCEL == nActionMasked) {
	        	m_oScreenJoystick1.toucheReset ();
	        	m_oScreenJoystick2.toucheReset ();

	        	return;
			}
			
	    	int nPointerCount = event.getPointerCount();
			int nActionIndex = event.getActionIndex();
	        // Guards the per-index getters below against an action index outside the pointer
	        // range.
	        if (nActionIndex < nPointerCount) {
	    	    int nPointerId = event.getPointerId(nActionIndex);
	            float fX = event.getX (nActionIndex);
	            float fY = event.getY (nActionIndex);
				switch (nActionMasked) {
					case MotionEvent.ACTION_DOWN:
					case MotionEvent.ACTION_POINTER_DOWN: {
			        	// ACTION_DOWN starts a new gesture, so entries left from a gesture that
			        	// did not end cleanly are dropped before the first pointer is added.
			        	if (MotionEvent.ACTION_DOWN == nActionMasked) {
							m_oScreenJoystick1.toucheReset();
							m_oScreenJoystick2.toucheReset();
						}
			        	
			            ScreenJoystick oScreenJoystick = getNearestScreenJoystick (fX, fY);
						if (null != oScreenJoystick)
							oScreenJoystick.toucheBegan (nPointerId, fX, fY);
						else Diagnostic.e ("None of the on-screen joysticks are ready");
						break;
				    }
					
					case MotionEvent.ACTION_MOVE: {
						// A move event carries every pointer that is down, each one moved or not
						for (int nIndex = 0; nIndex < nPointerCount; nIndex++) {
							nPointerId = event.getPointerId(nIndex);
							fX = event.getX (nIndex);
							fY = event.getY (nIndex);
							int nOneMoved = 0;
				        	if (m_oScreenJoystick1.toucheMoved (nPointerId, fX, fY))
				        		nOneMoved++;
				        	
				        	if (m_oScreenJoystick2.toucheMoved (nPointerId, fX, fY))
				        		nOneMoved++;
				        	
				        	// Every pointer that is down was given to exactly one joystick when it
				        	// began, so exactly one should claim it here.
				        	Assert.Check (1 == nOneMoved);
						}
						break;
					}
					
					// Uses the id and position read from the action index, which is the pointer
					// that went up.
					case MotionEvent.ACTION_POINTER_UP: {
						int nOneEnded = 0;
			        	if (m_oScreenJoystick1.toucheEnded (nPointerId, fX, fY))
			        		nOneEnded++;
			        	
			        	if (m_oScreenJoystick2.toucheEnded (nPointerId, fX, fY))
			        		nOneEnded++;
			        	
			        	Assert.Check (1 == nOneEnded);
						break;
					}
				}
	            
	        } else Assert.False(); // Unexpected
	        
		} catch (Exception e) {
			Diagnostic.e("Unexpected onTouchEvent(...) exception");
		}
    }
    
    /**
     * Picks the joystick whose visible center is closer; a tie goes to joystick 2 because of the
     * strict comparison. If only one center is available, that joystick is used; if neither is,
     * null is returned.
     */
    private ScreenJoystick getNearestScreenJoystick(float fX, float fY) {
        PointF oCenter1 = m_oScreenJoystick1.getCenter();
        PointF oCenter2 = m_oScreenJoystick2.getCenter();
        if(null != oCenter1 && null != oCenter2) {
            float fDistance1 = getDistance(oCenter1.x, oCenter1.y, fX, fY);
            Assert.Check(fDistance1 < 1E06);
            float fDistance2 = getDistance(oCenter2.x, oCenter2.y, fX, fY);
            Assert.Check(fDistance2 < 1E06);
            if(fDistance1 < fDistance2)
            	return m_oScreenJoystick1;
            
            return m_oScreenJoystick2;
        }

        if(null != oCenter1)
        	return m_oScreenJoystick1;
        
        if(null != oCenter2)
        	return m_oScreenJoystick2;
        
        return null;
    }

    /**
     * Maps a bitmap back to a short label by reference identity, for example the CL bitmap to
     * "AL", and returns "?" when none matches.
     */
    private String getJoystickBitmapName(Bitmap oBitmap) {
        if(oBitmap == m_oJoystickBitmapXX)
            return "0";
        else if(oBitmap == m_oJoystickBitmapXL)
            return "L";
        else if(oBitmap == m_oJoystickBitmapXU)
            return "U";
        else if(oBitmap == m_oJoystickBitmapXR)
            return "R";
        else if(oBitmap == m_oJoystickBitmapXD)
            return "D";
        else if(oBitmap == m_oJoystickBitmapCX)
            return "A";
        else if(oBitmap == m_oJoystickBitmapCL)
            return "AL";
        else if(oBitmap == m_oJoystickBitmapCU)
            return "AU";
        else if(oBitmap == m_oJoystickBitmapCR)
            return "AR";
        else if(oBitmap == m_oJoystickBitmapCD)
            return "AD";

        Assert.False();
        return "?";
    }

    // Picks the bitmap for a control mask; "c*" bitmaps are used when ACTION is set
    private Bitmap getJoystickBitmap(int nControl) {
        // Directions are tested in the order L, R, U, D, so if a mask carried several direction
        // bits the first in that order would decide the image.
        if ((nControl & ScreenJoystick.ACTION) != 0) {
	        if ((nControl & ScreenJoystick.MOVE_L) != 0)
	            return m_oJoystickBitmapCL;
	
	        if ((nControl & ScreenJoystick.MOVE_R) != 0)
	            return m_oJoystickBitmapCR;
	
	        if ((nControl & ScreenJoystick.MOVE_U) != 0)
	            return m_oJoystickBitmapCU;
	
	        if ((nControl & ScreenJoystick.MOVE_D) != 0)
	            return m_oJoystickBitmapCD;
	
	        return m_oJoystickBitmapCX;
        }

        if ((nControl & ScreenJoystick.MOVE_L) != 0)
            return m_oJoystickBitmapXL;

        if ((nControl & ScreenJoystick.MOVE_R) != 0)
            return m_oJoystickBitmapXR;

        if ((nControl & ScreenJoystick.MOVE_U) != 0)
            return m_oJoystickBitmapXU;

        if ((nControl & ScreenJoystick.MOVE_D) != 0)
            return m_oJoystickBitmapXD;

        return m_oJoystickBitmapXX;
    }

    /**
     * Plain Euclidean distance in pixels, e.g. from (0,0) to (3,4) it is 5.
     */
    private static float getDistance(float fX1, float fY1, float fX2, float fY2) {
        float fDeltaX = fX2 - fX1;
        float fDeltaY = fY2 - fY1;
        return (float) Math.sqrt(fDeltaX * fDeltaX + fDeltaY * fDeltaY);
    }

    /**
     * Produces text such as "JOYSTICK_1( touches: 2 )   JOYSTICK_2( touches: 0 )".
     */
    private String getJoystickStateString() {
        StringBuffer oBuffer = new StringBuffer(64);
        if(m_oScreenJoystick1 != null)
            oBuffer.append(m_oScreenJoystick1.toString());

        oBuffer.append("   ");
        if(m_oScreenJoystick2 != null)
            oBuffer.append( m_oScreenJoystick2.toString());

        return oBuffer.toString();
    }
}
