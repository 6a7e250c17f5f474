/*
 * Unity activity that exposes purchase operations as methods for Unity scripts, and lets the user
 * edit the paycode and order quantity from the options menu, storing them in the "data"
 * SharedPreferences. Init must run first: it creates the IAPListener and sets up the static
 * purchase instance that every later call uses; before that, those calls throw inside their try
 * blocks and only print the error. Each SDK call is posted to the UI thread with runOnUiThread.
 * Results arrive asynchronously through IAPListener, which closes the progress dialog shown by
 * query and Unsub.
 */
package cn.sharesdk.unity3d.demo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import mm.purchasesdk.Purchase;

public class MainActivity extends UnityPlayerActivity {

	/**
	 * IAPListener reads these as Unity target names; Init overwrites UIUNITYOBJECT for all later
	 * messages.
	 */
	public static String UIUNITYOBJECT = "UI Root";
	public static String DEBUGCALLBACK = "OnDebug";
	public static String PayResult = "OnPayResult";
	public static String InitOk = "OnInitOk";
	private IAPListener mListener;
	/**
	 * Replaced by Init's arguments before the SDK receives them.
	 */
	private String mAPPID = "000000000000";
	private String mAPPKEY = "0000000000000000";
	private String mPaycode;
	private String tradeid;
	/**
	 * Overwritten in onCreate by the stored quantity, or 1 if none is saved.
	 */
	private int mProductNum = PRODUCT_NUM;
	private static final int PRODUCT_NUM = 1;
	private static final String PRODUCTNUM = "ProductNUM";
	private static final String PAYCODE = "Paycode";
	// 默认paycode
	private static final String LEASE_PAYCODE = "00000000000000";
	private ProgressDialog mProgressDialog;
	/**
	 * Static and null until Init's Runnable assigns it.
	 */
	public static Purchase purchase;

	Context mContext;
	Purchase mPur;
	Activity myActivity;
	public static final int ITEM0 = Menu.FIRST;
	public static final int ITEM1 = Menu.FIRST + 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		myActivity = this;
		// Missing preferences fall back to LEASE_PAYCODE and a quantity of 1.
		mPaycode = readPaycode();
		mProductNum = readProductNUM();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, ITEM0, Menu.NONE, "修改paycode");
		// Order 1 places this item after ITEM0, which uses Menu.NONE (0).
		menu.add(Menu.NONE, ITEM1, 1, "订购数量");
		return true;
	}

	// 修改paycode或订购数量，空输入或非数字的数量不做修改
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		final EditText input = new EditText(this);
		// Pre-fills the editor with the current paycode or quantity, depending on which item was
		// picked.
		input.setText(item.getItemId() == ITEM0 ? mPaycode : String.valueOf(mProductNum));
		new AlertDialog.Builder(this).setTitle(item.getTitle()).setView(input)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String text = input.getText().toString().trim();
						if (text.length() == 0) {
							return;
						}
						if (item.getItemId() == ITEM0) {
							mPaycode = text;
							// Stored under the same key and file that readPaycode reads, so the
							// value survives a restart.
							getSharedPreferences("data", MODE_PRIVATE).edit()
									.putString(PAYCODE, mPaycode).commit();
						} else {
							try {
								// Any int is accepted, including 0 or a negative number such as
								// "-3", and is then saved.
								mProductNum = Integer.parseInt(text);
							} catch (NumberFormatException e) {
								return;
							}
							saveProductNUM(mProductNum);
						}
					}
				}).setNegativeButton("取消", null).show();
		return true;
	}

	public void dismissProgressDialog() {
		// Does nothing if the dialog was never created or is already hidden, so listener callbacks
		// can call it unconditionally.
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}

	}

	// 从共享参数中读取paycode
	private String readPaycode() {
		SharedPreferences sharedata = getSharedPreferences("data", MODE_PRIVATE);
		return sharedata.getString(PAYCODE, LEASE_PAYCODE);
	}

	// 向共享参数中保存产品数量
	private void saveProductNUM(int num) {

		SharedPreferences.Editor sharedata = getSharedPreferences("data", MODE_PRIVATE)
				.edit();

		sharedata.putInt(PRODUCTNUM, num);

		sharedata.commit();

	}

	// 从共享参数中读取产品数量
	private int readProductNUM() {
		SharedPreferences sharedata = getSharedPreferences("data", MODE_PRIVATE);
		return sharedata.getInt(PRODUCTNUM, PRODUCT_NUM);
	}

	private void showProgressDialog() {
		// Created once and reused, so repeated query or Unsub calls never stack dialogs.
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setIndeterminate(true);
			mProgressDialog.setMessage("请稍候.....");
		}

		if (!mProgressDialog.isShowing()) {
			mProgressDialog.show();
		}
	}

	/**
	 * A setAppInfo failure is reported as "error1" but init is still attempted. An init failure
	 * reports "error2" and skips the "ok" message. A thrown-free init still completes later
	 * through IAPListener.onInitFinish.
	 */
	public void Init(String APPID, String APPKEY, String UIObject) {

		this.mAPPID = APPID;
		this.mAPPKEY = APPKEY;
		UIUNITYOBJECT = UIObject;

		Log.i("ZD", "appid" + this.mAPPID
				+ "UIUNITYOBJECT" + UIUNITYOBJECT);

		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				
				IAPHandler iapHandler = new IAPHandler(myActivity);

				UnityPlayer
						.UnitySendMessage(
								MainActivity.UIUNITYOBJECT,
								MainActivity.DEBUGCALLBACK,
								("appid" + mAPPID + "appkey" + mAPPKEY));

				mListener = new IAPListener(myActivity, iapHandler);
				

				  purchase = Purchase.getInstance();
				  try {
				  purchase.setAppInfo(mAPPID, mAPPKEY);
				  } catch (Exception e1) {
				 
					  
					  
				  e1.printStackTrace();
				  
				  UnityPlayer
				  .UnitySendMessage(
				  MainActivity.UIUNITYOBJECT,
				  MainActivity.DEBUGCALLBACK,
				  ("error1" + mAPPID + "appkey" + mAPPKEY));
				  }
				 
				try {
					purchase.init(myActivity, mListener);
				} catch (Exception e) {
					e.printStackTrace();
					UnityPlayer
					.UnitySendMessage(
					MainActivity.UIUNITYOBJECT,
					MainActivity.DEBUGCALLBACK,
					("error2" + mAPPID + "appkey" + mAPPKEY));
					return;
				}
				
				UnityPlayer
				.UnitySendMessage(
				MainActivity.UIUNITYOBJECT,
				MainActivity.DEBUGCALLBACK,
				("ok" + mAPPID + "appkey" + mAPPKEY));
				
			}

		});
	}

	/**
	 * Orders with the current mPaycode and mProductNum, the last values set by Billing,
	 * BillingCycle, query, Unsub, the menu or preferences, passing true where Billing passes
	 * false.
	 */
	public void BillingNext(String paycode) {
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					 System.out.println("productnum=" + mProductNum);
					purchase.order(myActivity, mPaycode, mProductNum,
							"smmoneymm1", true, mListener);

				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});
	}

	/**
	 * The fields are set on the caller's thread and read when the Runnable runs. The "mPaycode"
	 * debug message is sent only if order did not throw.
	 */
	public void Billing(String paycode, int productNum) {

		this.mPaycode = paycode;
		this.mProductNum = productNum;

		Log.i("ZD", "Billing mPaycode" + this.mPaycode + "mProductNum"
				+ this.mProductNum + "UIUNITYOBJECT" + UIUNITYOBJECT);

		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {

					Log.i("ZD", "mPaycode" + mPaycode + "mProductNum"
							+ mProductNum);

					purchase.order(myActivity, mPaycode, mProductNum,
							"smmoneymm1", false, mListener);

				} catch (Exception e) {
					e.printStackTrace();
					return;
				}

				UnityPlayer
						.UnitySendMessage(
								MainActivity.UIUNITYOBJECT,
								MainActivity.DEBUGCALLBACK,
								("mPaycode " + mPaycode));

			}

		});
	}

	/**
	 * currentMonth is stored in mProductNum, but the quantity ordered is always 1. For example,
	 * currentMonth 1 orders with false, while 3 orders with true.
	 */
	public void BillingCycle(String paycode, int currentMonth) {

		this.mPaycode = paycode;
		this.mProductNum = currentMonth;
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {

					// 第一个月以外按续订方式订购
					if (mProductNum == 1) {
						purchase.order(myActivity, mPaycode, 1,
								"smmoneymm1", false, mListener);

					} else {
						purchase.order(myActivity, mPaycode, 1,
								"smmoneymm1", true, mListener);
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		});
	}

	/**
	 * The progress dialog is shown only if query returns without throwing; onQueryFinish closes
	 * it.
	 */
	public void query(String paycode, String TradeID) {
		this.mPaycode = paycode;

		this.tradeid = TradeID;
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					purchase.query(myActivity, mPaycode, null, mListener);
				} catch (Exception e) {
					e.printStackTrace();
					return;
				}
				showProgressDialog();
			}
		});

	}

	/**
	 * Clears the SDK's cache for this activity; any failure is only printed.
	 */
	public void Clean() {
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					purchase.clearCache(myActivity);
				} catch (Exception e1) {

					e1.printStackTrace();
				}
			}
		});
	}

	/**
	 * The dialog appears only after unsubscribe returns normally, and onUnsubscribeFinish
	 * dismisses it.
	 */
	public void Unsub(String paycode) {
		this.mPaycode = paycode;
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					purchase.unsubscribe(myActivity, mPaycode, mListener);
				} catch (Exception e) {
					e.printStackTrace();
					return;
				}
				showProgressDialog();
			}
		});
	}
}
