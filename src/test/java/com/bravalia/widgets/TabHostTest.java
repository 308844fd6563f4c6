/*
 * Checks TabHost and Tab built from attributes made in code. The first test adds three tabs with
 * header text and attaches the host to an activity. It then selects tabs by click and by
 * selectTab, following getCurrentTab, each header checkbox's checked state, the listener's record
 * and the scroll target as tabs become GONE or INVISIBLE. The second test attaches an empty host
 * first and adds a tab afterwards. Layout and selection are settled by idling the main looper.
 */
package com.bravalia.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TabHostTest {

	@Test
	public void tabsFromXmlAreSelectedAndReported() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		TabHost host = new TabHost(activity, Robolectric.buildAttributeSet().build());
		Tab[] tabs = new Tab[3];
		TextView[] contents = new TextView[3];
		for (int i = 0; i < 3; i++) {
			AttributeSet tabAttrs = Robolectric.buildAttributeSet()
					.addAttribute(R$styleable.Tab[R$styleable.Tab_headerText], "Tab " + i)
					.build();
			tabs[i] = new Tab(activity, tabAttrs);
			contents[i] = new TextView(activity);
			contents[i].setText("content " + i);
			tabs[i].addView(contents[i]);
			host.addView(tabs[i], new ViewGroup.LayoutParams(100, 200));
		}
		// The headerText attribute ends up as the text of the tab's header checkbox.
		assertEquals("Tab 1", tabs[1].getCheckBox().getText().toString());
		assertEquals("a header without a colour of its own is opaque", 0xff, Color.alpha(tabs[1].getCheckBox().getCurrentTextColor()));

		// The listener is set before the host is attached. Yet its first entry is the click on tab
		// 2, so the initial selection of tab 0 is not expected to be reported.
		final List<Integer> selected = new ArrayList<Integer>();
		host.setOnTabChangeListener(new OnTabChangeListener() {
			public void onTabSelected(int tab) {
				selected.add(tab);
			}
		});
		activity.setContentView(host);
		ShadowLooper.idleMainLooper();
		assertEquals(0, host.getCurrentTab());

		// Clicking a header checkbox selects its tab; afterwards only that tab's checkbox is
		// checked.
		tabs[2].getCheckBox().performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(2, host.getCurrentTab());
		assertTrue(tabs[2].getCheckBox().isChecked());
		assertFalse(tabs[0].getCheckBox().isChecked());
		assertEquals("[2]", selected.toString());

		// a hidden tab is skipped in the direction of the move
		tabs[1].setVisibility(View.GONE);
		// Moving from 2 toward 1 goes down, so with tab 1 GONE the selection carries on to 0, and
		// the listener gets 0.
		host.selectTab(1);
		ShadowLooper.idleMainLooper();
		assertEquals(0, host.getCurrentTab());
		assertEquals("[2, 0]", selected.toString());

		// Content that already sits at the top of its tab needs no scrolling, so the tab's scrollY
		// stays 0.
		host.scrollTabToView(2, contents[2]);
		assertEquals(0, tabs[2].getScrollY());

		// an invisible tab has no width: the content scrolls past the visible one before
		tabs[1].setVisibility(View.INVISIBLE);
		// The change in visibility is laid out before selectTab computes the scroll target.
		host.requestLayout();
		ShadowLooper.idleMainLooper();
		host.selectTab(2);
		// With tab 1 taking no width, tab 2 starts right after tab 0, one tabWidth in.
		// targetScroll is read without idling, so selectTab sets it at once.
		assertEquals(host.tabWidth, host.targetScroll);
	}

	@Test
	public void aHostLaidOutBeforeItHasTabsTakesTheTabsAddedLater() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		TabHost host = new TabHost(activity, Robolectric.buildAttributeSet().build());
		activity.setContentView(host);
		ShadowLooper.idleMainLooper();

		Tab tab = new Tab(activity, Robolectric.buildAttributeSet().addAttribute(R$styleable.Tab[R$styleable.Tab_headerText], "Only").build());
		// Added only after the host has been laid out with no tabs.
		host.addView(tab);
		ShadowLooper.idleMainLooper();
		assertEquals(1, host.tabCount);
		assertTrue(tab.getCheckBox().isChecked());
		// The host is expected to move the tab under a container of its own rather than keep it as
		// a direct child.
		assertTrue(tab.getParent() != host);
	}
}
