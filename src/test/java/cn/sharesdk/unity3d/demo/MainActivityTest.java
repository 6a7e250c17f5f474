/*
 * Drives MainActivity under Robolectric the way Unity would, by calling its public methods and
 * choosing its options-menu items, and then checks the lines logged under UnityPlayer.TAG and
 * Purchase.TAG. Billing results are posted to the main looper rather than delivered inside the
 * call, so every read goes through logs(), which runs the looper first. init() sets the app up for
 * billing and then clears the log, so that each assertion sees only the lines its own test
 * produced.
 */
package cn.sharesdk.unity3d.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.Window;
import android.widget.EditText;

import com.evnetix.money.CmgameApplication;
import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import mm.purchasesdk.Purchase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import cn.sharesdk.unity3d.ShareSDKUtils;

/** Plays Unity's part against MainActivity as the app starts it, reading what Unity receives. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * This is the JSON that the activity forwards for an order answered with code 902; the des
	 * text is Purchase.getReason(902).
	 */
	private static final String UNPAID = "{\"type\":1,\"result\":902,\"des\":\"unpaid: the billing stand-in takes no money\"}";
	private Intent launch;
	private MainActivity activity;

	@Before
	public void start() {
		launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.evnetix.money");
		activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
	}

	/**
	 * The looper must be idled first, or results that are still posted would be missing. It
	 * returns every message for the tag since the last ShadowLog.clear, not only the new ones.
	 */
	private static List<String> logs(String tag) {
		shadowOf(Looper.getMainLooper()).idle();
		List<String> messages = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			messages.add(item.msg);
		}
		return messages;
	}

	private void init() {
		activity.Init("300008", "KEY", "GameUI");
		// The looper is idled here so that the posted onInitFinish runs and logs now, before the
		// clear, instead of leaking into the test's own lines.
		logs(UnityPlayer.TAG);
		ShadowLog.clear();
	}

	@Test
	public void startPreparesSharingAndOpensLauncherActivity() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof CmgameApplication);
		assertSame(RuntimeEnvironment.getApplication(), ShareSDKUtils.context);
		assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
	}

	@Test
	public void initReportsToTheGivenObjectAndShowsTheResult() {
		activity.Init("300008", "KEY", "GameUI");
		// The two OnDebug lines are sent during Init itself; the third line comes later, from the
		// posted init result.
		assertEquals(List.of("GameUI.OnDebug: appid300008appkeyKEY", "GameUI.OnDebug: ok300008appkeyKEY",
				"GameUI.onQueryFinish_Succeed: 初始化结果：initialised"), logs(UnityPlayer.TAG));
		assertEquals("初始化结果：initialised", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void initWithEmptyKeyReportsError1() {
		activity.Init("300008", "", "GameUI");
		// With an empty key, error1 is logged, but the ok line is still sent, and the init result
		// then reports code 901.
		assertEquals(List.of("GameUI.OnDebug: appid300008appkey", "GameUI.OnDebug: error1300008appkey",
				"GameUI.OnDebug: ok300008appkey", "GameUI.onQueryFinish_Succeed: 初始化结果：not initialised"),
				logs(UnityPlayer.TAG));
	}

	@Test
	public void billingReportsThePayResult() {
		init();
		activity.Billing("30000800001", 2);
		assertEquals(List.of("order 30000800001 x2"), logs(Purchase.TAG));
		assertEquals(List.of("GameUI.OnDebug: mPaycode 30000800001", "GameUI.OnDebug: " + UNPAID,
				"GameUI.OnPayResult: " + UNPAID), logs(UnityPlayer.TAG));
	}

	@Test
	public void billingNextRenewsTheLastOrder() {
		init();
		activity.Billing("30000800001", 2);
		// The "x" argument does not appear in the order; the paycode and count of the last Billing
		// are reused with the renewal flag.
		activity.BillingNext("x");
		assertEquals(List.of("order 30000800001 x2", "order 30000800001 x2 renewal"), logs(Purchase.TAG));
		assertTrue(logs(UnityPlayer.TAG).contains("GameUI.OnPayResult: " + UNPAID));
	}

	@Test
	public void billingCycleRenewsAfterTheFirstMonth() {
		init();
		activity.BillingCycle("30000800001", 1);
		// The second month renews the first month's count, so the order reads x1 and not the x2
		// that was passed.
		activity.BillingCycle("30000800001", 2);
		assertEquals(List.of("order 30000800001 x1", "order 30000800001 x1 renewal"), logs(Purchase.TAG));
	}

	@Test
	public void queryShowsProgressUntilTheResult() {
		init();
		activity.query("30000800001", "T1");
		// The dialog shows at once and is dismissed only when logs() runs the posted query result.
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		assertEquals(List.of("GameUI.OnDebug: 查询成功,该商品已购买", "GameUI.OnDebug: 查询结果：not bought"),
				logs(UnityPlayer.TAG));
		assertFalse(progress.isShowing());
	}

	@Test
	public void unsubShowsProgressUntilTheResult() {
		init();
		activity.Unsub("30000800001");
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		assertEquals(List.of("GameUI.OnDebug: 退订结果：not subscribed"), logs(UnityPlayer.TAG));
		assertFalse(progress.isShowing());
	}

	@Test
	public void cleanClearsTheBillingCache() {
		init();
		// Clean clears the billing cache, so the next order is answered with 901, not initialised.
		activity.Clean();
		activity.Billing("30000800001", 1);
		assertTrue(logs(UnityPlayer.TAG).contains("GameUI.OnPayResult: {\"type\":1,\"result\":901,\"des\":\"not initialised\"}"));
	}

	@Test
	public void paidOrderCarriesTheOrderFields() {
		init();
		HashMap<String, String> order = new HashMap<>();
		order.put("OrderId", "O1");
		order.put("Paycode", "30000800001");
		// A blank TradeID leaves tradeID out of the JSON, as the expected line at index 1 shows.
		order.put("TradeID", " ");
		IAPListener listener = new IAPListener(activity, new IAPHandler(activity));
		listener.onBillingFinish(102, order);
		// A null map yields only type, result and des, and code 1001 still reads 支付成功. Each call
		// logs two lines, so the OnPayResult lines sit at indexes 1 and 3.
		listener.onBillingFinish(1001, null);
		List<String> unity = logs(UnityPlayer.TAG);
		assertEquals("GameUI.OnPayResult: {\"type\":1,\"result\":102,\"orderID\":\"O1\",\"paycode\":\"30000800001\",\"des\":\"支付成功\"}",
				unity.get(1));
		assertEquals("GameUI.OnPayResult: {\"type\":1,\"result\":1001,\"des\":\"支付成功\"}", unity.get(3));
	}

	@Test
	public void boughtQueryCarriesTheOrderFields() {
		init();
		HashMap<String, String> order = new HashMap<>();
		order.put("LeftDay", "30");
		order.put("Paycode", "30000800001");
		// onQueryFinish prints the details line to System.out, so it is captured here, and the
		// finally block restores the stream even if the call throws.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			new IAPListener(activity, new IAPHandler(activity)).onQueryFinish(101, order);
		} finally {
			System.setOut(out);
		}
		assertEquals("查询成功,该商品已购买,剩余时间 ： 30,Paycode:30000800001", printed.toString().trim());
		assertEquals(List.of("GameUI.OnDebug: 查询成功,该商品已购买"), logs(UnityPlayer.TAG));
	}

	private EditText open(int item) {
		// This picks the menu item through the window's options panel, as a tap would, and then
		// returns the EditText from the alert dialog that opens.
		assertTrue(activity.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, item, 0));
		return (EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
	}

	private void enter(int item, String text) {
		open(item).setText(text);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The looper is idled so that anything posted by the positive button has run before the
		// test goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private List<String> billingNextOnAFreshStart() {
		// A new activity is built from the same launch intent, which shows that an entered value
		// outlives the activity that took it.
		activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		init();
		activity.BillingNext("x");
		return logs(Purchase.TAG);
	}

	@Test
	public void paycodeItemChangesAndKeepsThePaycode() {
		enter(MainActivity.ITEM0, "30000800002");
		// The new paycode is kept, and the count stays at its default of 1.
		assertEquals(List.of("order 30000800002 x1 renewal"), billingNextOnAFreshStart());
	}

	@Test
	public void quantityItemChangesAndKeepsTheQuantity() {
		enter(MainActivity.ITEM0, "30000800002");
		enter(MainActivity.ITEM1, "3");
		init();
		activity.BillingNext("x");
		assertEquals(List.of("order 30000800002 x3 renewal"), logs(Purchase.TAG));
		assertEquals(List.of("order 30000800002 x3 renewal"), billingNextOnAFreshStart());
	}

	@Test
	public void emptyOrNonNumberEntryChangesNothing() {
		enter(MainActivity.ITEM1, "3");
		enter(MainActivity.ITEM1, "three");
		enter(MainActivity.ITEM0, " ");
		assertEquals("3", open(MainActivity.ITEM1).getText().toString());
		// A non-number quantity and a blank paycode are both ignored, so the quantity stays 3 and
		// the paycode keeps its default of 00000000000000.
		assertEquals(List.of("order 00000000000000 x3 renewal"), billingNextOnAFreshStart());
	}
}
