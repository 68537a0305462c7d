/*
 * Bridges Android input and lifecycle callbacks into a native game renderer hosted in an OpenGL
 * surface view. Touch, key, trackball and joystick input is translated into small integer codes
 * (touch states 0/1/2 and the FMKKeyCodes table) and handed to mainRenderer's native entry points
 * through the safe* wrappers. Each wrapper either queues the call through queueEvent or calls the
 * renderer directly, depending on BuildConfig.m_bEnableQueueEvent. Much of the input state is
 * static and so shared by every instance: the last touch sample, the joystick direction flags and
 * the trackball re-entry guard. The constructor must finish (renderer set, then render mode)
 * before any input reaches the renderer.
 */
package com.zenlelor.namcoworks;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.zenlelor.controllers.NwControllerManager;

import java.lang.reflect.Method;

/**
 * Most fields are static, so a second instance would share touch, joystick and trackball state
 * with the first.
 */
public class mainGLSurfaceView extends GLSurfaceView
{
    /**
     * Created in the constructor before setRenderer, and the target of every native call made by
     * this view.
     */
    public mainRenderer mRenderer;
	private static final int MOUSE_DOWN   = 0;
    private static final int MOUSE_UP     = 1;
    private static final int MOUSE_MOVE   = 2;
    /**
     * Re-entry guard for onTrackballEvent; it is true only while one trackball event is being
     * forwarded.
     */
    private static boolean m_bTrackBallEvent = false;
    private static main m_pMainAct = null;

    static final int ANALOG_WAIT_TIME = 400;

    /**
     * Per-direction wait counters for joystick taps outside gameplay; a tap is only sent while its
     * counter is 0, and releasing that direction resets it to 0.
     */
    static int analog_wait_up = 0;
    static int analog_wait_down = 0;
    static int analog_wait_left = 0;
    static int analog_wait_right = 0;

    /**
     * Directions the analog stick counts as held after the latest GenerateKeyEventFromJoystick
     * call.
     */
    static boolean m_bUpDpadPressed = false;
    static boolean m_bDownDpadPressed = false;
    static boolean m_bLeftDpadPressed = false;
    static boolean m_bRightDpadPressed = false;
    /**
     * Copy of the held flags from the previous call, compared with the new flags to detect a
     * release.
     */
    static boolean m_bUpDpadPressed_old = false; // old state
    static boolean m_bDownDpadPressed_old = false; //old state
    static boolean m_bLeftDpadPressed_old = false; //old state
    static boolean m_bRightDpadPressed_old = false; // old state

    
    /**
     * Touch state codes passed to nativeTouchEvent: 0 down, 1 up, 2 move.
     */
    final static int FMOC_TOUCH_MOVE      = 2;
    final static int FMOC_TOUCH_DOWN      = 0;
    final static int FMOC_TOUCH_UP        = 1;

    /**
     * Requires the native library to be loaded already, because GetRenderableType is a native call
     * made here.
     */
    @SuppressLint("NewApi")
	public mainGLSurfaceView(main context)
    {
        super(context);

        m_pMainAct = context;
        
        // Set the Renderer for drawing on the GLSurfaceView
        mRenderer = new mainRenderer(context, this);
        setFocusable(true);
        setFocusableInTouchMode( true);

        // The screen is kept on for every market type except the one checked here.
        if (BuildConfig.m_MarketType == BuildConfig.MarketType.MARKET_TYPE_NOOK)
            this.setKeepScreenOn(false);
        else
            this.setKeepScreenOn(true);

        setId( 2234 );
        
        final ActivityManager activityManager = (ActivityManager)getContext().getSystemService(Context.ACTIVITY_SERVICE);
        final ConfigurationInfo configurationInfo = activityManager.getDeviceConfigurationInfo();
        // reqGlEsVersion keeps the major version in the upper 16 bits, so 0x20000 means OpenGL ES
        // 2.0; for example 0x30000 (3.0) also passes.
        final boolean supportsEs2 = configurationInfo.reqGlEsVersion >= 0x20000;
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
        {
            // The ES 2 context is requested only when the native side reports renderable type 2
            // and the device supports ES 2; otherwise the base view's default client version is
            // kept.
            if(GetRenderableType() == 2 && supportsEs2)
                setEGLContextClientVersion(2);
        }
        
        // setPreserveEGLContextOnPause is looked up by reflection, so the code still builds
        // against platforms that lack it; any failure is only logged and the context is simply not
        // preserved.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            try  {
                Class<?> glSurfaceViewClass = GLSurfaceView.class;
                Method preserveEGLMethod = glSurfaceViewClass.getMethod("setPreserveEGLContextOnPause", new Class[] { boolean.class } );
        
                if (preserveEGLMethod != null)
                {
                    try
                    {
                        preserveEGLMethod.invoke(this, true);
                    }
                    catch (Exception e)
                    {
                        Log.d("mainGLSurfaceView", "can't preserve egl context. error while invoking");
                    }
                }
                else
                {
                    Log.d("mainGLSurfaceView", "can't preserve egl context. because can't find the method");
                }
            }
            catch (NoSuchMethodException e)
            {
                Log.d("mainGLSurfaceView", "can't preserve egl context. because can't find the method");
            }
        }        
        // The render mode must be set after setRenderer, because GLSurfaceView expects the
        // renderer to exist first. RENDERMODE_WHEN_DIRTY renders only when a redraw is requested.
        setRenderer( mRenderer );
        // render only when requested
        setRenderMode( RENDERMODE_WHEN_DIRTY );
        // Clears the static guard, since an earlier instance may have left it set.
        m_bTrackBallEvent = false;
        
        Log.i("mainGLSurfaceView", "construct()");
    }
    
	// finger_id = just a unique number for the finger
	// state: 0 = down, 1 = up, 2 = move
	private static final int INVALID_POINTER_ID = -1;
	/**
	 * Always returns true, so the view consumes every touch event even when the native game is not
	 * running and nothing is forwarded.
	 */
	@Override 
	public boolean onTouchEvent(final MotionEvent event) 
    {
        int state;
                    
        int action = event.getAction();
        // Masking drops the pointer index bits, so multi-touch down and up arrive as
        // ACTION_POINTER_DOWN and ACTION_POINTER_UP rather than as distinct action values per
        // finger.
        switch( action & MotionEvent.ACTION_MASK )               
        {
            case MotionEvent.ACTION_DOWN:
            {
        	    int finger_id = event.getPointerId(0);
        	    float x       = (event.getX());
        	    float y       = (event.getY());           	    
        	    state         = FMOC_TOUCH_DOWN;

        	    // Input is dropped, not buffered, while the native side is not running.
        	    if(mRenderer.m_bNativeRunning == true)
        	    {
        	    	safeTouchEvent(finger_id, state, x, y, event.getEventTime());
        	    }
            	break;
            }
            
            // A cancelled gesture is reported to the game as a normal up for the first pointer.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            {
            	int finger_id = event.getPointerId(0);
        	    float x       = (event.getX());
        	    float y       = (event.getY());
        	    state         = FMOC_TOUCH_UP;        	    
        	    
        	    if(mRenderer.m_bNativeRunning == true)
        	    {
        	    	safeTouchEvent(finger_id, state, x, y, event.getEventTime());
        	    }
            	break;
            }

            case MotionEvent.ACTION_MOVE:
            {
                final int pointerCount = event.getPointerCount();
                // Every pointer gets its own move call, walking from the highest index down to
                // index 0.
                for( int i=pointerCount-1; i>=0; i-- )
                {
                	int finger_id =  event.getPointerId(i);
                    if ( finger_id == INVALID_POINTER_ID )
                    {
                        continue;
                    }

            	    float x       = (event.getX(i));
            	    float y       = (event.getY(i));
            	    state         = FMOC_TOUCH_MOVE;		

            	    if(mRenderer.m_bNativeRunning == true)
            	    {
            	    	safeTouchEvent(finger_id, state, x, y, event.getEventTime());
            	    }
                }
            	break;
            }
            
            case MotionEvent.ACTION_POINTER_DOWN:
            {
                // The pointer index sits in bits 8–15 of the action; for action 0x0105 the masked
                // action is 5 (ACTION_POINTER_DOWN) and the index is (0x0105 & 0xFF00) >> 8 = 1.
                int pointerIndex = ( action & MotionEvent.ACTION_POINTER_INDEX_MASK )
                                    >> MotionEvent.ACTION_POINTER_INDEX_SHIFT ;
                final int finger_id = event.getPointerId( pointerIndex );
                if ( finger_id != INVALID_POINTER_ID )
                {
                    // Unlike the other cases, these coordinates are truncated to whole pixels
                    // before they are widened back to float.
                    float x       = (int) event.getX( pointerIndex );
            	    float y       = (int) event.getY( pointerIndex );
            	    state         = FMOC_TOUCH_DOWN;		

                	if(mRenderer.m_bNativeRunning == true)
                	{
                		safeTouchEvent(finger_id, state, x, y, event.getEventTime());
                	}
                }
            	break;
            }
            
            case MotionEvent.ACTION_POINTER_UP:
            {
            	int pointerIndex = ( action & MotionEvent.ACTION_POINTER_INDEX_MASK )
                                    >> MotionEvent.ACTION_POINTER_INDEX_SHIFT ;
                final int finger_id = event.getPointerId( pointerIndex );
                if ( finger_id != INVALID_POINTER_ID )
                {
                    float x       = (int) event.getX( pointerIndex );
            	    float y       = (int) event.getY( pointerIndex );
            	    state         = FMOC_TOUCH_UP;		
            	    
                	if(mRenderer.m_bNativeRunning == true)
                	{
                		safeTouchEvent(finger_id, state, x, y, event.getEventTime());
                	}
                }
            	break;
            }    
            
            default:
            	break;
        }
        
        return true;
    }
    
    /**
     * Last forwarded touch sample, shared statically and overwritten on every call to
     * safeTouchEvent, whichever finger sent it.
     */
    static float m_fPosX = 0, m_fPosY = 0;
    static long m_eventTime = -1;
    static int m_fingerId = -1;
        
    /**
     * Records every touch as the new previous sample and forwards it to nativeTouchEvent; the
     * coordinates are in view pixels as MotionEvent reports them.
     */
    public void safeTouchEvent( final int finger_id, final int finger_state, final float x, final float y, long eventTime )
    {
        if (BuildConfig.m_bTouchFirstMove)
        {
            // Velocity is only computed when this move comes from the same finger as the
            // immediately preceding call. With several pointers moving, consecutive calls from the
            // ACTION_MOVE loop come from different fingers, so no velocity is sent.
            if(m_fingerId == finger_id && finger_state == FMOC_TOUCH_MOVE)
            {
                // Event times are in milliseconds, so the result is pixels per second; moving x
                // from 100 to 130 over 20 ms gives 30 / 20 * 1000 = 1500.
                float velX = (x - m_fPosX) / (eventTime - m_eventTime) * 1000;
                float velY = (y - m_fPosY) / (eventTime - m_eventTime) * 1000;
                mRenderer.nativeSetVelocity(velX, velY);
            }
        }

        // Updated only after the velocity step, which must read the previous sample before it is
        // replaced.
        m_fingerId = finger_id;
		m_eventTime = eventTime;
		m_fPosX = x;
		m_fPosY = y;
		
        // The Runnable captures the final parameters, so the queued call sees this event's values
        // even though the static fields change afterwards.
        if (BuildConfig.m_bEnableQueueEvent)
        {
        	queueEvent( new Runnable()
        	{
        		public void run()
        		{
        			mRenderer.nativeTouchEvent( finger_id, finger_state, x, y );
        		}
        	});
        } 
        else
        	mRenderer.nativeTouchEvent( finger_id, finger_state, x, y );
    }

    /**
     * Forwards one key press or release; keycode is an FMKKeyCodes value or 0, and in the 0 case
     * ch carries a Unicode character instead.
     */
    public void safeKeyEvent( final int keycode, final int ch, final boolean pressed )
    {
         if (BuildConfig.m_bEnableQueueEvent)
         {
        	 queueEvent( new Runnable()
        	 {
        		 public void run()
        		 {
        			 mRenderer.nativeKeyboardText( keycode, ch, pressed );
        		 }
        	 });
         }
         else
        	 mRenderer.nativeKeyboardText( keycode, ch, pressed );
    }    
    
    /**
     * Same queue-or-direct dispatch for trackball input, where pressed marks an ACTION_DOWN.
     */
    void safeTrackballEvent( final boolean pressed, final float dx, final float dy)
    {
         if (BuildConfig.m_bEnableQueueEvent)
         {
        	  queueEvent( new Runnable()
        	  {
        		 public void run()
        		 {
        			 mRenderer.nativeTrackballEvent(pressed, dx, dy);
        		 }
        	  });
         }
         else
        	 mRenderer.nativeTrackballEvent(pressed, dx, dy);
    }
    
    /**
     * Routes the renderer's pause through the same dispatch path as input, so with queuing enabled
     * it is ordered after input that was queued earlier.
     */
    void safePause()
    {
        if (BuildConfig.m_bEnableQueueEvent)
        {
            queueEvent( new Runnable()
            {
                public void run()
                {
                    mRenderer.onPause();
                }
            });
        }
        else
            mRenderer.onPause();
    }
    
    /**
     * Counterpart of safePause for the renderer's onResume.
     */
    void safeResume()
    {
        if (BuildConfig.m_bEnableQueueEvent)
        {
        	queueEvent( new Runnable()
        	{
        		public void run()
        		{
        			mRenderer.onResume();
        		}
        	});
        }
        else
        	mRenderer.onResume();
    }
    
    
    /**
     * Used by onKeyUp when Back is released after the native game has stopped running.
     */
    void safeSetGameShouldShutDown()
    {
        if (BuildConfig.m_bEnableQueueEvent)
        {
        	  queueEvent( new Runnable()
        	  {
        		  public void run()
        		  {
        			  mRenderer.nativeSetGameShouldShutDown();
        		  }
        	  });
        }
        else
        	mRenderer.nativeSetGameShouldShutDown();
    }

    /**
     * Queued variant of the renderer teardown; onDestroy below calls appDestroy directly instead.
     */
    void safeAppDestroy( final boolean closeAppClean )
    {
        if (BuildConfig.m_bEnableQueueEvent)
        {
        	  queueEvent( new Runnable()
        	  {
        		  public void run()
        		  {
        			  mRenderer.appDestroy(closeAppClean);
        		  }
        	  });
        }
        else
        	mRenderer.appDestroy(closeAppClean);
    }
    
    /**
     * Returns true to consume a key and false to let the system process it too; several branches
     * forward the key to the game and still return false.
     */
    @Override
    public boolean onKeyDown(final int keyCode, KeyEvent event) {
    	NwControllerManager.Log.d("NwControllerManager", "(mainGLSurfaceView) onKeyDown: " + keyCode);
    	boolean handled = true;
    	// Menu is consumed and never reaches the game.
    	if ( keyCode == KeyEvent.KEYCODE_MENU )
    		return handled;
    	
    	// Volume keys go to the game but also return false, so the system still changes the
    	// volume.
    	if ( keyCode == KeyEvent.KEYCODE_VOLUME_DOWN )
    	{
    		handled = false;
    		safeKeyEvent( FMKKeyCodes.KEYCODE_VOLUME_DOWN, 0, true );
    		return handled;
    	}
    	else if ( keyCode == KeyEvent.KEYCODE_VOLUME_UP )
    	{
    		handled = false;
    		safeKeyEvent( FMKKeyCodes.KEYCODE_VOLUME_UP, 0, true );
    		return handled;
    	}
    	
    	final Configuration config = getResources().getConfiguration();
    	// The detailed mapping applies only while the soft keyboard is shown, a hardware keyboard
    	// is attached, or controller support is built in; otherwise only Back is forwarded.
    	if ( mRenderer.keyboardShown == true || config.keyboard != Configuration.KEYBOARD_NOKEYS || BuildConfig.m_bEnableController )
    	{
			switch ( keyCode )
			{
				case KeyEvent.KEYCODE_BACK:
					// The controller test reduces to: not the specific gamestick controller, or
					// not in game, so Back is suppressed only for that controller during gameplay
					// and whenever the soft keyboard is up.
					if (mRenderer.keyboardShown == false && ((NwControllerManager.IsSpecificGamestickController() && !PMInGame()) || !NwControllerManager.IsSpecificGamestickController()))
						safeKeyEvent( FMKKeyCodes.KEYCODE_BACK, 0, true );
					return handled;
				case KeyEvent.KEYCODE_DPAD_UP:
					if ( ((NwControllerManager.IsSpecificGamestickController() && !PMInGame()) || !NwControllerManager.IsSpecificGamestickController()) )
						safeKeyEvent( FMKKeyCodes.KEYCODE_UP, 0, true );
					// Breaking here reaches the final block, where a non-Back key sets handled to
					// false, so D-pad and L1 presses are both forwarded and left to the system.
					break;
				case KeyEvent.KEYCODE_DPAD_DOWN:
					if ( ((NwControllerManager.IsSpecificGamestickController() && !PMInGame()) || !NwControllerManager.IsSpecificGamestickController()) )
						safeKeyEvent( FMKKeyCodes.KEYCODE_DOWN, 0, true );
					break;
				case KeyEvent.KEYCODE_DPAD_LEFT:
					if ( ((NwControllerManager.IsSpecificGamestickController() && !PMInGame()) || !NwControllerManager.IsSpecificGamestickController()) )
						safeKeyEvent( FMKKeyCodes.KEYCODE_LEFT, 0, true );
					break;
				case KeyEvent.KEYCODE_DPAD_RIGHT:
					if ( ((NwControllerManager.IsSpecificGamestickController() && !PMInGame()) || !NwControllerManager.IsSpecificGamestickController()) )
						safeKeyEvent( FMKKeyCodes.KEYCODE_RIGHT, 0, true );
					break;
				
				case KeyEvent.KEYCODE_ENTER:
				case KeyEvent.KEYCODE_BUTTON_A:
				case KeyEvent.KEYCODE_BUTTON_X:
				case KeyEvent.KEYCODE_BUTTON_SELECT:
					// On the specific gamestick controller, button X is swallowed while Enter, A
					// and Select still send Enter; on other devices all four send Enter.
					if (NwControllerManager.IsSpecificGamestickController())
					{
						if ( keyCode != KeyEvent.KEYCODE_BUTTON_X )
							safeKeyEvent( FMKKeyCodes.KEYCODE_ENTER, 0, true );
					}
					else
					{
						safeKeyEvent( FMKKeyCodes.KEYCODE_ENTER, 0, true );
					}
					return handled;
					
				// Delete is sent to the game as Back and also passed to the base view's handling.
				case KeyEvent.KEYCODE_DEL:
					safeKeyEvent( FMKKeyCodes.KEYCODE_BACK, 0, true );
					return super.onKeyDown( keyCode, event );
					
				case KeyEvent.KEYCODE_BUTTON_L1:
					safeKeyEvent( FMKKeyCodes.KEYCODE_DELETE, 0, true );
					break;
					
				// When controller support is not built in, B returns false without forwarding,
				// leaving it to the system.
				case KeyEvent.KEYCODE_BUTTON_B:
					if (BuildConfig.m_bEnableController)
					{
						if ( !PMInGame() )
							safeKeyEvent( FMKKeyCodes.KEYCODE_BACK, 0, true );
						return handled;
					}
					else return false;
					
				// Start acts as Back only during gameplay or in the pause menu, and is consumed in
				// every case while controller support is built in.
				case KeyEvent.KEYCODE_BUTTON_START:
					if (BuildConfig.m_bEnableController)
					{
						if (PMInGame() || PMInPauseMenu())
							safeKeyEvent( FMKKeyCodes.KEYCODE_BACK, 0, true );
						return handled;
					}
					else return false;
				
				// Any other key is sent with keycode 0 and its Unicode character; for non-printing
				// keys getUnicodeChar returns 0.
				default:
					int unicode = event.getUnicodeChar();
					safeKeyEvent( 0, unicode, true );
					return handled;
			}
    	}

		// Fallback when the mapping above is skipped.
		if ( keyCode == KeyEvent.KEYCODE_BACK )
			safeKeyEvent( FMKKeyCodes.KEYCODE_BACK, 0, true );
		else
			handled = false;

    	return handled; 
    }
    
    /**
     * Mirrors onKeyDown with pressed set to false; the two should be kept in step so that every
     * press sent to the game gets a matching release.
     */
    @Override
	public boolean onKeyUp(final int keyCode, KeyEvent event) {
    	NwControllerManager.Log.d("NwControllerManager", "(mainGLSurfaceView) onKeyUp: " + keyCode);
    	boolean handled = true;
    	// Short-circuiting means HandleBackKey is not called for Menu but is called for every
    	// other key release; when it returns true, the release never reaches the game.
    	if ( keyCode == KeyEvent.KEYCODE_MENU || NUSDKManager.HandleBackKey())
    		return handled;
    	
    	if ( keyCode == KeyEvent.KEYCODE_VOLUME_DOWN )
    	{
    		handled = false;
    		safeKeyEvent( FMKKeyCodes.KEYCODE_VOLUME_DOWN, 0, false );
    		return handled;
    	}
    	else if ( keyCode == KeyEvent.KEYCODE_VOLUME_UP )
    	{
    		handled = false;
    		safeKeyEvent( FMKKeyCodes.KEYCODE_VOLUME_UP, 0, false );
    		return handled;
    	}

		final Configuration config = getResources().getConfiguration(); 
    	if ( mRenderer.keyboardShown == true || config.keyboard != Configuration.KEYBOARD_NOKEYS || BuildConfig.m_bEnableController )
    	{
			switch ( keyCode )
			{
				case KeyEvent.KEYCODE_BACK:
				{
					if (mRenderer.keyboardShown == false && ((NwControllerManager.IsSpecificGamestickController() && !PMInGame()) || !NwControllerManager.IsSpecificGamestickController()))
						safeKeyEvent( FMKKeyCodes.KEYCODE_BACK, 0, false );
					// Releasing Back always marks the soft keyboard as hidden, whether or not the
					// release was forwarded.
					mRenderer.keyboardShown = false;
				}  return handled;
				case KeyEvent.KEYCODE_DPAD_UP:
				{
					if ((NwControllerManager.IsSpecificGamestickController() && !PMInGame()) || !NwControllerManager.IsSpecificGamestickController())
						safeKeyEvent( FMKKeyCodes.KEYCODE_UP, 0, false );
				} break;
				case KeyEvent.KEYCODE_DPAD_DOWN:
				{
					if ((NwControllerManager.IsSpecificGamestickController() && !PMInGame()) || !NwControllerManager.IsSpecificGamestickController())
						safeKeyEvent( FMKKeyCodes.KEYCODE_DOWN, 0, false );
				} break;
				case KeyEvent.KEYCODE_DPAD_LEFT:
				{
					if ((NwControllerManager.IsSpecificGamestickController() && !PMInGame()) || !NwControllerManager.IsSpecificGamestickController())
						safeKeyEvent( FMKKeyCodes.KEYCODE_LEFT, 0, false );
				} break;
				case KeyEvent.KEYCODE_DPAD_RIGHT:
				{
					if ((NwControllerManager.IsSpecificGamestickController() && !PMInGame()) || !NwControllerManager.IsSpecificGamestickController())
						safeKeyEvent( FMKKeyCodes.KEYCODE_RIGHT, 0, false );
				} break;
				
				case KeyEvent.KEYCODE_ENTER:
				case KeyEvent.KEYCODE_BUTTON_A:
				case KeyEvent.KEYCODE_BUTTON_X:
				case KeyEvent.KEYCODE_BUTTON_SELECT:	
					// The flag drops exactly one Enter-group release on the specific controller,
					// then clears itself so later releases pass.
					if (NwControllerManager.IsSpecificGamestickController() && main.m_bIgnoreFirstKeyUp)
					{
						// the first key up on GameStick is ignored
						main.m_bIgnoreFirstKeyUp = false;
					}
					else if (NwControllerManager.IsSpecificGamestickController())
					{
						if ( keyCode != KeyEvent.KEYCODE_BUTTON_X )
							safeKeyEvent( FMKKeyCodes.KEYCODE_ENTER, 0, false );
					}
					else
					{
						safeKeyEvent( FMKKeyCodes.KEYCODE_ENTER, 0, false );
					}
					
					// A confirm release also marks the soft keyboard as hidden.
					mRenderer.keyboardShown = false;
					return handled;
					
				case KeyEvent.KEYCODE_DEL:
				{
					safeKeyEvent( FMKKeyCodes.KEYCODE_BACK, 0, false );
				}
				// Delete's release is sent as Back and then passed on to the base view, matching
				// onKeyDown.
				return super.onKeyUp( keyCode, event );
				
				case KeyEvent.KEYCODE_BUTTON_L1:
					safeKeyEvent( FMKKeyCodes.KEYCODE_DELETE, 0, false );
					break;
					
				case KeyEvent.KEYCODE_BUTTON_B:
					if (BuildConfig.m_bEnableController)
					{
						if ( !PMInGame() )
							safeKeyEvent( FMKKeyCodes.KEYCODE_BACK, 0, false );
						return handled;
					}
					else return false;
					
				case KeyEvent.KEYCODE_BUTTON_START:
					if (BuildConfig.m_bEnableController)
					{
						if (PMInGame() || PMInPauseMenu())
							safeKeyEvent( FMKKeyCodes.KEYCODE_BACK, 0, false );
						return handled;
					}
					else return false;
					
				default:
				{
					int unicode = event.getUnicodeChar();
					safeKeyEvent( 0, unicode, false );
				}
				return handled;
			}
    	}

		// Fallback for Back when the detailed mapping is skipped.
		if ( keyCode == KeyEvent.KEYCODE_BACK ) 
		{
			// Once the native game has stopped, Back first queues a shutdown request and then
			// still sends the Back release.
			if ( mRenderer.m_bNativeRunning == false )
			{
				// The game has already stopped, so shut the renderer down
				safeSetGameShouldShutDown();
			}
			safeKeyEvent( FMKKeyCodes.KEYCODE_BACK, 0, false );
		}
		else
			handled = false;
    		
    	return handled; 
	}
    
	
    /**
     * Native queries into the game; PMInGame and PMInPauseMenu decide the controller and joystick
     * routing throughout this class.
     */
    public native int  GetRenderableType(); 
    public native boolean PMInGame();
    public native boolean PMInPauseMenu();
    public native boolean nativeIsCurrentTitlePage();
    
    /***********************************************************************
        JOYSTICK 
     ***********************************************************************/
    public void onJoystickEvent(final int fmkKeyCode, final float x_analog, final float y_analog)
    {   	
    	// Joystick input is ignored unless controller support is built in.
    	if(BuildConfig.m_bEnableController)
    	{
    		// The inner else belongs to PMInGame, so the outer else runs when the key code is
    		// KEYCODE_NONE, polling mode is off, or the specific controller is in use. In that
    		// case the analog axes are converted instead. During gameplay only a press is sent;
    		// elsewhere a press and release pair forms one tap.
    		if (fmkKeyCode != FMKKeyCodes.KEYCODE_NONE && BuildConfig.m_bPollingModeController && !NwControllerManager.IsSpecificGamestickController())
        		if (PMInGame())
                    safeKeyEvent( fmkKeyCode, 0, true );
        		else 
        		{
            		safeKeyEvent( fmkKeyCode, 0, true );
            		safeKeyEvent( fmkKeyCode, 0, false );
        		}
        	else
        		GenerateKeyEventFromJoystick(x_analog, y_analog); 
    	}
    }
    
    /**
     * Turns one analog stick sample, with each axis roughly in -1..1, into at most one D-pad
     * direction. Negative y maps to up and positive y to down.
     */
    public void GenerateKeyEventFromJoystick(final float x_analog, final float y_analog)
    {
    	// Previous flags are saved and current ones cleared first, so a direction stays held only
    	// if this sample presses it again.
    	m_bUpDpadPressed_old = m_bUpDpadPressed;
    	m_bDownDpadPressed_old = m_bDownDpadPressed;
    	m_bLeftDpadPressed_old = m_bLeftDpadPressed;
    	m_bRightDpadPressed_old = m_bRightDpadPressed;
    	m_bUpDpadPressed = false;
    	m_bDownDpadPressed = false;
    	m_bLeftDpadPressed = false;
    	m_bRightDpadPressed = false;
    	
		// The axis with the larger magnitude wins, and ties go to the vertical branch; for x =
		// 0.95, y = 0.3 the horizontal branch runs, while for x = 0.6, y = -0.95 the vertical one
		// does.
		if (x_analog != 0 && Math.abs(x_analog) > Math.abs(y_analog))
		{
			if (x_analog > 0)
			{
				// Only near-full deflection counts; x = 0.5 picks the horizontal branch but
				// presses nothing.
				if (x_analog > 0.9)
		    	{
		    		m_bRightDpadPressed = true;
		            
		    		// In gameplay a press is sent on every sample while the stick is held; outside
		    		// polling mode it is paired with an immediate release.
		    		if (PMInGame())
		    		{
		    			safeKeyEvent( FMKKeyCodes.KEYCODE_RIGHT, 0, true );
		    			if (!BuildConfig.m_bPollingModeController) // Just in case we aren't in pollingmode the key's "off"-event wouldn't be called yet
		    			 safeKeyEvent( FMKKeyCodes.KEYCODE_RIGHT, 0, false );
		    		}
		    		else if (analog_wait_right == 0 && BuildConfig.m_bPollingModeController && !NwControllerManager.IsSpecificGamestickController()) // only use this polling in pause menu
		    		{
		    			// Outside gameplay, a press and release pair acts as one menu tap.
		    			safeKeyEvent( FMKKeyCodes.KEYCODE_RIGHT, 0, true );
		            	safeKeyEvent( FMKKeyCodes.KEYCODE_RIGHT, 0, false );
		    		}
		    	}			
			}
			else 
			{
				if (x_analog < 0)
				{
					if (x_analog < -0.9)
			    	{
						m_bLeftDpadPressed = true;
			            
			    		if (PMInGame())
			    		{
			    			safeKeyEvent( FMKKeyCodes.KEYCODE_LEFT, 0, true );
			    			if (!BuildConfig.m_bPollingModeController) // Just in case we aren't in pollingmode the key's "off"-event wouldn't be called yet
			    			 safeKeyEvent( FMKKeyCodes.KEYCODE_LEFT, 0, false );
			    		}
			    		else if (analog_wait_left == 0 && BuildConfig.m_bPollingModeController && !NwControllerManager.IsSpecificGamestickController()) // only use this polling in pause menu
			    		{
			    			safeKeyEvent( FMKKeyCodes.KEYCODE_LEFT, 0, true );
			            	safeKeyEvent( FMKKeyCodes.KEYCODE_LEFT, 0, false );
			    		}	
			    	}
				}  
			}
		}
		else
		{
			// Vertical handling follows the same 0.9 threshold and gameplay and tap rules as the
			// horizontal branch.
			if (y_analog != 0)
			{
				if (y_analog > 0)
				{
					if (y_analog > 0.9)
			    	{
			    		m_bDownDpadPressed = true;
			            
			    		if (PMInGame())
			    		{
			    			safeKeyEvent( FMKKeyCodes.KEYCODE_DOWN, 0, true );
			    			if (!BuildConfig.m_bPollingModeController) // Just in case we aren't in pollingmode the key's "off"-event wouldn't be called yet
			    				safeKeyEvent( FMKKeyCodes.KEYCODE_DOWN, 0, false );
			    		}
			    		else if (analog_wait_down == 0 && BuildConfig.m_bPollingModeController && !NwControllerManager.IsSpecificGamestickController()) // only use this polling in pause menu
			    		{
			    			safeKeyEvent( FMKKeyCodes.KEYCODE_DOWN, 0, true );
			            	safeKeyEvent( FMKKeyCodes.KEYCODE_DOWN, 0, false );
			    		}	
			    	}
				}
				else 
				{
					if (y_analog < 0)
					{
						if (y_analog < -0.9)
				    	{
			    			m_bUpDpadPressed = true;
				            
				    		if (PMInGame())
				    		{
				    			safeKeyEvent( FMKKeyCodes.KEYCODE_UP, 0, true );
				    			if (!BuildConfig.m_bPollingModeController) // Just in case we aren't in pollingmode the key's "off"-event wouldn't be called yet
				    				safeKeyEvent( FMKKeyCodes.KEYCODE_UP, 0, false );
				    		}
				    		else if (analog_wait_up == 0 && BuildConfig.m_bPollingModeController && !NwControllerManager.IsSpecificGamestickController()) // only use this polling in pause menu
				    		{
				    			safeKeyEvent( FMKKeyCodes.KEYCODE_UP, 0, true );
				            	safeKeyEvent( FMKKeyCodes.KEYCODE_UP, 0, false );
				    			
				    		}
				    	}
					}
				}
			}
		}

    	// In polling mode a direction held on the previous sample but not on this one has its wait
    	// counter reset to 0. During gameplay its release is also sent, ending the repeated
    	// presses sent while it was held.
    	if (BuildConfig.m_bPollingModeController) // Check for all dpad directions and release them if gone
    	{
	    	if ( m_bUpDpadPressed_old == true && m_bUpDpadPressed == false )
	    	{
	    		analog_wait_up = 0;
	    		if (PMInGame())
	    			safeKeyEvent( FMKKeyCodes.KEYCODE_UP, 0, false );
	    	}
	    	if ( m_bDownDpadPressed_old == true && m_bDownDpadPressed == false )
	    	{
	    		analog_wait_down = 0;
	    		if (PMInGame())
	    			safeKeyEvent( FMKKeyCodes.KEYCODE_DOWN, 0, false );
	    	}
	    	if ( m_bLeftDpadPressed_old == true && m_bLeftDpadPressed == false )
	    	{
	    		analog_wait_left = 0;
	    		if (PMInGame())
	    			safeKeyEvent( FMKKeyCodes.KEYCODE_LEFT, 0, false );
	    	}
	    	if ( m_bRightDpadPressed_old == true && m_bRightDpadPressed == false )
	    	{
	    		analog_wait_right = 0;
	    		if (PMInGame())
	    			safeKeyEvent( FMKKeyCodes.KEYCODE_RIGHT, 0, false );
	    	}
    	}
    }
    
    /***********************************************************************
        TRACKBALL 
     ***********************************************************************/    
    @Override
    public synchronized boolean onTrackballEvent(final MotionEvent e)
    {
        // The method is synchronized and the flag is set for the whole dispatch, so a nested call
        // made while forwarding is ignored and not re-sent.
        if( m_bTrackBallEvent == false )
        {
            m_bTrackBallEvent = true;
            
            final float fDX = e.getX();
            final float fDY = e.getY();
    
            // For trackball events getX and getY are relative movements; ACTION_DOWN forwards
            // pressed = true, ACTION_MOVE forwards a plain move, and other actions such as
            // ACTION_UP are dropped.
            switch(e.getAction())
            {
                case MotionEvent.ACTION_DOWN:
                	safeTrackballEvent(true, fDX, fDY);
                    break;
                case MotionEvent.ACTION_MOVE:
                    safeTrackballEvent(false, fDX, fDY);
                    break;
                default:
                	break;
            }
                       
            m_bTrackBallEvent = false;
        }
        
        return true;
    }
    
    /***********************************************************************
        Pause Resume 
     ***********************************************************************/
    @Override
    public void onPause()
    {
        // The base view's pause runs only on API 11 and above; the renderer is paused through
        // safePause in every case.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB )
        {
            super.onPause();
        }
        
        safePause();

        // Rotation is disabled while paused and enabled again in onResume.
        mainRenderer.JSetCanRotate(false);
        
        Log.i("mainGLSurfaceView", "onPause()");
    }
	
    @Override
    public void onResume()
    {
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB )
        {
            super.onResume();
        }
        
        safeResume();

        mainRenderer.JSetCanRotate(true);

        Log.i("mainGLSurfaceView", "onResume()");
    }
    
    /**
     * Calls appDestroy on the calling thread, without the queueing that safeAppDestroy applies.
     */
    public void onDestroy(final boolean closeAppClean)
    {
        Log.i("mainGLSurfaceView", "onDestroy()");
        mRenderer.appDestroy(closeAppClean);
    }

    /**
     * Game-side key codes passed to nativeKeyboardText in place of Android KeyEvent codes;
     * KEYCODE_NONE (0) marks the absence of a key in onJoystickEvent.
     */
    public static class FMKKeyCodes
    {
        public static int KEYCODE_NONE = 0x0;
        public static int KEYCODE_VOLUME_DOWN = 0x4AE;
        public static int KEYCODE_VOLUME_UP = 0x4AF;
        public static int KEYCODE_BACK = 0x408;
        public static int KEYCODE_ENTER = 0x40D;
        public static int KEYCODE_UP = 0x426;
        public static int KEYCODE_DOWN = 0x428;
        public static int KEYCODE_LEFT = 0x425;
        public static int KEYCODE_RIGHT = 0x427;
        public static int KEYCODE_PAUSE = 0x491;
        public static int KEYCODE_HOME = 0x424;
        public static int KEYCODE_DELETE = 0x42E;
    }
}
