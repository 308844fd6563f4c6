/*
 * Selects the tab whose entry in host.tabBoxes was clicked.
 */
package com.bravalia.widgets;

import android.view.View;

final class TabClickListener implements View.OnClickListener {
    private TabHost host;

    TabClickListener(TabHost host) {
        this.host = host;
    }

	public final void onClick(View v) {
		// Checks every box, not only the first match.
		for(int tab = 0; tab < host.tabCount; tab++) {
			if(v.equals(host.tabBoxes[tab])) {
				host.selectTab(tab);
			}
		}
	}
}
