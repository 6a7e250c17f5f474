/*
 * Stand-in for the sharing SDK's Unity bridge: it keeps the context it is prepared with.
 */
package cn.sharesdk.unity3d;

import android.content.Context;

public class ShareSDKUtils {
	public static Context context;

	public static void prepare(Context context) {
		ShareSDKUtils.context = context;
	}
}
