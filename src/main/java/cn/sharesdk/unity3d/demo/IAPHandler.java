/*
 * Shows each message's obj as a short toast; the obj must be a String. The handler runs on the
 * main looper whatever thread sends to it.
 */
package cn.sharesdk.unity3d.demo;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

/**
 * Shows the player the result text that IAPListener sends it.
 */
public class IAPHandler extends Handler {

	private Context context;

	public IAPHandler(Context context) {
		super(Looper.getMainLooper());
		this.context = context;
	}

	@Override
	public void handleMessage(Message msg) {
		Toast.makeText(context, (String) msg.obj, Toast.LENGTH_SHORT).show();
	}
}
