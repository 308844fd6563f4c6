/*
 * Checks that the licence checker reports 3 to its callback both without the market package and
 * with it installed; in the second case the checker is stopped after construction.
 */
package com.bravalia.juicedefender;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.pm.PackageInfo;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class LicenseCheckerTest {

	@Test
	public void theLicenceCheckRefusesWithoutAndWithTheMarket() {
		Application app = Host.prepare();
		final List<Integer> answers = new ArrayList<Integer>();
		ValueCallback callback = new ValueCallback() {
			public void onValueChanged(int value) {
				answers.add(value);
			}
		};
		// The constructor alone must already have called back once, since the list is read right
		// after it.
		new LicenseChecker(app, App.licenseKey, App.licenseSalt, callback);
		assertEquals("[3]", answers.toString());

		PackageInfo market = new PackageInfo();
		market.packageName = "com.android.vending";
		// With com.android.vending installed, the checker gets past the missing-market case, yet
		// the answer must still be 3.
		Shadows.shadowOf(app.getPackageManager()).installPackage(market);
		answers.clear();
		new LicenseChecker(app, App.licenseKey, App.licenseSalt, callback).stop();
		assertEquals("the market's worker refuses too", "[3]", answers.toString());
	}
}
