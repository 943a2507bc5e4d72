/*
 * Hosts the game in one full-screen activity. onCreate builds the game view through the subclass's
 * createView, fills the static push fields from the launch intent, and posts init and create
 * events on the service locator's bus. Lifecycle, key, sensor and activity-result callbacks are
 * forwarded to that view, and most are also posted as bus events. A static flag lets only one
 * instance run the game: any later instance finishes at once, and destroying the main instance
 * ends the process.
 */
package com.zf;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentActivity;

import com.zf.modules.device.ZSystemInfo;
import com.zf.pushes.ZPushes;
import com.zf3.core.events.GameActivityOnDestroyCalled;
import com.zf3.core.events.GameActivityOnPauseCalled;
import com.zf3.core.events.GameActivityOnResumeCalled;
import logging.Logger;
import locator.InitRequest;
import services.ServiceLocator;
import events.ActivityCreateEvent;
import events.ActivityResultEvent;
import events.ActivityStartEvent;
import events.ActivityStopEvent;
import events.NewIntentEvent;

import java.util.Map;
import java.util.TreeMap;

public abstract class ZActivity extends FragmentActivity implements SensorEventListener {
	private static final String TAG = "ZActivity";
	/**
	 * Static, so it is shared by every instance. It is true while a main instance is alive, set in
	 * onCreate and cleared in onDestroy.
	 */
	protected static boolean main = false;
	/**
	 * True only on the instance that passed the guard in onCreate. Lifecycle callbacks check it so
	 * that a finishing duplicate never calls into the view.
	 */
	protected boolean isMainActivity = false;
	/**
	 * Set by a Back key-down and consumed by the matching key-up.
	 */
	private boolean isBackButtonPressed = false;

	public AbstractGameView view;
	private IntentInterpreter intentInterpreter;

	protected abstract AbstractGameView createView(RelativeLayout relativeLayout);

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		return;
	}

	@Override
	protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 0 marks a return from video playback, and the native notice is queued on
		// the view instead of being called here. Every result, including 0, is then forwarded to
		// the view and posted on the bus.
		if (requestCode == 0) {
			view.queueEvent(new Runnable() {

				@Override
				public void run() {
					ZVideoActivity.nativePlaybackFinished();
				}
			});
		};
		view.onActivityResult(requestCode, resultCode, data);
		ServiceLocator.getInstance().getEventBus().post(new ActivityResultEvent(requestCode, resultCode, data));
	}

	private void readIntentData(Intent intent) {
		Intent currentIntent = getIntent();
		// Prefers the activity's current intent when it differs from the one passed and still
		// carries an unconsumed push. Otherwise the passed intent is used only if it is flagged
		// isPush. Example: from onNewIntent the current intent is still the old one, so an old
		// intent with hasUnhandledPush=true wins over the new one.
		if ((currentIntent != intent) && currentIntent.getBooleanExtra("hasUnhandledPush", false)) {
			intent = currentIntent;
		} else if (!intent.getBooleanExtra("isPush", false)) {
			intent = null;
		}

		if (intent != null) {
			ZPushes.pushType = intent.getIntExtra("pushType", ZPushes.PushType.None.ordinal());
			ZPushes.pushId = intent.getIntExtra("requestCode", -1);
			ZPushes.pushTitle = intent.getStringExtra("title");
			ZPushes.pushMessage = intent.getStringExtra("message");
			// Marks the push as consumed so that a later call does not pick this intent again
			// through the hasUnhandledPush branch.
			intent.putExtra("hasUnhandledPush", false);
		} else {
			// With no push, the static fields are reset so push data from an earlier intent is not
			// reported again.
			ZPushes.pushType = ZPushes.PushType.None.ordinal();
			ZPushes.pushId = -1;
			ZPushes.pushTitle = "";
			ZPushes.pushMessage = "";
		}
	}

	/**
	 * Reapplies the immersive flags. It stays null below JELLY_BEAN, which turns every reapply
	 * path into a no-op.
	 */
	private Runnable immersiveRunnable = null;

	@SuppressLint({ "InlinedApi", "NewApi" })
	private void setFullScreen() {
		int version = Build.VERSION.SDK_INT;
		if (version < Build.VERSION_CODES.JELLY_BEAN) {
			// requestWindowFeature has to run before setContentView, which is why onCreate calls
			// setFullScreen first.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		} else {
			// The new flags are merged with the decor view's current flags so existing visibility
			// bits are kept.
			int flags = getWindow().getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_FULLSCREEN;
			// From KitKat on, this adds hidden navigation and sticky immersive mode, plus the
			// stable and fullscreen layout flags.
			if (version >= Build.VERSION_CODES.KITKAT) {
				flags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
				flags |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
				flags |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
				flags |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
				flags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
			}

			final int finalFlags = flags;
			immersiveRunnable = new Runnable() {

				@Override
				public void run() {
					getWindow().getDecorView().setSystemUiVisibility(finalFlags);
				}
			};

			immersiveRunnable.run();
		}

		// Sets the short-edges display-cutout mode on the window's attributes for Pie and later.
		if (version >= Build.VERSION_CODES.P) {
			WindowManager.LayoutParams lp = getWindow().getAttributes();
			lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
		}

		final Runnable immersive = immersiveRunnable;
		if (version >= Build.VERSION_CODES.HONEYCOMB) {
			getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
				@Override
				public void onSystemUiVisibilityChange(int visibility) {
					// A visibility of 0 means the bars are showing again. Reapplying the stored
					// flags hides them.
					if (visibility == View.SYSTEM_UI_FLAG_VISIBLE) {
						if (immersive != null)
							immersive.run();
					}
				}
			});
		}
	}

	@SuppressLint({ "InlinedApi", "NewApi" })
	private void tryShowDontKeepActivitiesPopup() {
		// Both maps use the same keys, so any locale found in titles also has a message.
		Map<String, String> titles = new TreeMap<String, String>();
		String defaultLocale = "en";
		titles.put(defaultLocale, "Warning");
		titles.put("ru", "Внимание");
		titles.put("fr", "Attention ");
		titles.put("de", "Warnung");
		titles.put("ko", "경고");
		titles.put("zh", "警告");
		titles.put("ja", "警告");
		titles.put("es", "¡Advertencia!");
		titles.put("it", "Attenzione");
		titles.put("nl", "Let op");
		titles.put("br", "Aviso");
		titles.put("tr", "Uyarı");
		titles.put("he", "אזהרה");
		titles.put("ar", "تحذير");

		Map<String, String> messages = new TreeMap<String, String>();
		messages.put(defaultLocale, "Please disable the \"Do not keep activities\" option in the device settings (Settings -> Developer options -> Do not keep activities).");
		messages.put("ru", "В настройках устройства выключите параметр «Не сохранять операции» (Настройки -> Параметры разработчика -> Не сохранять операции).");
		messages.put("fr", "Désactivez l'option \"Ne pas garder les activités\" dans les paramètres de l'appareil (Paramètres -> Options pour les développeurs -> Ne pas conserver activités).");
		messages.put("de", "Bitte deaktivieren Sie die \"Aktivitäten nicht beibehalten\"-Option in den Einstellungen des Geräts (Einstellungen -> Entwickleroptionen -> Aktionen nicht speichern).");
		messages.put("ko", "장치 설정에서 “액티비티 유지 안함” 옵션을 비활성화시키세요 (설정 -> 개발자 옵션 -> 액티비티 유지 안함)");
		messages.put("zh", "请在设备设置里取消“不要保存活动”选项 （设置－＞开发商选项－＞不要保存活动）。");
		messages.put("ja", "端末の設定の「アクティビティを保持しない」オプションを無効にしてください (「設定」→「開発者向けオプション」→「アクティビティを保持しない」)。");
		messages.put("es", "Deshabilita la opción \"No mantener actividades\" en los ajustes del dispositivo (Ajustes -> Opciones del desarrollo -> Destruir actividades).");
		messages.put("it", "Disattiva l'opzione \"Non conservare le attività\" nelle impostazioni del dispositivo (Impostazioni -> Opzioni sviluppatore -> Non conservare attività).");
		messages.put("nl", "Schakel de optie 'Activiteiten niet opslaan' uit in de apparaatinstellingen (Instellingen -> Opties voor ontwikkelaars -> Activiteiten niet opslaan).");
		messages.put("br", "Desative a opção \"Não manter atividades\" nas configurações do dispositivo (Configurações -> Opções do desenvolvedor -> Não manter atividades).");
		messages.put("tr", "Cihaz ayarlarında (Ayarlar -> Geliştirici seçenekleri -> Etkinlikleri saklama) \"Etkinlikleri saklama\" seçeneğini lütfen devre dışı bırakın.");
		messages.put("he", "בטל את האפשרות \"אל תשמור פעילויות\" בהגדרות המכשיר (הגדרות > אפשרויות מפתח > אל תשמור פעילויות).");
		messages.put("ar", "الرجاء تعطيل الخيار \"عدم الاحتفاظ بالأنشطة\" في إعدادات الجهاز (الإعدادات -> خيارات المطور -> عدم الاحتفاظ بالأنشطة).");

		String deviceLocale = ZSystemInfo.getLocaleStatic();
		// Locales not in the map fall back to the English texts. For example, a device locale of
		// pl shows the en title and message.
		String locale = titles.containsKey(deviceLocale) ? deviceLocale : defaultLocale;

		// The setting is read from Settings.Global on API 17 and later, and from Settings.System
		// before that. A value of 0, which is also the default when the setting is missing, shows
		// no dialog.
		int alwaysFinish = 0;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
			alwaysFinish = Settings.Global.getInt(getContentResolver(), Settings.Global.ALWAYS_FINISH_ACTIVITIES, 0);
		else
			alwaysFinish = Settings.System.getInt(getContentResolver(), Settings.System.ALWAYS_FINISH_ACTIVITIES, 0);

		if (alwaysFinish != 0) {
			new AlertDialog.Builder(this).setTitle(titles.get(locale)).setMessage(messages.get(locale))
					.setNeutralButton("Ok", null).show();
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	@SuppressLint({ "InlinedApi", "NewApi" })
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.log(TAG, "blood-activity");
		// A second instance created while one is alive finishes immediately and leaves
		// isMainActivity false.
		if (main) {
			Logger.log(TAG, "destroing half-blood-activity");
			finish();
			return;
		}
		// Must come before setContentView; see setFullScreen.
		setFullScreen();
		tryShowDontKeepActivitiesPopup();

		isMainActivity = true;
		main = true;

		RelativeLayout layout = new RelativeLayout(ZActivity.this);
		view = createView(layout);
		// Runs after createView because setIntentInterpreter does nothing while view is null.
		setUpIntentInterpreter();
		layout.addView(view);

		readIntentData(getIntent());

		setContentView(layout);

		Window window = getWindow();
		if (window != null) {
			window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		// While this activity is in front, the hardware volume keys adjust the music stream.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		ServiceLocator.getInstance().getEventBus().post(new InitRequest());

		ServiceLocator.getInstance().getEventBus().post(new ActivityCreateEvent());
	}

	@Override
	protected void onDestroy() {
		// Clearing main lets a new instance become main. The view is torn down before
		// super.onDestroy runs.
		if (isMainActivity) {
			main = false;
			Logger.log(TAG, "blood-activity destroyed");
			ServiceLocator.getInstance().getEventBus().post(new GameActivityOnDestroyCalled());
			view.onDestroy();
		}
		super.onDestroy();
		// After the view finishes its jobs, the process exits with status 0, so nothing outlives
		// the main activity.
		if (isMainActivity) {
			view.finishJobs();
			System.runFinalization();
			System.exit(0);
		}
	}

	public void onDialogDismiss() {
		// Reapplies the immersive flags 500 ms after a dialog closes, posted through the decor
		// view.
		if (immersiveRunnable != null)
			getWindow().getDecorView().postDelayed(immersiveRunnable, 500);
	}

	@Override
	public boolean onGenericMotionEvent(MotionEvent event) {
		return super.onGenericMotionEvent(event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// Back is only recorded on key-down; its action runs on key-up.
		case KeyEvent.KEYCODE_BACK:
			isBackButtonPressed = true;
			return true;
		// Menu and Search key-downs are consumed so the default handling never sees them.
		case KeyEvent.KEYCODE_MENU:
			return true;
		case KeyEvent.KEYCODE_SEARCH:
			return true;
		default:
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// A Back key-up with no recorded key-down falls through to the default handling.
			if (isBackButtonPressed) {
				isBackButtonPressed = false;
				view.onBackPressed();
				return true;
			}
			break;
		case KeyEvent.KEYCODE_MENU:
			view.onMenuPressed();
			return true;
		case KeyEvent.KEYCODE_SEARCH:
			return true;
		default:
			break;
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Push data is read before setIntent, so readIntentData still compares against the
		// previous intent.
		readIntentData(intent);
		view.onNewIntent(intent);
		setIntent(intent);
		ServiceLocator.getInstance().getEventBus().post(new NewIntentEvent());
	}

	@Override
	public void onPause() {
		// The view pauses before the framework's onPause. onResume, onStart and onStop notify the
		// view after the framework call.
		if (isMainActivity) {
			view.onPause();
			ServiceLocator.getInstance().getEventBus().post(new GameActivityOnPauseCalled());
		}
		super.onPause();
	}

	@Override
	public void onRestart() {
		super.onRestart();
		if (isMainActivity)
			view.onRestart();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// An empty bundle leaves the view's state unchanged.
		if (savedInstanceState.isEmpty())
			return;
		else
			view.restoreState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (isMainActivity) {
			view.onResume();
			ServiceLocator.getInstance().getEventBus().post(new GameActivityOnResumeCalled());
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		view.saveState(outState);
	}

	@Override
	public boolean onSearchRequested() {
		return false;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Each reading is passed along with the display's current rotation.
		view.onSensorChanged(event, getWindowManager().getDefaultDisplay().getRotation());
	}

	@Override
	public void onStart() {
		super.onStart();
		if (isMainActivity) {
			view.onStart();
			ServiceLocator.getInstance().getEventBus().post(new ActivityStartEvent());
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if (isMainActivity) {
			view.onStop();
			ServiceLocator.getInstance().getEventBus().post(new ActivityStopEvent());
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Regaining window focus reapplies immersive mode, provided setFullScreen built the
		// runnable.
		if (hasFocus && immersiveRunnable != null) {
			immersiveRunnable.run();
		}
	}

	public void setIntentInterpreter(IntentInterpreter interpreter) {
		if (view != null) {
			view.setIntentInterpreter(interpreter);
		}
	}

	/**
	 * Subclasses can override this hook. The default passes null to the view's interpreter.
	 */
	protected void setUpIntentInterpreter() {
		setIntentInterpreter(null);
	}
}
