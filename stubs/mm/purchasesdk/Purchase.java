/*
 * Stand-in for the carrier billing SDK. It takes no money: an order answers UNPAID, a query
 * NOT_BOUGHT and an unsubscription NOT_SUBSCRIBED. Any call made before a good setAppInfo, or
 * after clearCache, answers NOT_INITIALISED. Each result reaches the listener on the main
 * thread, after the call has returned.
 */
package mm.purchasesdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class Purchase {
	public static final String TAG = "Purchase";
	public static final int INIT_OK = 900;
	public static final int NOT_INITIALISED = 901;
	public static final int UNPAID = 902;
	public static final int NOT_BOUGHT = 903;
	public static final int NOT_SUBSCRIBED = 904;
	private static final Purchase instance = new Purchase();
	private final Handler main = new Handler(Looper.getMainLooper());
	private boolean ready;

	public static Purchase getInstance() {
		return instance;
	}

	public static String getReason(int code) {
		switch (code) {
		case INIT_OK:
			return "initialised";
		case NOT_INITIALISED:
			return "not initialised";
		case UNPAID:
			return "unpaid: the billing stand-in takes no money";
		case NOT_BOUGHT:
			return "not bought";
		case NOT_SUBSCRIBED:
			return "not subscribed";
		default:
			return "unknown code " + code;
		}
	}

	public void setAppInfo(String appId, String appKey) {
		ready = false;
		if (appId == null || appId.isEmpty() || appKey == null || appKey.isEmpty()) {
			throw new IllegalArgumentException("empty app id or key");
		}
		ready = true;
	}

	public void init(Context context, OnPurchaseListener listener) {
		int code = answer(INIT_OK);
		main.post(() -> listener.onInitFinish(code));
	}

	public void order(Context context, String paycode, int count, String data, boolean next,
			OnPurchaseListener listener) {
		Log.i(TAG, "order " + paycode + " x" + count + (next ? " renewal" : ""));
		int code = answer(UNPAID);
		main.post(() -> listener.onBillingFinish(code, null));
	}

	public void query(Context context, String paycode, String tradeId, OnPurchaseListener listener) {
		int code = answer(NOT_BOUGHT);
		main.post(() -> listener.onQueryFinish(code, null));
	}

	public void unsubscribe(Context context, String paycode, OnPurchaseListener listener) {
		int code = answer(NOT_SUBSCRIBED);
		main.post(() -> listener.onUnsubscribeFinish(code));
	}

	public void clearCache(Context context) {
		ready = false;
	}

	private int answer(int code) {
		return ready ? code : NOT_INITIALISED;
	}
}
