/*
 * Hosts the native game inside an OpenGL ES 2 surface and ties it to the Android activity
 * lifecycle. The constructor builds the platform services, such as sound, video, analytics,
 * billing, cloud saves and Play Games, and registers them by string key in a ZJNIManager. It also
 * collects the services that must hear lifecycle and activity-result callbacks. Lifecycle, focus,
 * call and input events from the activity are either forwarded to those listeners or queued onto
 * the GL thread as native renderer calls. The `active` and `focused` flags, together with the
 * phone call state, decide when the renderer is paused or resumed.
 */
package com.zf;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.hardware.SensorEvent;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.DisplayCutout;
import android.view.MotionEvent;
import android.view.WindowInsets;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentActivity;

import app.bridge.BillingWrapper;

import billing.GoogleBillingHandler;

import billing.BillingBase;

import com.zf.cloudstorage.CloudFlushable;
import com.zf.cloudstorage.GoogleSavedGamesCloudStorage;
import com.zf.cloudstorage.ZNativeCloudStorageDelegate;
import com.zf.font.ZFontGeneratorFactory;
import com.zf.modules.device.ZSystemInfo;
import com.zf.pushes.ZPushes;
import com.zf.pushes.ZPushesLocalScheduler;
import com.zf.socialgamingnetwork.GameNetworkService;
import com.zf.socialgamingnetwork.ZGooglePlayServices;
import com.zf.youtube.ZYoutube;
import com.zf.ytplayer.ZWebPlayer;

import services.ServiceLocator;

import startup.ModuleInitializer;

import java.util.ArrayList;

public abstract class AbstractGameView extends GLSurfaceView {

	/**
	 * String keys under which each service object is stored in jniManager; the native side looks
	 * services up by these names.
	 */
	public final static String EventDispatcherJNIKey = "eventDispatcher";
	public final static String AnalyticsJNIKey = "analytics";
	public final static String VideoPlayerJNIKey = "videoPlayer";
	public final static String SaveManagerJNIKey = "saveManager";
	public final static String BillingManagerJNIKey = "billing";
	public final static String SoundPlayerJNIKey = "soundPlayer";
	public final static String FontGeneratorFactoryJNIKey = "fontGeneratorFactory";
	public final static String WebPlayerJNIKey = "webPlayer";
	public final static String ActivitiesJNIKey = "activities";
	public final static String YoutubeServiceJNIKey = "youtubeService";
	public final static String GameNetworkJNIKey = "gameNetwork";
	public final static String WidgetAccessorJNIKey = "widgetAccessor";
	public final static String MygamezHelperJNIKey = "mygamez";
	public final static String FacebookJNIKey = "facebook";
	public final static String KeyboardManagerJNIKey = "keyboardManager";
	public final static String ReviewRequestJNIKey = "reviewRequest";
	public final static String pushesGCMJNIKey = "pushesGCM";
	public final static String PushLocalScheduler = "pushLocalScheduler";
	public final static String RewardsJNIKey = "rewards";
	public final static String PushManagerJNIKey = "pushManager";

	/**
	 * Mirrors window focus; the renderer only pauses or resumes on lifecycle changes while the
	 * window is focused.
	 */
	private boolean focused = false;
	protected FragmentActivity activity;
	protected RelativeLayout mainLayout;
	private final ZGooglePlayServices playServices;
	private final GamePreferences prefs;
	protected GameNetworkService gameNetwork;
	protected BillingBase billingManager;
	protected ZAnalytics analytics;
	protected ZFontGeneratorFactory fontGeneratorFactory;
	protected ZRenderer renderer;
	protected ZJNIManager jniManager;
	private PhoneStateMonitor phoneStateListener;
	
	/**
	 * False from onPause until the next onResume; while false, call and focus events leave the
	 * renderer alone.
	 */
	private boolean active = true;

	/**
	 * Notified in insertion order, which is ZPushes, Play Games services, analytics, then billing.
	 */
	protected ArrayList<LifecycleListener> lifecycle = new ArrayList<LifecycleListener>();
	/**
	 * Consulted in insertion order, which is Play Games services, billing, then YouTube.
	 */
	protected ArrayList<ActivityResultListener> onActivityResultListeners = new ArrayList<ActivityResultListener>();

	@SuppressLint("NewApi")
	public AbstractGameView(FragmentActivity activity, RelativeLayout mainLayout) {
		super(activity);
		this.activity = activity;
		this.mainLayout = mainLayout;
		getHolder().setFormat(PixelFormat.OPAQUE);
		tracking.CtrTracker.init(activity.getApplicationContext(), "ctr2");
		// Keeping the EGL context across pauses avoids reloading GL resources; a failure here is
		// logged and startup continues.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			try {
				setPreserveEGLContextOnPause(true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		setEGLContextClientVersion(2);
		// Requests 8 bits each for red, green, blue and alpha, a 16-bit depth buffer and an 8-bit
		// stencil buffer.
		setEGLConfigChooser(8, 8, 8, 8, 16, 8);
		Thread.setDefaultUncaughtExceptionHandler(new CrashHandler());

		// The activity, this view and the layout are registered before
		// ModuleInitializer.initialize and before the later ServiceLocator.get lookups.
		ServiceLocator.getInstance().setActivity(activity);
		ServiceLocator.getInstance().register(GLSurfaceView.class, this);
		ServiceLocator.getInstance().register(RelativeLayout.class, mainLayout);

		ModuleInitializer.initialize();
		jniManager = new ZJNIManager();

		jniManager.put(EventDispatcherJNIKey, new ZEventDispatcher(activity));

		ZSoundPlayer soundPlayer = new ZSoundPlayer(
				activity.getAssets());
		
		// The monitor gets this view and the sound player so it can react to calls; it is only
		// attached to the telephony service when READ_PHONE_STATE is granted.
		phoneStateListener = new PhoneStateMonitor(this, soundPlayer);
		if(permissions.PermissionChecker.check(activity, "READ_PHONE_STATE") == PackageManager.PERMISSION_GRANTED)
		{
			TelephonyManager telephonyManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
			telephonyManager.listen(phoneStateListener,
					PhoneStateListener.LISTEN_CALL_STATE);
		}		
		jniManager.put(SoundPlayerJNIKey, soundPlayer);

		jniManager.put(VideoPlayerJNIKey, new ZVideoPlayer(activity));

		jniManager.put(WebPlayerJNIKey, new ZWebPlayer(activity));

		jniManager.put(ActivitiesJNIKey, new ZActivities(this.activity));

		ZSystemInfo deviceInfo = ServiceLocator.getInstance().get(ZSystemInfo.class);
		prefs = ServiceLocator.getInstance().get(GamePreferences.class);
		
		// add push listener
		lifecycle.add(new ZPushes());
		
		
		playServices = new ZGooglePlayServices(activity, 1, this);
		gameNetwork = playServices;
		lifecycle.add(playServices);
		onActivityResultListeners.add(playServices);

		// Cloud saves go through the same Play Games helper that playServices owns.
		ZNativeCloudStorageDelegate delegate = new ZNativeCloudStorageDelegate();
		jniManager.put(SaveManagerJNIKey, new GoogleSavedGamesCloudStorage(
				playServices.getServicesHelper(), this, delegate));

		analytics = new ZAnalytics(activity, deviceInfo, prefs);
		jniManager.put(AnalyticsJNIKey, analytics);
		lifecycle.add(analytics);

		fontGeneratorFactory = new ZFontGeneratorFactory();
		jniManager.put(FontGeneratorFactoryJNIKey, fontGeneratorFactory);
		if (gameNetwork != null) {
			jniManager.put(GameNetworkJNIKey, gameNetwork);
		}

		billingManager = new GoogleBillingHandler(activity, this);
		lifecycle.add((GoogleBillingHandler) billingManager);
		onActivityResultListeners.add((GoogleBillingHandler) billingManager);
		if (billingManager != null)
			jniManager.put(BillingManagerJNIKey, new BillingWrapper(billingManager));
		
		ZYoutube youtube = new ZYoutube(activity, this, mainLayout);
		jniManager.put(YoutubeServiceJNIKey, youtube);
		onActivityResultListeners.add(youtube);

		jniManager.put(ReviewRequestJNIKey, new ZReviewRequest(activity, this));

		jniManager.put(PushLocalScheduler, new ZPushesLocalScheduler(activity));
	}

	/**
	 * Forwards an event type to the dispatcher registered under EventDispatcherJNIKey.
	 */
	public void addEvent(int type) { 
		((ZEventDispatcher)jniManager.get(EventDispatcherJNIKey)).addEvent(type);
	}

	/**
	 * While paused, a call ending does not resume the renderer; onResume handles that case
	 * instead.
	 */
	public void callFinished() {
		if (active) resumeRenderer();
	}

	public void callStarted() {
		if (active) pauseRenderer();
	}

	/**
	 * Pushes any pending cloud-save data out, and does nothing if no save manager is registered.
	 */
	public void finishJobs() {
		CloudFlushable cloudStorage = (CloudFlushable) jniManager.get(SaveManagerJNIKey);
		if (cloudStorage != null)
			cloudStorage.flush();
	}

	public ZJNIManager getJNIManager() {
		return jniManager;
	}

	public GamePreferences getPreferences() { return prefs; }

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// allows interceptors to handle activity-results
		// interceptors can return true to stop propagation of this event
		for (ActivityResultListener listener : onActivityResultListeners) {
			if (listener.onActivityResult(requestCode, resultCode, data)) {
				break;
			}
		}
	}

	@Override
	public WindowInsets onApplyWindowInsets(WindowInsets insets){
		// Display cutouts exist only from Android P; the safe insets go to native code in top,
		// bottom, left, right order.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			DisplayCutout displayCutout = insets.getDisplayCutout();
			if (displayCutout != null) {
				renderer.nativeSurfaceViewDisplayCutoutApplied(displayCutout.getSafeInsetTop(),
						displayCutout.getSafeInsetBottom(),
						displayCutout.getSafeInsetLeft(),
						displayCutout.getSafeInsetRight());
			}
		}
		return insets;
	}

	public void onBackPressed() {
		queueEvent(new Runnable() {
			@Override
			public void run() {
				// Runs on the GL thread; when native code does not consume the back press, the
				// activity closes.
				if (!renderer.nativeBackPressed()) activity.finish();
			}
		});

	}

	/**
	 * Queues native teardown on the GL thread, tears down the Java side, then blocks until the
	 * native side has finished before clearing the ServiceLocator.
	 */
	public void onDestroy() {
		final boolean[] destroyed = new boolean[1];
		destroyed[0] = false;

		queueEvent(new Runnable() {
			@Override
			public void run() {
				synchronized (destroyed) {
					renderer.nativeOnDestroy();
					destroyed[0] = true;
					destroyed.notify();
				}
			}
		});
		TelephonyManager telephonyManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		// LISTEN_NONE detaches the call-state monitor so it stops receiving call events.
		telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);

		for (LifecycleListener listener : lifecycle) {
			listener.zOnDestroy();
		}

		synchronized (destroyed) {
			// The loop guards against spurious wakeups; an interrupt is ignored and the wait goes
			// on until nativeOnDestroy has run.
			while (!destroyed[0]) {
				try {
					destroyed.wait();
				} catch (InterruptedException e) {
					continue;
				}
			}
		}
		ServiceLocator.getInstance().clear();
	}

	public void onMenuPressed() {
		queueEvent(new Runnable() {
			@Override
			public void run() {
				renderer.nativeMenuPressed();
			}
		});
	}

	public void onNewIntent(Intent intent) {}

	@Override
	public void onPause() {
		// The renderer is paused here only if a call or lost focus has not already paused it.
		if (active && !phoneStateListener.isInCall() && focused) pauseRenderer();
		active = false;
		for (LifecycleListener listener : lifecycle) {
			listener.zOnPause();
		}
		// A marker runnable is queued after the pause request; once it runs, the earlier queued
		// events have run too, so super.onPause can then stop the GL thread safely.
		final boolean[] paused = new boolean[1];
		paused[0] = false;		
		queueEvent(new Runnable() {
			@Override
			public void run() {
				synchronized (paused) {
					paused[0] = true;
					paused.notify();
				}
			}
		});
		synchronized (paused) {
			while (!paused[0]) {
				try {
					// The one-second timeout only makes the loop recheck the flag; it still waits
					// until the marker has run.
					paused.wait(1000);
				} catch (InterruptedException e) {
					continue;
				}
			}
			super.onPause();
		}


	}

	public void onRestart() {}

	@Override
	public void onResume() {	
		for (LifecycleListener listener : lifecycle) {
			listener.zOnResume();
		}
		// super.onResume restarts the GL thread before the resume event is queued for it.
		super.onResume();		
		// As with onPause, a call or missing focus defers the resume to callFinished or
		// onWindowFocusChanged.
		if (!active && !phoneStateListener.isInCall() && focused) resumeRenderer();
		active = true;
	}

	public void onSensorChanged(SensorEvent event, int rotation) {
		this.renderer.onSensorChanged(event, rotation);
	}

	public void onStart() {
		analytics.onStart();
		playServices.onStart();
	}

	public void onStop() {
		analytics.onStop();
		playServices.onStop();
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		return renderer.onTouchEvent(e);
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);
		focused = hasWindowFocus;

		// Focus gain resumes and focus loss pauses, but only while the activity is active.
		if (active && hasWindowFocus)
			resumeRenderer();
		if (active && !focused)
			pauseRenderer();
	}

	public void pauseRenderer() {
		queueEvent(new Runnable() {
			public void run() {
				renderer.nativeOnPause();
				// Touches queued before the pause are dropped so they are not replayed on resume.
				renderer.clearTouchQueue();
			}
		});
	}

	public void restoreState(Bundle savedInstanceState) {
		renderer.nativeRestoreState(savedInstanceState);
	}

	public void resumeRenderer() {
		queueEvent(new Runnable() {
			public void run() {
				renderer.nativeOnResume();
			}
		});
	}

	public void saveState(Bundle outState) {
		renderer.nativeSaveState(outState);
	}	

	public void setDebugMenuEnabled(boolean enable) {}

	public void setIntentInterpreter(IntentInterpreter intentInterpreter) {
		// Does nothing when no widget accessor is registered under WidgetAccessorJNIKey.
		ZWidgetAccessor zWidgetAccessor = (ZWidgetAccessor) jniManager.get(WidgetAccessorJNIKey);
		if (zWidgetAccessor != null)
			zWidgetAccessor.setIntentInterpreter(intentInterpreter);
	}

	@Override
	public void setRenderer(Renderer renderer) {
		// The renderer must be a ZRenderer, or the cast throws; its asset manager is set before
		// super.setRenderer starts the GL thread.
		ZRenderer zRenderer = (ZRenderer)renderer;
		zRenderer.assetManager = activity.getResources().getAssets();
		super.setRenderer(renderer);
	}
}
