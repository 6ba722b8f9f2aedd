package com.jalveno.commun.animation;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.animation.Transformation;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The bottom margin that a block ends at (Listes' criteria, UIBlocFiltre, UIBlocResume), played as Android plays it. */
@RunWith(RobolectricTestRunner.class)
public class RollAnimationTest {

	/** Frames every 16 ms until the animation ends; the last one has interpolatedTime 1. */
	static void play(RollAnimation a) {
		a.initialize(100, 100, 100, 300);
		a.setStartTime(0);
		Transformation t = new Transformation();
		for (long time = 0; a.getTransformation(time, t); time += 16);
	}

	/** From a hidden block (margin minus its height), a show, a hide and a show end at 0, -100 and 0. */
	@Test
	public void showHideShowEndAtTheirMargins() {
		LinearLayout parent = new LinearLayout(RuntimeEnvironment.getApplication());
		parent.setOrientation(LinearLayout.VERTICAL);
		View block = new View(parent.getContext());
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(100, 100);
		lp.bottomMargin = -100;
		parent.addView(block, lp);
		parent.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
		parent.layout(0, 0, 100, 300);

		play(new RollAnimation(1, 1, 0, 1, 200, block, false));
		assertEquals(0, lp.bottomMargin);
		play(new RollAnimation(1, 1, 1, 0, 200, block, true));
		assertEquals(-100, lp.bottomMargin);
		assertEquals(View.GONE, block.getVisibility());
		block.setVisibility(View.VISIBLE);
		play(new RollAnimation(1, 1, 0, 1, 200, block, false));
		assertEquals(0, lp.bottomMargin);
	}
}
