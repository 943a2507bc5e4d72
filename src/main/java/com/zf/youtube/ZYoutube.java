package com.zf.youtube;

import android.content.Intent;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentActivity;

import com.zf.AbstractGameView;
import com.zf.ActivityResultListener;

/**
 * The engine's YouTube service; the engine uses it through JNI. It claims no activity result.
 */
public class ZYoutube implements ActivityResultListener {
	private final FragmentActivity activity;
	private final AbstractGameView view;
	private final RelativeLayout layout;

	public ZYoutube(FragmentActivity activity, AbstractGameView view, RelativeLayout layout) {
		this.activity = activity;
		this.view = view;
		this.layout = layout;
	}

	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}
}
