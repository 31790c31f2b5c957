// Stand-in for the UMeng update SDK's download listener.
package com.umeng.update;

public interface UmengDownloadListener {
	void OnDownloadUpdate(int progress);

	void OnDownloadStart();

	void OnDownloadEnd(int result, String file);
}
