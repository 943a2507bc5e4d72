package com.zf;

/**
 * The engine's access to the home-screen widget; keeps the intent interpreter it is given.
 */
public class ZWidgetAccessor {
	private IntentInterpreter intentInterpreter;

	public void setIntentInterpreter(IntentInterpreter intentInterpreter) {
		this.intentInterpreter = intentInterpreter;
	}
}
