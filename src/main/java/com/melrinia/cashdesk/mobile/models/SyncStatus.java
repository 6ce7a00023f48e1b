/*
 * Maps a sync state to an integer code and a resource id for its label. fromCode returns null
 * rather than throwing for an unknown code such as 3, so callers must check the result.
 */
package com.melrinia.cashdesk.mobile.models;

import app.resources.ResourceIds;

public enum SyncStatus {

	SYNCHRONIZED( 0, ResourceIds.sync_status_synchronized ),
	NOT_READY( 1, ResourceIds.sync_status_not_ready ),
	READY( 2, ResourceIds.sync_status_ready );

	public int code;
	public int nameResId;

	SyncStatus( int code, int nameResId ) {
		this.code = code;
		this.nameResId = nameResId;
	}

	public static SyncStatus fromCode( int code ) {
		for( SyncStatus s : values() ) {
			if( s.code == code ) {
				return s;
			}
		}
		return null;
	}

}
