/*
 * Lists Bluetooth devices, either already bonded or found by a fresh discovery, and starts a
 * connection to the one the user taps. The paired button fills the list from bonded devices kept
 * by MAC prefix. The two search buttons clear it and start discovery, and BluetoothSearchReceiver
 * appends each found device, filtering by prefix only while isShowPrinter is true. Every path
 * writes the one boundedPrinters list that backs dataAdapter. A tap shows a blocking dialog and
 * asks WorkService.workThread to connect; MHandler, registered with WorkService, takes the result
 * as message 100005, dismisses the dialog, may send a test print and closes the screen.
 */
package com.beldavio.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.lvrenyang.utils.DataUtils;
import com.evvodex.diancanbao.R;
import com.beldavio.service.Global;
import com.beldavio.service.WorkService;
import com.beldavio.utils.BlueToothUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConnectBTPairedActivity extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener{
	
	/**
	 * Called on the main thread for the three actions registered in initBroadcast, so it can
	 * change the list, adapter and progress bar directly.
	 */
	class BluetoothSearchReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			BluetoothDevice device;
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				device = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				if (device == null)
					return;
				String address = device.getAddress();
				String name = device.getName();
				
				boolean isBT = false;
				// Prefixes are written in upper case, as Android reports addresses. Devices matching
				// these two prefixes are shown under a fixed name instead of their own; the third
				// prefix below keeps the reported name.
				if (device.getAddress().startsWith("00:02:0A") || device.getAddress().startsWith("8C:DE:52")){
					isBT = true;
					name = "蓝牙打印机";
				}
				
				if (device.getAddress().startsWith("98:D3:31")){
					isBT = true;
				}
				
				// getName can return null for a device found during discovery, so a fixed fallback
				// label is used for the row.
				if (name == null){
					name = "未知设备";
				}
				
				// Example: in the printers-only search, a device at 98:D3:31:... is added under
				// its own name and one at 11:22:33:... is skipped; in the other search
				// isShowPrinter is false, so both are added. Each ACTION_FOUND adds a row, and
				// nothing checks whether that address is already listed.
				if (isBT || isShowPrinter == false)
				{
					Map<String, Object> item = new HashMap<String, Object>();
					item.put(ConnectBTPairedActivity.ICON, android.R.drawable.stat_sys_data_bluetooth);
					item.put(ConnectBTPairedActivity.PRINTERNAME, name);
					item.put(ConnectBTPairedActivity.PRINTERMAC, address);
					item.put(ConnectBTPairedActivity.BTTEXTVIEW, "连接");
					boundedPrinters.add(item);
					dataAdapter.notifyDataSetChanged();
				}
				
			} else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED
					.equals(action)) {
				// The bar only switches between animated and static here; its visibility is set by
				// getBoundedPrinters and getSearchBTDevice.
				progressBarSearchStatus.setIndeterminate(true);
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED
					.equals(action)) {
				progressBarSearchStatus.setIndeterminate(false);
			}
		}
	}
	
	@SuppressLint("HandlerLeak")
	class MHandler extends Handler{
		
		WeakReference<ConnectBTPairedActivity> mActivity;
		
		MHandler(ConnectBTPairedActivity activity)
		{
			mActivity = new WeakReference<ConnectBTPairedActivity>(activity);
		}
		
		@Override
		public void handleMessage(Message msg) {
			ConnectBTPairedActivity theActivity = mActivity.get();
			// Only what 100005 is handled; every other message is ignored.
			switch(msg.what)
			{
				// connect result from the work thread
				case 100005:
					theActivity.dialog.cancel();
					// arg1 of 1 or 2 sends the test print; any other value only dismisses the
					// dialog.
					if (msg.arg1 == 1 || msg.arg1 == 2)
					{
						PrintTest();
					}
					// isRequestConnected is set by onItemClick, so a result that arrives before
					// any tap on this screen leaves it open.
					if (isRequestConnected)
					{
						finish();
					}
					
					break;
			}
		}
		
		
		
		/**
		 * Joins five arrays in order into one buffer and sends it as a single command, only while
		 * the work thread reports a connection. The text is 38 bytes (26 letters, 10 digits, 2
		 * newlines), so the total is 9 + 38 + 3 + 38 + 4 = 92 bytes, and the bundle carries 0 and
		 * 92 with it.
		 */
		private void PrintTest()
		{
			String string = "ABCDEFGHIJKLMNOPQRSTUVWXYZ\n0123456789\n";
			
			byte[] btsString = string.getBytes();
			byte[] h58p = new byte[]{0x1b, 0x40, (byte) 0xb2, (byte) 0xe2, (byte) 0xca, (byte) 0xd4, (byte) 0xd2, (byte) 0xb3, 0x0a};
			byte[] fontBold = new byte[]{0x1b, 0x21, 0x01};
			byte[] feedAndCut = new byte[]{0x0a, 0x0a, 0x0a, 0x0a};
			
			byte[] btsAllCmdBs = DataUtils.byteArraysToBytes(new byte[][]{h58p, btsString, fontBold, btsString, feedAndCut});
			if (WorkService.workThread.isConnected()) {
				Bundle data = new Bundle();
				data.putByteArray("bytespara1", btsAllCmdBs);
				data.putInt("intpara1", 0);
				data.putInt("intpara2", btsAllCmdBs.length);
				WorkService.workThread.handleCmd(100100, data);
			}
		}
	}
	
	
	/**
	 * Row map keys; onCreate binds them, in this order, to the four views of
	 * list_item_printernameandmac.
	 */
	public static final String ICON = "ICON";
	public static final String PRINTERNAME = "PRINTERNAME";
	public static final String PRINTERMAC = "PRINTERMAC";
	public static final String BTTEXTVIEW = "BTTEXTVIEW";
	
	private Handler mHandler = null;
	private BroadcastReceiver broadcastReceiver = null;
	private IntentFilter intentFilter = null;
	
	private ListView listView;
	private SimpleAdapter dataAdapter = null;
	/**
	 * Holds either the paired rows or the search rows, whichever button ran last; each change must
	 * be followed by notifyDataSetChanged for the list to update.
	 */
	private List<Map<String, Object>> boundedPrinters;
	private static String TAG = "ConnectBTMacActivity";
	private Button pairedButton;
	private Button searchButton;
	private Button searchOtherButton;
	private ProgressBar progressBarSearchStatus;
	/**
	 * Written by getSearchBTDevice and read by the receiver for every found device.
	 */
	private boolean isShowPrinter = true;	//是否只显示打印机
	
	
	private int buttonDefaultBGColor = 0xffdce0de;	//按钮默认的背景颜色
	private int buttonSelectedColor = 0xfff5d9c7;		//按钮选中时的背景颜色
	
	private ProgressDialog dialog;
	
	/**
	 * Never reset to false once a tap has set it.
	 */
	private boolean isRequestConnected = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_connectbtpaired);
		// Broadcasts are delivered on the main thread only after onCreate returns, so the list and
		// adapter built below exist before the receiver can use them.
		dialog = new ProgressDialog(this);
		
		//注册广播，监视蓝牙搜索情况
		initBroadcast();
		
		boundedPrinters = new ArrayList<Map<String, Object>>();
		
		listView = findViewById(R.id.listView1);
		
		progressBarSearchStatus = findViewById(R.id.progressBar1);
		progressBarSearchStatus.setVisibility(View.GONE);
		
		searchButton = findViewById(R.id.searchButton);
		searchButton.setOnClickListener(this);
		searchButton.setBackgroundColor(buttonDefaultBGColor);
		pairedButton = findViewById(R.id.pariedButton);
		pairedButton.setOnClickListener(this);
		pairedButton.setBackgroundColor(buttonDefaultBGColor);
		searchOtherButton = findViewById(R.id.searchOtherButton);
		searchOtherButton.setOnClickListener(this);
		searchOtherButton.setBackgroundColor(buttonDefaultBGColor);
		
		dataAdapter = new SimpleAdapter(this, boundedPrinters, R.layout.list_item_printernameandmac, new String[]{ICON, PRINTERNAME, PRINTERMAC, BTTEXTVIEW}, new int[]{R.id.btListItemPrinterIcon, R.id.tvListItemPrinterName, R.id.tvListItemPrinterMac, R.id.BTConnectTextView});
		listView.setAdapter(dataAdapter);
		
		listView.setOnItemClickListener(this);
		
		mHandler = new MHandler(this);
		// Lets this screen receive connection results; onDestroy removes the handler again.
		WorkService.addHandler(mHandler);
		
		
		
		//启动蓝牙
		if (BlueToothUtils.isOpen()) {
			BlueToothUtils.closeBluetooth();
		}
		BlueToothUtils.openBlueTooth(this, false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		WorkService.delHandler(mHandler);
		mHandler = null;
		uninitBroadcast();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.pariedButton:
			//设置按钮颜色
			pairedButton.setBackgroundColor(buttonSelectedColor);
			searchButton.setBackgroundColor(buttonDefaultBGColor);
			searchOtherButton.setBackgroundColor(buttonDefaultBGColor);
			
			// The list work runs after this click callback returns, after the color changes above
			// have been set.
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					//获取已配对打印机列表
					getBoundedPrinters();
				}
			}, 1);
			break;
		case R.id.searchButton:
			//设置按钮颜色
			pairedButton.setBackgroundColor(buttonDefaultBGColor);
			searchButton.setBackgroundColor(buttonSelectedColor);
			searchOtherButton.setBackgroundColor(buttonDefaultBGColor);
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					//开始搜索蓝牙打印机
					getSearchBTDevice(true);
				}
			}, 1);
			break;
			
		case R.id.searchOtherButton:
			//设置按钮颜色
			pairedButton.setBackgroundColor(buttonDefaultBGColor);
			searchButton.setBackgroundColor(buttonDefaultBGColor);
			searchOtherButton.setBackgroundColor(buttonSelectedColor);
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					//开始搜索蓝牙设备
					getSearchBTDevice(false);
				}
			}, 1);
			break;
		}
	}

	/**
	 * 点击蓝牙设备列表中的某一条设备项，自动连接蓝牙
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		BluetoothAdapter btd = BluetoothAdapter.getDefaultAdapter();
		// A discovery still running would keep adding rows during the connect, so it is stopped
		// first.
		btd.cancelDiscovery();
		// position indexes boundedPrinters directly, which holds because that same list backs the
		// adapter.
		String deviceCode = (String)boundedPrinters.get(position).get(ConnectBTPairedActivity.PRINTERMAC);
		String printerName = (String)boundedPrinters.get(position).get(ConnectBTPairedActivity.PRINTERNAME);
		
		dialog.setMessage(Global.toast_connecting+ " "+ printerName);
		dialog.setIndeterminate(true);
        // The dialog cannot be dismissed by the user; only the 100005 branch of MHandler cancels
        // it.
        dialog.setCancelable(false);
        dialog.show();
        
		WorkService.workThread.connectBt(deviceCode);
		isRequestConnected = true;
	}

	/**
	 * 返回已配对的蓝牙设备列表，即通常所说的已配对打印机
	 */
	private void getBoundedPrinters()
	{
		progressBarSearchStatus.setVisibility(View.GONE);
		if (boundedPrinters == null)return;
		boundedPrinters.clear();
		dataAdapter.notifyDataSetChanged();

		// If openBlueTooth returns false, the screen closes instead of listing devices.
		if(!BlueToothUtils.openBlueTooth(this, true))
		{
			finish();
			return;
		}
		// get all bluetooth devices
		BluetoothAdapter btAdapt = BluetoothAdapter.getDefaultAdapter();
        btAdapt.cancelDiscovery();
		// Bonded devices are kept only when their address has one of the three prefixes; the first
		// two are also shown under a fixed name.
		Set<BluetoothDevice> devices = btAdapt.getBondedDevices();
		// The toast appears only when no device is bonded at all; bonded devices that all miss the
		// prefixes leave an empty list with no message.
		if (devices.size() > 0) {// already bonded devices
			for (BluetoothDevice bonddevice : devices) {
				Map<String, Object> item = new HashMap<String, Object>();
				item.put(ConnectBTPairedActivity.ICON, android.R.drawable.stat_sys_data_bluetooth);
				
				boolean isBT = false;
				String name = bonddevice.getName();
				
				if(bonddevice.getAddress().startsWith("00:02:0A") || bonddevice.getAddress().startsWith("8C:DE:52")){
					name = "蓝牙打印机";
					isBT = true;
				}
				
				if(bonddevice.getAddress().startsWith("98:D3:31")){
					isBT = true;
				}
				
				item.put(ConnectBTPairedActivity.PRINTERNAME, name);
				item.put(ConnectBTPairedActivity.PRINTERMAC, bonddevice.getAddress());
				item.put(ConnectBTPairedActivity.BTTEXTVIEW, "连接");
				//只显示蓝牙打印机
				if (isBT){
					boundedPrinters.add(item);
					dataAdapter.notifyDataSetChanged();
				}
			}
		}else{
			Toast.makeText(this, "没有已配对的蓝牙打印机，请点击   搜索并连接蓝牙打印机  按钮", Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * 搜索附近的蓝牙设备
	 * 
	 * @param isOnlyShowBTPrinter 是否只显示蓝牙打印机
	 */
	private void getSearchBTDevice(boolean isOnlyShowBTPrinter)
	{
		// Set before the null check so the receiver uses the mode of the button just pressed.
		isShowPrinter = isOnlyShowBTPrinter;
		//设备列表先清空
		if (boundedPrinters == null)return;
		boundedPrinters.clear();
		dataAdapter.notifyDataSetChanged();
		
		//确定显示打开菊花
		progressBarSearchStatus.setVisibility(View.VISIBLE);
		// get all bluetooth devices
		if(!BlueToothUtils.openBlueTooth(this, true))
		{
			finish();
			return;
		}
		
		BluetoothAdapter btAdapt = BluetoothAdapter.getDefaultAdapter();
		// Any running discovery is stopped so the new one starts with the list just cleared.
		btAdapt.cancelDiscovery();
		startBTDiscovery(btAdapt);
		
		Toast.makeText(this, "正在搜索蓝牙打印机(可能需要10秒钟左右)，请稍等...", Toast.LENGTH_LONG).show();
	}
	
	/**
	 * 注册广播，用于接收蓝牙搜索到的设备
	 */
	private void initBroadcast()
	{
		broadcastReceiver = new BluetoothSearchReceiver();
		
		intentFilter = new IntentFilter();
		intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
		intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
		intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		
		// Registered once here and unregistered in onDestroy through uninitBroadcast.
		registerReceiver(broadcastReceiver, intentFilter);
	}
	
	/**
	 * 取消注册的广播
	 */
	private void uninitBroadcast()
	{
		if (broadcastReceiver != null)
		{
			unregisterReceiver(broadcastReceiver);
		}
	}
	
	/**
	 * 启动蓝牙查找
	 */
	private void startBTDiscovery(BluetoothAdapter mBt)
	{
		// startDiscovery returns at once; devices and the start and finish events arrive later
		// through BluetoothSearchReceiver.
		mBt.startDiscovery();
	}
}
