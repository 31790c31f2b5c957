// Stand-in for the UMeng social SDK's request types.
package com.umeng.socialize.controller;

public enum RequestType {
	SOCIAL
}
