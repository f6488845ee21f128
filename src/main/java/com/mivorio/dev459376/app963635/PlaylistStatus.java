/*
 * Loading, expanding and saving each have an in-progress state and result states; UNKNOWN means
 * none yet.
 */
package com.mivorio.dev459376.app963635;

/** The playlist manager's job status, kept in its preferences */
public enum PlaylistStatus
{
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
