package com.zf.socialgamingnetwork;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.PlayGamesService;

import games.GamesClient;
import logging.Logger;

/**
 * The sign-in helper: it owns the client, starts the services' sign-in screen (result 9001) and
 * tells its listener how sign-in went. A signed-in player stays signed in across onStop and
 * onStart until signOut or disconnect.
 */
public class GameHelper
{
	public interface GameHelperListener
	{
		void onSignInSucceeded();

		void onSignInFailed();
	}

	public static final int	RC_RESOLVE	= 9001;
	static final String		TAG			= "GameHelper";

	private Activity				activity;
	private final int				requestedClients;
	private final GoogleApiClient	client				= new GoogleApiClient( new GamesClient() );
	private GameHelperListener		listener;
	private boolean					debugLog;
	private int						maxAutoSignInAttempts	= 3;
	private int						autoSignInAttempts;
	private boolean					signedIn;
	private boolean					signingIn;

	/**
	 * Set while the sign-in screen is out and its result is awaited.
	 */
	public boolean expectingResolution = false;

	public GameHelper( Activity aActivity, int aRequestedClients )
	{
		activity = aActivity;
		requestedClients = aRequestedClients;
	}

	public void enableDebugLog( boolean enabled )
	{
		debugLog = enabled;
	}

	private void debugLog( String message )
	{
		if ( debugLog )
			Logger.debug( TAG, message );
	}

	public void setup( GameHelperListener aListener )
	{
		listener = aListener;
	}

	public void setMaxAutoSignInAttempts( int max )
	{
		maxAutoSignInAttempts = max;
	}

	public GoogleApiClient getApiClient()
	{
		return client;
	}

	public void beginUserInitiatedSignIn()
	{
		if ( client.isConnected() )
		{
			listener.onSignInSucceeded();
			return;
		}
		signingIn = true;
		startResolution();
	}

	private void startResolution()
	{
		debugLog( "starting the sign-in screen" );
		expectingResolution = true;
		activity.startActivityForResult( PlayGamesService.getSignInIntent(), RC_RESOLVE );
	}

	/**
	 * Reconnects a signed-in player. A sign-in that onStop interrupted goes on once the results
	 * due are in, unless one of them settled it; otherwise the sign-in screen is shown while
	 * automatic attempts remain.
	 */
	public void onStart( Activity aActivity )
	{
		activity = aActivity;
		if ( signedIn )
		{
			client.connect();
			listener.onSignInSucceeded();
		}
		else if ( signingIn )
		{
			new Handler( Looper.getMainLooper() ).post( new Runnable()
			{
				@Override
				public void run()
				{
					if ( signingIn && !expectingResolution )
						startResolution();
				}
			} );
		}
		else if ( autoSignInAttempts < maxAutoSignInAttempts )
		{
			autoSignInAttempts++;
			signingIn = true;
			startResolution();
		}
	}

	public void onStop()
	{
		client.disconnect();
	}

	public void onActivityResult( int requestCode, int responseCode, Intent data )
	{
		if ( requestCode != RC_RESOLVE )
			return;

		expectingResolution = false;
		signingIn = false;
		if ( responseCode == Activity.RESULT_OK )
		{
			client.connect();
			signedIn = true;
			listener.onSignInSucceeded();
		}
		else
		{
			debugLog( "sign-in screen gave " + responseCode );
			listener.onSignInFailed();
		}
	}

	public void signOut()
	{
		debugLog( "signing out" );
		disconnect();
	}

	public void disconnect()
	{
		signedIn = false;
		client.disconnect();
	}
}
