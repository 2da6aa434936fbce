/*
 * Hosts the ordering web pages in a WebView and links them to a Bluetooth receipt printer. Page
 * callbacks post load states to the main handler, which starts a 30-second timeout task and shows
 * or hides the web layout. Page JavaScript calls the resorder object, which hands print text to a
 * separate print thread. That thread parses the text through BlueToothPrint when WorkService's
 * work thread is connected, and otherwise tries the saved printer address again and reports back
 * to the main handler. The main handler also receives connection results and saves a successful
 * address in the bt preferences for later launches, while a network broadcast receiver keeps
 * haveNet and the cache mode current.
 */
package com.beldavio.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.lvrenyang.rwbt.BTRWThread;
import com.evvodex.diancanbao.R;
import com.beldavio.receiver.BluetoothPairRequestReceiver;
import com.beldavio.service.BlueToothPrint;
import com.beldavio.service.Global;
import com.beldavio.service.WorkService;
import com.beldavio.utils.BlueToothUtils;
import com.beldavio.utils.Log;

import java.util.Set;

public class MainActivity extends BaseAactivity {
	private WebView webView;
	private ProgressBar pBar;
	private Handler handler;

	// ------------------------webview 中需要清空历史记录的url，每当匹配到改url时，清空浏览器的历史记录 ,按照正则表达式从配置文件中添加-----------------------
	private String[] clearHisUrls;
	// --------------------网络标识------------------------------
	private NetChangeReceiver receiver = null;
	// -------------------配对请求广播配置------------------------
	private BluetoothPairRequestReceiver bluetoothPairRequestReceiver = null;
	/**
	 * Starts true and is changed only by NetChangeReceiver; both WebViewClient hooks read it to
	 * show netDisconnectHint, and shouldOverrideUrlLoading also refuses to load while it is false.
	 */
	private boolean haveNet = true;
	private final static String netAction = ConnectivityManager.CONNECTIVITY_ACTION;
	private final static String netDisconnectHint = "请连接网络，\"三餐点菜宝\"正常工作需要网络";

	/**
	 * Time of the last back press that showed the exit hint; starting at 0 makes the first press
	 * always show the hint.
	 */
	private long exitTime = 0;

	/**
	 * Set by load errors and by the timeout task, and cleared only by a received title other than
	 * the not-found title; while true, LOAD_COMPLETE leaves the layout hidden and back presses go
	 * to exit handling instead of history.
	 */
	private boolean error = false;

	/**
	 * LOAD_ codes go to the main handler; BTCONNECT and BTCONNECTSUCCESS share the numbering but
	 * BTCONNECT is sent to printHandler.
	 */
	static final int LOAD_ING = 99;
	static final int LOAD_COMPLETE = 100;
	static final int LOAD_ERROR = 101;
	static final int LOAD_REWORK = 102;
	private RelativeLayout webLayout;
	static final int BTCONNECT = 103;
	static final int BTCONNECTSUCCESS = 104;

	// webview 中不能加载任务异常处理机制
	//异步线程用于判断网页加载是否超时
	private LoadTimeoutTask currentTask;
	/**
	 * Sleeps 30 seconds off the main thread, then treats a page still below full progress as
	 * failed. Each LOAD_ING cancels the previous task with interruption, so that task's sleep ends
	 * early and onCancelled runs instead of onPostExecute; only the newest task can mark a
	 * timeout.
	 */
	private class LoadTimeoutTask extends AsyncTask<String, String, String> {
		/**
		 * Creation time in ms, used only to tell tasks apart in log lines.
		 */
		private long taskId = System.currentTimeMillis();
		public LoadTimeoutTask() {
		}

		@Override
		protected String doInBackground(String... params) {
			try {
				Log.d("taskId: " + taskId + " is running ");
				Thread.sleep(30 * 1000);
			} catch (InterruptedException e) {
				Log.d("taskId: " + taskId + " is interrupte");
			}
			return "success";
		}
		
		@Override
		protected void onCancelled(String str) {
			Log.d("cancel async taskId : " + taskId);
		}

		@Override
		protected void onPostExecute(String result) {
			Log.d("enter on post execute taskId " + taskId);
			// Runs on the main thread, so the WebView can be read here; a page stuck at 70 after
			// 30 s hides the bar and layout and sets error.
			if (webView.getProgress() < 100) {
				Log.d("timeout taskId " + taskId);
				pBar.setVisibility(View.GONE);
				error = true;
				webLayout.setVisibility(View.GONE);

			}
			super.onPostExecute(result);
		}
	}

	// 文件上传变量
	public static final int FILECHOOSER_RESULTCODE = 5173;
	/**
	 * Pending file-chooser callback, set by openFileChooser and released after one delivery in
	 * onActivityResult, which matches FILECHOOSER_RESULTCODE to find it.
	 */
	private ValueCallback<Uri> mUploadMessage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Loaded before setWebView starts the first load, because onPageFinished matches every
		// finished URL against this list.
		clearHisUrls = this.getResources().getStringArray(R.array.clear_history);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// initView binds the views that setWebView configures; the handler is created right after,
		// before onCreate returns, so page callbacks that arrive later find it set.
		initView();
		setWebView();
		registerHandler();
		CookieSyncManager.createInstance(this);
		// 标记handler, 用于显示信息
		WorkService.addHandler(handler);
		// 初始化打印
		btPrint = new BlueToothPrint(handler);

		// 异常处理机制
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

			// Replaces the default handler for every thread: it closes BTRWThread, shows the
			// exception text from a new looper thread, waits 2 s so the toast can appear, then
			// kills the process.
			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				new Thread() {

					@Override
					public void run() {
						// Toast needs a looper on the calling thread, so this helper thread
						// prepares one and loops.
						Looper.prepare();
						BTRWThread.Close();
						Toast.makeText(getApplicationContext(),
								"很抱歉，程序出现异常，即将退出。请稍后重新打开应用" + ex.toString(), Toast.LENGTH_LONG)
								.show();
						Looper.loop();
					}
				}.start();

				try {
					Thread.sleep(2000);
				} catch (Exception e) {
				}
				android.os.Process.killProcess(android.os.Process.myPid());
				System.exit(2);
			}
		});
		// Starts WorkService only while its static workThread is unset; autoConnectBT and the
		// print thread both call into that thread.
		if (WorkService.workThread == null) {
			Intent intent = new Intent(MainActivity.this, WorkService.class);
			startService(intent);
		}

		// printHandler is created inside the print thread's run, so it may still be null right
		// after start; the 1 s delay gives it time, and the null check drops the connect request
		// if it is still missing.
		printThread = new PrintThread();
		printThread.start();
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				if (printHandler != null) {
					printHandler.sendEmptyMessage(BTCONNECT);
				}

			}
		}, 1000);
		// 注册网络变化广播接收者
		registerNetChangeReceiver();
		// 注册蓝牙配对请求广播
		registerPariRequestReceiver();

	}

	private void registerHandler() {
		handler = new Handler(new Handler.Callback() {

			@Override
			public boolean handleMessage(Message msg) {
				switch (msg.what) {
				// Each page start restarts the timeout, so only the most recently started page can
				// time out.
				case LOAD_ING:
					if (currentTask != null) {
						currentTask.cancel(true);
						currentTask = null;
					}
					currentTask = new LoadTimeoutTask();
					currentTask.execute();
					break;
				case LOAD_COMPLETE:
					// A finished page shows the layout only when no error or timeout was recorded;
					// this case never clears error.
					if (!error) {
						webLayout.setVisibility(View.VISIBLE);

					}
					break;
				case LOAD_ERROR:
					error = true;
					webLayout.setVisibility(View.GONE);
					break;
				case 100005:
					// 蓝牙连接结果：0 失败，1 连接成功并保存地址，2 成功
					int result = msg.arg1;
					switch (result) {
					case 0:
						// isStartUpConnect silences the failure dialog and the case-1 toast for
						// the automatic connect at launch; case 2 always shows its toast.
						if (!isStartUpConnect) {
							showHint(Global.toast_fail);
						}
						break;
					case 1:
						// The saved address is what getSuccessConnectedMac reads on later launches
						// and reconnect attempts.
						SharedPreferences.Editor sharedata = getSharedPreferences(
								"bt", Context.MODE_PRIVATE).edit();
						sharedata.putString("address", (String) msg.obj);
						sharedata.commit();
						if (!isStartUpConnect) {
							Toast.makeText(MainActivity.this,
									Global.toast_success, Toast.LENGTH_LONG).show();
						}
						break;
					case 2:
						Toast.makeText(MainActivity.this,
								Global.toast_success, Toast.LENGTH_LONG).show();
						break;
					default:
						break;
					}
					// Cleared after the first result of any kind, so only that one attempt stays
					// quiet.
					if (isStartUpConnect) {
						isStartUpConnect = false;
					}
					break;
				case 100330:
					// Shows the text carried under key err in the message bundle.
					String errorinfo = msg.getData().getString("err");
					Toast.makeText(MainActivity.this, errorinfo,
							Toast.LENGTH_LONG).show();
					break;
				case 100332:
					Toast.makeText(MainActivity.this,
							Global.sendPNClose, Toast.LENGTH_LONG).show();
					break;
				case 100333:
					Toast.makeText(MainActivity.this,
							Global.sendPNAutoStart, Toast.LENGTH_LONG).show();
					break;
				case 100334:
					// Shows the message text only when Wi-Fi is available; otherwise asks the user
					// to connect to Wi-Fi first.
					if (!isConnectWifi()) {
						Toast.makeText(MainActivity.this, "请连接 wifi后再使用手机捕捉功能", Toast.LENGTH_LONG)
						.show();
					}else{
						Toast.makeText(MainActivity.this, (String)msg.obj, Toast.LENGTH_LONG)
						.show();
					}
					
					break;
				// Sent by the print thread when the printer is not connected. arg1 1 means a
				// reconnect to the saved address has started, so only a wait toast appears; any
				// other value opens a dialog that can launch the pairing screen.
				case NOTCONNECTBTPRINT:
					int opt = msg.arg1;
					if (1 == opt) {
						Toast.makeText(MainActivity.this, "正在尝试连接蓝牙打印机，请稍等...",
								Toast.LENGTH_LONG).show();
					}else{
						new AlertDialog.Builder(MainActivity.this)
								.setTitle("提示")
								.setMessage(Global.toast_notconnect)
								.setPositiveButton("确定",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												launchConnectBTActivity();
											}
										}).setNegativeButton("取消", null)
								.setOnCancelListener(new DialogInterface.OnCancelListener() {

									@Override
									public void onCancel(DialogInterface dialog) {
										dialog.cancel();
									}
								}).show();
					}
					
					break;

				default:
					// Returning false for unknown codes lets the Handler fall back to its own
					// handleMessage.
					return false;
				}
				return true;
			}
		});
	}

	private void initView() {
		setContentView(R.layout.activity_main);
		pBar = findViewById(R.id.progressBar1);
		webView = findViewById(R.id.webView1);
		webLayout = findViewById(R.id.web_layout);
		// Reloading runs through onPageStarted again and restarts the timeout task.
		flushButton = findViewById(R.id.flush_btn);
		flushButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				webView.reload();
			}
		});
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void setWebView() {
		webView.setFadingEdgeLength(0);
		WebSettings wbs = webView.getSettings();
		wbs.setJavaScriptEnabled(true);
		wbs.setJavaScriptCanOpenWindowsAutomatically(true);
		wbs.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
		wbs.setAppCacheEnabled(true);
		wbs.setAllowFileAccess(true);
		wbs.setDomStorageEnabled(true);
		// 设置地理位置定位
		wbs.setGeolocationEnabled(true);

		// Appends a fixed suffix to the default user agent, which page scripts can read.
		String agent = wbs.getUserAgentString() + " /0xiaoAppBT";
		wbs.setUserAgentString(agent);
		// 设置支持伸缩
		wbs.setSupportZoom(false);
		wbs.setBuiltInZoomControls(true);

		wbs.setDefaultTextEncodingName("UTF-8");
		webView.setVerticalFadingEdgeEnabled(true);
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);
		webView.setHapticFeedbackEnabled(false);
		// Page JavaScript sees WebAppInterface as the global object resorder; WebView calls its
		// methods on a background thread, not the UI thread.
		webView.addJavascriptInterface(new WebAppInterface(this), "resorder");

		// Consuming long clicks stops the WebView's default long-press actions such as text
		// selection.
		webView.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				return true;
			}
		});
		webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		webView.loadUrl((String) this.getResources().getText(R.string.url_index));
		webView.setWebChromeClient(new WebChromeClient() {

			@Override
			public void onReceivedTitle(WebView view, String title) {
				Log.d("title " + title);
				// Any title other than the not-found title clears error, so a later good page can
				// show the layout again.
				if (title != null && !title.equals("找不到网页")) {
					error = false;
				}
				super.onReceivedTitle(view, title);
			}

			public void onProgressChanged(WebView view, int newProgress) {
				pBar.setProgress(newProgress);
				// Progress runs from 0 to 100, and the bar is hidden once the value reaches 100.
				if (newProgress == 100) {
					pBar.setVisibility(View.GONE);
				}
				super.onProgressChanged(view, newProgress);
			}

			// The form that the WebView calls since Android 5.0; it hands on to openFileChooser.
			@Override
			public boolean onShowFileChooser(WebView view,
					final ValueCallback<Uri[]> filePathCallback,
					FileChooserParams params) {
				// Wraps the array callback in a single-Uri callback so both entry points share one
				// chooser path; null stays null and a picked file becomes a one-element array.
				openFileChooser(new ValueCallback<Uri>() {
					public void onReceiveValue(Uri value) {
						filePathCallback.onReceiveValue(value == null ? null
								: new Uri[] { value });
					}
				});
				return true;
			}

			// These overloads all end in the three-argument form, passing null for the missing
			// values.
			public void openFileChooser(ValueCallback<Uri> uploadMsg) {
				openFileChooser(uploadMsg, null, null);
			}

			public void openFileChooser(ValueCallback<Uri> uploadMsg,
					String acceptType) {
				openFileChooser(uploadMsg, acceptType, null);
			}

			public void openFileChooser(ValueCallback<Uri> uploadMsg,
					String acceptType, String capture) {
				// Only one callback is kept, so a second chooser opened before a result replaces
				// the first.
				mUploadMessage = uploadMsg;
				Intent i = new Intent(Intent.ACTION_GET_CONTENT);
				i.addCategory(Intent.CATEGORY_OPENABLE);
				// A null accept type lets the picker offer any MIME type.
				i.setType(acceptType == null ? "*/*" : acceptType);
				startActivityForResult(
						Intent.createChooser(i, "File Browser"),
						FILECHOOSER_RESULTCODE);
			}

			public ValueCallback<Uri> getValueCallback() {
				return mUploadMessage;
			}

			// Shows page confirm() as a native dialog; OK, Cancel and a back or outside cancel
			// each resolve the JsResult once, so the page script is not left waiting.
			public boolean onJsConfirm(WebView view, String url,
					String message, final JsResult result) {
				AlertDialog.Builder builder = new AlertDialog.Builder(view
						.getContext());
				builder.setTitle("提示").setMessage(message)
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								result.confirm();
							}
						}).setNeutralButton("取消", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								result.cancel();
							}
						});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						result.cancel();
					}
				});

				AlertDialog dialog = builder.create();
				dialog.show();

				// Returning true tells the WebView that this method handles the dialog.
				return true;
			}

		});

		webView.setWebViewClient(new WebViewClient() {
			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view,
					String url) {
				// Called on the WebView's own thread, so the hint is shown from the UI thread.
				if(!haveNet){
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(MainActivity.this, netDisconnectHint, Toast.LENGTH_LONG).show();
						}
					});
				}
				// Returning null lets the WebView fetch the resource as usual, so the hint does
				// not block the request.
				return null;
			}
			
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				Log.d("pagestarted url:" + url);
				super.onPageStarted(view, url, favicon);
				// Each page start tells the main handler to restart the 30 s timeout.
				Message msg = new Message();
				msg.what = LOAD_ING;
				handler.sendMessage(msg);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Log.d("override  url:" + url);
				// Hand phone calls to a dialing app, and maps, mail, store and
				// package links to the app that views them.
				if (url.startsWith("tel:") || url.startsWith("geo:")
						|| url.startsWith("mailto:")
						|| url.startsWith("market:") || url.endsWith(".apk")) {
					try {
						// tel: links open the dialer with the number filled in; the other link
						// kinds are opened for viewing.
						Intent intent = new Intent(url.startsWith("tel:") ? Intent.ACTION_DIAL
								: Intent.ACTION_VIEW);
						intent.setData(Uri.parse(url));
						startActivity(intent);
					} catch (android.content.ActivityNotFoundException ex) {
						// No app found for the link.
						Log.e("Error opening " + url + ": " + ex.toString());
					}
				} else {
					// load the URL into the same WebView.
					if(!haveNet){
						Toast.makeText(MainActivity.this, netDisconnectHint, Toast.LENGTH_LONG).show();
					}else{
						view.loadUrl(url);
					}
				}
				// Always true: each URL is handed to another app, loaded here by hand, or dropped
				// while offline.
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// Writes cookies to storage after each page.
				CookieSyncManager.getInstance().sync();
				Log.d("page finish url:" + url);
				super.onPageFinished(view, url);
				Message msg = new Message();
				msg.what = LOAD_COMPLETE;
				handler.sendMessage(msg);
				if (clearHisUrls != null) {
					for (String s : clearHisUrls) {
						Log.d("url match " + s + " result:" + url.toLowerCase().matches(s));
						if (url.toLowerCase().matches(s)) {
							webView.clearHistory();
							break;
						}
					}
				}

			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				Log.d("receive error url:" + failingUrl);
				// Setting error here makes it take effect at once; the queued LOAD_ERROR then
				// hides the layout.
				error = true;
				Message msg = Message.obtain();
				msg.what = LOAD_ERROR;
				handler.sendMessage(msg);
				super.onReceivedError(view, errorCode, description, failingUrl);
			}

		});

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		// A cancelled pick or a null intent still delivers null, which releases the page's file
		// input; the callback is cleared so it is used only once.
		if (requestCode == FILECHOOSER_RESULTCODE) {
			if (null == mUploadMessage)
				return;
			Uri result = intent == null || resultCode != RESULT_OK ? null
					: intent.getData();
			mUploadMessage.onReceiveValue(result);
			mUploadMessage = null;

		}

	}

	/**
	 * Methods marked with JavascriptInterface can be called from page scripts; printText hands its
	 * work to the print thread by message instead of printing on the calling thread.
	 */
	public class WebAppInterface {
		Context mContext;

		/** Instantiate the interface and set the context */
		WebAppInterface(Context c) {
			mContext = c;
		}

		@JavascriptInterface
		public void showToast(String toast) {
			Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
		}

		@JavascriptInterface
		public void printText(String str) {
			Message msg = Message.obtain();
			Bundle printContent = new Bundle();
			printContent.putString("print", str);
			msg.setData(printContent);
			msg.what = PRINTCONTENT;
			// The text travels in the bundle under key print, and PrintThread reads it from that
			// key.
			printHandler.sendMessage(msg);
		}
		
		@JavascriptInterface
		public void setBT(){
			launchConnectBTActivity();
		}

	}

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			// With an error page or no history, exiting takes two presses within 2 s. A first
			// press at t=0 shows the hint, a second at t=1500 ms finishes, and one at t=2500 ms
			// only shows the hint again.
			if (error || !webView.canGoBack()) {
				if (System.currentTimeMillis() - exitTime > 2000) {
					Toast.makeText(getApplicationContext(), "再按一次退出程序",
							Toast.LENGTH_SHORT).show();
					exitTime = System.currentTimeMillis();
					return true;
				}
				finish();
			} else {
				webView.goBack();
				return true;
			}

		}
		// Other keys, and the back press that just finished the activity, get the default
		// handling.
		return super.onKeyDown(keyCode, event);
	}

	protected void onDestroy() {
		// Detaches the WebView from its layout before destroying it.
		webLayout.removeView(webView);
		webView.removeAllViews();
		webView.destroy();
		if (printHandler != null) {
			// Quitting the print looper lets PrintThread's run return.
			printHandler.getLooper().quit();
		}
		// Removed from WorkService first, then nulled, so WorkService stops posting results to
		// this activity.
		WorkService.delHandler(handler);
		handler = null;
		// 停止服务
		Intent intent = new Intent(this, WorkService.class);
		stopService(intent);
		unregisterNetChangeReceiver();
		unregisterPariRequestReceiver();
		BlueToothUtils.closeBluetooth();
		super.onDestroy();
	}
	
	@Override
	protected void finalize(){
		// Closes the Bluetooth read/write thread when the activity object is collected.
		BTRWThread.Close();
	}

	// 网络变化广播接受器
	private class NetChangeReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			boolean isChanged = intent.getAction().equals(netAction);
			try {
				if (isChanged) {
					WebSettings wbs = webView.getSettings();
					boolean noConn = intent.getBooleanExtra(
							ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
					// EXTRA_NO_CONNECTIVITY is true only when no network remains; cached pages are
					// then preferred and haveNet becomes false.
					if (noConn) {
						// 网络断开时,设置webview优先缓存
						wbs.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
						haveNet = false;
					} else {
						// 网络链接时,设置为无限制模式
						wbs.setCacheMode(WebSettings.LOAD_DEFAULT);
						haveNet = true;
					}
				}
			} catch (Exception e) {
			}
		}

	}

	// 网络状态判断
	private boolean isConnectWifi() {
		// Reports whether a Wi-Fi connection is possible, not whether Wi-Fi is the active network,
		// and gives false when no Wi-Fi info exists.
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mWiFiNetworkInfo = cm
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (mWiFiNetworkInfo != null) {
			return mWiFiNetworkInfo.isAvailable();
		}
		return false;
	}

	// 网络变化注册

	private void registerNetChangeReceiver() {
		if (receiver == null) {
			receiver = new NetChangeReceiver();
		}
		IntentFilter filter = new IntentFilter();
		filter.addAction(netAction);
		registerReceiver(receiver, filter);
	}

	private void unregisterNetChangeReceiver() {
		if (receiver != null) {
			// Each unregister runs only if its receiver was created, matching the single
			// registration in onCreate.
			unregisterReceiver(receiver);
		}
	}

	// 蓝牙配对请求监听注册
	private void registerPariRequestReceiver() {
		// The receiver instance is created once and reused for registration.
		if (bluetoothPairRequestReceiver == null) {
			bluetoothPairRequestReceiver = new BluetoothPairRequestReceiver();
		}
		IntentFilter bluetoothPairRequestFilter = new IntentFilter();
		bluetoothPairRequestFilter
				.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
		registerReceiver(bluetoothPairRequestReceiver,
				bluetoothPairRequestFilter);
	}

	private void unregisterPariRequestReceiver() {
		if (bluetoothPairRequestReceiver != null) {
			unregisterReceiver(bluetoothPairRequestReceiver);
		}
	}

	// 打印处理
	class PrintThread extends Thread {

		@Override
		public void run() {
			// The print thread runs its own looper, so print jobs and connect attempts are handled
			// one at a time in order, off the main thread; replies go to the main handler.
			Looper.prepare();
			printHandler = new Handler() {
				public void handleMessage(Message msg) {
					switch (msg.what) {
					case PRINTCONTENT:
						// Prints only when WorkService's thread reports a connection, adding a
						// newline before BlueToothPrint parses the text.
						if (WorkService.workThread != null && WorkService.workThread.isConnected()) {
							Bundle getContent = msg.getData();
							String printContent = getContent.getString("print");
							printContent += "\n";
							btPrint.parseText(printContent);
						} else {
							Message message = Message.obtain();
							message.what = NOTCONNECTBTPRINT;
							// getSuccessConnectedMac sets isConnected whenever it finds a saved
							// address, so this reconnect runs at most once. A first failed job
							// restarts Bluetooth, connects and sends arg1 1; a later one finds
							// isConnected true and sends arg1 2 for the dialog. The same holds if
							// autoConnectBT already found the address at launch.
							if(!isConnected){
								String mac = getSuccessConnectedMac();
								if(mac != null){
									BlueToothUtils.closeBluetooth();
									BlueToothUtils.openBlueTooth(MainActivity.this, true);
									WorkService.workThread.connectBt(mac);
									message.arg1 = 1;
								}else{
									message.arg1 = 2;
								}
							}else{
								message.arg1 = 2;
							}
							handler.sendMessage(message);
							
						}
						break;
					case BTCONNECT:
						autoConnectBT();
						break;
					default:
						break;
					}
				}
			};
			Looper.loop();

		}
	}

	// 打印变量
	private PrintThread printThread = null;
	private Handler printHandler = null;
	static final int PRINTCONTENT = 108;
	static final int NOTCONNECTBTPRINT = 109;
	private BlueToothPrint btPrint = null;

	// 连接蓝牙打印机
	private static final String BT1 = "00:02:0A";
	/**
	 * Address prefixes compared with startsWith against bonded devices when no address has been
	 * saved.
	 */
	private static final String BT2 = "8C:DE:52";
	/**
	 * Set just before a connect started by autoConnectBT and cleared by the main handler after the
	 * first connection result.
	 */
	private boolean isStartUpConnect = false;

	/**
	 * Runs on the print thread through BTCONNECT; its toast works there because that thread has a
	 * looper. A saved address is tried first; otherwise the first bonded device whose address
	 * starts with BT1 or BT2 is tried and the search stops.
	 */
	private void autoConnectBT() {
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter
				.getDefaultAdapter();
		if (mBluetoothAdapter == null) {
			Toast.makeText(this, "设备没有蓝牙模块，不能连接蓝牙打印机",
					Toast.LENGTH_LONG).show();
		} else {
			String mac = getSuccessConnectedMac();
			if (mac != null) {
				BlueToothUtils.openBlueTooth(MainActivity.this, true);
				if (WorkService.workThread != null) {
					// Marks the attempt as the launch connect so its result is reported quietly.
					isStartUpConnect = true;
					WorkService.workThread.connectBt(mac);
				}
			} else {
				Set<BluetoothDevice> pairedDevices = mBluetoothAdapter
						.getBondedDevices();
				if (pairedDevices.size() > 0) {
					for (BluetoothDevice device : pairedDevices) {
						if (device.getAddress().startsWith(BT1)
								|| device.getAddress().startsWith(BT2)) {
							if (WorkService.workThread != null) {
								isStartUpConnect = true;
								WorkService.workThread.connectBt(device
										.getAddress());
							}
							break;
						}
					}
				}

			}

		}
	}

	/**
	 * Both buttons only close the dialog.
	 */
	private void showHint(String hintContent) {
		new AlertDialog.Builder(MainActivity.this)
				.setTitle("提示")
				.setMessage(hintContent)
				.setPositiveButton("确定", null)
				.setNegativeButton("取消", null)
				.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						dialog.cancel();
					}
				}).show();
	}
	
	/**
	 * Returns the trimmed address saved under bt/address, or null while the key still gives its
	 * default; finding an address also sets isConnected.
	 */
	private String getSuccessConnectedMac(){
		String ret = null;
		SharedPreferences mySharePreferences = getSharedPreferences(
				"bt", Context.MODE_PRIVATE);
		String address = mySharePreferences.getString(
				"address", "test").trim();
		if(!address.equals("test")){
			ret = address;
			isConnected = true;
		}
		return ret;
		
	}
	/**
	 * Set only by getSuccessConnectedMac and never reset; it means a saved address was found, not
	 * that a link is up.
	 */
	private boolean isConnected = false;
	private Button flushButton;
	// 启动连接蓝牙设备界面
	private void launchConnectBTActivity(){
		// Opens the screen for choosing a paired printer, reached from the not-connected dialog
		// and from page JavaScript through setBT.
		Intent intent = new Intent(MainActivity.this, ConnectBTPairedActivity.class);
		startActivity(intent);
	}

}
