package com.zf;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

/**
 * Pauses the game view's renderer while a phone call rings or is taken, and resumes it when the
 * phone goes idle again.
 */
public class PhoneStateMonitor extends PhoneStateListener {
	private final AbstractGameView view;
	private final ZSoundPlayer soundPlayer;
	private boolean inCall = false;

	public PhoneStateMonitor(AbstractGameView view, ZSoundPlayer soundPlayer) {
		this.view = view;
		this.soundPlayer = soundPlayer;
	}

	@Override
	public void onCallStateChanged(int state, String phoneNumber) {
		if (state == TelephonyManager.CALL_STATE_IDLE) {
			if (inCall) {
				inCall = false;
				view.callFinished();
			}
		} else if (!inCall) {
			inCall = true;
			view.callStarted();
		}
	}

	public boolean isInCall() {
		return inCall;
	}
}
