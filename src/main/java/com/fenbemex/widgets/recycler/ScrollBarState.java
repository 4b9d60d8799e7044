package com.fenbemex.widgets.recycler;

/**
 * When a list's scroll bar shows: always, or only while the list moves.
 */
public enum ScrollBarState {
	ALWAYS, AUTO_HIDE
}
