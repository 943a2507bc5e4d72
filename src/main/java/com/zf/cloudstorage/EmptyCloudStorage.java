/*
 * Base for storage variants built without view or delegate; the superclass then installs the
 * default delegate.
 */
package com.zf.cloudstorage;

public abstract class EmptyCloudStorage extends ZCloudStorage {

	protected EmptyCloudStorage() {
		super(null, null);
	}

}
