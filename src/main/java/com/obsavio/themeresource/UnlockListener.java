/*
 * Callbacks for when an unlock begins, succeeds or is cancelled.
 */
package com.obsavio.themeresource;

/**
 * 解锁回调
 */
public interface UnlockListener {

	void onUnlockBegin();

	void onUnlockSuccess();

	void onUnlockCancel();
}
