/*
 * Shows a swipeable preview of caves from a cave passed in the launch intent, lets the user pick a
 * cave by swipe or letter button and a level by number button, and returns the chosen cave to the
 * caller as the activity result when it is unlocked. A nested pager adapter builds one fragment
 * per cave index. Every selection change replaces the shared m_oPreviewCave and then refreshes the
 * button highlights and the Play/Unlock menu item. For a locked cave the menu item runs an in-app
 * purchase through the Play Billing library: connect, query the single product, launch the
 * purchase, then onPurchasesUpdated stores the result through Settings and rebuilds the pager.
 * Dialogs that fail to show are kept and retried on resume, and the billing connection is dropped
 * in onStop.
 */
package com.am.ddplay;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements three listener interfaces on itself: page changes from the pager, clicks from the bar
 * buttons, and purchase results from the billing client it builds with setListener(this).
 */
public class CavePreviewActivity extends AppCommonActivity implements ViewPager.OnPageChangeListener, View.OnClickListener, PurchasesUpdatedListener
{
  /**
   * Extra key used both to read the cave from the launching intent in onCreate and to return the
   * chosen cave in the result intent from playSelectedCave.
   */
  static final String sKeyParcelCave = "parcel::cave";

  @Override
  protected int getContentViewResourceID() { return R.layout.activity_cave_preview; }

  @Override
  protected boolean hasToolbarBackButton() { return true; }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    Diagnostic.here();
    // Assert.Check on an assignment checks the view just found; the pager field is later used by
    // the click and selection code without further null checks.
    Assert.Check(m_oViewPager = findViewById(R.id.cave_preview_viewPager));
    Assert.Check(m_oCaveIndexButtonBar = findViewById(R.id.cave_index_buttonBar));
    Assert.Check(m_oCaveLevelButtonBar = findViewById(R.id.cave_level_buttonBar));
    DoubleTapListener oDoubleTapListener = new DoubleTapListener();
    Assert.Check(oDoubleTapListener);
    // The detector is fed from dispatchTouchEvent, so a double tap is seen wherever it lands,
    // including over the pager's fragments.
    Assert.Check(m_oDoubleTapDetector = new GestureDetector(CavePreviewActivity.this, oDoubleTapListener));

    // Initialize array of button views
    m_aViewButtonIndex = new View[]
    {
      findViewById(R.id.button_cave_index_a), findViewById(R.id.button_cave_index_b),
      findViewById(R.id.button_cave_index_c), findViewById(R.id.button_cave_index_d),
      findViewById(R.id.button_cave_index_e), findViewById(R.id.button_cave_index_f),
      findViewById(R.id.button_cave_index_g), findViewById(R.id.button_cave_index_h),
      findViewById(R.id.button_cave_index_i), findViewById(R.id.button_cave_index_j),
      findViewById(R.id.button_cave_index_k), findViewById(R.id.button_cave_index_l),
      findViewById(R.id.button_cave_index_m), findViewById(R.id.button_cave_index_n),
      findViewById(R.id.button_cave_index_o), findViewById(R.id.button_cave_index_p),
      findViewById(R.id.button_cave_index_q), findViewById(R.id.button_cave_index_r),
      findViewById(R.id.button_cave_index_s), findViewById(R.id.button_cave_index_t),
      findViewById(R.id.button_cave_index_u), findViewById(R.id.button_cave_index_v),
      findViewById(R.id.button_cave_index_w), findViewById(R.id.button_cave_index_x),
      findViewById(R.id.button_cave_index_y), findViewById(R.id.button_cave_index_z),
    };
    m_aViewButtonLevel = new View[]
    {
      findViewById(R.id.button_cave_level_1), findViewById(R.id.button_cave_level_2),
      findViewById(R.id.button_cave_level_3), findViewById(R.id.button_cave_level_4),
      findViewById(R.id.button_cave_level_5),
    };
    // A button's position in its array is the value handed to the click handlers: letter buttons a
    // to z map to cave indexes 0 to 25, and level buttons 1 to 5 map to levels 0 to 4.
    Assert.Check(26 == m_aViewButtonIndex.length);
    Assert.Check(5 == m_aViewButtonLevel.length);

    // Get preview cave from activity call extra data
    int nIndexCount = 0;
    int nLevelCount = 0;
    Intent oCallIntent = getIntent();
    // getExtras() is dereferenced directly, so the activity must be started with extras; a missing
    // or invalid cave leaves both counts at 0, which hides every button and both bars below.
    if((m_oPreviewCave = oCallIntent.getExtras().getParcelable(sKeyParcelCave)) != null)
    {
      m_oActionBar.setTitle(m_oPreviewCave.getFileTitle());
      if(m_oPreviewCave.isValid())
      {
        CavePreviewFragmentCollectionAdapter adapter = new CavePreviewFragmentCollectionAdapter(getSupportFragmentManager(), m_oPreviewCave);
        m_oViewPager.setAdapter(adapter);
        // The pager opens on the cave index carried by the incoming cave; the listener is attached
        // after setCurrentItem, so this initial positioning does not go through onPageSelected.
        m_oViewPager.setCurrentItem(m_oPreviewCave.getCaveIndex());
        m_oViewPager.addOnPageChangeListener(this);
        nIndexCount = adapter.getCount();
        Assert.Check(m_oPreviewCave.getIndexCount() == nIndexCount);
        nLevelCount = m_oPreviewCave.getLevelCount();
      }
      else
        Assert.False();
    }
    else
      Assert.False();

    // Setup button bar
    for(int nIndex = 0; nIndex < m_aViewButtonIndex.length; nIndex++)
    {
      View oViewButton = m_aViewButtonIndex[nIndex];
      if(oViewButton != null)
      {
        // Example: with 3 caves, buttons a to c stay visible and d to z are gone; every button
        // still gets the click listener.
        oViewButton.setVisibility((nIndex < nIndexCount) ? View.VISIBLE : View.GONE);
        oViewButton.setOnClickListener(this);
      }
      else
        Assert.False();
    }
    for(int nLevel = 0; nLevel < m_aViewButtonLevel.length; nLevel++)
    {
      View oViewButton = m_aViewButtonLevel[nLevel];
      if(oViewButton != null)
      {
        oViewButton.setVisibility((nLevel < nLevelCount) ? View.VISIBLE : View.GONE);
        oViewButton.setOnClickListener(this);
      }
      else
        Assert.False();
    }
    // A bar with one entry or none offers no choice, so it is hidden as a whole.
    if(nIndexCount <= 1)
      m_oCaveIndexButtonBar.setVisibility(View.GONE);
    if(nLevelCount <= 1)
      m_oCaveLevelButtonBar.setVisibility(View.GONE);
    // Highlights the buttons matching the starting index and level.
    updateButtonBarBackground();
  }

  @Override
  protected void onStop()
  {
    // Closing here means that after the user returns to the screen, the next unlock attempt builds
    // a fresh billing connection.
    Diagnostic.here(false);
    closeBillingClient();
    super.onStop();
  }

  @Override
  protected void onPause()
  {
    Diagnostic.here(false);
    super.onPause();
  }

  @Override
  protected void onResume()
  {
    Diagnostic.here(false);
    super.onResume();
    // A dialog whose earlier show attempt threw was parked in m_oAlertDialogBuilder; it is retried
    // now, and the second call then clears the slot.
    showAlertDialog(m_oAlertDialogBuilder); // Try to restore and show dialog
    showAlertDialog(null); // Free possible dialog
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.menu_cave_preview, menu);
    // The menu item is kept so updateMenuItemSelect can retitle it later from the selection and
    // purchase handlers.
    Assert.Check(m_oMenuItemSelect = menu.findItem(R.id.menuitem_cave_preview_select));
    updateMenuItemSelect();
    return super.onCreateOptionsMenu(menu);
  }

  /**
   * Sets the select item's text to Play for an unlocked cave or Unlock for a locked one, calling
   * setTitle only when the text differs, and shows the item only while a preview cave exists.
   * Callers run it after every change of m_oPreviewCave.
   */
  void updateMenuItemSelect()
  {
    if(m_oMenuItemSelect != null)
    {
      // Change menu item title if necessary
      if(m_oPreviewCave != null)
      {
        String sMenuItemTitle = null;
        if(m_oPreviewCave.isUnlocked())
          sMenuItemTitle = "Play";
        else
          sMenuItemTitle = "Unlock";
        CharSequence sCurrentMenuItemTitle = m_oMenuItemSelect.getTitle();
        if((sCurrentMenuItemTitle != null) && sMenuItemTitle.contentEquals(sCurrentMenuItemTitle))
          sMenuItemTitle = null;
        if(sMenuItemTitle != null)
          m_oMenuItemSelect.setTitle(sMenuItemTitle);
      }
      else
        Assert.False();

      // Show/hide menu item
      boolean bVisible = (m_oPreviewCave != null);
      if(bVisible != m_oMenuItemSelect.isVisible())
        m_oMenuItemSelect.setVisible(bVisible);
    }
    else
      Assert.False();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    // Home gets no handling here and falls through to the superclass, as does the select item; any
    // other id is unexpected.
    switch(item.getItemId())
    {
      case android.R.id.home:
      break;

      case R.id.menuitem_cave_preview_select:
        if(m_oPreviewCave != null)
        {
          // The same item either plays or starts the purchase, matching the title chosen in
          // updateMenuItemSelect.
          if(m_oPreviewCave.isUnlocked())
            playSelectedCave();
          else
            startUnlockLevels();
        }
        else
          Assert.False();
      break;

      default:
        Assert.False();
      break;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public boolean onSupportNavigateUp()
  {
    // This method the same of Android Back button action
    onBackPressed();
    return true;
  }

  /**
   * Hands the cave back to the caller: the result intent carries it under sKeyParcelCave with
   * RESULT_OK, and the activity closes. A locked cave is only logged, and the activity stays open.
   */
  void playSelectedCave()
  {
    if(m_oPreviewCave != null)
    {
      if(m_oPreviewCave.isUnlocked())
      {
        Intent oPlayCaveIntent = new Intent();
        oPlayCaveIntent.putExtra(sKeyParcelCave, m_oPreviewCave);
        setResult(RESULT_OK, oPlayCaveIntent);
        finish(); // Just close activity when cave is selected
      }
      else
        Diagnostic.e("Attempt to play a locked level");
    }
    else
      Assert.False();
  }

  /**
   * Precondition: the extra levels are available. A new adapter makes the pager build fresh
   * fragments; the pager reopens on the current cave without animation, and the highlights and
   * menu title are refreshed.
   */
  void recreateViewPagerAdapter()
  {
    Assert.Check(Settings.isExtraLevelsAvailableForPlay());
    CavePreviewFragmentCollectionAdapter adapter = new CavePreviewFragmentCollectionAdapter(getSupportFragmentManager(), m_oPreviewCave);
    m_oViewPager.setAdapter(adapter);
    m_oViewPager.setCurrentItem(m_oPreviewCave.getCaveIndex(), false);
    updateButtonBarBackground();
    updateMenuItemSelect();
  }

  /**
   * Double tap is a shortcut for Play only; on a locked cave it is consumed and does nothing, so
   * unlocking stays on the menu item.
   */
  class DoubleTapListener extends GestureDetector.SimpleOnGestureListener
  {
    @Override
    public boolean onDoubleTap(MotionEvent event)
    {
      if(m_oPreviewCave != null)
      {
        if(m_oPreviewCave.isUnlocked())
          playSelectedCave();
      }
      else
        Assert.False();
      return true;
    }
  }

  GestureDetector m_oDoubleTapDetector;

  @Override
  public boolean dispatchTouchEvent(MotionEvent ev)
  {
    // The detector's own return value is ignored, and the event always continues through normal
    // dispatch, so taps and swipes still reach the pager and buttons.
    if(m_oDoubleTapDetector != null)
      m_oDoubleTapDetector.onTouchEvent(ev);
    else
      Assert.False();
    return super.dispatchTouchEvent(ev);
  }

  private LinearLayout m_oCaveIndexButtonBar;
  private LinearLayout m_oCaveLevelButtonBar;
  private View[] m_aViewButtonIndex;
  private View[] m_aViewButtonLevel;

  /**
   * Finds the clicked view by identity, first in the letter array and then in the level array; its
   * position is the cave index or level passed on. Example: the c button is at position 2 and
   * selects cave index 2.
   */
  @Override
  public void onClick(View v)
  {
    if(v != null)
    {
      int nIndex = 0;

      for(nIndex = 0; nIndex < m_aViewButtonIndex.length; nIndex++)
      {
        if(m_aViewButtonIndex[nIndex] == v)
        {
          onClickButtonBarCaveIndex(nIndex);
          return;
        }
      }
      for(nIndex = 0; nIndex < m_aViewButtonLevel.length; nIndex++)
      {
        if(m_aViewButtonLevel[nIndex] == v)
        {
          onClickButtonBarCaveLevel(nIndex);
          return;
        }
      }

      Assert.False();
    }
    else
      Assert.False();
  }

  @Override
  public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

  @Override
  public void onPageSelected(int position)
  {
    // A swipe replaces the shared cave with a new one for the new position, then resyncs the
    // button highlights and menu title with it.
    m_oPreviewCave = new PlayContext.Cave(m_oPreviewCave, position, -1);
    Assert.Check(m_oPreviewCave.isValid());
    updateButtonBarBackground();
    updateMenuItemSelect();
  }

  @Override
  public void onPageScrollStateChanged(int state) { }

  /**
   * The cave is replaced before the pager moves, so the highlight and menu refresh read the new
   * index; the jump is made without animation.
   */
  void onClickButtonBarCaveIndex(int nCaveIndex)
  {
    m_oPreviewCave = new PlayContext.Cave(m_oPreviewCave, nCaveIndex, -1);
    m_oViewPager.setCurrentItem(nCaveIndex, false); // Scrolls no need
    updateButtonBarBackground();
    updateMenuItemSelect();
  }

  /**
   * A level change replaces the cave with one built for the new level. The existing pages were
   * built from the old cave, so a new adapter is installed and the pager is put back on the cave
   * index read from the updated cave.
   */
  void onClickButtonBarCaveLevel(int nCaveLevel)
  {
    m_oPreviewCave = new PlayContext.Cave(m_oPreviewCave, -1, nCaveLevel);
    // Recreate adapter to reload preview images for the selected level
    CavePreviewFragmentCollectionAdapter adapter = new CavePreviewFragmentCollectionAdapter(getSupportFragmentManager(), m_oPreviewCave);
    m_oViewPager.setAdapter(adapter);
    m_oViewPager.setCurrentItem(m_oPreviewCave.getCaveIndex(), false);
    updateButtonBarBackground();
    updateMenuItemSelect();
  }

  /**
   * Selects exactly the letter button and the level button whose positions equal the cave's
   * current index and level; with no cave both stay -1, and nothing is selected.
   */
  void updateButtonBarBackground()
  {
    // Get current index and level
    int nCurrentIndex = -1;
    int nCurrentLevel = -1;
    if(m_oPreviewCave != null)
    {
      nCurrentIndex = m_oPreviewCave.getCaveIndex();
      nCurrentLevel = m_oPreviewCave.getCaveLevel();
    }
    else
      Assert.False();

    // Update background for all the index buttons
    for(int nButtonIndex = 0; nButtonIndex < m_aViewButtonIndex.length; nButtonIndex++)
    {
      View oViewButton = m_aViewButtonIndex[nButtonIndex];
      updateButtonBarItemBackground(oViewButton, (nCurrentIndex == nButtonIndex));
    }

    // Update background for all the level buttons
    for(int nButtonLevel = 0; nButtonLevel < m_aViewButtonLevel.length; nButtonLevel++)
    {
      View oViewButton = m_aViewButtonLevel[nButtonLevel];
      updateButtonBarItemBackground(oViewButton, (nCurrentLevel == nButtonLevel));
    }
  }

  /**
   * Uses the view's selected state, so the actual look comes from the button's background
   * resources.
   */
  void updateButtonBarItemBackground(View oViewButton, boolean bSelect)
  {
    if(oViewButton != null)
      oViewButton.setSelected(bSelect);
    else
      Assert.False();
  }

  /**
   * Supplies one page per cave index of the cave given at construction. The page count is fixed
   * then, so a changed level or unlock state needs a new adapter rather than an update.
   */
  static class CavePreviewFragmentCollectionAdapter extends FragmentStatePagerAdapter
  {
    private int m_nCaveIndexCount = 0;
    private PlayContext.Cave m_oCave;

    CavePreviewFragmentCollectionAdapter(FragmentManager fm, PlayContext.Cave oCave)
    {
      // With this behavior only the visible fragment reaches the resumed state, while off-screen
      // pages stay started.
      super(fm, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
      m_oCave = oCave;
      if(m_oCave != null)
        m_nCaveIndexCount = m_oCave.getIndexCount();
      else
        Assert.False();
    }

    /**
     * Each page gets its own cave, built from m_oCave with that page's index.
     */
    @Override
    public Fragment getItem(int nCaveIndex)
    {
      PlayContext.Cave oCaveWithIndex = new PlayContext.Cave(m_oCave, nCaveIndex, -1);
      return new CavePreviewFragment(oCaveWithIndex);
    }

    @Override
    public int getCount() { return m_nCaveIndexCount; }
  }

  private MenuItem m_oMenuItemSelect;
  private ViewPager m_oViewPager;
  /**
   * The current selection shared by all handlers; this class replaces it with a new object on each
   * change.
   */
  private PlayContext.Cave m_oPreviewCave;

  // Data for Google IAP

  private BillingClient m_oBillingClient = null;
  /**
   * Set to true only in the successful setup callback; querySkuDetail and launchBillingFlow
   * require it together with a non-null client.
   */
  private boolean m_bBillingSetupFinished = false;

  /**
   * Ends any connection and resets both billing fields, so the next startUnlockLevels builds a new
   * client; it also works when there is no client.
   */
  void closeBillingClient()
  {
    if(m_oBillingClient != null)
    {
      Diagnostic.w("Closing the active billing connection");
      m_oBillingClient.endConnection();
    }
    m_bBillingSetupFinished = false;
    m_oBillingClient = null;
  }

  /**
   * Fixed texts for dialogs and toasts; the first two serve as title prefixes before a billing
   * result text or the not-found message.
   */
  private static final String s_sCantConnectGoogleBillingService = "Google billing service error:\n";
  private static final String s_sGoogleBillingServiceError = "Google billing service error:\n";
  private static final String s_sLostConnectionToTheGoogleService = "LOST CONNECTION TO THE GOOGLE BILLING SERVICE\n\nOperation was canceled, please try again";
  private static final String s_sOperationWasCanceledPleaseCheck = "Operation was canceled. Please check the network connection and payment details in the device and your Google-account settings.";
  private static final String s_sRequestedPurchaseWasNotFound = "THE REQUESTED IN-APP PURCHASE WAS NOT FOUND.";

  /**
   * Starts the unlock purchase. A client that is already set up goes straight to the product
   * query. Otherwise a new client is built and the query runs from its setup callback, so the
   * steps are connect, query, launch, then onPurchasesUpdated. If the levels are already
   * available, the pager is rebuilt first and the purchase path still continues.
   */
  void startUnlockLevels()
  {
    showAlertDialog(null); // Free possible dialog
    if(Settings.isExtraLevelsAvailableForPlay())
    {
      Diagnostic.e("All in-game levels already available for play");
      recreateViewPagerAdapter();
    }

    // Start IAP
    if((m_oBillingClient != null) && m_bBillingSetupFinished)
      querySkuDetail();
    else
    {
      // Close client just in case
      closeBillingClient();

      // Create client
      Diagnostic.w("Start establishing a billing connection");
      // setListener(this) routes purchase results to onPurchasesUpdated; enablePendingPurchases
      // lets the library report purchases still awaiting payment, which the PENDING handling
      // depends on.
      m_oBillingClient = BillingClient.newBuilder(this).setListener(this).enablePendingPurchases().build();
      // startConnection returns at once; the outcome arrives later in one of these callbacks.
      m_oBillingClient.startConnection(new BillingClientStateListener()
      {
        @Override
        public void onBillingSetupFinished(BillingResult result)
        {
          // Only an OK setup marks the client usable and proceeds; any other code shows a dialog
          // with the uppercased result text after the prefix and leaves the flag false.
          if(result.getResponseCode() == BillingClient.BillingResponseCode.OK)
          {
            m_bBillingSetupFinished = true;
            querySkuDetail();
          }
          else
          {
            AlertDialogFragment.Builder oAlertDialogBuilder = new AlertDialogFragment.Builder(CavePreviewActivity.this);
            oAlertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert).
                                setTitle(s_sCantConnectGoogleBillingService + Diagnostic.getBillingResultTextForUser(result).toUpperCase()).
                                setMessage(s_sOperationWasCanceledPleaseCheck);
            Diagnostic.e(oAlertDialogBuilder.toString());
            showAlertDialog(oAlertDialogBuilder); // Show error message
          }
        }

        @Override
        public void onBillingServiceDisconnected()
        {
          // Losing the service drops the client entirely, so the next unlock attempt reconnects
          // from scratch.
          Diagnostic.e(Diagnostic.getTextForLogs(s_sLostConnectionToTheGoogleService));
          ToastHelper.showCenter(CavePreviewActivity.this, s_sLostConnectionToTheGoogleService);
          closeBillingClient();
        }
      });
    }
  }

  /**
   * Asks the billing service for the details of the single in-app product. The answer arrives
   * asynchronously and, when non-empty, goes to launchBillingFlow; error and empty answers each
   * show a dialog instead.
   */
  void querySkuDetail()
  {
    Diagnostic.here(false);
    if((m_oBillingClient != null) && m_bBillingSetupFinished)
    {
      List<String> aSkuList = new ArrayList<String>();
      // The same product id is checked again in launchBillingFlow and onPurchasesUpdated.
      aSkuList.add("unlock.all.levels");
      SkuDetailsParams.Builder oParams = SkuDetailsParams.newBuilder();
      oParams.setType(BillingClient.SkuType.INAPP).setSkusList(aSkuList);
      m_oBillingClient.querySkuDetailsAsync(oParams.build(), new SkuDetailsResponseListener()
      {
        @Override
        public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList)
        {
          if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
          {
            // An OK answer with an empty list means no details came back for the product, and it
            // is reported with the not-found title.
            if(!skuDetailsList.isEmpty())
              launchBillingFlow(skuDetailsList);
            else
            {
              AlertDialogFragment.Builder oAlertDialogBuilder = new AlertDialogFragment.Builder(CavePreviewActivity.this);
              oAlertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert).
                                  setTitle(s_sCantConnectGoogleBillingService + s_sRequestedPurchaseWasNotFound).
                                  setMessage(s_sOperationWasCanceledPleaseCheck);
              Diagnostic.e(oAlertDialogBuilder.toString());
              showAlertDialog(oAlertDialogBuilder); // Show error message
            }
          }
          else
          {
            AlertDialogFragment.Builder oAlertDialogBuilder = new AlertDialogFragment.Builder(CavePreviewActivity.this);
            oAlertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert).
                                setTitle(s_sCantConnectGoogleBillingService + Diagnostic.getBillingResultTextForUser(billingResult).toUpperCase()).
                                setMessage(s_sOperationWasCanceledPleaseCheck);
            Diagnostic.e(oAlertDialogBuilder.toString());
            showAlertDialog(oAlertDialogBuilder); // Show error message
          }
        }
      });
    }
    else
      Assert.False();
  }

  /**
   * Launches the purchase screen for the first details entry only, after confirming its product
   * id; the purchase outcome is delivered to onPurchasesUpdated, not returned here.
   */
  void launchBillingFlow(List<SkuDetails> skuList)
  {
    Diagnostic.here(false);
    if((m_oBillingClient != null) && m_bBillingSetupFinished)
    {
      // Get details for the first item in the list and launch billing flow
      if(skuList.size() > 0)
      {
        SkuDetails oSelectedSkuDetails = skuList.get(0);
        if(oSelectedSkuDetails != null)
        {
          if("unlock.all.levels".equals(oSelectedSkuDetails.getSku()))
          {
            BillingFlowParams.Builder oParams = BillingFlowParams.newBuilder();
            oParams.setSkuDetails(oSelectedSkuDetails);
            m_oBillingClient.launchBillingFlow(this, oParams.build());
          }
          else
            Assert.False();
        }
        else
          Assert.False();
      }
      else
        Assert.False();
    }
    else
      Assert.False();
  }

  private static final String s_sUnlockingWasCanceled = "UNLOCKING OF LEVELS WAS CANCELED";
  private static final String s_sAllInGameLevelsWereUnlocked = "All in-game levels were unlocked";
  private static final String s_sPreviousPurchaseWasRestored = "Your previous purchase was restored";
  private static final String s_sHoweverYourPurchaseIsPending = "However, your purchase is pending. Please\n 1) wait some time for the transaction be completed or\n 2) if it necessary check and confirm purchase in the your payment system to avoid canceling it.";
  private static final String s_sThankYouForSupportAndEnjoy = "Thank you for support and keep enjoying the game!";

  /**
   * Handles the purchase result. OK and ITEM_ALREADY_OWNED both store the purchases through
   * applyPurchaseList and then read the stored state from Settings to pick a dialog; they differ
   * only in the title, new unlock versus restored. Cancel shows a toast, ERROR a dialog, and other
   * codes are only logged.
   */
  @Override
  public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases)
  {
    Diagnostic.here(false);
    switch(billingResult.getResponseCode())
    {
      case BillingClient.BillingResponseCode.OK:
        if(purchases != null)
        {
          if(!purchases.isEmpty())
          {
            Purchase oPurchase = purchases.get(0);
            if(oPurchase != null)
            {
              if("unlock.all.levels".equals(oPurchase.getSku()))
              {
                // The first purchase is checked by assertion only; processing continues to
                // applyPurchaseList whatever these checks find.
                int nResultPurchaseState = oPurchase.getPurchaseState();
                Assert.Check((Purchase.PurchaseState.PENDING == nResultPurchaseState) || (Purchase.PurchaseState.PURCHASED == nResultPurchaseState));
              }
              else
                Assert.False();
            }
            else
              Assert.False();
          }
          else
            Assert.False();
        }
        else
          Assert.False();

        applyPurchaseList(purchases); // Handle purchases
        // The dialog follows the state stored by Settings, not the purchase object: pending gets
        // an alert icon and the pending advice, purchased gets an info icon and thanks.
        switch(Settings.getLevelsPurchaseState())
        {
          case 1: // PENDING
          {
            AlertDialogFragment.Builder oAlertDialogBuilder = new AlertDialogFragment.Builder(this);
            oAlertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert).
                                setTitle(s_sAllInGameLevelsWereUnlocked).
                                setMessage(s_sHoweverYourPurchaseIsPending);
            Diagnostic.w(oAlertDialogBuilder.toString());
            showAlertDialog(oAlertDialogBuilder);
          }
          break;

          case 2: // PURCHASED
          {
            AlertDialogFragment.Builder oAlertDialogBuilder = new AlertDialogFragment.Builder(this);
            oAlertDialogBuilder.setIcon(android.R.drawable.ic_dialog_info).
                                setTitle(s_sAllInGameLevelsWereUnlocked).
                                setMessage(s_sThankYouForSupportAndEnjoy);
            Diagnostic.w(oAlertDialogBuilder.toString());
            showAlertDialog(oAlertDialogBuilder);
          }
          break;

          default: Assert.False(); break; // UNSPECIFIED_STATE
        }
      break;

      // Nothing is stored on cancel, so the menu item still reads Unlock and the user can retry.
      case BillingClient.BillingResponseCode.USER_CANCELED:
        ToastHelper.showCenter(this, s_sUnlockingWasCanceled);
        Diagnostic.w(s_sUnlockingWasCanceled);
      break;

      case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
        applyPurchaseList(purchases); // Handle purchases
        switch(Settings.getLevelsPurchaseState())
        {
          case 1: // PENDING
          {
            AlertDialogFragment.Builder oAlertDialogBuilder = new AlertDialogFragment.Builder(this);
            oAlertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert).
                                setTitle(s_sPreviousPurchaseWasRestored).
                                setMessage(s_sHoweverYourPurchaseIsPending);
            Diagnostic.w(oAlertDialogBuilder.toString());
            showAlertDialog(oAlertDialogBuilder);
          }
          break;

          case 2: // PURCHASED
          {
            AlertDialogFragment.Builder oAlertDialogBuilder = new AlertDialogFragment.Builder(this);
            oAlertDialogBuilder.setIcon(android.R.drawable.ic_dialog_info).
                                setTitle(s_sPreviousPurchaseWasRestored).
                                setMessage(s_sThankYouForSupportAndEnjoy);
            Diagnostic.w(oAlertDialogBuilder.toString());
            showAlertDialog(oAlertDialogBuilder);
          }
          break;

          default: Assert.False(); break; // UNSPECIFIED_STATE
        }
      break;

      case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
        Diagnostic.e("Unavailable in-app purchase was found");
      break;

      case BillingClient.BillingResponseCode.ERROR:
      {
        AlertDialogFragment.Builder oAlertDialogBuilder = new AlertDialogFragment.Builder(this);
        oAlertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert).
                            setTitle(s_sGoogleBillingServiceError + Diagnostic.getBillingResultTextForUser(billingResult).toUpperCase()).
                            setMessage(s_sOperationWasCanceledPleaseCheck);
        Diagnostic.e(oAlertDialogBuilder.toString());
        showAlertDialog(oAlertDialogBuilder);
      }
      break;

      default:
        Diagnostic.e("Unprocessed billing result: " + Diagnostic.getBillingResultTextForLogs(billingResult));
      break;
    }
  }

  /**
   * Stores the purchase list through Settings; when that reports failure, the purchases are
   * fetched again from the client and stored a second time. Either way the pager is rebuilt at the
   * end, which expects the extra levels to be available by then.
   */
  void applyPurchaseList(List<Purchase> aPurchaseList)
  {
    Assert.Check(m_oBillingClient);
    if(!Settings.updateLevelsPurchaseState(m_oBillingClient, aPurchaseList))
    {
      // Something wrong. Request purchase list now and update state again.
      if(m_oBillingClient != null)
      {
        Assert.Check(m_oBillingClient.isReady());
        // queryPurchases returns its result directly rather than through a callback, so the second
        // update runs right away.
        Purchase.PurchasesResult oQueryResult = m_oBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
        Assert.Check(oQueryResult.getResponseCode() == BillingClient.BillingResponseCode.OK);
        aPurchaseList = oQueryResult.getPurchasesList();
        boolean bExtraLevelsAvailable = Settings.updateLevelsPurchaseState(m_oBillingClient, aPurchaseList);
        Assert.Check(Settings.isExtraLevelsAvailableForPlay());
        Assert.Check(bExtraLevelsAvailable);
      }
      else
        Assert.False();
    }
    recreateViewPagerAdapter();
  }

  /**
   * Holds a dialog that could not be shown, for onResume to retry; null when nothing is pending.
   */
  private AlertDialogFragment.Builder m_oAlertDialogBuilder = null;

  /**
   * Shows a dialog built from the builder, adding a Close button that cancels it. Passing null
   * instead discards any parked dialog, which startUnlockLevels and onResume do before new work.
   */
  private void showAlertDialog(AlertDialogFragment.Builder oAlertDialogBuilder)
  {
    if(oAlertDialogBuilder != null)
    {
      Diagnostic.here();
      if(m_oAlertDialogBuilder != null)
        Assert.Check(oAlertDialogBuilder != m_oAlertDialogBuilder);
      // The slot is cleared before showing, so afterwards it holds a builder only when this show
      // fails.
      m_oAlertDialogBuilder = null;
      oAlertDialogBuilder.setPositiveButton("Close", new DialogInterface.OnClickListener()
      {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
          dialog.cancel();
        }
      });
      // Showing a dialog fragment can throw once the activity has saved its state; the builder is
      // then parked for onResume instead of being lost.
      try
      {
        new AlertDialogFragment(oAlertDialogBuilder).
            show(getSupportFragmentManager(), "CavePreviewActivity.AlertDialog");
      }
      catch(Exception e)
      {
        Diagnostic.e("AlertDialog can't be displayed now");
        m_oAlertDialogBuilder = oAlertDialogBuilder;
      }
    }
    else
    {
      Assert.Check(m_oAlertDialogBuilder == null);
      m_oAlertDialogBuilder = null;
    }
  }
}
