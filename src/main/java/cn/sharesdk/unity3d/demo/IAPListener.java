/*
 * Receives the purchase SDK's callbacks and forwards each result to a Unity game object through
 * UnityPlayer.UnitySendMessage, using the object and method names held in MainActivity's static
 * fields. Billing results are packed into a JSON string, while init, query and unsubscribe results
 * go out as plain text. The billing, query and unsubscribe callbacks close MainActivity's progress
 * dialog after reporting. onInitFinish also posts a message with what 10000 to the IAPHandler.
 */
package cn.sharesdk.unity3d.demo;

import android.content.Context;
import android.os.Message;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.HashMap;

import mm.purchasesdk.OnPurchaseListener;
import mm.purchasesdk.Purchase;

import org.json.JSONObject;

public class IAPListener implements OnPurchaseListener {

	private final String TAG = "IAPListener";
	private MainActivity context;
	private IAPHandler iapHandler;

	public IAPListener(Context context, IAPHandler iapHandler) {
		// The cast throws ClassCastException unless the context is a MainActivity, which is needed
		// later for dismissProgressDialog.
		this.context = (MainActivity) context;
		this.iapHandler = iapHandler;
	}

	/**
	 * The four download and apply hooks are empty, so nothing reaches Unity for those stages.
	 */
	@Override
	public void onAfterApply() {

	}

	@Override
	public void onAfterDownload() {

	}

	@Override
	public void onBeforeApply() {

	}

	@Override
	public void onBeforeDownload() {

	}

	@Override
	public void onBillingFinish(int statusCode, HashMap orderInfo) {
		Log.d(TAG, "billing finish, status code = " + statusCode);
		String result = "订购结果：订购成功";

		iapHandler.obtainMessage(10001);

		JSONObject jobj = new JSONObject();
		try {
			jobj.put("type", 1);
			jobj.put("result", statusCode);

			// 102、104、1001 表示订购成功
			if (statusCode == 102 || statusCode == 104 || statusCode == 1001) {
				
				// With a success code but null orderInfo, the JSON holds only type, result and
				// des.
				if (orderInfo != null) {
					String temp = (String) orderInfo.get("LeftDay");
					if (temp != null && temp.trim().length() != 0) {
						jobj.put("leftday", temp);
					}
					temp = (String) orderInfo.get("OrderId");
					if (temp != null && temp.trim().length() != 0) {
						jobj.put("orderID", temp);
					}
					temp = (String) orderInfo.get("Paycode");
					if (temp != null && temp.trim().length() != 0) {
						jobj.put("paycode", temp);
					}
					temp = (String) orderInfo.get("TradeID");
					if (temp != null && temp.trim().length() != 0) {
						jobj.put("tradeID", temp);
					}
					temp = (String) orderInfo.get("OrderType");
					if (temp != null && temp.trim().length() != 0) {
						jobj.put("ordertype", temp);
					}
				}
				jobj.put("des", "支付成功");
			} else {
				// Failure text comes from the SDK's Purchase.getReason for the status code.
				jobj.put("des", Purchase.getReason(statusCode));
			}

			UnityPlayer.UnitySendMessage(MainActivity.UIUNITYOBJECT, MainActivity.DEBUGCALLBACK, jobj.toString());

		} catch (Exception e) {
			UnityPlayer.UnitySendMessage(MainActivity.UIUNITYOBJECT, MainActivity.PayResult, "生成支付数据异常 "
					+ jobj.toString() + " error:" + e.getMessage());
			e.printStackTrace();
		}
		// This runs whether or not the try block threw. After an exception, PayResult therefore
		// receives two messages: the error text, then the partially built JSON.
		UnityPlayer.UnitySendMessage(MainActivity.UIUNITYOBJECT, MainActivity.PayResult, jobj.toString());

		context.dismissProgressDialog();
		System.out.println(result);
	
	}

	@Override
	public void onInitFinish(int statusCode) {
		Log.d(TAG, "Init finish, status code = " + statusCode);

		Message msg = iapHandler.obtainMessage(10000);
		String result = "初始化结果：" + Purchase.getReason(statusCode);
		msg.obj = result;

		msg.sendToTarget();
		UnityPlayer.UnitySendMessage(MainActivity.UIUNITYOBJECT, "onQueryFinish_Succeed", result);
	}

	@Override
	public void onQueryFinish(int statusCode, HashMap orderInfo) {
		Log.d(TAG, "license finish, status code = " + statusCode);

		iapHandler.obtainMessage(10002);
		String result = "查询成功,该商品已购买";
		UnityPlayer.UnitySendMessage(MainActivity.UIUNITYOBJECT, MainActivity.DEBUGCALLBACK, result);
		switch (statusCode) {
		case 101:
			// 查询成功时附加剩余时间、订单号和计费代码
			String leftday = (String) orderInfo.get("LeftDay");
			if (leftday != null && leftday.trim().length() != 0) {
				result += ",剩余时间 ： " + leftday;
			}

			String order = (String) orderInfo.get("OrderId");
			if (order != null && order.trim().length() != 0) {
				result += ",OrderID ： " + order;
			}

			String paycode = (String) orderInfo.get("Paycode");
			if (paycode != null && paycode.trim().length() != 0) {
				result += ",Paycode:" + paycode;
			}
			break;
		default:
			result = "查询结果：" + Purchase.getReason(statusCode);
			UnityPlayer.UnitySendMessage(MainActivity.UIUNITYOBJECT, MainActivity.DEBUGCALLBACK, result);
			break;

		}

		System.out.println(result);
		context.dismissProgressDialog();
	}

	@Override
	public void onUnsubscribeFinish(int statusCode) {
		String result = "退订结果：" + Purchase.getReason(statusCode);
		System.out.println(result);
		context.dismissProgressDialog();
		UnityPlayer.UnitySendMessage(MainActivity.UIUNITYOBJECT, MainActivity.DEBUGCALLBACK, result);
	}
}
