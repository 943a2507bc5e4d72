/*
 * Robolectric tests for ZGooglePlayServices and its GameHelper against the PlayGamesService test
 * double, with the three native engine callbacks replaced by the Engine shadow, which records
 * strings. Sign-in is driven by pressing the button, checking the resolve screen started for
 * result, and feeding a result back. await idles the main looper while polling, and flushGl queues
 * a marker on the GL thread and waits for it, so earlier queued callbacks have run first. The
 * later tests call the GameServices APIs directly to check status codes and paging.
 */
package com.zf.socialgamingnetwork;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.PlayGamesService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import achievements.AchievementsApi;
import games.GameServices;
import invitations.Invitation;
import invitations.InvitationsApi;
import invitations.Recipient;
import invitations.Recipients;
import invitations.RequestDetails;
import results.ApiResult;
import results.PendingApiResult;
import services.ServiceLocator;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ZGooglePlayServicesTest.Engine.class)
public class ZGooglePlayServicesTest
{
	@Implements(ZGooglePlayServices.class)
	public static class Engine
	{
		/**
		 * Static and shared with the test, cleared in setUp; copy-on-write because callbacks
		 * arrive on the GL thread.
		 */
		static final List<String> calls = new CopyOnWriteArrayList<String>();

		@Implementation
		protected void nativeUpdateAchievement( ZAchievement a )
		{
			// Records e.g. "achievement_first_win unlocked".
			calls.add( a.getName() + (a.isUnlocked() ? " unlocked" : " locked") );
		}

		@Implementation
		protected void nativeScorerSignedIn()
		{
			calls.add( "signed in" );
		}

		@Implementation
		protected void nativeScorerSignedOut()
		{
			calls.add( "signed out" );
		}
	}

	/**
	 * Service-side ids; reports such as "com.game.achievement_first_win" and
	 * "x.achievement_collector" reach these.
	 */
	static final String FIRST_WIN = "ACHIEVEMENT_FIRST_WIN_ID";
	static final String COLLECTOR = "ACHIEVEMENT_COLLECTOR_ID";
	final List<String> calls = Engine.calls;
	Activity activity;
	GLSurfaceView view;
	ZGooglePlayServices gps;

	@Before
	public void setUp()
	{
		PlayGamesService.reset();
		PlayGamesService.defineAchievement( FIRST_WIN, 0 );
		// COLLECTOR has 200 steps; FIRST_WIN has 0, so it is only locked or unlocked.
		PlayGamesService.defineAchievement( COLLECTOR, 200 );
		calls.clear();
		activity = Robolectric.buildActivity( Activity.class ).setup().get();
		view = new GLSurfaceView( activity );
		view.setRenderer( new GLSurfaceView.Renderer()
		{
			public void onSurfaceCreated( GL10 gl, EGLConfig config ) {}
			public void onSurfaceChanged( GL10 gl, int w, int h ) {}
			public void onDrawFrame( GL10 gl ) {}
		} );
		gps = new ZGooglePlayServices( activity, 1, view );
	}

	@After
	public void tearDown()
	{
		// Clears the process-wide locator so entries from this test do not reach the next.
		ServiceLocator.getInstance().clear();
	}

	static void await( BooleanSupplier condition )
	{
		// Up to 500 rounds of 10 ms, idling the main looper each round so posted work runs.
		for ( int i = 0; i < 500 && !condition.getAsBoolean(); i++ )
		{
			shadowOf( Looper.getMainLooper() ).idle();
			try { Thread.sleep( 10 ); } catch ( InterruptedException e ) { throw new RuntimeException( e ); }
		}
		assertTrue( condition.getAsBoolean() );
	}

	void flushGl()
	{
		// The GL thread runs queued events in order, so seeing "flush" means earlier ones ran; it
		// is removed so lists hold only engine calls.
		view.queueEvent( () -> calls.add( "flush" ) );
		await( () -> calls.contains( "flush" ) );
		calls.remove( "flush" );
	}

	IntentForResult nextScreen()
	{
		shadowOf( Looper.getMainLooper() ).idle();
		// Null when no activity was started since the last call.
		return shadowOf( activity ).getNextStartedActivityForResult();
	}

	GoogleApiClient client()
	{
		return gps.getServicesHelper().getApiClient();
	}

	static <R extends ApiResult> R result( PendingApiResult<R> pending )
	{
		List<R> got = new ArrayList<R>();
		pending.setResultCallback( got::add );
		// Takes the first result delivered inside setResultCallback, so the pending result must
		// already be complete.
		return got.get( 0 );
	}

	static int status( PendingApiResult<?> pending )
	{
		return result( pending ).getStatus().getStatusCode();
	}

	void signIn()
	{
		gps.signInButtonPressed();
		IntentForResult screen = nextScreen();
		assertEquals( GameHelper.RC_RESOLVE, screen.requestCode );
		assertEquals( "com.google.android.gms.games.SIGN_IN", screen.intent.getAction() );
		gps.onActivityResult( GameHelper.RC_RESOLVE, Activity.RESULT_OK, null );
		// Waits for both the signed-in callback and both achievements loaded as locked.
		await( () -> calls.contains( "signed in" ) && gps.getLockedAchievementsCount() == 2 );
	}

	@Test
	public void signInButtonTogglesSignIn()
	{
		gps.signInButtonPressed();
		assertEquals( GameHelper.RC_RESOLVE, nextScreen().requestCode );
		gps.signInButtonPressed();
		// A second press while the screen is pending starts nothing.
		assertNull( nextScreen() );
		gps.onActivityResult( GameHelper.RC_RESOLVE, Activity.RESULT_CANCELED, null );
		await( () -> calls.contains( "signed out" ) );
		assertFalse( gps.isPlayerLoggedIn() );

		calls.clear();
		signIn();
		gps.onSignInSucceeded();
		flushGl();
		// The extra onSignInSucceeded does not produce a second "signed in".
		assertEquals( List.of( "signed in" ), calls );
		assertTrue( gps.isPlayerLoggedIn() && client().isConnected() );

		gps.signInButtonPressed();
		await( () -> calls.contains( "signed out" ) );
		// -1 while signed out.
		assertEquals( -1, gps.getLockedAchievementsCount() );
		assertFalse( gps.isPlayerLoggedIn() || client().isConnected() );

		calls.clear();
		gps.signInButtonPressed();
		assertEquals( GameHelper.RC_RESOLVE, nextScreen().requestCode );
		gps.onStop();
		// After onStop the cancel result is still claimed, but the pending resolution is cleared
		// and no engine callback follows.
		assertTrue( gps.onActivityResult( GameHelper.RC_RESOLVE, Activity.RESULT_CANCELED, null ) );
		assertFalse( gps.getServicesHelper().expectingResolution );
		flushGl();
		assertTrue( calls.isEmpty() );
	}

	@Test
	public void unlockReachesServiceAndEngine()
	{
		assertFalse( gps.reportAchievementUnlock( "com.game.achievement_first_win" ) );
		signIn();
		// Unknown names are rejected; before sign-in every report is.
		assertFalse( gps.reportAchievementUnlock( "com.game.no_such_achievement" ) );
		assertTrue( gps.reportAchievementUnlock( "com.game.achievement_first_win" ) );
		await( () -> calls.contains( "achievement_first_win unlocked" ) && gps.getLockedAchievementsCount() == 1 );
		assertTrue( PlayGamesService.isAchievementUnlocked( FIRST_WIN ) );
	}

	@Test
	public void percentTurnsIntoStepsOrUnlock()
	{
		PlayGamesService.incrementAchievement( COLLECTOR, 30 );
		signIn();
		// Traced: 40% of 200 steps is 80, above the 30 already done.
		assertTrue( gps.reportAchievementPercent( "x.achievement_collector", 40 ) );
		await( () -> PlayGamesService.getAchievementSteps( COLLECTOR ) == 80 );
		calls.clear();
		gps.reportAchievementPercent( "x.achievement_collector", 30 );
		await( () -> calls.contains( "achievement_collector locked" ) );
		// 30% is 60 steps, below 80, so the count stays and only the engine is told it is locked.
		assertEquals( 80, PlayGamesService.getAchievementSteps( COLLECTOR ) );

		// FIRST_WIN has no steps, so 99.9% leaves it locked and only 100% unlocks it.
		gps.reportAchievementPercent( "x.achievement_first_win", 99.9 );
		gps.reportAchievementPercent( "x.achievement_collector", 45 );
		// 45% of 200 is 90.
		await( () -> PlayGamesService.getAchievementSteps( COLLECTOR ) == 90 );
		assertFalse( PlayGamesService.isAchievementUnlocked( FIRST_WIN ) );
		gps.reportAchievementPercent( "x.achievement_first_win", 100 );
		await( () -> calls.contains( "achievement_first_win unlocked" ) );

		PlayGamesService.defineAchievement( FIRST_WIN, 5 );
		PlayGamesService.incrementAchievement( FIRST_WIN, 5 );
		calls.clear();
		gps.reportAchievementPercent( "x.achievement_first_win", 50 );
		await( () -> calls.equals( List.of( "achievement_first_win unlocked" ) ) );
		// Redefined with 5 steps, all already done: a 50% report reports it unlocked and leaves 5
		// steps.
		assertEquals( 5, PlayGamesService.getAchievementSteps( FIRST_WIN ) );
	}

	@Test
	public void valueAddsSteps()
	{
		signIn();
		assertTrue( gps.reportAchievementValue( "x.achievement_collector", 25 ) );
		// A value adds steps: 25 on 0 gives 25.
		await( () -> PlayGamesService.getAchievementSteps( COLLECTOR ) == 25 && calls.contains( "achievement_collector locked" ) );
	}

	@Test
	public void screensOpenForSignedInPlayerAndResult10001SignsOut()
	{
		gps.showAchievementsView();
		gps.showLeaderboardsView();
		assertNull( nextScreen() );
		signIn();
		gps.showAchievementsView();
		IntentForResult screen = nextScreen();
		// Both screens use request code 5001.
		assertEquals( 5001, screen.requestCode );
		assertEquals( "com.google.android.gms.games.VIEW_ACHIEVEMENTS", screen.intent.getAction() );
		gps.showLeaderboardsView();
		screen = nextScreen();
		assertEquals( 5001, screen.requestCode );
		assertEquals( "com.google.android.gms.games.VIEW_LEADERBOARDS", screen.intent.getAction() );

		// Result code 10001 from such a screen signs the player out.
		gps.onActivityResult( 5001, 10001, null );
		await( () -> calls.contains( "signed out" ) );
		assertFalse( gps.isPlayerLoggedIn() || client().isConnected() );
	}

	@Test
	public void scoreKeepsTheBest()
	{
		signIn();
		gps.reportScoreForCategory( 500, "x.leaderboard_high_score" );
		gps.reportScoreForCategory( 300, "x.leaderboard_high_score" );
		// A lower score does not replace the best 500.
		assertEquals( Long.valueOf( 500 ), PlayGamesService.getBestScore( "LEADERBOARD_HIGH_SCORE_ID" ) );
	}

	@Test
	public void playerIdIsTheSignedInPlayers()
	{
		PlayGamesService.setPlayerId( "player-42" );
		signIn();
		assertEquals( "player-42", gps.playerId() );
	}

	@Test
	public void gameRequestsGoOutAndComeBack()
	{
		signIn();
		Recipient friend = new Recipient( "friend@example.com" );
		InvitationsApi.SummaryResult sent = result( GameServices.invitations.sendRequestFor( client(), "gift-1", new Invitation( null, friend, new Recipients( friend ) ) ) );
		assertEquals( "gift-1", sent.getIdentifier() );

		InvitationsApi.RequestsResult loaded = result( GameServices.invitations.loadInvitations( client(), true ) );
		assertEquals( 1, loaded.getRequests().getCount() );
		assertEquals( "friend@example.com", loaded.getRequests().get( 0 ).getRecipient().getAccountName() );
		loaded.release();

		InvitationsApi.SummaryResult page = result( GameServices.invitations.loadInvitationsPage( client(), null, false ) );
		assertEquals( "gift-1", page.getRequest().getId() );
		// Only one request exists, so there is no next-page identifier.
		assertNull( page.getIdentifier() );

		RequestDetails details = new RequestDetails.Builder().from( friend ).build();
		assertEquals( 0, status( GameServices.invitations.loadRequestSummary( client(), page.getRequest(), details ) ) );
	}

	@Test
	public void operationsOnADisconnectedClientFailWithStatus4()
	{
		AchievementsApi.LoadResult load = result( GameServices.achievements.loadAchievements( client(), false ) );
		// A disconnected client gives status 4 and an empty achievement list.
		assertEquals( "AchievementLoadResult 4 0", load.getClass().getSimpleName() + " " + load.getStatus().getStatusCode() + " " + load.getAchievements().getCount() );
		assertEquals( 4, status( GameServices.achievements.unlock( client(), FIRST_WIN ) ) );
		assertEquals( 4, status( GameServices.achievements.increment( client(), COLLECTOR, 5 ) ) );
		InvitationsApi.RequestsResult requests = result( GameServices.invitations.loadInvitations( client(), false ) );
		assertEquals( 4, requests.getStatus().getStatusCode() );
		assertEquals( 0, requests.getRequests().getCount() );
		InvitationsApi.SummaryResult page = result( GameServices.invitations.loadInvitationsPage( client(), null, false ) );
		assertEquals( 4, page.getStatus().getStatusCode() );
		assertNull( page.getRequest() );
		assertEquals( 4, status( GameServices.invitations.loadRequestSummary( client(), new Invitation( "x", null, null ), null ) ) );
		GameServices.leaderboards.submitScore( client(), "LEADERBOARD_HIGH_SCORE_ID", 5 );
		assertNull( PlayGamesService.getBestScore( "LEADERBOARD_HIGH_SCORE_ID" ) );
		assertFalse( PlayGamesService.isAchievementUnlocked( FIRST_WIN ) );
		try
		{
			// Getting the achievements screen on a disconnected client throws instead of returning
			// a status.
			GameServices.achievements.getAchievementsIntent( client() );
			fail();
		}
		catch ( IllegalStateException expected )
		{
		}
	}

	@Test
	public void serviceRefusalsGiveFailureResultsAndPagesHoldTwo()
	{
		signIn();
		// Increment on a non-incremental achievement gives 3002; an unknown id gives 3001.
		assertEquals( 3002, status( GameServices.achievements.increment( client(), FIRST_WIN, 1 ) ) );
		assertEquals( 3001, status( GameServices.achievements.unlock( client(), "unknown" ) ) );

		Recipient friend = new Recipient( "friend@example.com" );
		for ( String id : new String[] { "a", "b", "c" } )
			GameServices.invitations.sendRequestFor( client(), id, new Invitation( null, friend, new Recipients( friend ) ) );
		InvitationsApi.SummaryResult page = result( GameServices.invitations.loadInvitationsPage( client(), null, false ) );
		// A page holds two requests and names the next page's first id: "a", "b", then "c".
		assertEquals( "a b c", page.getRequest().getId() + " " + page.getAlternateRequest().getId() + " " + page.getIdentifier() );
		page = result( GameServices.invitations.loadInvitationsPage( client(), "c", false ) );
		assertEquals( "c", page.getRequest().getId() );
		// Page from "c" holds only c and has no next identifier.
		assertNull( page.getAlternateRequest() );
		assertNull( page.getIdentifier() );
		// An unknown page or request id gives 2001.
		assertEquals( 2001, status( GameServices.invitations.loadInvitationsPage( client(), "zzz", false ) ) );
		assertEquals( 2001, status( GameServices.invitations.loadRequestSummary( client(), new Invitation( "zzz", friend, null ), null ) ) );
	}

	@Test
	public void signInSurvivesStopAndStartAndAutoAttemptsStopAtTheMaximum()
	{
		gps.signInButtonPressed();
		nextScreen();
		gps.onStop();
		gps.onStart();
		assertTrue( gps.onActivityResult( GameHelper.RC_RESOLVE, Activity.RESULT_CANCELED, null ) );
		// A cancel arriving after stop and start makes the helper start the resolve screen again.
		assertEquals( GameHelper.RC_RESOLVE, nextScreen().requestCode );
		gps.onActivityResult( GameHelper.RC_RESOLVE, Activity.RESULT_OK, null );
		await( () -> calls.contains( "signed in" ) );

		gps.onStop();
		// Stop disconnects the client; start reconnects it without a second "signed in".
		assertFalse( client().isConnected() );
		gps.onStart();
		flushGl();
		assertTrue( client().isConnected() );
		assertEquals( List.of( "signed in" ), calls );

		GameHelper helper = new GameHelper( activity, 1 );
		helper.setup( gps );
		helper.setMaxAutoSignInAttempts( 1 );
		helper.onStart( activity );
		assertEquals( GameHelper.RC_RESOLVE, nextScreen().requestCode );
		helper.onActivityResult( GameHelper.RC_RESOLVE, Activity.RESULT_CANCELED, null );
		helper.onStart( activity );
		// With at most one automatic attempt, the next onStart after a cancel starts no screen.
		assertNull( nextScreen() );
	}
}
