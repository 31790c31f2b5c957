// Stand-in for the UMeng update SDK's answer describing a new version.
package com.umeng.update;

public class UpdateResponse {
}
