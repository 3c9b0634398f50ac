/*
 * Fills and handles the floating text selection menu started by MBView.textMenu, reading the
 * owner's allowed-items mask, own item titles and anchor rectangle each time the mode is created
 * or prepared.
 */
package dev.gallanor;

import android.graphics.Rect;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

class TextMenuCallback extends ActionMode.Callback2 {

	/**
	 * Bits of textMenuCan pick cut (1), copy (2), paste (4, only when a clip is present) and
	 * select all (8); bit 64 adds the own items in order after them, skipping empty titles.
	 */
	private void items(Menu menu) {
		menu.clear();
		if ((this.owner.textMenuCan & 1) != 0) {
			menu.add(0, android.R.id.cut, 0, android.R.string.cut);
		}
		if ((this.owner.textMenuCan & 2) != 0) {
			menu.add(0, android.R.id.copy, 1, android.R.string.copy);
		}
		if ((this.owner.textMenuCan & 4) != 0 && this.owner.clipHasText()) {
			menu.add(0, android.R.id.paste, 2, android.R.string.paste);
		}
		if ((this.owner.textMenuCan & 8) != 0) {
			menu.add(0, android.R.id.selectAll, 3, android.R.string.selectAll);
		}
		if ((this.owner.textMenuCan & 64) == 0) {
			return;
		}
		// The app's own items take ids from MBView.TEXT_MENU_OWN on.
		for (int i = 0; i < this.owner.textMenuOwn.length; i++) {
			if (!this.owner.textMenuOwn[i].isEmpty()) {
				menu.add(0, i + MBView.TEXT_MENU_OWN, i + 4, this.owner.textMenuOwn[i]);
			}
		}
	}

	final MBView owner;

	public TextMenuCallback(MBView owner) {
		this.owner = owner;
	}

	public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
		int itemId = menuItem.getItemId();
		if (itemId == android.R.id.paste) {
			this.owner.paste();
		} else if (itemId == android.R.id.selectAll) {
			this.owner.toApp(new HostStep(11));
		} else if (itemId == android.R.id.copy) {
			this.owner.toApp(new HostStep(12));
		} else if (itemId == android.R.id.cut) {
			this.owner.toApp(new HostStep(13));
		} else if (itemId >= MBView.TEXT_MENU_OWN && itemId < MBView.TEXT_MENU_OWN + 8) {
			int own = itemId - MBView.TEXT_MENU_OWN;
			this.owner.toApp(() -> Native.key(own + 60, 0));
		}
		actionMode.finish();
		return true;
	}

	public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
		items(menu);
		return true;
	}

	public void onDestroyActionMode(ActionMode actionMode) {
		// The owner's field is cleared only if it still points to this mode, so a newer menu isn't
		// forgotten.
		if (this.owner.textMenu == actionMode) {
			this.owner.textMenu = null;
		}
	}

	public void onGetContentRect(ActionMode actionMode, View view, Rect rect) {
		rect.set(this.owner.textMenuRect);
	}

	public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
		items(menu);
		return true;
	}
}
