/*
 * Hosts the play screen. onCreate wires touches on the touch view to the on-screen joystick pair,
 * sends every touch through a double-tap detector that asks the game to replay, initialises
 * PlayContext and runs a purchase check. A MainHandler drives the game loop: each message runs
 * update and posts the next one, and the loop stops when m_oMainHandler no longer points at that
 * handler. update reads the joystick control, advances the game, shows its bitmap, updates audio,
 * starts the next cave once the game is final and refreshes the action bar title. Child screens
 * return a cave through onActivityResult, and play starts it.
 */
package com.am.ddplay;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.util.List;

public class MainActivity extends AppCommonActivity implements
	ActionBar.OnMenuVisibilityListener,
	PurchasesUpdatedListener
{

	/**
	 * Turns touches on m_oTouchView into the control value that update passes to the game.
	 */
	ScreenJoystickPair
		m_oScreenJoystickPair;

	/**
	 * The only handler allowed to keep the loop going; replacing or nulling it makes any older
	 * handler stop rescheduling when its next queued message arrives.
	 */
	MainHandler
		m_oMainHandler;

	GestureDetector
		m_oDoubleTapDetector;

	/**
	 * Set when the options menu opens, so closing it restarts the loop; cleared on pause and
	 * before a child screen is launched, so the menu closing in those cases does not restart it.
	 */
	boolean
		m_bStartTimerOnMenuClosed = false;

	private BillingClient
		m_oBillingClient = null;

	/**
	 * Times how long ago the pending-purchase toast was last shown; null until the first one.
	 */
	private Diagnostic.TimeInterval
		m_oTimeIntervalStillPending = null;

	private ImageView
		m_oImageView;

	private ViewGroup
		m_oTouchView;

	static
	{
		System.loadLibrary ( "ddplay-core" );
	}

	@Override
	protected void onCreate ( Bundle savedInstanceState )
	{
		super  .onCreate ( savedInstanceState );

		Diagnostic.here();
		m_oActionBar.addOnMenuVisibilityListener ( this );

		final DisplayMetrics oDisplayMetrics;
		{
			oDisplayMetrics = new DisplayMetrics();
			// The metrics are read once here and reused below to convert the joystick area height
			// from dp to pixels.
			getWindowManager().getDefaultDisplay().getMetrics( oDisplayMetrics );
			Settings.initDeviceMetrics( oDisplayMetrics );
		}

		Assert.Check(
				m_oTouchView = findViewById( R.id.main_touchView ) );

		Assert.Check(
				m_oImageView = findViewById( R.id.main_imageView ) );

		final ImageView oImageViewJoystick1 =
				findViewById( R.id.main_imageViewJoystick1 );
		Assert.Check( oImageViewJoystick1 );

		final ImageView oImageViewJoystick2 =
				findViewById( R.id.main_imageViewJoystick2 );
		Assert.Check( oImageViewJoystick2 );

		m_oTouchView.setOnTouchListener( new MainTouchListener() );

		final GestureDetector.SimpleOnGestureListener oDoubleTapListener =
				new DoubleTapListener();
		Assert.Check( oDoubleTapListener );
		Assert.Check(
				m_oDoubleTapDetector = new GestureDetector( this, oDoubleTapListener ) );

		// Fixed height of the joystick area on the tablet screen
		final View oBottomView = findViewById( R.id.main_bottomView );
		Assert.Check( oBottomView );
		final LinearLayout.LayoutParams oBottomViewLayoutParams = (LinearLayout.LayoutParams)
				oBottomView.getLayoutParams();
		// TypedValue scales dp by the display density, so 102 dp becomes 204 px at density 2.0.
		final int nFixedHeight = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 102, oDisplayMetrics ); // (dp)
		// Only tablets get the fixed height with weight 0, which stops the layout weight from
		// resizing the bottom area; other devices keep the sizes from the layout file.
		if ( Settings.isDeviceTablet() )
		{
			oBottomViewLayoutParams.height = nFixedHeight;
			oBottomViewLayoutParams.weight = 0.0f;
			Diagnostic.w( "Tablet layout was applied for on-screen joysticks" );
		}

		m_oScreenJoystickPair = new ScreenJoystickPair( this );
		m_oScreenJoystickPair.init(
				m_oTouchView,
				oImageViewJoystick1,
				oImageViewJoystick2 );

		// PlayContext is initialised here, before onResume first calls applyGameSettings on it.
		PlayContext.getInstance().init( this );

		startBillingClient();
	}

	@Override
	protected int getContentViewResourceID ()
	{
		return R.layout.activity_main;
	}

	@Override
	protected void onStart ()
	{
		super  .onStart ();
		Diagnostic.here();
	}

	@Override
	protected void onResume ()
	{
		super  .onResume ();
		Diagnostic.here();

		PlayContext.getInstance().applyGameSettings( false );

		// onCreate always runs a purchase check; a resume runs another only when Settings reports
		// one is needed.
		if ( Settings.isNeedStartMainActivityBillingClient() )
			startBillingClient();

		// Forced, so a new handler replaces any old one and the loop starts again after each pause
		// or return from a child screen.
		startTimer( true );
	}

	@Override
	protected void onPause ()
	{
		super  .onPause ();
		Diagnostic.here();

		// Cleared so that a menu closing while paused cannot restart the loop; onResume restarts
		// it instead.
		m_bStartTimerOnMenuClosed = false;
		stopTimer();
	}

	@Override
	protected void onStop ()
	{
		super  .onStop ();
		Diagnostic.here();
	}

	@Override
	protected void onDestroy ()
	{
		super  .onDestroy ();
		Diagnostic.here();
	}

	/**
	 * super is not called, so the back button does not close this screen.
	 */
	@Override
	public void onBackPressed ()
	{
		 // Don't handle this event
		Diagnostic.w( "onBackPressed" );
	}

	@Override protected boolean hasToolbarBackButton ()
	{
		// Don't show a back button here
		return false;
	}

	@Override
	public boolean dispatchTouchEvent ( MotionEvent oMotionEvent )
	{
		// Every touch reaches the double-tap detector here, before normal dispatch, so double-taps
		// are seen even though MainTouchListener consumes the touch view's events.
		if ( null != m_oDoubleTapDetector )
			m_oDoubleTapDetector.onTouchEvent( oMotionEvent );
		else
			Assert.False();

		return super  .dispatchTouchEvent ( oMotionEvent );
	}

	@Override
	public boolean onCreateOptionsMenu ( Menu oMenu )
	{
		// Inflate the menu; this adds items to the action bar if it is present

		final MenuInflater oMenuInflater = getMenuInflater();

		oMenuInflater .inflate (
				R .menu .menu_main,
				oMenu );

		return super  .onCreateOptionsMenu ( oMenu );
	}

	@Override
	public boolean onOptionsItemSelected ( MenuItem oMenuItem )
	{
		switch ( oMenuItem.getItemId() )
		{
			case R .id .menuitem_main_select_level:
			{
				final PlayContext.Cave oCurrentCave =
						PlayContext.getInstance().getCurrentCave();
				if ( null != oCurrentCave )
				{
					// Cleared so that the menu closing does not restart the loop while the preview
					// screen is open; onResume restarts it on return.
					m_bStartTimerOnMenuClosed = false;
					// The timer will be restarted later ...
					Intent oIntentStartActivityCavePreview =
							new Intent( this, CavePreviewActivity.class );

					// The cave travels as a Parcelable under sKeyParcelCave, and onActivityResult
					// reads the chosen cave back under the same key.
					oIntentStartActivityCavePreview.putExtra(
							CavePreviewActivity.sKeyParcelCave, oCurrentCave );

					// Both child screens use nRequestCodePlay, so a result from either one goes
					// through the same play path.
					startActivityForResult( oIntentStartActivityCavePreview, nRequestCodePlay );
				}
				else
					Assert.False();
				break;
			}
			case R .id .menuitem_main_level_pack:
			{
				final CaveConfigHelper.Page oCaveConfigRootPage =
						PlayContext.getInstance().getCaveConfigRootPage();

				if ( null != oCaveConfigRootPage )
				{
					m_bStartTimerOnMenuClosed = false;
					// The timer will be restarted later ...
					final Intent oIntentStartActivityCaveSelection =
							new Intent( this, CaveSelectionActivity.class );

					// The selection screen receives only the root page title, yet its result is
					// still read under CavePreviewActivity.sKeyParcelCave.
					oIntentStartActivityCaveSelection.putExtra(
							CaveSelectionActivity.sKeyPageTitle,
							oCaveConfigRootPage.sTitle );

					startActivityForResult( oIntentStartActivityCaveSelection, nRequestCodePlay );
				}
				else
					Assert.False();
				break;
			}
			case R .id .menuitem_main_restart:
			{
				restart();
				break;
			}
			case R .id .menuitem_main_settings:
			{
				final Intent oIntentStartActivitySettings =
						new Intent( this, SettingsActivity.class );
				startActivity( oIntentStartActivitySettings );
				break;
			}
			default :
			{
				Assert.False();
				break;
			}
		}
		return super  .onOptionsItemSelected ( oMenuItem );
	}

	@Override
	public void onMenuVisibilityChanged ( boolean bIsVisible )
	{
		// Opening the menu pauses the loop and marks it for restart; closing it restarts the loop
		// only if that mark is still set, because a menu item that opened a child screen clears
		// it.
		if ( bIsVisible )
		{
			m_bStartTimerOnMenuClosed = true;
			stopTimer();
		}
		else
		{
			if ( m_bStartTimerOnMenuClosed )
				startTimer( true );
		}
	}

	@Override
	protected void onActivityResult (
			int nRequestCode, int nResultCode, Intent oIntentData )
	{
		// Results other than RESULT_OK start nothing here; the loop resumes through onResume.
		if ( RESULT_OK == nResultCode )
		{
			if ( nRequestCodePlay == nRequestCode ) // see usage above
			{
				if ( null != oIntentData )
				{
					final Bundle oBundle = oIntentData.getExtras();

					// Whichever child screen answered must put the cave under
					// CavePreviewActivity.sKeyParcelCave, or oCave is null and play asserts.
					final PlayContext.Cave oCave =
							oBundle.getParcelable( CavePreviewActivity.sKeyParcelCave );

					play( oCave );
				}
				else
					Assert.False();
			}
			else
				Assert.False();
		}
		super  .onActivityResult( nRequestCode, nResultCode, oIntentData );
	}

	final static int
		nRequestCodePlay = 1001;

	/*package*/ void play ( final PlayContext.Cave oCave )
	{
		Diagnostic.here();
		if ( null != oCave )
		{
			// The returned bitmap is shown at once, and the title is blanked so that the next
			// updateTitle call sets the game text.
			final Bitmap oPreviewBitmapAndPlay = oCave.getPreviewBitmapAndPlay( true );

			if ( null != oPreviewBitmapAndPlay )
			{
				Diagnostic.i(
						"The cave has (re)started:  "
						+ oCave.getFilePathAndCaveCC() );

				m_oImageView.setImageBitmap( oPreviewBitmapAndPlay );
				m_oActionBar.setTitle( "" );
			}
			else
				Assert.False();
		}
		else
			Assert.False();

		// Not forced: when play is called from update, the running handler is kept, so no second
		// loop is started; a handler is created only when none exists.
		startTimer( false );
	}

	/*package*/
	void restart ()
	{
		final PlayContext.Cave oCurrentCave =
				PlayContext.getInstance().getCurrentCave();
		play( oCurrentCave );
	}

	/*package*/
	long update ( final StringBuffer oStringBuffer_OptionalDebugReportOut )
	{
		// Runs one game step and returns its duration in ms, which MainHandler subtracts from its
		// 150 ms period; with no current game it returns 0.
		final PlayContext.Game oGame =
				PlayContext.getInstance().getCurrentGame();
		final long
				nTotalTimeMs;
		if ( null != oGame )
		{
			Diagnostic.TimeInterval
				oTimeIntervalTotal = new Diagnostic.TimeInterval();

			// The joystick state is read before the step, so each update uses the control held at
			// that moment.
			final int
				nGameControl = m_oScreenJoystickPair.getGameControl();

			Diagnostic.TimeInterval
				oTimeIntervalUpd = new Diagnostic.TimeInterval();
				oGame.update( nGameControl );
				oTimeIntervalUpd.stop();

			Diagnostic.TimeInterval
				oTimeIntervalImg = new Diagnostic.TimeInterval();
				final Bitmap oBitmap = oGame.getBitmap();
				if ( null != oBitmap )
					m_oImageView.setImageBitmap( oBitmap );
				else
					Assert.False();
				oTimeIntervalImg.stop();

			Diagnostic.TimeInterval
				oTimeIntervalSnd = new Diagnostic.TimeInterval();
				PlayContext.getInstance().updateAudioContext();
				oTimeIntervalSnd.stop();

			// Once the game reaches its final mode, the cave chosen by getNextCave from the
			// success flag is started; when none is returned, the current cave is replayed.
			if ( oGame.isModeFinal() )
			{
				final PlayContext.Cave
					oCaveNext = oGame.getNextCave( oGame.isSuccess() );
				if ( null != oCaveNext )
					play( oCaveNext );
				else
				{
					Diagnostic.e( "Invalid next cave found, just restart current cave" );
					restart();
				}
			}

			updateTitle( oGame.getGameText() );

			// The total covers the step, the image, the sound and the title update, so a slow
			// frame shortens the following delay.
			nTotalTimeMs = oTimeIntervalTotal.stop();

			// The timing report is filled only when a buffer is passed; the handler passes null.
			if ( null != oStringBuffer_OptionalDebugReportOut )
			{
				oStringBuffer_OptionalDebugReportOut
						.append( "Update time: " )
						.append( nTotalTimeMs )
						.append( "    ( " )
						.append( "Upd=" )
						.append( oTimeIntervalUpd.value() )
						.append( "  " )
						.append( "Img=" )
						.append( oTimeIntervalImg.value() )
						.append( "  " )
						.append( "Snd=" )
						.append( oTimeIntervalSnd.value() )
						.append( " )");
			}
		}
		else
		{
			Assert.False();
			nTotalTimeMs = 0;
		}
		return nTotalTimeMs;
	}

	/*package*/ void updateTitle ( String sText )
	{
		final String
			sTitle;
		if ( null != sText )
			sTitle = sText;
		else
		{
			Assert.False();
			sTitle = "";
		}

		// setTitle is skipped when the shown title already equals the text; a null current title
		// is reported through Assert.False and then replaced.
		final CharSequence oCurrentTitle = m_oActionBar.getTitle();
		if ( null != oCurrentTitle )
		{
			if ( sTitle.contentEquals( oCurrentTitle ) )
				return;
		}
		else
			Assert.False();

		m_oActionBar.setTitle( sTitle );
	}

	void startTimer ( boolean bForce )
	{
		// Without bForce an existing handler is kept; a forced start discards it, and the old
		// handler stops at its next message.
		if ( bForce || null == m_oMainHandler )
			m_oMainHandler = new MainHandler();
	}

	void stopTimer ()
	{
		// Dropping the reference is the stop signal: the old handler's queued message still
		// arrives, but it then finds it is no longer m_oMainHandler and does not post again.
		m_oMainHandler = null;

		PlayContext.getInstance().muteSoundEffects();
	}

	class MainTouchListener
		implements View.OnTouchListener
	{
		@Override
		public boolean onTouch ( View oView, MotionEvent oMotionEvent )
		{
			// The event is consumed even when it comes from another view, so no other touch
			// handling runs for it.
			if ( oView == m_oTouchView )
				m_oScreenJoystickPair.onTouch( oMotionEvent );
			else
				Assert.False();
			return true;
		}
	}

	/**
	 * Static, so it reaches the game only through the PlayContext singleton and keeps no reference
	 * to this activity.
	 */
	static class DoubleTapListener
		extends GestureDetector.SimpleOnGestureListener
	{
		@Override
		public boolean onDoubleTap ( MotionEvent oMotionEvent )
		{
			Diagnostic.w( "onDoubleTap" );

			PlayContext.Game
				oGame = PlayContext.getInstance().getCurrentGame();

			if ( null != oGame )
				oGame.tryReplay();
			else
				Assert.False();

			return  true;
		}
	}

	class MainHandler
		extends Handler
	{
		static private final int
				MSG_START = 1,
				MSG_UPDATE = 2;

		MainHandler ()
		{
			// The first message arrives after 10 ms, and handleMessage then keeps posting
			// MSG_UPDATE messages.
			sendEmptyMessageDelayed( MSG_START, 10 ); // initial starting delay
		}

		@Override
		public String toString ()
		{
			final StringBuffer oStringBuffer =
					new StringBuffer( 128 );

			oStringBuffer
					.append( '{' )
						.append( Integer.toHexString( System.identityHashCode( this ) ) )
					.append( '}' )
				.append( ',' ).append( ' ' )
					.append( "Activity" ).append( ' ' )
					.append( '=' ).append( ' ' )
					.append( '{' )
						.append( Integer.toHexString( System.identityHashCode( MainActivity.this ) ) )
					.append( '}' );

			return oStringBuffer.toString();
		}

		@Override
		public void handleMessage ( Message oMessage )
		{
			if ( MSG_START == oMessage.what )
				Diagnostic.w( "Timer started : " + this.toString() );

			// Only the current handler runs update and posts again; a replaced or stopped one logs
			// and ends its chain here.
			if ( this == m_oMainHandler ) // check -> this instance is still active
			{
				final long nDefaultDelayMs = 150;
				{
					long
						nDelayMs;
					if ( MSG_UPDATE == oMessage.what )
					{
						// The step time is taken out of the 150 ms period: a 40 ms update gives a
						// 110 ms delay, while a 145 ms update gives 5 ms, which is raised to the
						// 10 ms minimum.
						final long nCalculationTimeMs = update( null );
						if ( nCalculationTimeMs >= 0 )
							nDelayMs = nDefaultDelayMs - nCalculationTimeMs;
						else
						{
							Assert.False();
							nDelayMs = nDefaultDelayMs;
						}

						if ( nDelayMs < 10 )
							nDelayMs = 10; // min
					}
					else
					{
						Assert.Check(
							MSG_START == oMessage.what );

						// After MSG_START the first update comes one full 150 ms period later.
						nDelayMs = nDefaultDelayMs;
					}

					sendEmptyMessageDelayed( MSG_UPDATE, nDelayMs ); // rescheduling ...
				}
			}
			else
				Diagnostic.w( "Timer stoped  : " + this.toString() );
		}
	}

	// ****************************** IN APP BILLING *************************************************

	private void closeBillingClient ()
	{
		// Each connection is ended and dropped, so every check below builds a fresh client.
		if ( null != m_oBillingClient )
			m_oBillingClient.endConnection();

		m_oBillingClient = null;
	}

	private void startBillingClient ()
	{
		closeBillingClient();

		Diagnostic.w( "Start establishing a billing connection" );

		// Purchase updates are sent to this activity through onPurchasesUpdated.
		m_oBillingClient = BillingClient.newBuilder(MainActivity.this)
				.setListener(MainActivity.this)
				.enablePendingPurchases()
				.build();

		m_oBillingClient.startConnection(new BillingClientStateListener()
		{
			@Override
			public void onBillingSetupFinished ( BillingResult oSetupBillingResult )
			{
				// Only a successful setup queries in-app purchases and hands the list to Settings;
				// on failure the stored state from Settings is still checked below.
				if ( BillingClient.BillingResponseCode.OK == oSetupBillingResult.getResponseCode() )
				{
					Assert.Check(
							m_oBillingClient.isReady() );

					final Purchase.PurchasesResult oPurchasesResult =
							m_oBillingClient.queryPurchases(BillingClient.SkuType.INAPP);

					Assert.Check(
							BillingClient.BillingResponseCode.OK ==
									oPurchasesResult.getResponseCode() );

					final List<Purchase>
							oPurchaseList = oPurchasesResult.getPurchasesList();

					Settings.updateLevelsPurchaseState( m_oBillingClient, oPurchaseList );
				}
				else
					Diagnostic.e( "Billing service connection error: "
							+ Diagnostic.getBillingResultTextForLogs( oSetupBillingResult ) );

				// When the purchase state is 1, the toast is shown at most once per 600000 ms (10
				// minutes): always the first time, then only after the timer from the last toast
				// passes that value.
				if ( 1 == Settings.getLevelsPurchaseState() )
				{
					final boolean
							bStartTimeOutForMessage_PENDING =
									(
											null == m_oTimeIntervalStillPending
													? true
													: m_oTimeIntervalStillPending.value() > 600000 );

					if ( bStartTimeOutForMessage_PENDING )
					{
						ToastHelper.showCenter( MainActivity.this, "\n"
								+ "YOUR IN-APP PURCHASE IS STILL PENDING" + "\n" );
						m_oTimeIntervalStillPending = new Diagnostic.TimeInterval();
					}
				}

				{
					final String
							sDebugInfo = Settings.getExtraLevelsDebugString();

					// The debug string is logged only when it is not empty.
					Diagnostic.w( ! TextUtils.isEmpty( sDebugInfo ), sDebugInfo );
				}

				// The connection is closed after every setup result, so the client is used only
				// for this one check.
				closeBillingClient();
			}

			@Override
			public void onBillingServiceDisconnected ()
			{
				Diagnostic.e( "Billing service disconnected" );

				// On disconnect the client is dropped, and the next check opens a new one.
				closeBillingClient();
			}
		});
	}

	@Override
	public void onPurchasesUpdated (
			BillingResult oBillingResult, List<Purchase> oPurchaseList )
	{
		Assert.False();
	}

	// ***********************************************************************************************

}
