package com.zf;

import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentActivity;

/**
 * The game's GL view: draws through a ZRenderer.
 */
public class GameView extends AbstractGameView {
	public GameView(FragmentActivity activity, RelativeLayout mainLayout) {
		super(activity, mainLayout);
		renderer = new ZRenderer();
		setRenderer(renderer);
	}
}
