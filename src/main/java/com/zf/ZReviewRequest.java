package com.zf;

import androidx.fragment.app.FragmentActivity;

/**
 * The engine's in-app review request; the engine uses it through JNI.
 */
public class ZReviewRequest {
	private final FragmentActivity activity;
	private final AbstractGameView view;

	public ZReviewRequest(FragmentActivity activity, AbstractGameView view) {
		this.activity = activity;
		this.view = view;
	}
}
