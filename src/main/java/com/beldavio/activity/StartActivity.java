/*
 * Startup screen that shows the installed version name, checks the network and, when online,
 * fetches update information before moving on to MainActivity. A 10 ms delayed task calls
 * registerRunable first, because checkNetWork can reach softUpdate, whose timer task runs
 * updateRunnable on a new thread, and that runnable posts to updateHandler. The worker thread
 * writes the bean and message fields. The main-thread handler then reads them to choose between an
 * upgrade dialog, going straight to MainActivity, or hiding the layout. The refresh button calls
 * checkNetWork again to retry.
 */
package com.beldavio.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evvodex.diancanbao.R;
import com.beldavio.bean.UpdataBean;
import com.beldavio.utils.BlueToothUtils;
import com.beldavio.utils.HttpGetUtils;
import com.beldavio.utils.Log;

import java.util.Timer;
import java.util.TimerTask;

import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONObject;

public class StartActivity extends BaseAactivity {
	private RelativeLayout relativeLayout;
	private Runnable updateRunnable;
	private Handler updateHandler;
	/**
	 * Set by the worker thread just before sending; handleMessage reads this field rather than its
	 * own msg argument.
	 */
	private Message message;
	private Button btn;
	/**
	 * The one pending check: softUpdate replaces it and onDestroy cancels it.
	 */
	private Timer timer;
	/**
	 * Time in ms of the last back press that showed the exit hint; starting at 0 makes the first
	 * press always show it.
	 */
	private long exitTime = 0;
	/**
	 * Update details from the last successful parse; if fetching or parsing throws, it keeps its
	 * earlier value, which is null at first.
	 */
	private UpdataBean bean;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_start);
		initView();
		showVersion();
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				registerRunable();
				openNeededHard();
				checkNetWork();
			}
		}, 10);

	}

	/**
	 * Bluetooth is cycled only when a printer address is stored under "address" in the "bt"
	 * preferences, since "test" is the value returned when none is stored: it is closed if already
	 * on, then opened again.
	 */
	private void openNeededHard() {
		if (!this.getSharedPreferences("bt", Context.MODE_PRIVATE).getString(
				"address", "test").trim().equals("test")) {
			if (BlueToothUtils.isOpen()) {
				BlueToothUtils.closeBluetooth();
			}
			BlueToothUtils.openBlueTooth(this, false);
		}
	}

	private void initView() {
		relativeLayout = findViewById(R.id.start_rel);
		btn = findViewById(R.id.flush_btn);
		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				checkNetWork();
			}
		});

	}

	private void showVersion() {
		try {
			String version = this.getVersionName();
			TextView versionName = findViewById(R.id.textView2);
			versionName.setText("版本V" + version);
		} catch (Exception e) {
			// On failure the version label keeps its layout text.
			Log.e("获取版本名称失败");
		}
	}

	/**
	 * When offline, the layout is hidden and nothing is scheduled. When online, each call
	 * schedules a check in place of one not yet started.
	 */
	private boolean checkNetWork() {
		boolean isOpen = false;
		if (!HttpGetUtils.isOpenNetwork(StartActivity.this)) {
			Log.d("no network");
			relativeLayout.setVisibility(View.GONE);
		} else {
			Log.d("has network");
			relativeLayout.setVisibility(View.VISIBLE);
			softUpdate();
			isOpen = true;
		}
		return isOpen;
	}

	// 快速按2下退出程序
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			// Example: a press at 10000 ms shows the hint and stores 10000; a press at 11500 ms is
			// 1500 ms later, so Bluetooth closes and the activity finishes, and the event still
			// goes on to the default handler; a press at 12500 ms would show the hint again
			// instead.
			if ((System.currentTimeMillis() - exitTime) > 2000) {
				Toast.makeText(getApplicationContext(), "再按一次退出程序",
						Toast.LENGTH_SHORT).show();
				exitTime = System.currentTimeMillis();
				return true;
			} else {
				// 关闭蓝牙
				BlueToothUtils.closeBluetooth();
				finish();
			}

		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 注册检查升级的线程
	 */
	private void registerRunable() {

		updateRunnable = new Runnable() {

			@Override
			public void run() {
				// 获取响应的字符串
				String result = HttpGetUtils.getRequest(getResources()
						.getString(R.string.url_updata));
				Log.d("update url: "
						+ getResources().getString(R.string.url_updata)
						+ " result:" + result);

				// The response must be a JSON object whose "data" value, read as a string, maps
				// onto UpdataBean; a parse failure is only printed.
				try {
					JSONObject jsonObject = new JSONObject(result);
					ObjectMapper mapper = new ObjectMapper();
					bean = mapper.readValue(jsonObject.getString("data"),
							UpdataBean.class);
				} catch (Exception e) {
					e.printStackTrace();
				}

				// 将消息发送到主线程的消息队列
				message = new Message();
				// Only an empty response gives what 2; any other response gives 1, even one that
				// failed to parse, and the handler then acts on whatever bean already holds.
				if (result.equals("")) {
					// 取不到，隐藏界面
					message.what = 2;
				} else {
					message.what = 1;
				}
				updateHandler.sendMessage(message);
			}
		};
		/**
		 * 根据检查结果更新界面
		 */
		updateHandler = new Handler() {

			// Created on the main thread inside the delayed task, so messages are handled there
			// and can change views and start activities.
			@Override
			public void handleMessage(Message msg) {
				Log.d(" handler receiver message:" + msg);
				// A check started by a retry may answer after an earlier one already moved on.
				if (isFinishing()) {
					return;
				}
				/* 在这里更新UI */
				if (message.what == 1) {
					// Each path here ends in finish(), either at once or after the dialog is
					// answered or dismissed; an exception is only printed and leaves this screen
					// open.
					try {
						if (bean != null) {
							// Versions compare part by part as numbers, so "1.10.0" is newer
							// than "1.9.0"; see compareVersion.
							if (compareVersion(getVersionName(),
									bean.getVersionName()) < 0) {

								// The dialog appears only when the installed version compares
								// lower than the server's; an empty description leaves only the
								// question.
								String hintContent;
								if (bean.getDescription().equals("")) {
									hintContent = "是否立即升级版本？";
								} else {
									hintContent = "更新内容如下：\n"
											+ bean.getDescription()
											+ "\n是否立即升级版本？";
								}
								// 弹出提示框，让用户选择是否要升级版本
								new AlertDialog.Builder(StartActivity.this)
										.setTitle("检测到新版本")
										.setMessage(hintContent)
										.setPositiveButton(
												"确定",
												new DialogInterface.OnClickListener() {

													@Override
													public void onClick(
															DialogInterface dialog,
															int which) {
														// 弹出系统浏览器下载文件
														Uri uri = Uri
																.parse(bean
																		.getDownUrl());
														// Hands the download address to whatever app handles
														// ACTION_VIEW for it, then closes this screen
														// without opening MainActivity.
														Intent intent = new Intent(
																Intent.ACTION_VIEW,
																uri);
														startActivity(intent);
														finish();

													}
												})
										.setNegativeButton(
												"取消",
												new DialogInterface.OnClickListener() {

													@Override
													public void onClick(
															DialogInterface arg0,
															int arg1) {
														// 直接跳转到主界面
														Intent intent = new Intent(
																StartActivity.this,
																MainActivity.class);
														startActivity(intent);
														finish();
													}
												})
										.setOnCancelListener(
												new DialogInterface.OnCancelListener() {

													@Override
													public void onCancel(
															DialogInterface dialog) {
														// 取消弹窗，直接跳转到主界面
														dialog.cancel();
														// Dismissing the dialog without pressing a button
														// behaves like the negative button.
														Intent intent = new Intent(
																StartActivity.this,
																MainActivity.class);
														startActivity(intent);
														finish();
														return;
													}
												}).show();
							} else {
								// 服务器版本，不比手机版本高，直接跳转到主界面
								Intent intent = new Intent(StartActivity.this,
										MainActivity.class);
								startActivity(intent);
								finish();
							}
						} else {
							Log.d("get bean empty");
							// 取不到，直接进入下个界面
							Intent intent = new Intent(StartActivity.this,
									MainActivity.class);
							startActivity(intent);
							finish();

						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if (message.what == 2) {
					// Nothing navigates here; the refresh button can start another check.
					relativeLayout.setVisibility(View.GONE);
				}
			}
		};

	}

	@Override
	protected void onDestroy() {
		// Cancelling drops a check that has not started yet; a fetch thread that is already
		// running is not stopped by this.
		if (timer != null) {
			timer.cancel();
		}
		super.onDestroy();
	}

	/**
	 * 检测程序是否进行升级
	 */
	private void softUpdate() {
		TimerTask task = new TimerTask() {

			@Override
			public void run() {
				// The timer thread only starts another thread, so each check runs its fetch on its
				// own thread.
				Thread thread = new Thread(updateRunnable);
				thread.start();
			}
		};

		if (timer != null) {
			timer.cancel();
		}
		timer = new Timer();
		// The fetch starts 1000 ms after this call.
		timer.schedule(task, 1000);
	}

	/**
	 * Compares two dotted version names part by part, each by its leading digits, so a suffix
	 * such as "-beta" is ignored and a missing or non-numeric part counts as 0.
	 */
	private static int compareVersion(String a, String b) {
		// Example: "1.10.0" against "1.9" compares 1 with 1, then 10 with 9, and returns 1; "2.0"
		// against "2.0.0" pads the third part with 0 and returns 0.
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			long p = leadingNumber(i < x.length ? x[i] : "");
			long q = leadingNumber(i < y.length ? y[i] : "");
			if (p != q) {
				return p < q ? -1 : 1;
			}
		}
		return 0;
	}

	private static long leadingNumber(String part) {
		// The regex keeps the leading run of digits, so "3-beta" gives "3" and "rc1" gives the
		// empty string, hence 0.
		String digits = part.replaceFirst("^(\\d*).*$", "$1");
		return digits.isEmpty() ? 0 : Long.parseLong(digits);
	}

	/**
	 * 获取当前版本的版本名称
	 */
	private String getVersionName() throws Exception {
		// 获取packagemanager的实例
		PackageManager packageManager = getPackageManager();
		// 获取当前包的信息
		PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(),
				0);
		String version = packInfo.versionName;
		return version;
	}

}
