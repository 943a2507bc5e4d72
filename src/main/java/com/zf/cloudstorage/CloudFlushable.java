/*
 * Single-method contract that ZCloudStorage implements to wait for queued cloud work.
 */
package com.zf.cloudstorage;

public interface CloudFlushable {
	void flush();
}
