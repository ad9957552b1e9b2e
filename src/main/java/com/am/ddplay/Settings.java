/*
 * Holds app-wide static settings: logging switches, touch distances scaled from screen density,
 * tablet detection, and the purchase state of the extra levels. initDeviceMetrics replaces the
 * default density and diagonal, so the distance getters and isDeviceTablet return defaults until
 * it runs. updateLevelsPurchaseState folds billing-library purchases into a state that only moves
 * forward, acknowledges purchases that are not yet acknowledged, and persists a client flag
 * through savePreferences that loadPreferences later restores.
 */
package com.am.ddplay;

import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.List;

class Settings {
    
	/**
	 * The states are ordered by value, because setLevelsPurchaseState accepts only values that are
	 * not lower than the current one.
	 */
	private static final int LEVELS_STATE_LOCKED    = 0;
	static final         int LEVELS_STATE_PENDING   = 1;
	static final         int LEVELS_STATE_PURCHASED = 2;
    
    static final boolean bLogCavePreviewCreated  = false;
    static final boolean bLogTouchBeginEnd       = false;
    static final boolean bLogTouchPoint          = false;
    static final boolean bLogJoystickBitmapChanged = false;
    static final boolean bLogAudioIsNotReadyYet  = true;
    static final boolean bLogUpdateTime          = false;
    static final boolean bLogTitleChanged        = false;
    static final boolean bLogDetailPurchaseWorkflow = false;

    static final boolean bTestAllCaves           = false;

	/**
	 * Defaults used until initDeviceMetrics succeeds.
	 */
	private static float m_dDeviceDiagonalInches = 5.0f;
	private static float m_dDotsPerInchX = 320.0f;
    private static float m_dDotsPerInchY = 320.0f;

    /**
     * Distances are in pixels: a fraction of an inch times the average dpi, e.g. 0.18 * 320 = 57.6
     * px at the defaults.
     */
    static float getDistanceTakeModeEnter() {
    	return 0.18f * (m_dDotsPerInchX + m_dDotsPerInchY) / 2;
    }

    /**
     * Being larger than the enter distance creates the hysteresis band, 57.6 to 160 px at 320 dpi,
     * in which a touch keeps its take mode.
     */
    static float getDistanceTakeModeLeave() {
    	return 0.50f * (m_dDotsPerInchX + m_dDotsPerInchY) / 2;
    }

    /**
     * 128 px at 320 dpi; the Y value below gives 64 px.
     */
    static float getDistanceIgnoreToucheX() {
    	return 0.40f * (m_dDotsPerInchX + m_dDotsPerInchY) / 2;
    }
    
    static float getDistanceIgnoreToucheY() {
    	return 0.20f * (m_dDotsPerInchX + m_dDotsPerInchY) / 2;
    }
    
    /**
     * Computes the diagonal in inches from pixel size divided by dpi; for example 1080 x 1920 at
     * 440 dpi gives 2.45 and 4.36 inches, so about 5.0. Null metrics or a dpi of zero or less
     * leave the earlier values in place.
     */
    static void initDeviceMetrics(DisplayMetrics oDisplayMetrics) {
    	if (null != oDisplayMetrics) {
        	float fWidth  = oDisplayMetrics.widthPixels;
        	float fHeight = oDisplayMetrics.heightPixels;
        	float fDotsPerInchX = oDisplayMetrics.xdpi;
        	float fDotsPerInchY = oDisplayMetrics.ydpi;
        	if (fDotsPerInchX > 0.0f && fDotsPerInchY > 0.0f) {
            	float fLongX = fWidth / fDotsPerInchX;
            	float fShortY = fHeight / fDotsPerInchY;
            	float fDiagonalInches = (float) Math.sqrt (fLongX * fLongX + fShortY * fShortY);
            	Assert.Check (fDiagonalInches < 1000);
            	Assert.Check (fDiagonalInches < 100);
            	m_dDotsPerInchX = fDotsPerInchX;
            	m_dDotsPerInchY = fDotsPerInchY;
            	m_dDeviceDiagonalInches = fDiagonalInches;
            	Diagnostic.i ("Device diagonal in inches: " + m_dDeviceDiagonalInches);
        	}
        	else Assert.False();
    	}
    	else Assert.False();
    }
    
    /**
     * Screens over 6.5 inches on the diagonal count as tablets; with the 5-inch default this is
     * false.
     */
    static boolean isDeviceTablet() {
    	return (m_dDeviceDiagonalInches > 6.5);
    }

	private static int m_nLevelsPurchaseState = LEVELS_STATE_LOCKED;

	/**
	 * Example: with PURCHASED already stored, a later PENDING is logged and ignored, so the state
	 * never moves back.
	 */
	private static void setLevelsPurchaseState(int nNewState) {
		if (m_nLevelsPurchaseState > nNewState) {
			Diagnostic.e(new StringBuffer(128)
					.append("Current purchase state(").append (m_nLevelsPurchaseState).append (")")
					.append (" greater than")
					.append (" new state(").append (nNewState).append (")")
					.append (": new state will be ignored")
					.toString ());
			
		} else m_nLevelsPurchaseState = nNewState;
		
	}
	
	static int getLevelsPurchaseState() {
		return m_nLevelsPurchaseState;
	}

	/**
	 * True only when a pending or purchased state is known but the persisted acknowledgement flag
	 * is not set yet.
	 */
	static boolean isNeedStartMainActivityBillingClient() {
		boolean bNeed = false;
		if (isExtraLevelsAvailableForPlay() || m_nLevelsPurchaseState != LEVELS_STATE_LOCKED)
			bNeed |= !m_bLevelsPurchaseAcknowledgedByClient;
		
		return bNeed;
	}

	/**
	 * Unlocked by either the persisted acknowledgement flag or a PURCHASED state seen during this
	 * run.
	 */
	static boolean isExtraLevelsAvailableForPlay() {
		boolean bAvailable = false;
		bAvailable |= m_bLevelsPurchaseAcknowledgedByClient;
		bAvailable |= m_nLevelsPurchaseState == LEVELS_STATE_PURCHASED;
		
		return bAvailable;
	}

	static String getExtraLevelsDebugString() {
		ArrayList<String> aStates = new ArrayList<String> (2);
		if (isExtraLevelsAvailableForPlay())
			aStates.add ("unlocked");
		
		// The "Extra levels" prefix is added only when the processed text is not empty.
		String sExtraLevelsFlags = TextUtils.join (", ", aStates);
		sExtraLevelsFlags = Diagnostic.getTextForLogs (sExtraLevelsFlags);
		if (!TextUtils.isEmpty (sExtraLevelsFlags))
			sExtraLevelsFlags = "Extra levels  : " + sExtraLevelsFlags;
		
		return sExtraLevelsFlags;
	}

	/**
	 * Compared against each purchase's SKU to pick out the one product this class handles.
	 */
	static final String sSkuNameUnlockAllLevels = "unlock.all.levels";
	private static boolean m_bLevelsPurchaseAcknowledgedByClient = false;

	/**
	 * Returns true when at least one matching purchase had a pending or purchased state. Unknown
	 * states reach the continue and skip setting that result. The acknowledgement request is
	 * asynchronous and its result is only asserted, so the local flag is set only on a later call
	 * that sees the purchase already acknowledged.
	 */
	static boolean updateLevelsPurchaseState(BillingClient billingClient, List<Purchase> purchases) {
    	boolean bChangeUInecessary = false;

        if(null != purchases) {
    		for(Purchase oPurchase : purchases) {
    			String sSku = oPurchase.getSku();
    			if (sSkuNameUnlockAllLevels.equals (sSku)) {
    				int nPurchaseState = oPurchase.getPurchaseState();
                	String sAcknowledged = (oPurchase.isAcknowledged() ? "" : "not ") + "acknowledged on server for '" + oPurchase.getSku() + "'";
    				switch (nPurchaseState) {
    					case Purchase.PurchaseState.PENDING: {
    						Diagnostic.w (Settings.bLogDetailPurchaseWorkflow, "Purchase state: pending, " + sAcknowledged);
    						setLevelsPurchaseState (LEVELS_STATE_PENDING);
    						Assert.Check (!bChangeUInecessary);
    						break;
    					}
    					
    					case Purchase.PurchaseState.PURCHASED: {
    						Diagnostic.w (Settings.bLogDetailPurchaseWorkflow, "Purchase state: purchased, " + sAcknowledged);
    						setLevelsPurchaseState (LEVELS_STATE_PURCHASED);
    						Assert.Check (!bChangeUInecessary);
    						
    					    if(oPurchase.isAcknowledged()) {
    					    	if (!m_bLevelsPurchaseAcknowledgedByClient) {
    					    		m_bLevelsPurchaseAcknowledgedByClient = true;
    					    		savePreferences(); // Save permanently
    					    	}
    					    	
    					    } else {
    						    // Acknowledge the purchase on the server
				                AcknowledgePurchaseParams oAcknowledgePurchaseParams = AcknowledgePurchaseParams
				            		.newBuilder()
                                	.setPurchaseToken (oPurchase.getPurchaseToken ())
                                	.build ();
				            	
				                if (null != billingClient) {
				                	billingClient.acknowledgePurchase (oAcknowledgePurchaseParams,
				                		new AcknowledgePurchaseResponseListener() {
				                            @Override public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
				                                // 0 - OK
				                                Assert.Check (0 == billingResult.getResponseCode ());
				                            }});
				                }
				                else Assert.False ();
    						}
    						
    						break;
    					}
    					
    					default: {
    						Diagnostic.e("Invalid purchase state found: " + nPurchaseState);
    						// Continues the loop directly, so an invalid state never sets
    						// bChangeUInecessary below.
    						continue;
    					}
    				}
    				
					bChangeUInecessary = true;
    			}
    		}
    	}

    	return bChangeUInecessary;
	}

	private static final String s_sPreferencesCoreSettingsExtraDebugFlag = "CoreSettings.ExtraDebugFlag";
	
	/**
	 * Stores a fixed marker value when the acknowledgement flag is set and 0 otherwise; apply()
	 * writes to storage asynchronously.
	 */
	private static void savePreferences() {
		Diagnostic.here (false);
		SharedPreferences sharedPreferences = PlayContext.getInstance().getSharedPreferences();
		if (null != sharedPreferences) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (null != editor) {
				int nCoreSettingExtraDebugFlag = m_bLevelsPurchaseAcknowledgedByClient ? (1 + 16 + 32 + 64) : 0;
				editor.putInt (s_sPreferencesCoreSettingsExtraDebugFlag, nCoreSettingExtraDebugFlag);
				editor.apply();
				
			} else Assert.False();
			
		} else Assert.False();
	}
	
	/**
	 * Sets the flag when the low 8 bits of the stored value equal the marker written by
	 * savePreferences; it never clears the flag, so a missing key leaves the current value. The
	 * arithmetic after that only changes the value written to the log.
	 */
	static void loadPreferences() {
		SharedPreferences sharedPreferences = PlayContext.getInstance().getSharedPreferences();
		if (null != sharedPreferences) {
			try {
				int nCoreSettingExtraDebugFlag = sharedPreferences.getInt(s_sPreferencesCoreSettingsExtraDebugFlag, 0);

				boolean bTestFlag = ((nCoreSettingExtraDebugFlag & 0xFF) == (1 + 16 + 32 + 64));
				if (bTestFlag) {
					m_bLevelsPurchaseAcknowledgedByClient = true;
					
					nCoreSettingExtraDebugFlag *= 3;
					nCoreSettingExtraDebugFlag -= 79;
				}

				Diagnostic.w("Debug Flag: " + nCoreSettingExtraDebugFlag);
				
			} catch (Exception e) {
				Diagnostic.e("Loading preferences error");
			}
			
		} else Assert.False();
	}
	
	/**
	 * A fixed value, not read from preferences.
	 */
	static float getMasterVolume() {
		return 0.80f;
	}
}
