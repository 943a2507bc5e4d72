/*
 * Connects the native game code to Google Play Games through a GameHelper. It tracks sign-in with
 * volatile flags and keeps a lock-guarded cache of achievements. Report methods turn a dotted id
 * into a string-resource name, look up the Play Games id, and send the request on the UI thread or
 * a background thread. Successful unlocks and increments reload the cache through
 * loadAchievementsCallback. Every cache change and sign-in change reaches native code through
 * view.queueEvent, so the callbacks run on the GL thread.
 */
package com.zf.socialgamingnetwork;

import android.app.Activity;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.zf.ActivityResultListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import achievements.AchievementEntry;
import achievements.AchievementBuffer;
import achievements.AchievementsApi;
import callback.ResultListener;
import games.GameServices;
import logging.Logger;
import services.ServiceLocator;

public class ZGooglePlayServices implements GameNetworkService,
		GameHelper.GameHelperListener,
		com.zf.LifecycleListener,
		ActivityResultListener
{
	/**
	 * Request code for the achievements and leaderboards screens; their results come back to
	 * onActivityResult.
	 */
	private final int RC_REQUEST	= 5001;
	private GameHelper		mHelper			= null;
	private Activity		mainActivity	= null;
	private GLSurfaceView	view			= null;

	/**
	 * These flags are volatile because sign-in callbacks, UI-thread runnables and game-thread
	 * callers read and write them.
	 */
	private volatile boolean	signedIn			= false;
	/**
	 * Set from the start of a user sign-in until success or failure is reported; while it is set,
	 * signInButtonPressed does nothing.
	 */
	private volatile boolean	working				= false;
	/**
	 * Set by onStop when a sign-in is in progress, so the cancelled resolution that follows is
	 * swallowed; cleared on resume or once it has been used.
	 */
	private volatile boolean	skipCancelResolution= false;

	/**
	 * Access goes through achievementsLock, because load callbacks, percent reports and
	 * game-thread queries all touch this list.
	 */
	private final ArrayList<ZAchievement>	achievements	= new ArrayList<ZAchievement>();
	private final Lock						achievementsLock= new ReentrantLock();
	private final Map<String, String>		nameToId		= Collections.synchronizedMap(new HashMap<String, String>());
	/**
	 * Both maps are filled by getStringResourceByName; idToName maps ids from the server back to
	 * the short names the native side knows.
	 */
	private final Map<String, String>		idToName		= Collections.synchronizedMap(new HashMap<String, String>());

	public static String TAG = "ZGooglePlayServices";

	/**
	 * Shared by unlock and increment requests: a success reloads the whole list and pushes every
	 * named entry to native code, and a failure changes nothing.
	 */
	final ResultListener<AchievementsApi.AchievementResult > loadAchievementsCallback = new ResultListener<AchievementsApi.AchievementResult >()
			{
				@Override
				public void onResult( final AchievementsApi.AchievementResult  result )
				{
					if ( result.getStatus().getStatusCode() != CommonStatusCodes.SUCCESS )
						return;

					loadAchievements( true );
				}
			};

	/**
	 * requestedClients goes straight to GameHelper, and the two-argument constructor passes 1.
	 * Automatic sign-in attempts are set to 0 before the client is registered.
	 */
	public ZGooglePlayServices( Activity activity, int requestedClients, GLSurfaceView surfaceView )
	{
		mainActivity = activity;
		view = surfaceView;

		mHelper = new GameHelper( mainActivity, requestedClients );
		mHelper.enableDebugLog(false);
		mHelper.setup( this );
		mHelper.setMaxAutoSignInAttempts(0);

		// This is registered so other code can reach the same client through ServiceLocator.
		ServiceLocator.getInstance().register( GoogleApiClient.class, mHelper.getApiClient() );
	}

	public ZGooglePlayServices( Activity activity, GLSurfaceView surfaceView )
	{
		this( activity, 1, surfaceView );
	}

	@Override
	public void zOnResume()
	{
		// The system delivers activity results before onResume, so the flag set in onStop can only
		// swallow a result that arrives before this reset.
		skipCancelResolution = false;
	}
	
	@Override
	public void zOnPause()
	{

	}
	
	@Override
	public void zOnDestroy()
	{

	}
	
	private void clearAchievementsData()
	{
		achievementsLock.lock();
		try
		{
	        achievements.clear();
		}
		finally
		{
			achievementsLock.unlock();
		}
	}

	/**
	 * Returns "" when no string resource has this name, and callers treat that as an unknown id.
	 * Otherwise it records the name-to-id pair both ways, overwriting any earlier pair, and
	 * returns the resource value as the Play Games id.
	 */
	private String getStringResourceByName( String name )
	{
		String packageName = mainActivity.getPackageName();
		int resId = mainActivity.getResources().getIdentifier(name, "string", packageName);
		if ( resId == 0 )
			return "";

		String id = mainActivity.getString(resId);

		nameToId.put( name, id );
		idToName.put( id, name );

		return id;
	}

	private void invokeUpdateAchievement(final ZAchievement achievement)
	{
        // The native call runs later on the GL thread, so calling this while holding
        // achievementsLock only queues the work.
        view.queueEvent(new Runnable() {
            @Override
            public void run() {

				nativeUpdateAchievement(achievement);
			}
        });

	}
		
	/**
	 * Fetches the list on an AsyncTask worker and rebuilds the cache from scratch in the callback;
	 * invokeUpdates decides whether each named entry is also pushed to native code.
	 */
	private void loadAchievements( final boolean invokeUpdates )
	{

		final ResultListener<AchievementsApi.LoadResult > callback = new ResultListener<AchievementsApi.LoadResult >()
		{
			@Override
			public void onResult( final AchievementsApi.LoadResult  result )
			{
				// On failure the existing cache is left untouched.
				if ( result.getStatus().getStatusCode() != CommonStatusCodes.SUCCESS )
				{
					Log.i( TAG, "unable to load achievements" );
					result.release();
					return;
				}
				
				AchievementBuffer	buf = result.getAchievements();
				// The outer finally releases the buffer even if building the list throws while the
				// lock is held.
				try
				{
					achievementsLock.lock();
					try
					{
						achievements.clear();
						int	count = buf.getCount();
						for ( int i = 0; i < count; i++ )
						{
							AchievementEntry	data = buf.get( i );
	
							String	id = data.getId();
							// Ids that no report has resolved yet get an empty name. They stay in
							// the cache and count toward getLockedAchievementsCount, but they are
							// never pushed to native code.
							String	name= idToName.containsKey( id) ? idToName.get( id ) : "";
	                            
							int		state		= data.getState(); 
							boolean	unlocked	= true;
							// Only state 0 counts as unlocked, and every other state is stored as
							// locked.
							switch ( state )
							{
	                        	case 0:					// unlocked
	                        		break;
	                        		
	                        	case 1:
	                        		unlocked = false;
	                        		break;
	                        	
	                        	default:
	                        		unlocked = false;
	                        		break;
							}
	
							int	steps = 0;
							// Only type 1 carries its current step count; every other type stores
							// 0 steps.
							switch ( data.getType() )
							{
	                            case 0:           		// standart
	                            	break;
	                            	
	                            case 1:           		// incremental
	                            	steps = data.getCurrentSteps();
	                            	break;
							}
	
							achievements.add( new ZAchievement( name, unlocked, steps ) );
						}
						
						if ( invokeUpdates )
							for ( ZAchievement achievement : achievements )
								if ( achievement.getName().length() > 0 )
									invokeUpdateAchievement( achievement );
					}
					finally
					{
						achievementsLock.unlock();
					}
				}
				finally
				{
					buf.release();
				}
	        	
				result.release();
			}
		};
		
		AsyncTask.execute(new Runnable() {
		    @Override
		    public void run() {
				try
				{
					GameServices.achievements.loadAchievements( getApiClient(), false ).setResultCallback( callback );
				}
				catch ( Exception e )
				{
					Logger.error(TAG, "Failed to loadAchievements" );
				}
		    }
		});
	}

	/**
	 * Replaces the first cached entry with the same name, appends the new one at the end, and
	 * pushes it to native code. PercentLoadListener uses this for local-only updates.
	 */
	final void updateAchievement( ZAchievement achievement )
	{
		achievementsLock.lock();
		try
		{
			// replace a stored entry with the same name
			for ( int i = 0; i < achievements.size(); i++ )
			{
				if ( achievements.get( i ).getName().equals( achievement.getName() ) )
				{
					achievements.remove( i );
					break;
				}
			}

			achievements.add( achievement );
			invokeUpdateAchievement( achievement );
		}
		finally
		{
			achievementsLock.unlock();
		}
	}
	
	protected void beginUserInitiatedSignIn()
	{
		Logger.info(TAG, "signInButtonPressed, before signIn" );
		// Cleared again by onSignInSucceeded or onSignInFailed; onStop checks it to decide whether
		// to swallow a cancelled resolution.
		working = true;
		mHelper.beginUserInitiatedSignIn();
	}
	
	@Override
	public void onSignInSucceeded()
	{
		Logger.info(TAG, "onSignInSucceeded" );

		// The list is reloaded on every successful sign-in, but native code is told about sign-in
		// only when the state changes from signed out to signed in.
		loadAchievements( true );
		
		working = false;
		if ( !signedIn )
		{
			signedIn = true;
			view.queueEvent(new Runnable() {
				@Override
				public void run() {

					Logger.debug(TAG, "before nativeScorerSignedIn" );
					nativeScorerSignedIn();
				}
			});
		}
	}
	
	@Override
	public void onSignInFailed()
	{
		Logger.info(TAG, "onSignInFailed" );

		signedIn = false;
		working = false;

		// Native code is told about a failure even if it was already signed out.
		view.queueEvent(new Runnable() {
		    @Override
		    public void run() {
		    	nativeScorerSignedOut();
	        }
		});
	}

	protected GoogleApiClient getApiClient()
	{
		return mHelper.getApiClient();
	}
	
	@Override
	public boolean onActivityResult(int requestCode, int responseCode, Intent intent)
	{
		// A cancelled sign-in request (RC_RESOLVE) arriving after onStop interrupted a sign-in is consumed here.
		// It never reaches mHelper, so expectingResolution is cleared by hand.
		if ( skipCancelResolution && working )
		{
			// a sign-in resolution interrupted by onStop comes back as cancelled
			if ( requestCode == GameHelper.RC_RESOLVE && responseCode == Activity.RESULT_CANCELED )
			{
				Logger.debug(TAG, "skipCancelResolution" );
				

				skipCancelResolution = false;
				mHelper.expectingResolution = false;
				return true;
			}
		}

		// Response code 10001 on the achievements or leaderboards screen disconnects, clears the
		// cache and tells native code it is signed out; every other result goes to GameHelper.
		if ( requestCode == RC_REQUEST && responseCode == 10001 )
		{
			mHelper.disconnect();
			signedIn = false;
			clearAchievementsData();
			view.queueEvent(new Runnable() {
	            @Override
	            public void run() {
	            	nativeScorerSignedOut();
	        	}
	    	 });
		}
		else
			mHelper.onActivityResult(requestCode, responseCode, intent);

		// The method returns false even when the result was handled here; only a swallowed
		// cancelled sign-in returns true.
		return false;
	}
	
	public void onStart()
	{
		mHelper.onStart( mainActivity );
	}

	public void onStop()
	{
		mHelper.onStop();
		// Marks a sign-in that was interrupted by stopping, so onActivityResult can consume the
		// cancelled result that follows.
		if ( working )
			skipCancelResolution = true;
	}
	
	/**
	 * If GameHelper's sign-out throws, the method falls back to disconnect. Either way, local
	 * state is reset and native code is told it is signed out.
	 */
	private void signOut()
	{
		Logger.info(TAG, "signInButtonPressed, before signOut" );
		
		try
		{
			mHelper.signOut();
		}
		catch ( Exception e )
		{
			Logger.exception(TAG, "signOutButtonPressed()", e );
			mHelper.disconnect();
		}
		
		signedIn = false;
		clearAchievementsData();
		view.queueEvent(new Runnable() {
			@Override
			public void run() {
				Logger.debug(TAG, "before nativeScorerSignedOut" );
				nativeScorerSignedOut();
			}
		});
	}
	
	public GameHelper getServicesHelper()
	{
		return mHelper;
	}
	
	public boolean isPlayerLoggedIn()
	{
		return signedIn;
	}

	/**
	 * These capability answers are fixed, whatever the sign-in state.
	 */
	public boolean isPercentTypeAvailable()
	{
		return false;
	}
		
	public boolean isIncremental()
	{
		return true;
	}
	
	public boolean isSyncModeAvailable()
	{
		return false;
	}
	
	public boolean isSignInButtonNeeded()
	{
		return true;
	}
	
	public void disableAchievementNotifications()
	{

	}
	
	public boolean areAchievementNotificationsDisabled()
	{
		return false;
	}
	
	public void resetAchievements()
	{

	}
	
	/**
	 * Waits at most 500 ms for the lock. It returns -1 on timeout, on interruption or when the
	 * cache is empty. Otherwise it counts the entries that are not unlocked; for example, 3 cached
	 * entries with 1 unlocked give 2.
	 */
	public int getLockedAchievementsCount()
	{
		try
		{
			if ( achievementsLock.tryLock( 500L, TimeUnit.MILLISECONDS ) )
			{
				try
				{
					if ( achievements.size() <= 0 )
						return -1;

					int	counter = 0;
					for ( ZAchievement achievement : achievements )
						if ( !achievement.isUnlocked() )
							++counter;

					return counter;
				}
				finally
				{
					achievementsLock.unlock();
				}
			}
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}

		return -1;
	}
	
	public void signInButtonPressed()
	{
		// Ignores presses while a sign-in is in progress; otherwise it toggles on the UI thread,
		// signing out when signed in and starting a user sign-in when not.
		if ( working )
		{
			Logger.info(TAG, "signInButtonPressed, working" );
			return;
		}

		Runnable	action = signedIn 
							? new Runnable()
								{
									@Override
									public void run()
									{
										signOut();
									}
								}
							: new Runnable()
								{
									@Override
									public void run()
									{
										beginUserInitiatedSignIn();
									}
								};

		mainActivity.runOnUiThread( action );
	}
	
	public void showAchievementsView()
	{
		// This check runs on the caller's thread, but the intent is launched on the UI thread; any
		// failure there signs the user out.
		if ( !signedIn )
		{
			Logger.error( TAG, "showAchievements error, not signed in" );
			return;
		}

		Runnable	action = new Runnable()
							{
								@Override
								public void run()
								{
									try
									{
										mainActivity.startActivityForResult( GameServices.achievements.getAchievementsIntent( getApiClient() ), RC_REQUEST );
									}
									catch ( Exception e )
									{
										signOut();
									}
								}
							};
		
		mainActivity.runOnUiThread( action );
	}
	
	public void showLeaderboardsView()
	{
		if ( !signedIn )
		{
			Logger.error( TAG, "showAchievements error, not signed in" );
			return;
		}

		Runnable action = new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					mainActivity.startActivityForResult( GameServices.leaderboards.getLeaderboardsIntent( getApiClient() ), RC_REQUEST );
				}
				catch ( Exception e )
				{
					signOut();
				}
			}
		};

		mainActivity.runOnUiThread( action );
	}
	
	/**
	 * The resource name is the text after the last '.', so "com.game.first_win" becomes
	 * "first_win", and an id with no dot is used whole. Returning true only means the request was
	 * queued, not that the server accepted it.
	 */
	public boolean reportAchievementUnlock(String achievementID)
	{
		if ( !signedIn )
			return false;

		String achievementName = achievementID.substring( achievementID.lastIndexOf( '.' ) + 1 );

		final String resId = getStringResourceByName( achievementName );
		if ( resId.length() == 0 )
		{
			Logger.error(TAG, "Wrong achievement ID, " + achievementName );
			return false;
		}

		Runnable action = new Runnable()
		{
			@Override
			public void run()
			{
				Logger.debug(TAG, "updateAchievement" );

				try
				{
					GameServices.achievements.unlock( getApiClient(), resId ).setResultCallback( loadAchievementsCallback );
				}
				catch ( Exception e )
				{
					signOut();
				}
			}
		};
		
		mainActivity.runOnUiThread( action );
		
		return true;
	}

	public boolean reportAchievementPercent(String achievementID, final double percent )
	{
		if ( !signedIn )
			return false;

		String achievementName = achievementID.substring( achievementID.lastIndexOf( '.' ) + 1 );

		final String resId = getStringResourceByName( achievementName );
		if ( resId.length() == 0 )
		{
			Logger.error( TAG, "Wrong achievement ID, " + achievementName );
			return false;
		}

		// The load and any follow-up request run on an AsyncTask worker, and PercentLoadListener
		// decides what to send.
		AsyncTask.execute(new ReportPercentTask( this, resId, percent, achievementName ) );

		return true;
	}

	/**
	 * currentSteps is passed to increment as the number of steps to add. Unlike the unlock path, a
	 * failure here is only logged and does not sign the user out.
	 */
	public boolean reportAchievementValue(String achievementID, final int currentSteps )
	{
		if ( !signedIn )
			return false;

		final String achievementName = achievementID.substring( achievementID.lastIndexOf( '.' ) + 1 );

		final String resId = getStringResourceByName( achievementName );
		if ( resId.length() == 0 )
		{
			Logger.error( TAG, "Wrong achievement ID, " + achievementName );
			return false;
		}

		Runnable action = new Runnable()
		{
			@Override
			public void run()
			{
				Logger.debug( TAG, "updateAchievement, " + achievementName );

				try
				{
					GameServices.achievements.increment( getApiClient(), resId, currentSteps ).setResultCallback( loadAchievementsCallback );
				}
				catch ( Exception e )
				{
					Logger.error( TAG, "Failed to increment achievement \"" + achievementName + "\" by " + currentSteps );
				}
			}
		};

		mainActivity.runOnUiThread( action );

		return true;
	}

	/**
	 * Returns silently when not signed in or when the leaderboard name has no string resource. A
	 * submitted score sets no result callback, so the achievement cache is unaffected.
	 */
	public void reportScoreForCategory( final int value, String category )
	{
		if ( !signedIn )
			return;

		final String resId = getStringResourceByName( category.substring( category.lastIndexOf( '.' ) + 1 ) );
		if ( resId.length() == 0 )
		{
			Logger.error( TAG, "Wrong leaderboard ID, " + category );
			return;
		}

		Runnable action = new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					GameServices.leaderboards.submitScore( getApiClient(), resId, value );
				}
				catch ( Exception e )
				{
					signOut();
				}
			}
		};

		mainActivity.runOnUiThread( action );
	}
	
	/**
	 * Queries the client directly, with no signedIn check.
	 */
	public String playerId()
	{
		return GameServices.players.getCurrentId( getApiClient() );
	}
	
	/**
	 * Each of these three native methods is only reached through view.queueEvent in this class.
	 */
	public native void	nativeUpdateAchievement( ZAchievement aAchievement );
	public native void	nativeScorerSignedIn();
	public native void	nativeScorerSignedOut();
}
