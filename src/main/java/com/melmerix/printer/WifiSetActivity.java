/*
 * Moves a printer from its own hotspot onto a Wi-Fi network and then links it to the user's
 * account. A phone Wi-Fi scan lists nearby printer hotspots. After the user picks one and joins it
 * in system settings, TimeThread opens a TCP socket to the printer, which replies with the
 * networks it reports (command 101). Choosing one of those networks and entering a password sends
 * a MAC query (104) and then the network settings (102) on one connection, with TimeThreadForCmd
 * as the reply timeout. NetWaitThread then waits for the phone to leave the hotspot before
 * Bindprinter posts the MAC to the server; socket callbacks and worker threads reach the UI only
 * through MyHandler, while iStep, bHitRefresh and bSendMACCmd decide how each reply is read.
 */
package com.melmerix.printer;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.format.Formatter;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melmerix.Json.APToSTAJson;
import com.melmerix.Json.ApJson;
import com.melmerix.Json.CommandParams;
import com.melmerix.Json.PrinterMacJson;
import com.melmerix.Json.UserPrinterJson;
import com.melmerix.Utils.FastJsonTools;
import com.melmerix.Utils.HttpUtil;
import com.melmerix.Utils.NoDoubleClickListener;
import com.melmerix.adapter.wifiInfolistAdapter;
import com.melmerix.application.AppApplication;
import com.melmerix.bean.APBean;
import com.melmerix.bean.PrinterBean;
import com.melmerix.hibot.R;
import com.melmerix.socket.TCPSocketCallback;
import com.melmerix.socket.TCPSocketConnect;
import com.melmerix.widget.CustomDialog;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

public class WifiSetActivity extends Activity {

	/**
	 * 类成员
	 */
	private WifiManager mWifiManager = null;
	/**
	 * Results of the latest phone scan, read only inside mReceiver.
	 */
	private List<ScanResult> mScanResults = null;
	private Dialog progressDialog = null;
	
	/**
	 * Shared with mMainlistAdapter: printer hotspots in step 0, printer-reported networks in step
	 * 1. It is changed on the main thread and followed by notifyDataSetChanged.
	 */
	public List<APBean> WifiInfoList = new ArrayList<APBean>();
	private ListView mMainListView = null;
	public wifiInfolistAdapter mMainlistAdapter = null;
	/**
	 * True once mReceiver has unregistered itself, so onDestroy does not unregister it a second
	 * time.
	 */
	boolean bUnRegisterReceiver = false;
	/**
	 * Message codes that socket callbacks and worker threads post to MyHandler.
	 */
	private static final int TYPE_Scan_Ap_Over = 1; //搜索AP
	private static final int TYPE_Connect_Error = 2; //socket连接错误
	private static final int TYPE_Set_Ap_Over = 3; //设置AP成功
	private static final int TYPE_Set_Ap_Error = 4; 
	private static final int TYPE_Get_Mac_Over= 5; 
	private static final int TYPE_Wait_ForNetWork_Error = 6; 
	private static final int TYPE_Wait_ForNetWork_OK = 7; 
	
	RelativeLayout RelativeLayoutPartAll = null;
	RelativeLayout RelativeLayoutPartCenter = null;
	ImageView BgImageView = null;
	Bitmap bgBitmap = null;
	TextView WifiNameTextView = null;
	TextView WifiSetAfter = null;
	ImageView BgLeftImage = null;
	Bitmap bgleftBitmap = null;
	Button btnClose = null;
	/**
	 * SSID of the chosen printer hotspot; the current SSID must contain it before any socket is
	 * opened.
	 */
	String HibotName = "";
	String WifiName = "";
	/**
	 * Raw socket chunks are appended here until a reply is complete; tcp_connected resets it.
	 */
	String strReceiveData = "";
	public TCPSocketConnect connect = null;
	String strScanCMD = "{\"commandType\":101,\"commandParams\":{}}"; //设备搜索指令
	/**
	 * Replaced in ShowAddTipDlg(String) with the selected index and password before it is written.
	 */
	String strAPtoSTACMD = "{\"commandType\":102,\"commandParams\":{}}"; //添加指令
	/**
	 * First command of the hand-over; its reply carries the printer MAC in its name field.
	 */
	String mstrCmd = "{\"commandType\":104,\"commandParams\":{}}";; //获取指令
	/**
	 * False until the MAC reply has been handled; after that, the next complete reply is taken as
	 * the printer's answer to strAPtoSTACMD.
	 */
	boolean bSendMACCmd = false;
	int iStep = 0; //0-->选择打印机 
				   //1-->选择打印机连接的路由关，并进行添加
	int iSelectIndex = 0; //选择Wifi工作在AP的模式的ListView序号
	MyHandler myHandler = null;
	Button btnRefresh = null;
	Dialog InfoInputDialog = null;
	TextView InfoText = null;
	EditText InfoEdit = null;
	Button btnInfoOK = null;
	Button btnInfoNO = null;
	RelativeLayout RelativeLayoutDlg = null;
	private AppApplication globalApp=null;
	TextView progressDialogMsg = null;
	TextView TipInfo = null;
	/**
	 * Milliseconds in which a second tap on the same row is ignored.
	 */
	long MaxTime = 1000;
	PrinterBean selectPrinter;
	/**
	 * Row of the last accepted tap; -1 lets the first tap through.
	 */
	int lastID = -1;
	/**
	 * Counts socket attempts made by TimeThread; tcp_connecterror reports a failure only once this
	 * reaches MaxTryTimes.
	 */
	int iTryTimes = 0;
	int MaxTryTimes = 5; //最大重试次数
	/**
	 * True while Refresh re-asks the printer for its network list in step 1; it makes
	 * tcp_connected send 101 and tcp_receive wait for ']'. The Scan_Ap_Over case clears it.
	 */
	boolean bHitRefresh = false;
	Intent intentForSound = new Intent("com.melmerix.sound");
	UserPrinterJson userPrinterJson = null;
	/**
	 * MAC from the 104 reply; used to check the account's printers, as printerName in the bind
	 * request, and in the failure dialog.
	 */
	String strCurrrentPrinterMac = "";
	/**
	 * Set by tcp_receive when a complete reply arrives; TimeThreadForCmd polls it to end its
	 * timeout.
	 */
	boolean bGetData = false;
	/**
	 * Carries the bound printer JSON to its receivers after a successful bind.
	 */
	Intent intentForBinder = new Intent("com.melmerix.binder");
	
	/**
	 * 处理消息
	 */
	static class MyHandler extends Handler {
		/**
		 * A weak reference lets the activity be collected while messages are still queued.
		 */
		WeakReference<WifiSetActivity> mActivity;
		MyHandler(WifiSetActivity activity) {
			mActivity = new WeakReference<WifiSetActivity>(activity);
		}
		@Override
		public void handleMessage(Message msg) {
			WifiSetActivity theActivity = mActivity.get();
			switch (msg.what) {
			// The printer answered 101: the list now holds its networks with their printer-side
			// index, the adapter switches to label type 1, and the flow moves to step 1.
			case TYPE_Scan_Ap_Over:
				theActivity.progressDialog.dismiss();
				theActivity.WifiInfoList.clear();
				theActivity.WifiInfoList.addAll((List<APBean>) msg.obj);
				theActivity.mMainlistAdapter.iLabelType = 1;
				theActivity.mMainlistAdapter.notifyDataSetChanged();
				theActivity.iStep = 1;
				theActivity.SetTipText();
				theActivity.bHitRefresh = false;
				break;
			// Back to step 0, so Refresh runs a phone scan again and taps choose a printer.
			case TYPE_Connect_Error:
				theActivity.progressDialog.dismiss();
				Toast.makeText(theActivity, R.string.layout_toast_not_connect_to_printer, Toast.LENGTH_SHORT).show();
				theActivity.mMainlistAdapter.notifyDataSetChanged();
				theActivity.iStep = 0;
				break;
			// The printer acknowledged the settings: the password dialog closes and the finished
			// screen is shown.
			case TYPE_Set_Ap_Over:
				
				theActivity.InfoInputDialog.dismiss();
				theActivity.AfterSetWifi();
				break;
			case TYPE_Set_Ap_Error:
				Toast.makeText(theActivity, R.string.layout_toast_printer_set_fail, Toast.LENGTH_SHORT).show();
				break;
			// The MAC reply arrived, so the settings command goes out on the same open connection.
			case TYPE_Get_Mac_Over: 
				if(theActivity.strCurrrentPrinterMac !=null ) {
					Log.d("hibot",theActivity.strCurrrentPrinterMac);
				}
				theActivity.connect.write(theActivity.strAPtoSTACMD.getBytes());
				break;
			// NetWaitThread timed out while the phone was still on a printer hotspot.
			case TYPE_Wait_ForNetWork_Error:
				theActivity.progressDialog.dismiss();
				theActivity.ShowAddTipDlg();
				break;
			// The phone has left the printer hotspot, so the bind request can reach the server.
			case TYPE_Wait_ForNetWork_OK:
				theActivity.Bindprinter();
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	/**
	 * 广播接收器
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Only the scan-finished broadcast is handled, once per registration.
			if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) { // 扫描完毕
				WifiInfoList.clear();
				mScanResults = mWifiManager.getScanResults();
				int size = mScanResults.size();
				for( int i =0; i < size; i++ ) {
					// Keeps only SSIDs containing the fixed printer-hotspot marker; indexOf is
					// case-sensitive.
					if( mScanResults.get(i).SSID.indexOf("HiiBot") != -1 ) {
						APBean aPBean = new APBean();
						aPBean.setIndex(-1); //这时候不需要Indx 
						aPBean.setSSID(mScanResults.get(i).SSID);
						WifiInfoList.add(aPBean);
					}	
				}		
				// The receiver removes itself after the first result set, so later system scans do
				// not rewrite the list; ScanWifiBroadcast registers it again.
				unregisterReceiver(mReceiver);
				bUnRegisterReceiver = true;
				progressDialog.dismiss();
				mMainlistAdapter.notifyDataSetChanged();
			}
		}
	};
	
	/**
	 * 活动函数
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		/**
		 * 初始化全局变量
		 */
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wifi_set);
		mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		globalApp=(AppApplication)getApplication();
		// Paired with removeActivity in onDestroy.
		globalApp.addActivity(this);
		myHandler = new MyHandler(this); 
		
		/**
		 * 初始化UI
		 */
		InitControl();
		// The progress dialog must exist before ScanWifiBroadcast, which sets its text and shows
		// it.
		CreatProgressDialog();
		
		/**
		 * 直接搜索
		 */
		ScanWifiBroadcast();
	}
	
	/**
	 * 初始化数据
	 */
	private void InitData() {
		// Reads a PrinterBean from the "M3Device" extra: with one, the socket opens at once;
		// without one, an error toast is shown and the activity finishes; with no intent, a phone
		// scan starts.
		Intent intent = getIntent();
		if( intent != null ) {
			selectPrinter = (PrinterBean)intent.getSerializableExtra("M3Device");
			if(selectPrinter != null ) {
				InitTCPSocket();
			} else {
				Toast.makeText(getApplication(), R.string.layout_toast_wifiset_printer_error, Toast.LENGTH_SHORT).show();
				finish();
			}
		}else {
			ScanWifiBroadcast();
		}
	}
	
	/**
	 * 创建进度条
	 */
	void CreatProgressDialog() {
		// One dialog serves every wait on this screen; it cannot be cancelled, so the user cannot
		// close it while a thread or socket is pending, and callers set its text through
		// progressDialogMsg.
		progressDialog = new Dialog(this,R.style.progress_dialog);
		progressDialog.setContentView(R.layout.progressdialog);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setCancelable(false);
        progressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        progressDialogMsg = (TextView)progressDialog.findViewById(R.id.id_tv_loadingmsg);
       
        if (AppApplication.Fonttype!=null) {
        	progressDialogMsg.setTypeface(AppApplication.Fonttype);
		} 
        
	}
	
	/**
	 * 初始化控件
	 */
	void InitControl() {
		// The password dialog is built once and shown again for each network tap.
		InfoInputDialog = new Dialog(this,R.style.Dialog_Fullscreen);  
		InfoInputDialog.setContentView(R.layout.wifiinfo_input);
		InfoEdit = (EditText) InfoInputDialog.findViewById(R.id.InfoEdit);
		btnInfoOK = (Button) InfoInputDialog.findViewById(R.id.InfoOK);
		btnInfoNO = (Button) InfoInputDialog.findViewById(R.id.InfoNO);
		InfoText = (TextView) InfoInputDialog.findViewById(R.id.InfoText);
		RelativeLayoutDlg = (RelativeLayout) InfoInputDialog.findViewById(R.id.RelativeLayoutDlg);
		
		btnRefresh = (Button)findViewById(R.id.Refresh);
		btnRefresh.setOnClickListener( new NoDoubleClickListener() {
			@Override
			public void onNoDoubleClick(View v) {
				// In step 0 the phone scan runs again; in step 1 the printer is reconnected and
				// asked for its network list through bHitRefresh.
				if( iStep == 0) {
					ScanWifiBroadcast();
				}else {
					progressDialogMsg.setText(getString(R.string.layout_progerss_search_wifi_1)+HibotName
							+getString(R.string.layout_progress_search_wifi_2));
					bHitRefresh = true;
					InitTCPSocket();
				}
			}
		});
		
		btnInfoOK.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				String strIp = getIPAddress(WifiSetActivity.this);
				// These two checks confirm the phone has joined the chosen printer hotspot. Its
				// subnet is 192.168.48.x, and the socket goes to the printer's hotspot address. indexOf is used
				// because getSSID can return the name wrapped in quotes.
				if( (GetWifiSSID().indexOf(HibotName) != -1 ) && (strIp.indexOf("192.168.48") != -1 ) ) {
					// The password only goes to a confirmation dialog; nothing is sent until that
					// dialog's OK.
					String strContent = InfoEdit.getText().toString();
					ShowAddTipDlg(strContent);
				}else{
					Toast.makeText(getApplicationContext(), getString(R.string.layout_toast_connect_to_printer_1)
							+HibotName+getString(R.string.layout_toast_connect_to_printer_2), Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		btnInfoNO.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// Only closes the dialog; iStep and the list stay, so another network can be
				// chosen.
				InfoInputDialog.dismiss();
			}
		});
		
		WifiNameTextView = (TextView) findViewById(R.id.WifiName);
		WifiSetAfter = (TextView) findViewById(R.id.WifiSetAfter);
		// Hidden until AfterSetWifi shows it in place of the list.
		WifiSetAfter.setVisibility(View.GONE);
		TipInfo = (TextView) findViewById(R.id.TipInfo);
		

		if (AppApplication.Fonttype!=null) {
			InfoEdit.setTypeface(AppApplication.Fonttype);            
			InfoText.setTypeface(AppApplication.Fonttype);
			TipInfo.setTypeface(AppApplication.Fonttype);
			WifiNameTextView.setTypeface(AppApplication.Fonttype);
			WifiSetAfter.setTypeface(AppApplication.Fonttype);
		} 
		
		// iStep is still 0 here, so the printer-selection texts are shown.
		SetTipText();
		
		btnClose = (Button) findViewById(R.id.Close);
		btnClose.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		
		RelativeLayoutPartAll = (RelativeLayout) findViewById(R.id.RelativeLayoutPartAll);
		RelativeLayoutPartCenter = (RelativeLayout) findViewById(R.id.RelativeLayoutPartCenter);
		BgImageView = (ImageView) findViewById(R.id.BgImage);
		// Bitmaps are loaded through the application helper and recycled in onDestroy.
		bgBitmap = globalApp.readBitMap(this, R.drawable.other_window_bg);
		BgImageView.setImageBitmap(bgBitmap);
		BgLeftImage = (ImageView) findViewById(R.id.BgLeftImage);
		bgleftBitmap = globalApp.readBitMap(this, R.drawable.wifi_title);
		BgLeftImage.setImageBitmap(bgleftBitmap);
		// Must run after the layouts and BgLeftImage are found, because it resizes them; it also
		// creates the list adapter.
		SetItemSizeAndPos();
		
	}
	
	/**
	 * 根据不同屏幕计算控制大小及位置
	 */
	void SetItemSizeAndPos() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);  
		int mScreenWidth = dm.widthPixels;
		int mScreenHeight = dm.heightPixels;
		float fRatioWindowBgW2ScreenBgW = 0.98f;
		// A width/height ratio above 0.7 uses 75% of the width, otherwise 98%; 1080x1920 gives
		// 0.5625 and a width of 1058 px, while 1920x1200 gives 1.6 and 1440 px.
		float ratio = (float) mScreenWidth / (float) mScreenHeight;
  	    if (ratio > 0.7) {
  	    	fRatioWindowBgW2ScreenBgW = 0.75f;
  	    }
  	    
  	    RelativeLayout.LayoutParams laParams = (RelativeLayout.LayoutParams) RelativeLayoutPartAll.getLayoutParams();
		laParams.width = (int) (mScreenWidth * fRatioWindowBgW2ScreenBgW);
		// Height follows the background's aspect factor; adding 0.5 before the int cast rounds to
		// the nearest pixel.
		laParams.height = (int) (laParams.width * globalApp.fDlgBgH2W + 0.5);
		RelativeLayoutPartAll.setLayoutParams(laParams);
		
		//关闭
		btnClose = (Button) findViewById(R.id.Close);
		RelativeLayout.LayoutParams btParams_close = (RelativeLayout.LayoutParams) btnClose.getLayoutParams();
		// The close button and corner icon are sized as fractions of the dialog box and pinned to
		// its corners with zero margins.
		btParams_close.width = (int) (laParams.width / globalApp.fCloseImageW2DlgBgImage );
		btParams_close.height = (int) (laParams.height / globalApp.fCloseImageH2DlgBgImage);
		btParams_close.rightMargin = 0;
		btParams_close.topMargin = 0;
		btnClose.setLayoutParams(btParams_close);
		
		//左上角的图标
		RelativeLayout.LayoutParams btParams_left = (RelativeLayout.LayoutParams) BgLeftImage.getLayoutParams();
		btParams_left.width = (int) (laParams.width / globalApp.fLeftTopImageW2DlgBgImage);
		btParams_left.height = (int) (laParams.height / globalApp.fLeftTopImageH2DlgBgImage);
		btParams_left.leftMargin = 0;
		btParams_left.topMargin = 0;
		BgLeftImage.setLayoutParams(btParams_left);
		
		RelativeLayout.LayoutParams laParams_PartCenter = (RelativeLayout.LayoutParams) RelativeLayoutPartCenter.getLayoutParams();
		laParams_PartCenter.width = (int) (laParams.width / globalApp.fCenterPartW2DlgBgImage);
		laParams_PartCenter.bottomMargin = (int) (laParams.height / globalApp.fCenterPartbottom);
		RelativeLayoutPartCenter.setLayoutParams(laParams_PartCenter);
		// Each row is one third of the centre panel width; this is passed to the adapter.
		int itemH = laParams_PartCenter.width /3;
		
		//List显示wifi数据
		mMainListView = (ListView) findViewById(R.id.wifiInfoList);
		// The adapter shares WifiInfoList, so later code only changes that list and calls
		// notifyDataSetChanged.
		mMainlistAdapter = new wifiInfolistAdapter(this,WifiInfoList,itemH);
		mMainListView.setAdapter(mMainlistAdapter);			
		mMainListView.setVerticalScrollBarEnabled(true); 
		mMainListView.setOnItemClickListener(new MyOnItemClickListener()); 		
	}
	
	/**
	 * 获取目前的SSID
	 */
	public String GetWifiSSID() {
		// Read fresh on every call, so the polling threads see the network change.
		WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
		return wifiInfo.getSSID();
	}
	
	/**
	 * 从Wifi设置界面返回后，等待连上打印机再建立连接
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 1 is the Wi-Fi settings screen opened by a printer tap. resultCode is not
		// checked; TimeThread's SSID and IP checks decide whether the phone joined the hotspot.
		if (requestCode == 1) {
			progressDialogMsg.setText(getString(R.string.layout_progerss_search_wifi_1)+HibotName
					+getString(R.string.layout_progress_search_wifi_2));
			progressDialog.show();
			// An old socket is closed so TimeThread starts from no connection.
			if( connect != null && connect.isConnect) {
	  			connect.disconnect();
	  			connect = null;
	  		}
			TimeThread timeThread = new TimeThread();
 	        timeThread.start();
		}
	}
	
	/**
	 * 设置Tip的文字
	 */
	void SetTipText() {
		// Values other than 0 and 1 leave both texts unchanged.
		if( iStep == 0 ) {
			WifiNameTextView.setText(R.string.layout_title_select_printer);
			TipInfo.setText(R.string.layout_tip_select_printer);
		}else if(iStep == 1 ){
			WifiNameTextView.setText(R.string.layout_title_select_wifi);
			TipInfo.setText(R.string.layout_tip_select_wifi);
		}	
	}
	
	/**
	 * 显示通知对话框
	 */
	void ShowAddTipDlg( String psw ) {
		CustomDialog.Builder builder = new CustomDialog.Builder(this);
 		builder.setCancelable(false);
 		// The message shows the printer, the network and the typed password for confirmation.
 		builder.setMessage(getString(R.string.layout_dialog_msg_wifi_info_1)
 				+HibotName+getString(R.string.layout_dialog_wifi_info_2)
 				+WifiName+getString(R.string.layout_dialog_wifi_info_e3)+psw+"]?");
 		builder.setTitle(getString(R.string.layout_dialog_title) );
 		builder.setPositiveButton(getString(R.string.layout_dialog_btn_ok_3),
 				new DialogInterface.OnClickListener() {
 					public void onClick(DialogInterface dialog, int which) {
 						dialog.dismiss();
 						bSendMACCmd = false;
 						// Command 102 carries the tapped list position as index and the password;
 						// it is then serialised into strAPtoSTACMD.
 						APToSTAJson apToStaJson = new APToSTAJson();
 						CommandParams mCommandParams = new CommandParams();
 						mCommandParams.index = iSelectIndex;
 						mCommandParams.password = psw;
 						apToStaJson.commandType = 102;
 						apToStaJson.commandParams = mCommandParams;
 						strAPtoSTACMD = FastJsonTools.createJsonString(apToStaJson); //设置AP到STA的配置指令
 						// bSendMACCmd is cleared first so the first reply on the new connection is
 						// read as the MAC reply. tcp_connected sends mstrCmd (104), and the
 						// handler then writes strAPtoSTACMD on the same connection. No TimeThread
 						// retries this connection, so its failure is the last try.
 						iTryTimes = MaxTryTimes;
 						InitTCPSocket(); //重搜索新的设备，在获取Mac的命令返回值中发指令
 					}
 				});
 		builder.setNegativeButton(getString(R.string.layout_dialog_btn_cancel),
 				new DialogInterface.OnClickListener() {
 					public void onClick(DialogInterface dialog, int which) {
 						dialog.dismiss();
 					}
 				});
 		builder.create().show();
	}
	
	/**
	 * 添加完成
	 */
	void AfterSetWifi() {
		// The list, Refresh and tip are replaced by the finished message.
		WifiNameTextView.setVisibility(View.GONE);
		mMainListView.setVisibility(View.GONE);
		btnRefresh.setVisibility(View.GONE);
		TipInfo.setVisibility(View.GONE);
		WifiSetAfter.setVisibility(View.VISIBLE);
		WifiSetAfter.setText( getString(R.string.layout_title_set_finish_1)+HibotName+
				getString(R.string.layout_title_set_finish_2)+WifiName+
				getString(R.string.layout_title_set_finish_3) );
		
		// If any account printer name contains the MAC, the printer is already linked and no bind
		// runs.
		boolean bHasInclude = false;
		int L1 = globalApp.getUserJson().printers.size();
		for( int i = 0; i < L1; i++ ) {
			String PName = globalApp.getUserJson().printers.get(i).name;
			if( PName != null && PName.indexOf(strCurrrentPrinterMac) != -1) {
				bHasInclude = true;
				break;
			}
		}
		
		// Binding needs the MAC from the 104 reply; with none, nothing is bound.
		if( !bHasInclude && strCurrrentPrinterMac.length() > 0) {
			progressDialogMsg.setText( getString(R.string.layout_progress_add_printer) );
			progressDialog.show();
			// Waits for the phone to leave the printer hotspot before Bindprinter.
			NetWaitThread netWaitThread = new NetWaitThread();
			netWaitThread.start();
		}
	}
	
	/**
	 * 获取IP
	 */
	public String getIPAddress(Context ctx) {
        WifiManager wifi_service = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcpInfo = wifi_service.getDhcpInfo();
        // DhcpInfo gives the address as an int, which formatIpAddress turns into dotted text for
        // the subnet check.
        return Formatter.formatIpAddress(dhcpInfo.ipAddress);
    }

	/**
	 * socket相关操作函数
	 */
	public void InitTCPSocket()
	{
		// A live socket is closed first so only one connection and one set of callbacks are
		// active.
		if( connect != null && connect.isConnect) {
   			connect.disconnect();
   			connect = null;
   		}
		
		// The connection runs on its own Thread below, so these callbacks hand UI work to
		// myHandler.
		connect = new TCPSocketConnect(new TCPSocketCallback() {

			@Override
			public void tcp_receive(byte[] buffer) {
				// Bytes are appended until the reply is complete: the AP list (iStep 0 or a rescan)
				// at its closing ']', any other reply at the first '}'. The buffer is cleared only in
				// tcp_connected, so on a kept connection the next chunk (the reply to command 102)
				// also passes this check and is sent down the bSendMACCmd branch.
				strReceiveData+=new String(buffer);
				if( strReceiveData.indexOf(( iStep == 0 || bHitRefresh ) ? "]" : "}") != -1) {
					// Ends the TimeThreadForCmd timeout.
					bGetData = true;
					if( iStep == 0 ) //扫描过程的返回
					{
						// A step-0 reply is a JSON array of index and SSID; a failed parse yields
						// an empty list, and the flow still moves to step 1.
						List<APBean> ApList = new ArrayList<APBean>();
						List<ApJson> ApJsonList = FastJsonTools.createJsonToListBean(strReceiveData, ApJson.class);
						if( ApJsonList != null ) {
							int size = ApJsonList.size();
							for( int i =0; i < size; i++ ) {
								APBean aPBean = new APBean();
								aPBean.setIndex(ApJsonList.get(i).index);
								aPBean.setSSID(ApJsonList.get(i).SSID);
								ApList.add(aPBean);
							}
						}
						Message msg = new Message();
						msg.what = TYPE_Scan_Ap_Over;
						msg.obj = ApList; // the list view's data changes on the main thread
						myHandler.sendMessage(msg);
					}else if( bHitRefresh ) {
						List<APBean> ApList = new ArrayList<APBean>();
						List<ApJson> ApJsonList = FastJsonTools.createJsonToListBean(strReceiveData, ApJson.class);
						if( ApJsonList != null ) {
							int size = ApJsonList.size();
							for( int i =0; i < size; i++ ) {
								APBean aPBean = new APBean();
								aPBean.setIndex(ApJsonList.get(i).index);
								aPBean.setSSID(ApJsonList.get(i).SSID);
								ApList.add(aPBean);
							}
						}
						Message msg = new Message();
						msg.what = TYPE_Scan_Ap_Over;
						msg.obj = ApList; // the list view's data changes on the main thread
						myHandler.sendMessage(msg);
					}  else if( bSendMACCmd )  {
						Message msg = new Message();
						msg.what = TYPE_Set_Ap_Over;
						myHandler.sendMessage(msg);
					} else {
						// The first reply after 104 gives the MAC; a failed parse keeps the
						// previous value. The flag is set after the post, so the next complete
						// reply is read as the settings answer.
						PrinterMacJson printerMacJson = FastJsonTools.createJsonBean(strReceiveData, PrinterMacJson.class);
						if( printerMacJson != null ) {
							strCurrrentPrinterMac = printerMacJson.name;
						}
						Message msg = new Message();
						msg.what = TYPE_Get_Mac_Over;
						myHandler.sendMessage(msg);
						bSendMACCmd = true;
					}
					Log.d("hibot", strReceiveData);
				}
			}

			@Override
			public void tcp_disconnect() {
				
				// With connect cleared, TimeThread and InitTCPSocket see no connection.
				connect = null;
			}

			@Override
			public void tcp_connecterror() {
				
		    	// Failures before MaxTryTimes are silent, because TimeThread keeps calling
		    	// InitTCPSocket. Only the last failed try reports an error to the UI; in the
		    	// router hand-over, as in TimeThreadForCmd, that is a failed set.
		    	if( iTryTimes >= MaxTryTimes ) {
		    		Message msg = new Message();
		            msg.what = ( iStep == 0 || bHitRefresh ) ? TYPE_Connect_Error : TYPE_Set_Ap_Error;
		            myHandler.sendMessage(msg);
		    	}
		    	Log.d("hibot", "\u93c8\ue047\u7e5b\u93ba\ufffd"+"");
		    	// The next TimeThread check can then open a new socket.
		    	connect = null;   
			}

			@Override
			public void tcp_connected() {
				// A new connection starts with an empty buffer, so bytes from an earlier socket
				// cannot complete a reply.
				strReceiveData = "";
				// Each branch writes one command, resets bGetData and starts a timeout thread; the
				// reset comes first so a stale true cannot end the new timeout at once.
				if( iStep == 0 ) { //扫描过程
	 				connect.write(strScanCMD.getBytes());
	 				Log.d("hibot", strScanCMD);
	 				bGetData = false;
	 				
	 				TimeThreadForCmd timeThreadForCmd = new TimeThreadForCmd();
	 		 	    timeThreadForCmd.start();
	 		 	    
	 			}else if( bHitRefresh ) { //刷新过程
	 				connect.write(strScanCMD.getBytes());
	 				Log.d("hibot", strScanCMD);
	 				bGetData = false;
	 				
	 				TimeThreadForCmd timeThreadForCmd = new TimeThreadForCmd();
	 		 	    timeThreadForCmd.start();
	 			}else {
	 				// Asks for the MAC first; 102 is written by the handler once that reply
	 				// arrives.
	 				connect.write(mstrCmd.getBytes());
	 				bGetData = false;
	 				
	 				TimeThreadForCmd timeThreadForCmd = new TimeThreadForCmd();
	 		 	    timeThreadForCmd.start();
	 			}
				Log.d("hibot", "\u6769\u70b4\u5e34"+"");
			}
			
		});
 		// The host comes from the application; the port is fixed.
 		connect.setAddress(globalApp.getPrinterHotspotIp(), 6564);
 		
 		// Connecting happens on this new thread, so InitTCPSocket returns before the connection
 		// exists.
 		new Thread(connect).start();
	}
	
	/**
	 * 扫描Wifi
	 */
	void ScanWifiBroadcast() {
		// The receiver is registered before startScan so the result broadcast is not missed;
		// setting the flag to false marks it as registered for onDestroy.
		WifiInfoList.clear();
		IntentFilter filter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);  
        registerReceiver(mReceiver, filter);  
        mWifiManager.startScan();
        bUnRegisterReceiver = false;
        progressDialogMsg.setText( R.string.layout_progress_search_printer_not_set );
        progressDialog.show();
	}
	
	@Override
	protected void onDestroy() {
		
		// Closes the socket so no callback posts to this activity after it is gone.
		if( connect != null && connect.isConnect) {
			connect.disconnect();
			connect = null;
		}
		
		if( !bgBitmap.isRecycled()) {
			bgBitmap.recycle();
			System.gc();
		}
		
		if (bgleftBitmap!=null && !bgleftBitmap.isRecycled()) {
			bgleftBitmap.recycle();
			System.gc();
        }

		// Unregisters only if the receiver has not already removed itself.
		if( !bUnRegisterReceiver) {
			unregisterReceiver(mReceiver);
		}
		globalApp.removeActivity(this);
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		// Sent on every resume, including the return from Wi-Fi settings.
		sendBroadcast(intentForSound);
		super.onResume();
	}
	
	/**
	 * 绑定打印机
	 */
	void Bindprinter() {
 		// Posts userId and the MAC as printerName; onSuccess only parses the body, and onFinish,
 		// which runs after success or failure, decides the outcome.
 		String urlString=globalApp.getBaseUrl()+"user/linkprinter/bind/";
 		RequestParams params=new RequestParams();
 		params.put("userId",globalApp.getUserJson().id);
 		params.put("printerName", strCurrrentPrinterMac);
 		HttpUtil.post(urlString, params, new AsyncHttpResponseHandler() {

 			@Override
 			public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
 					Throwable error) {
 			}

 			@Override
 			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
 				try {
 					// The response body is decoded as UTF-8 before parsing.
 					userPrinterJson =  FastJsonTools.createJsonBean(new String(responseBody,"UTF-8"), UserPrinterJson.class);
 				} catch (UnsupportedEncodingException e) {
 					e.printStackTrace();
 				}
 			}
 			@Override
 			public void onFinish() {
 				progressDialog.dismiss();
 				// An unparsed response or printer_id 0 opens the failure dialog with a retry.
 				if(userPrinterJson!=null ) {
 					if( userPrinterJson.printer_id != 0)
 					{
	 					Toast.makeText(getApplicationContext(), getString(R.string.layout_toast_add_printer_done),
	 			 					Toast.LENGTH_SHORT).show();
	 					// Hands the bound printer to receivers of intentForBinder.
	 					intentForBinder.putExtra("PrinterJsonInfo", userPrinterJson);
	 					sendBroadcast(intentForBinder);
					}
					else {
						ShowAddTipDlg();
					}
 				}else{
 					ShowAddTipDlg();
 				}
 				super.onFinish();
 			}
 			
 		});
 	}
	
	/**
	 * 添加打印机失败对话框
	 */
	void ShowAddTipDlg() {
		CustomDialog.Builder builder = new CustomDialog.Builder(this);
 		builder.setCancelable(false);
 		// The suggested name ends with the last six MAC characters: "A1B2C3D4E5F6" gives "D4E5F6"
 		// after the prefix; six characters or fewer leave the name empty.
 		int L = strCurrrentPrinterMac.length();
 		String newName = "";
		if( L > 6 ) {
			newName = "Hiibot_" + strCurrrentPrinterMac.substring(L-6,L);
		}
 		builder.setMessage(getString(R.string.layout_dialog_msg_add_printer_fail_1)+newName+getString(R.string.layout_dialog_msg_add_printer_fail_2));
 		builder.setTitle(getString(R.string.layout_dialog_title) );
 		// The positive slot is labelled cancel and only closes; the negative one retries the wait
 		// and bind.
 		builder.setPositiveButton(getString(R.string.layout_dialog_btn_cancel),
 				new DialogInterface.OnClickListener() {
 					public void onClick(DialogInterface dialog, int which) {
 						dialog.dismiss();
 					}
 				});
 		builder.setNegativeButton(getString(R.string.layout_dialog_btn_retry),
 				new DialogInterface.OnClickListener() {
 					public void onClick(DialogInterface dialog, int which) {
 						dialog.dismiss();
 						progressDialogMsg.setText( getString(R.string.layout_progress_add_printer) );
 						progressDialog.show();
 						NetWaitThread netWaitThread = new NetWaitThread();
 						netWaitThread.start();
 					}
 				});
 		builder.create().show();
	}
	
	/**
	 * 列表点击处理
	 */
	long lastClick;
	class MyOnItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The same row tapped again within MaxTime is ignored, while a different row passes:
			// row 2 at 0 ms and again at 600 ms counts once, but row 3 at 600 ms is accepted.
			if(System.currentTimeMillis() - lastClick > MaxTime || lastID != position){ //防止点太快
				lastClick = System.currentTimeMillis(); 
				lastID = position;
				// Each accepted tap restarts the socket try count for TimeThread.
				iTryTimes = 0;
				
				iSelectIndex = position;
				// Step-0 taps pick a printer hotspot and open system Wi-Fi settings to join it;
				// step-1 taps pick a network and ask for its password.
				if( iStep == 0 ) { //选择打印机
					HibotName = WifiInfoList.get(position).SSID;
					startActivityForResult(new Intent(Settings.ACTION_WIFI_SETTINGS),1);
				}else {
					WifiName = WifiInfoList.get(position).SSID;
					InfoText.setText(getString(R.string.layout_input_wifi)+WifiName);
					InfoEdit.setHint(R.string.layout_input_wifi_psw);
					
					// Puts the cursor after any text left from an earlier entry.
					InfoEdit.setSelection(InfoEdit.getText().length());
					InfoInputDialog.show();
				}
			}
		}
	}
	
	/**
	 * 等待连上打印机热点后建立socket连接
	 */
	class TimeThread extends Thread{
	    /**
	     * Counts 50 ms ticks; every 30 ticks (1.5 s) it checks that the phone is on the chosen
	     * hotspot subnet.
	     */
	    int subTime = 0;
	    @Override
	    public void run() {
	        do {
	            try {
	            	Thread.sleep(50);

	            } catch (InterruptedException e) {
	                e.printStackTrace();
	            } finally {
	            	
	            	subTime++;
	            	if( (subTime % 30) == 0 )
	            	{
	            		 String strIp = getIPAddress(WifiSetActivity.this);
	            		 if( (GetWifiSSID().indexOf(HibotName) != -1 ) && (strIp.indexOf("192.168.48") != -1 ) ) { 
	            			 // A live connection ends the wait.
	            			 if( connect != null && connect.isConnect) {
	            				 Log.d("hibot", "connect="+"");
	            				 break;
	            			 }else {
	            				 
	            				 // Each check without a connection counts one try and opens a new
	            				 // socket.
	            				 iTryTimes ++;
	            				 InitTCPSocket();
	            				 Log.d("hibot", "iTryTimes="+iTryTimes);
	            			 }
	            		 }
	            		 // Stops after the fifth try; tcp_connecterror reports the failure of that
	            		 // last socket.
	            		 if( iTryTimes >= MaxTryTimes ) {
	            			 break;
	            		 }
	            	}
	                // After (5+1)*30 = 180 ticks, about 9 s, an error is posted; if the hotspot is
	                // never joined, iTryTimes stays 0 and this path fires.
	                if ( subTime > (MaxTryTimes + 1)*30 ) {//连接错误
	                	
	                	Message msg = new Message();
			            msg.what = TYPE_Connect_Error;
			            myHandler.sendMessage(msg);
	                	break;
	                }
	            }
	        } while (true);
	    }
	}
	
	/**
	 * 针对发送命令的连接
	 */
	class TimeThreadForCmd extends Thread{
	    /**
	     * Counts 100 ms ticks; 50 ticks give about 5 s for a complete reply.
	     */
	    int subTime = 0;
	    @Override
	    public void run() {
	        do {
	            try {
	            	Thread.sleep(100);

	            } catch (InterruptedException e) {
	                e.printStackTrace();
	            } finally {
	            	// A reply arrived, so the timeout ends without a message.
	            	if( bGetData ) {
	            		return;
	            	}
	            	if( subTime >= 50 ) {
	            		// The error type follows the same state as tcp_connecterror: scan or
	            		// refresh gives a connection error, the hand-over gives a set error.
	            		if( iStep == 0 ) //扫描过程
		         		{
		 					Message msg = new Message();
		 		            msg.what = TYPE_Connect_Error;
		 		            myHandler.sendMessage(msg);
		         		}else if( bHitRefresh ) { //刷新
		         			Message msg = new Message();
		 		            msg.what = TYPE_Connect_Error;
		 		            myHandler.sendMessage(msg);
		         		}else {
		         			Message msg = new Message();
		 		            msg.what = TYPE_Set_Ap_Error;
		 		            myHandler.sendMessage(msg);
		         		}
	            		return;
	            	}else {
	            		subTime++;
	            	}
	               
	            }
	        } while (true);
	    }
	}
	
	/**
	 * 等待手机离开打印机热点后绑定打印机
	 */
	class NetWaitThread extends Thread{
	    /**
	     * Counts 100 ms ticks, checks the SSID every 30 ticks (3 s), and gives up after 1200 ticks
	     * (about 120 s).
	     */
	    int subTime = 0;
	    @Override
	    public void run() {
	        do {
	            try {
	            	Thread.sleep(100);

	            } catch (InterruptedException e) {
	                e.printStackTrace();
	            } finally {
	            	
	            	subTime++;
	            	if( (subTime % 30) == 0 )
	            	{
	            		 // indexOf is case-sensitive. This test looks for "HiiBot", as the scan
	            		 // filter does.
	            		 if( GetWifiSSID().indexOf("HiiBot") == -1 ) { 
	            			// The current SSID no longer has the printer marker, so Bindprinter
	            			// can run.
	            			Message msg = new Message();
				            msg.what = TYPE_Wait_ForNetWork_OK;
				            myHandler.sendMessage(msg);
	            			break;
	            		 }
	            	}
	                if ( subTime > 1200) {//等待超时
	                	Message msg = new Message();
			            msg.what = TYPE_Wait_ForNetWork_Error;
			            myHandler.sendMessage(msg);
			            break;
	                }
	            }
	        } while (true);
	    }
	}
}
