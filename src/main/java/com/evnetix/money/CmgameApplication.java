/*
 * Prepares ShareSDK's Unity utilities with the application context when Android creates this
 * application.
 */
package com.evnetix.money;

import android.app.Application;

import cn.sharesdk.unity3d.ShareSDKUtils;

public class CmgameApplication extends Application {
	@Override
	public void onCreate(){
		super.onCreate();
		ShareSDKUtils.prepare(this.getApplicationContext());	
	}

}
