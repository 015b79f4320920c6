package com.fenretec.mobile.util.horizontal.library.util.v11;

import android.annotation.TargetApi;
import android.view.ActionMode;

/**
 * Extends ActionMode.Callback with a hook for CAB selection items
 */
@TargetApi(11)
public interface MultiChoiceModeListener extends ActionMode.Callback {
	/**
	 * Called when an item is checked or unchecked in the selection.
	 *
	 * @param mode     The CAB this listener is being used with. You can inspect the current state of the CAB to adjust the available actions.
	 * @param position Adapter position of the item that was checked or unchecked
	 * @param id       Adapter ID of the item that was checked or unchecked
	 * @param checked  true if the item is now checked, false if the item is now unchecked.
	 */
	void onItemCheckedStateChanged(final ActionMode mode, final int position, final long id, final boolean checked);
}
