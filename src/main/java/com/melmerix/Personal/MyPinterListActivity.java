/*
 * Shows the signed-in account's printers in a list and keeps their state current from a background
 * thread. RefreshPrinterStatusThread repeatedly sends a discovery command over UDP on the local
 * Wi-Fi subnet and merges the replies into the application-wide AllScanPrinterList. It copies
 * matching entries onto MyPrinterList by name and polls a web endpoint for online flags, and its
 * results reach the views only through MyHandler messages. Tapping a row opens a TCP connection to
 * that printer to query its status; for an idle printer, its details are then fetched over HTTP
 * and MyMakeModelActivity is started. TurnOnLamp uses the same TCP path to send a lamp command,
 * which starts a 60 s lamp flag that the thread later clears, while bExit and bSendUDP, set by
 * lifecycle callbacks, stop or pause the thread.
 */
package com.melmerix.Personal;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.Formatter;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.melmerix.Json.IPInfoJson;
import com.melmerix.Json.PersonalJson;
import com.melmerix.Json.PrinterJson;
import com.melmerix.Json.QueryPrinterJson;
import com.melmerix.Json.ReceiveInfoJson;
import com.melmerix.Json.ResponseJson;
import com.melmerix.Json.UserPrinterJson;
import com.melmerix.Utils.FastJsonTools;
import com.melmerix.Utils.HttpUtil;
import com.melmerix.Utils.NoDoubleClickListener;
import com.melmerix.Utils.SortComparatorPrinterInfo;
import com.melmerix.adapter.PrinterListAdapter;
import com.melmerix.application.AppApplication;
import com.melmerix.bean.PrinterBean;
import com.melmerix.hibot.R;
import com.melmerix.socket.SocketIO;
import com.melmerix.socket.TCPSocketCallback;
import com.melmerix.socket.TCPSocketConnect;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;

public class MyPinterListActivity extends Activity
{
	/**
	 * Message codes posted to myHandler; each case in handleMessage runs on the UI thread, so the
	 * worker and socket threads use these instead of touching views.
	 */
	private static final int TYPE_Scan_Printer_Over = 1;
	private static final int TYPE_Connect_Error = 2;
	private static final int TYPE_Send_Cmd_No_Condition = 3;
	private static final int TYPE_OperateOK = 4;
	private static final int TYPE_OperateError = 5;
	private static final int TYPE_RefreshListView = 6;
	private static final int TYPE_Get_StatusOK = 7;
	private static final int TYPE_Get_StatusError = 8;
	private static final int TYPE_TurnOff_Lamp = 9;
	private static final int TYPE_Close_Dialog=10;
	private AppApplication globalApp;
	long lastClick;
	RelativeLayout RelativeLayoutPartAll = null;
	RelativeLayout RelativeLayoutPartCenter = null;
	RelativeLayout RelativeLayoutPart2 = null;
	ImageView BgImageView = null;
	Bitmap bgBitmap = null;
	ImageView BgLeftImage = null;
	Bitmap bgleftBitmap = null;
	private ListView mPrinterListView = null;
	/**
	 * Backing list of mPrinterListAdapter; its contents are replaced only in
	 * RefreshPrinterListView, though SetLampFlag, SetLampTurnOnFlag and RefreshListView change its
	 * beans in place.
	 */
	List<PrinterBean> PrinterList = Collections
			.synchronizedList(new ArrayList<PrinterBean>());
	/**
	 * The account's printers, built once in onCreate; scan and web results are copied onto these
	 * same beans, so their state carries over from one rebuild to the next.
	 */
	List<PrinterBean> MyPrinterList = Collections
			.synchronizedList(new ArrayList<PrinterBean>());
	// The worker thread's latest scan result; RefreshPrinterListView copies it into PrinterList on
	// the UI thread.
	List<PrinterBean> ScanPrinterList = new ArrayList<PrinterBean>();
	public PrinterListAdapter mPrinterListAdapter = null;
	Button btnClose = null;
	Button btnRefresh = null;
	TextView PrinterName = null;
	Button btnMyPrinter = null;
	Button btnOtherPrinter = null;
	/**
	 * UDP helper used by ScanlocalDevice for both the broadcast and the per-printer discovery
	 * sends.
	 */
	SocketIO socketIO = new SocketIO();
	int iReSendCmdTimes = 0;
	int iMaxSendCmdTimes = 3;
	// 用于获取不同消息的handler
	private Dialog progressDialog;
	/**
	 * Created in onCreate before the worker thread starts, since the thread may post to it after
	 * its very first scan.
	 */
	MyHandler myHandler = null;
	TextView progressDialogMsg = null;
	/**
	 * Counts 100 ms worker ticks since the last periodic local rescan.
	 */
	int iCount = 0;
	/**
	 * Counts 100 ms worker ticks since the last periodic web poll; above 1800 the poll runs,
	 * roughly every three minutes.
	 */
	int iGetStatusFromNetCount = 0;
	// 线程是否处理存在标识
	boolean bExit = false;
	/**
	 * Row index last tapped, -1 until the first tap; RefreshListView writes status into this row.
	 */
	int iSelectItem = -1;
	// The tapped printer itself, as a rescan may re-sort the rows before its status reply arrives.
	PrinterBean selectPrinterBean = null;
	public TCPSocketConnect connect = null;
	/**
	 * Ticks between periodic rescans: iCount must exceed 30, so with 100 ms sleeps a rescan comes
	 * about every 3.1 s plus the time the scan itself takes.
	 */
	public static final int MaxCount = 30;
	String selectPrinterIP = null;
	/**
	 * An IP string of this length or shorter counts as no address: such scan entries get no
	 * per-printer UDP probe, and tapping such a row shows the offline toast.
	 */
	int iMinIpLength = 5;
	int selectItem = 0;
	String selelctHibotName = "";
	String selelctNickName = "";
	float selectPrinterZVaule = 0.0f;
	/**
	 * Command kinds for the TCP connection; tcp_connected writes a command only for QUERY and
	 * LAMP, and tcp_receive handles replies only for those two.
	 */
	public enum CmdType
	{
		LAMP, QUERY, RESUME, PAUSE, STOP, STARTHEAT, STOPHEAT, START
	}

	/**
	 * Read by the socket callbacks when they run, so it must be set before InitTCPSocket; it picks
	 * both the command sent and how the reply is handled.
	 */
	CmdType cmdType = CmdType.LAMP;
	/**
	 * Joins TCP chunks until one contains a closing brace; cleared after each parse.
	 */
	String strReceiveData = "";
	ReceiveInfoJson receiveInfoJson = null;
	int RecvStatusCode = 0;
	String strQueryCMD = "{\"commandType\":5,\"commandParams\":{}}";
	String strLampCMD = "{\"commandType\":10,\"commandParams\":{}}";
	UserPrinterJson userPrinterJson = null;
	ResponseJson responseJson = null;
	Dialog InfoInputDialog = null;
	EditText InfoEdit = null;
	Button btnInfoOK = null;
	Button btnInfoNO = null;
	RelativeLayout RelativeLayoutDlg = null;
	PersonalJson personalJson = null;
	PrinterJson printerJson = null;
	Drawable[] drawable = new Drawable[5];
	Drawable[] Bntdrawable = new Drawable[4];
	Button[] bnts = new Button[7];
	int[] bnt_id = { R.id.bnt3, R.id.bnt2, R.id.bnt1, R.id.bnt0, R.id.bnt11,
			R.id.bnt22, R.id.bnt33 };
	float ZVaule = 0;
	QueryPrinterJson queryPrinterJson = null;
	int iIsReadingCount = 0;
	/**
	 * Debounce window in ms for row taps: the same row tapped again within 2000 ms is ignored,
	 * while a different row is accepted at once.
	 */
	long MaxTime = 2000;
	int lastID = -1;
	boolean bHitRefresh = false;// 点击刷新事件
	Intent intentForSound = new Intent("com.melmerix.sound");
	SoundPool sp;
	/**
	 * Name of the printer whose lamp was last requested; SetLampTurnOnFlag finds the entries in
	 * both lists by this name.
	 */
	String SelectLampOn = "";
	/**
	 * Cleared in onPause and set again in onResume and onRestart; while false, the worker loop
	 * keeps sleeping without scanning, polling or counting.
	 */
	boolean bSendUDP = true;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_pinter_list);
		personalJson = (PersonalJson) getIntent().getSerializableExtra(
				"personalJson");
		globalApp = (AppApplication) getApplication();
		globalApp.addActivity(this);
		// The handler and dialog must exist before the thread starts and before the dialog text is
		// set below.
		myHandler = new MyHandler(this);
		CreatProgressDialog();
		InitControl();
		progressDialogMsg.setText(R.string.layout_progress_search_printer);
		// Stays up until the first scan posts TYPE_Scan_Printer_Over or TYPE_Close_Dialog, because
		// the dialog cannot be cancelled by the user.
		progressDialog.show();
		// Seeds MyPrinterList from the account's printers with an empty IP and status STATUS_MY,
		// offline and not local until a scan or the web poll says otherwise; a null nick name
		// becomes an empty string.
		int L1 = globalApp.getUserJson().printers.size();
		for (int i = 0; i < L1; i++)
		{
			PrinterBean printerBean = new PrinterBean();
			printerBean.setIP("");
			String NickName = globalApp.getUserJson().printers.get(i).nickName;
			if (NickName == null)
			{
				NickName = "";
			}
			printerBean.setName(globalApp.getUserJson().printers.get(i).name);
			printerBean.setZvaule(globalApp.getUserJson().printers.get(i).zvalue);
			printerBean.setPrinter_id(globalApp.getUserJson().printers.get(i).printer_id);
			printerBean.setStatus(globalApp.STATUS_MY);
			printerBean.setNickName(NickName);
			printerBean.setbIsLocal(false);
			printerBean.setbOnLine(false);
			MyPrinterList.add(printerBean);
		}
		// The thread runs one lamp cleanup, one scan and one web poll first, then loops until
		// bExit.
		RefreshPrinterStatusThread refreshPrinterStatusThread = new RefreshPrinterStatusThread();
		refreshPrinterStatusThread.start();
		sp = new SoundPool(10, AudioManager.STREAM_SYSTEM, 5);
		sp.load(this, R.raw.make, 1);
	}

	/**
	 * Caches drawables in fixed slots: drawable holds five control-button backgrounds, and
	 * Bntdrawable holds the normal and selected image of each of the two tab buttons.
	 */
	void ReadDrawable()
	{
		drawable[0] = getResources().getDrawable(R.drawable.btn_stop_bg);
		drawable[1] = getResources().getDrawable(R.drawable.btn_pause_bg);
		drawable[2] = getResources().getDrawable(R.drawable.btn_play_bg);
		drawable[3] = getResources().getDrawable(R.drawable.btn_heat_bg);
		drawable[4] = getResources().getDrawable(R.drawable.btn_stopheat_bg);
		Bntdrawable[0] = getResources().getDrawable(R.drawable.my_printer_nor);
		Bntdrawable[1] = getResources().getDrawable(R.drawable.my_printer_sel);
		Bntdrawable[2] = getResources().getDrawable(
				R.drawable.other_printer_nor);
		Bntdrawable[3] = getResources().getDrawable(
				R.drawable.other_printer_sel);
	}

	/**
	 * Binds views, loads the two background bitmaps through globalApp and sizes the layout,
	 * leaving the lower part hidden so that only the title and the list show.
	 */
	void InitControl()
	{
		ReadDrawable();
		PrinterName = (TextView) findViewById(R.id.PrinterName);
		if (AppApplication.Fonttype != null)
		{
			PrinterName.setTypeface(AppApplication.Fonttype);
		}
		btnClose = (Button) findViewById(R.id.Close);
		btnClose.setOnClickListener(new NoDoubleClickListener()
		{
			@Override
			public void onNoDoubleClick(View v)
			{
				finish();
			}
		});
		btnRefresh = (Button) findViewById(R.id.Refresh);

		// Refreshing is refused while the phone's Wi-Fi address contains the same fixed prefix
		// that ScanlocalDevice checks; otherwise the dialog is shown and bHitRefresh makes the
		// worker rescan and repoll on its next 100 ms tick.
		btnRefresh.setOnClickListener(new NoDoubleClickListener()
		{
			@Override
			public void onNoDoubleClick(View v)
			{
				String strip = getIPAddress(MyPinterListActivity.this);
				if (strip != null && strip.indexOf("192.168.48") != -1)
				{
					Toast.makeText(MyPinterListActivity.this,
							R.string.layout_toast_net_connect_to_printer,
							Toast.LENGTH_SHORT).show();
				} else
				{
					progressDialogMsg
							.setText(getString(R.string.layout_progress_search_printer));
					progressDialog.show();
					bHitRefresh = true;
				}
			}
		});
		btnMyPrinter = (Button) findViewById(R.id.MyPrinter);
		btnOtherPrinter = (Button) findViewById(R.id.OtherPrinter);

		RelativeLayoutPartAll = (RelativeLayout) findViewById(R.id.RelativeLayoutPartAll);

		RelativeLayoutPartCenter = (RelativeLayout) findViewById(R.id.RelativeLayoutPartCenter);
		RelativeLayoutPart2 = (RelativeLayout) findViewById(R.id.RelativeLayoutPart2);

		BgImageView = (ImageView) findViewById(R.id.BgImage);
		// Kept in fields so that onDestroy can recycle both bitmaps.
		bgBitmap = globalApp.readBitMap(this, R.drawable.other_window_bg);
		BgImageView.setImageBitmap(bgBitmap);

		BgLeftImage = (ImageView) findViewById(R.id.BgLeftImage);

		bgleftBitmap = globalApp.readBitMap(this, R.drawable.printer_title);

		BgLeftImage.setImageBitmap(bgleftBitmap);

		SetItemSizeAndPos();
		PrinterName.setText(R.string.layout_btn_select_printer);
		PrinterName.setVisibility(View.VISIBLE);
		RelativeLayoutPart2.setVisibility(View.GONE);

	}

	/**
	 * Sizes the dialog from the screen: its width is 98% of the screen, or 75% when width/height
	 * exceeds 0.7. For example, 1200 x 1600 gives a ratio of 0.75 and a width of 900, while 1080 x
	 * 1920 gives 0.5625 and a width of 1058. Other parts use that width or height divided by
	 * ratios from globalApp.
	 */
	void SetItemSizeAndPos()
	{
		int mScreenWidth, mScreenHeight;
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		mScreenWidth = dm.widthPixels; // 获取手机分辨率宽度
		mScreenHeight = dm.heightPixels; // 获取手机分辨率高度
		float fRatioWindowBgW2ScreenBgW = 0.98f;
		float ratio = (float) mScreenWidth / (float) mScreenHeight;
		if (ratio > 0.7)
		{
			fRatioWindowBgW2ScreenBgW = 0.75f;
		}
		RelativeLayout.LayoutParams laParams = (LayoutParams) RelativeLayoutPartAll
				.getLayoutParams();
		laParams.width = (int) (mScreenWidth * fRatioWindowBgW2ScreenBgW);
		// Height follows the background image's aspect ratio; the +0.5 rounds to the nearest pixel
		// before the int cast.
		laParams.height = (int) ((laParams.width * globalApp.fDlgBgH2W) + 0.5);
		RelativeLayoutPartAll.setLayoutParams(laParams);

		btnClose = (Button) findViewById(R.id.Close);
		LayoutParams btParams_close = (LayoutParams) btnClose.getLayoutParams();
		btParams_close.width = (int) (laParams.width / globalApp.fCloseImageW2DlgBgImage);
		btParams_close.height = (int) (laParams.height / globalApp.fCloseImageH2DlgBgImage);
		btParams_close.rightMargin = 0;
		btParams_close.topMargin = 0;
		btnClose.setLayoutParams(btParams_close);

		LayoutParams btParams_left = (LayoutParams) BgLeftImage
				.getLayoutParams();
		btParams_left.width = (int) (laParams.width / globalApp.fLeftTopImageW2DlgBgImage);
		btParams_left.height = (int) (laParams.height / globalApp.fLeftTopImageH2DlgBgImage);
		btParams_left.leftMargin = 0;
		btParams_left.topMargin = 0;
		BgLeftImage.setLayoutParams(btParams_left);

		RelativeLayout.LayoutParams laParams_PartCenter = (LayoutParams) RelativeLayoutPartCenter
				.getLayoutParams();
		laParams_PartCenter.width = (int) (laParams.width / globalApp.fCenterPartW2DlgBgImage);
		laParams_PartCenter.bottomMargin = (int) (laParams.height / globalApp.fCenterPartbottom);
		RelativeLayoutPartCenter.setLayoutParams(laParams_PartCenter);
		// Each row is a third of the center part's width; the adapter is created here, so the list
		// is bound to PrinterList before any scan fills it.
		int itemH = laParams_PartCenter.width / 3;
		mPrinterListView = (ListView) findViewById(R.id.Printerlist);
		mPrinterListAdapter = new PrinterListAdapter(this, PrinterList, itemH);
		mPrinterListAdapter.iFromType = 0;
		mPrinterListView.setAdapter(mPrinterListAdapter);
		mPrinterListView.setVerticalScrollBarEnabled(true);
		mPrinterListView.setOnItemClickListener(new MyOnItemClickListener());
	}

	/**
	 * Builds the modal progress dialog reused for scanning and for fetching printer details; it
	 * has a transparent window background and only code can dismiss it.
	 */
	void CreatProgressDialog()
	{
		progressDialog = new Dialog(MyPinterListActivity.this,
				R.style.progress_dialog);
		progressDialog.setContentView(R.layout.progressdialog);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setCancelable(false);
		progressDialog.getWindow().setBackgroundDrawableResource(
				android.R.color.transparent);
		progressDialogMsg = (TextView) progressDialog
				.findViewById(R.id.id_tv_loadingmsg);
		if (AppApplication.Fonttype != null)
		{
			progressDialogMsg.setTypeface(AppApplication.Fonttype);
		}
	}

	/**
	 * Formats the address that DHCP assigned on the Wi-Fi interface as dotted text; callers
	 * compare it with a fixed prefix and, in ScanlocalDevice, derive the broadcast address from
	 * it.
	 */
	public String getIPAddress(Context ctx)
	{
		WifiManager wifi_service = (WifiManager) ctx
				.getSystemService(Context.WIFI_SERVICE);
		DhcpInfo dhcpInfo = wifi_service.getDhcpInfo();
		String ipAddress = Formatter.formatIpAddress(dhcpInfo.ipAddress);
		return ipAddress;
	}

	/**
	 * Runs on the worker thread and rebuilds globalApp.AllScanPrinterList from UDP replies in
	 * three passes: broadcast, per-printer retries, then pruning. It finishes by building
	 * ScanPrinterList and, unless exiting, posting TYPE_Scan_Printer_Over.
	 */
	public void ScanlocalDevice()
	{
		String strip = getIPAddress(MyPinterListActivity.this);
		// connected to the printer's own network: no broadcast scan
		if (strip != null && !bExit && strip.indexOf("192.168.48") != -1)
		{
			Message msg = new Message();
			msg.what = TYPE_Close_Dialog;
			myHandler.sendMessage(msg);
			return;
		}
		// Every known entry starts the scan as missing and not local; ModifyPrinterStatus sets
		// both back when a reply names it.
		int L = globalApp.AllScanPrinterList.size();
		for (int n = 0; n < L; n++)
		{
			globalApp.AllScanPrinterList.get(n).setbExist(false);
			globalApp.AllScanPrinterList.get(n).setbIsLocal(false);
		}
		ArrayList<IPInfoJson> mIpList = new ArrayList<IPInfoJson>();
		mIpList.clear();
		int MaxTimes = 3;
		// Derives the subnet broadcast address by replacing the last octet, so a.b.c.d becomes
		// a.b.c.255.
		int i = strip.lastIndexOf(".");
		String boardIP = strip.substring(0, i + 1) + "255";
		String mstrCmd = "{\"commandType\":104,\"commandParams\":{}}";
		// Three broadcast rounds, each merging replies by printer name: a known name is updated in
		// place and an unknown one appended, so a printer that answers every round still appears
		// once.
		for (int t = 0; t < MaxTimes; t++)
		{
			socketIO.Send(boardIP, mstrCmd);
			mIpList = socketIO.recvForIPList();
			int size = mIpList.size();
			if (size > 0)
			{
				for (int m = 0; m < size; m++)
				{
					boolean bFindOne = false;
					L = globalApp.AllScanPrinterList.size();
					for (int n = 0; n < L; n++)
					{

						if (globalApp.AllScanPrinterList.get(n).getName() != null
								&& globalApp.AllScanPrinterList.get(n).getName()
										.equals(mIpList.get(m).name))
						{
							ModifyPrinterStatus(n, mIpList.get(m));
							bFindOne = true;
							break;
						}
					}
					if (!bFindOne)
					{
						globalApp.AllScanPrinterList.add(GetPrinterBean(mIpList
								.get(m)));
					}
				}
			}
		}
		mIpList.clear();
		L = globalApp.AllScanPrinterList.size();
		// Entries no broadcast reply matched get up to five direct probes to their last IP,
		// stopping at the first reply; the first IP in that reply list is taken as this printer's.
		for (int n = 0; n < L; n++)
		{
			if (!globalApp.AllScanPrinterList.get(n).isbExist())
			{
				for (int t = 0; t < 5; t++)
				{
					if (globalApp.AllScanPrinterList.get(n).getIP() != null
							&& globalApp.AllScanPrinterList.get(n).getIP()
									.length() > iMinIpLength)
					{
						socketIO.Send(globalApp.AllScanPrinterList.get(n)
								.getIP(), mstrCmd);
						mIpList = socketIO.recvForIPList();
						int size = mIpList.size();
						if (size > 0)
						{
							ModifyPrinterStatus(n, mIpList.get(0));
							break;
						}

					}
				}
			}

		}
		// Drops entries that are still missing; n steps back after each removal so that the
		// element shifted into slot n is checked too.
		for (int n = 0; n < globalApp.AllScanPrinterList.size(); n++)
		{
			if (!globalApp.AllScanPrinterList.get(n).isbExist())
			{
				Log.d("hibot",
						"\u7ec9\u5a5a\u6ace"
								+ globalApp.AllScanPrinterList.get(n).getIP());
				globalApp.AllScanPrinterList.remove(n);
				n--;
			}
		}
		// Builds ScanPrinterList from the refreshed scan list; the adapter's list is swapped
		// later, on the UI thread.
		SetPrinterList();
		if (!bExit)
		{
			Message msg = new Message();
			msg.what = TYPE_Scan_Printer_Over;
			myHandler.sendMessage(msg);
		}
	}

	/**
	 * Overwrites scan entry n with a discovery reply and marks it found and local. Nick name, id
	 * and z value are reset because the reply does not carry them, while the lamp flag and its
	 * time are left as they were, so a running lamp countdown survives rescans.
	 */
	void ModifyPrinterStatus(int n, IPInfoJson iPInfoJson)
	{
		globalApp.AllScanPrinterList.get(n).setNickName("");
		globalApp.AllScanPrinterList.get(n).setPrinter_id(0);
		globalApp.AllScanPrinterList.get(n).setZvaule(0.0f);
		globalApp.AllScanPrinterList.get(n).setIP(iPInfoJson.IPAddr);
		globalApp.AllScanPrinterList.get(n).setCurrentTemperature(
				iPInfoJson.currentTemperature);
		globalApp.AllScanPrinterList.get(n).setPrintProgress(
				iPInfoJson.printProgress);
		globalApp.AllScanPrinterList.get(n).setStatus(iPInfoJson.statusCode);
		globalApp.AllScanPrinterList.get(n).setErrorCode(iPInfoJson.errorCode);
		globalApp.AllScanPrinterList.get(n).setName(iPInfoJson.name);
		globalApp.AllScanPrinterList.get(n).setbIsLocal(true);
		globalApp.AllScanPrinterList.get(n).setbExist(true);

	}

	/**
	 * Builds a found, local scan entry from a reply, setting the same fields as
	 * ModifyPrinterStatus; the lamp flag is not set here.
	 */
	PrinterBean GetPrinterBean(IPInfoJson iPInfoJson)
	{
		PrinterBean printerBean = new PrinterBean();
		printerBean.setNickName("");
		printerBean.setPrinter_id(0);
		printerBean.setZvaule(0.0f);
		printerBean.setIP(iPInfoJson.IPAddr);
		printerBean.setCurrentTemperature(iPInfoJson.currentTemperature);
		printerBean.setPrintProgress(iPInfoJson.printProgress);
		printerBean.setStatus(iPInfoJson.statusCode);
		printerBean.setErrorCode(iPInfoJson.errorCode);
		printerBean.setName(iPInfoJson.name);
		printerBean.setbIsLocal(true);
		printerBean.setbExist(true);
		return printerBean;
	}

	/**
	 * Starts the 60 s lamp countdown on both the shared scan entry and the displayed row, each found
	 * by SelectLampOn, as a rescan may re-sort the rows before the reply. The row is updated
	 * directly because the next rebuild only happens at the next scan.
	 */
	void SetLampTurnOnFlag()
	{

		if (cmdType == CmdType.LAMP)
		{
			int size = globalApp.AllScanPrinterList.size();

			for (int i = 0; i < size; i++)
			{
				if (globalApp.AllScanPrinterList.get(i).getName()
						.equals(SelectLampOn))
				{
					globalApp.AllScanPrinterList.get(i).setbTurnOnLamp(true);
					globalApp.AllScanPrinterList
							.get(i)
							.setLastClickTime(
									Calendar.getInstance().getTimeInMillis());
					break;
				}
			}
			// Unlike the scan-list loop above, this one does not stop at the first match, so every
			// row with that name is flagged.
			for (PrinterBean printerBean : PrinterList)
			{
				if (printerBean.getName().equals(SelectLampOn))
				{
					printerBean.setbTurnOnLamp(true);
					printerBean.setLastClickTime(
							Calendar.getInstance().getTimeInMillis());
				}
			}
			mPrinterListAdapter.notifyDataSetChanged();
		}

	}

	/**
	 * Only redraws: SetLampFlag on the worker thread has already cleared the expired flags before
	 * TYPE_TurnOff_Lamp is posted.
	 */
	void SetLampTurnOffFlag()
	{

		mPrinterListAdapter.notifyDataSetChanged();

	}

	/**
	 * Handles a successful status query: only a printer reporting STATUS_IDLE moves on to the
	 * details fetch, and any other status shows the busy toast.
	 */
	void SetButtonDialogInConnectSation(int iType)
	{

		if (iType == globalApp.STATUS_IDLE)
		{
			GetPrinterInfo();
		} else
		{
			Toast.makeText(getApplicationContext(),
					R.string.layout_toast_printer_busy, Toast.LENGTH_SHORT)
					.show();
		}
	}

	/**
	 * Rebuilds the list to display from the account's printers only. Scanned printers not bound to
	 * the account are never shown. Matching is by name. bIsLocal is cleared first, so a printer
	 * that dropped out of the scan shows as not local. It runs on the worker thread, so it builds
	 * a new ScanPrinterList and leaves the adapter's PrinterList to the UI thread. Any exception is
	 * printed and the previous ScanPrinterList is kept.
	 */
	synchronized void SetPrinterList()
	{
		try
		{
			List<PrinterBean> list = new ArrayList<PrinterBean>();
			int L1 = MyPrinterList.size();
			for (int i = 0; i < L1; i++)
			{
				MyPrinterList.get(i).setbIsLocal(false);
				int L2 = globalApp.AllScanPrinterList.size();
				for (int j = 0; j < L2; j++)
				{
					if ((globalApp.AllScanPrinterList.get(j).getName() != null && MyPrinterList
							.get(i).getName() != null)
							&& globalApp.AllScanPrinterList.get(j).getName()
									.equals(MyPrinterList.get(i).getName()))
					{

						MyPrinterList.get(i).setStatus(
								globalApp.AllScanPrinterList.get(j).getStatus());
						MyPrinterList.get(i).setPrintProgress(
								globalApp.AllScanPrinterList.get(j)
										.getPrintProgress());
						MyPrinterList.get(i).setCurrentTemperature(
								globalApp.AllScanPrinterList.get(j)
										.getCurrentTemperature());
						MyPrinterList.get(i).setErrorCode(
								globalApp.AllScanPrinterList.get(j)
										.getErrorCode());
						MyPrinterList.get(i)
								.setIP(globalApp.AllScanPrinterList.get(j)
										.getIP());
						// The lamp flag and its start time come from the scan entry, so a lamp
						// switched on before this rebuild keeps its countdown.
						MyPrinterList.get(i).setbTurnOnLamp(
								globalApp.AllScanPrinterList.get(j)
										.isbTurnOnLamp());
						MyPrinterList.get(i).setLastClickTime(
								globalApp.AllScanPrinterList.get(j)
										.getLastClickTime());
						MyPrinterList.get(i).setbIsLocal(true);

						break;
					}
				}

				list.add(MyPrinterList.get(i));
			}
			// Order comes from SortComparatorPrinterInfo; the raw Comparator type leaves the
			// element type unchecked.
			if (list.size() > 0)
			{
				Comparator comp = new SortComparatorPrinterInfo();
				Collections.sort(list, comp);
			}
			// Published by swapping the reference, so the list the UI thread copies from is never
			// changed while it is being filled.
			ScanPrinterList = list;

		} catch (Exception e)
		{
			e.printStackTrace();
		}

	}

	// 刷新表单
	// The adapter's list changes only here, on the UI thread, together with its notification.
	synchronized void RefreshPrinterListView()
	{
		PrinterList.clear();
		PrinterList.addAll(ScanPrinterList);
		mPrinterListAdapter.notifyDataSetChanged();
		// Every scan ends here, so this is what closes the search dialog shown in onCreate or by
		// the refresh button.
		progressDialog.dismiss();
	}

	/**
	 * Runs on the worker thread and blocks on the HTTP request; a null result leaves every bean
	 * unchanged.
	 */
	void RefreshMyPrinterListFromNet()
	{
		List<QueryPrinterJson> list_temp = GetPrinterStateFromNet(globalApp
				.getBaseUrl()
				+ "main/printer/controller/realdata/user/?user_id="
				+ globalApp.getUserJson().id);
		if (list_temp != null)
		{
			int L1 = MyPrinterList.size();
			for (int i = 0; i < L1; i++)
			{
				int L2 = list_temp.size();
				for (int j = 0; j < L2; j++)
				{
					// Matched by name. The web status replaces a bean's status only when that
					// printer was not seen in the last local scan, so a local reply takes
					// precedence; the online flag, model name and progress are copied on each
					// match.
					if (MyPrinterList.get(i).getName()
							.equals(list_temp.get(j).name))
					{
						MyPrinterList.get(i).setbOnLine(
								list_temp.get(j).online);
						if (!MyPrinterList.get(i).isbIsLocal())
						{
							MyPrinterList.get(i).setStatus(
									list_temp.get(j).printStatus);
						}
						MyPrinterList.get(i).setModelName(
								list_temp.get(j).modelData.name);
						MyPrinterList.get(i).setPrintProgress(
								list_temp.get(j).printProgress);
						break;
					}
				}
			}
		}
	}

	/**
	 * Runs once when the thread starts, so lamp flags older than 60 s left in the app-wide scan
	 * list are cleared before the first rebuild copies them; for example, a flag set 90 s ago is
	 * cleared, while one set 30 s ago stays until SetLampFlag expires it.
	 */
	void ClearAllLampOnTimeOut()
	{
		int size = globalApp.AllScanPrinterList.size();
		for (int i = 0; i < size; i++)
		{
			if (globalApp.AllScanPrinterList.get(i).isbTurnOnLamp())
			{
				long lastClickTime = globalApp.AllScanPrinterList.get(i)
						.getLastClickTime();
				long currentTime = Calendar.getInstance().getTimeInMillis();
				if ((currentTime - lastClickTime) > 60 * 1000)
				{
					globalApp.AllScanPrinterList.get(i).setbTurnOnLamp(false);
					globalApp.AllScanPrinterList.get(i).setLastClickTime(
							currentTime);
				}
			}
		}
	}

	/**
	 * Clears lamp flags older than 60 s, e.g. a lamp switched on at t = 0 is cleared on the first
	 * poll after t = 60 s. The matching scan-list entry is cleared too, so the next rebuild does
	 * not bring the flag back. Returns true only if something changed, so the UI is refreshed only
	 * then. Synchronized with RefreshPrinterListView, which refills the list on the UI thread.
	 */
	synchronized boolean SetLampFlag()
	{
		int size = PrinterList.size();
		boolean bChange = false;
		for (int i = 0; i < size; i++)
		{
			if (PrinterList.get(i).isbTurnOnLamp())
			{
				long lastClickTime = PrinterList.get(i).getLastClickTime();
				long currentTime = Calendar.getInstance().getTimeInMillis();
				if ((currentTime - lastClickTime) > 60 * 1000)
				{
					PrinterList.get(i).setbTurnOnLamp(false);
					PrinterList.get(i).setLastClickTime(currentTime);
					int L = globalApp.AllScanPrinterList.size();
					for (int n = 0; n < L; n++)
					{
						if (globalApp.AllScanPrinterList.get(n).getName()
								.equals(PrinterList.get(i).getName()))
						{
							globalApp.AllScanPrinterList.get(n).setbTurnOnLamp(
									false);
							globalApp.AllScanPrinterList.get(n)
									.setLastClickTime(currentTime);

						}
					}
					bChange = true;

				}
			}

		}
		return bChange;
	}

	/**
	 * Worker loop ticking every 100 ms. Each tick checks, in order: paused (skip), manual refresh
	 * (full scan and web poll, then skip counting), periodic rescan, periodic web poll and lamp
	 * expiry. A manual refresh resets neither counter.
	 */
	class RefreshPrinterStatusThread extends Thread
	{
		@Override
		public void run()
		{
			ClearAllLampOnTimeOut();
			ScanlocalDevice();
			RefreshMyPrinterListFromNet();
			while (!bExit)
			{
				try
				{
					sleep(100);
					if (!bSendUDP)
					{
						Log.d("hibot", "Stop Send!");
						continue;
					}
					// bHitRefresh is cleared only after both calls return, so a tap made during
					// that scan is covered by it rather than queued.
					if (bHitRefresh)
					{
						ScanlocalDevice();
						RefreshMyPrinterListFromNet();
						bHitRefresh = false;
						continue;
					}
					// Counts are checked before being incremented, so after the first rescan the
					// next comes every 31 ticks.
					if (iCount > MaxCount)
					{
						ScanlocalDevice();
						iCount = 0;
					}
					if (iGetStatusFromNetCount > 1800)
					{
						RefreshMyPrinterListFromNet();
						iGetStatusFromNetCount = 0;
					}
					// Posts only when a flag actually expired, and not once the activity is
					// exiting.
					if (SetLampFlag())
					{
						if (!bExit)
						{
							Message msg = new Message();
							msg.what = TYPE_TurnOff_Lamp;
							myHandler.sendMessage(msg);
						}
					}

					iCount++;
					iGetStatusFromNetCount++;
				} catch (InterruptedException e)
				{
					e.printStackTrace();
				}

			}
			Log.d("hibot", "bExit!");
		}

	}

	/**
	 * Holds the activity weakly so that queued messages do not keep a finished activity alive;
	 * handleMessage runs on the main thread because the handler is created there in onCreate.
	 */
	@SuppressLint("HandlerLeak")
	static class MyHandler extends Handler
	{
		WeakReference<MyPinterListActivity> mActivity;

		MyHandler(MyPinterListActivity activity)
		{
			mActivity = new WeakReference<MyPinterListActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg)
		{
			MyPinterListActivity theActivity = mActivity.get();
			switch (msg.what)
			{
			case TYPE_Close_Dialog:
				theActivity.progressDialog.dismiss();
				break;
			// Scan results become visible only here, and this also dismisses the progress dialog.
			case TYPE_Scan_Printer_Over:
				theActivity.RefreshPrinterListView();
				break;
			case TYPE_Connect_Error:
				Toast.makeText(theActivity,
						R.string.layout_toast_cannot_to_printer,
						Toast.LENGTH_SHORT).show();
				break;
			case TYPE_Send_Cmd_No_Condition:
				Toast.makeText(theActivity, msg.obj.toString(),
						Toast.LENGTH_SHORT).show();
				break;
			// A parsed lamp reply starts the 60 s lamp flag.
			case TYPE_OperateOK:
				theActivity.SetLampTurnOnFlag();
				break;
			case TYPE_OperateError:
				Toast.makeText(theActivity, msg.obj.toString(),
						Toast.LENGTH_SHORT).show();
				break;
			case TYPE_RefreshListView:
				Log.d("hibot", "TYPE_RefreshListView");
				theActivity.RefreshListView();
				break;
			// arg1 carries the status code the printer reported.
			case TYPE_Get_StatusOK:
				theActivity.SetButtonDialogInConnectSation(msg.arg1);
				break;
			case TYPE_Get_StatusError:
				Toast.makeText(theActivity,
						R.string.layout_toast_cannot_to_printer,
						Toast.LENGTH_SHORT).show();
				break;
			case TYPE_TurnOff_Lamp:
				theActivity.SetLampTurnOffFlag();
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	}

	@Override
	protected void onDestroy()
	{
		// Stops the worker loop after its current tick and suppresses its later posts and the
		// navigation in the HTTP onFinish.
		bExit = true;
		if (PrinterList != null)
		{
			PrinterList.clear();
		}
		// A connection still being opened is closed too.
		if (connect != null)
		{
			connect.disconnect();
			connect = null;
		}
		if (!bgBitmap.isRecycled())
		{
			bgBitmap.recycle();
			System.gc();
		}
		if (bgleftBitmap != null && !bgleftBitmap.isRecycled())
		{
			bgleftBitmap.recycle();
			System.gc();
		}
		sp.release();

		globalApp.removeActivity(this);
		super.onDestroy();
	}

	@Override
	protected void onResume()
	{
		// Each return to the front sends the sound broadcast, resumes scanning and clears the
		// app-wide bHitMakeButton flag.
		sendBroadcast(intentForSound);
		bSendUDP = true;
		globalApp.bHitMakeButton = false;
		super.onResume();
	}

	class MyOnItemClickListener implements AdapterView.OnItemClickListener
	{

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id)
		{
			// Accepts a tap when more than MaxTime ms have passed since the last accepted tap or
			// when the row differs; for example, row 2 tapped at t = 0 and again at t = 1500 ms is
			// ignored the second time, while a tap at t = 2100 ms is accepted.
			if ((System.currentTimeMillis() - lastClick) > MaxTime
					|| lastID != position)
			{
				lastClick = System.currentTimeMillis();
				lastID = position;
				mPrinterListAdapter.selectItem = position;
				iSelectItem = position;
				mPrinterListAdapter.notifyDataSetChanged();

				selectPrinterBean = PrinterList.get(position);
				// The IP, names and z value are captured now, so the connection and later steps
				// use them rather than the row position.
				selectPrinterIP = PrinterList.get(position).getIP();
				selelctHibotName = PrinterList.get(position).getName();
				selelctNickName = PrinterList.get(position).getNickName();
				Log.d("hibot", "selectPrinterIP=" + selectPrinterIP);
				selectPrinterZVaule = PrinterList.get(position).getZvaule();
				if (selectPrinterIP == null
						|| selectPrinterIP.length() <= iMinIpLength)
				{
					Toast.makeText(MyPinterListActivity.this,
							R.string.layout_toast_printer_offline,
							Toast.LENGTH_SHORT).show();
					return;
				} else
				{
					// Starts a status query whose reply is handled in tcp_receive and, for an idle
					// printer, leads to GetPrinterInfo.
					cmdType = CmdType.QUERY;
					InitTCPSocket();
				}
			}

		}

	}

	/**
	 * Sets the shared fields that InitTCPSocket and the reply handler read, replacing whatever
	 * command type was pending; the lamp flag is set only when the printer's reply arrives.
	 */
	public void TurnOnLamp(String IP, int pos, String selectLampName)
	{
		selectItem = pos;
		selectPrinterIP = IP;
		cmdType = CmdType.LAMP;
		SelectLampOn = selectLampName;
		InitTCPSocket();
	}

	/**
	 * Copies the last parsed TCP reply onto the tapped row, but only for status codes from
	 * STATUS_IDLE to STATUS_CHANGEMATERAIL inclusive and only after a row has been tapped.
	 */
	void RefreshListView()
	{
		if (receiveInfoJson != null)
		{
			if (receiveInfoJson.statusCode >= globalApp.STATUS_IDLE
					&& receiveInfoJson.statusCode <= globalApp.STATUS_CHANGEMATERAIL)
			{
				if (iSelectItem != -1)
				{
					PrinterList.get(iSelectItem).setCurrentTemperature(
							receiveInfoJson.currentTemperature);
					PrinterList.get(iSelectItem).setPrintProgress(
							receiveInfoJson.printProgress);
					PrinterList.get(iSelectItem).setStatus(
							receiveInfoJson.statusCode);
					PrinterList.get(iSelectItem).setErrorCode(
							receiveInfoJson.errorCode);
					mPrinterListAdapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Opens a new TCP connection to selectPrinterIP on port 6565 on its own thread; a previous
	 * connection is closed first only if it reports being connected.
	 */
	public void InitTCPSocket()
	{
		if (connect != null)
		{
			if (connect.isConnect)
			{
				connect.disconnect();
				connect = null;
			}
		}
		connect = new TCPSocketConnect(new TCPSocketCallback()
		{
			@Override
			public void tcp_connected()
			{
				// The command is chosen by cmdType at the moment the connection opens, not when
				// InitTCPSocket was called.
				if (cmdType == CmdType.QUERY)
				{
					connect.write(strQueryCMD.getBytes());
				} else if (cmdType == CmdType.LAMP)
				{
					connect.write(strLampCMD.getBytes());
				}
			}

			@Override
			public void tcp_receive(byte[] buffer)
			{
				// Replies may arrive in pieces, so chunks are joined until a closing brace
				// appears; then the whole text is parsed and the buffer cleared. If parsing yields
				// null, nothing is posted.
				strReceiveData = strReceiveData + new String(buffer);
				if (strReceiveData.indexOf("}") != -1)
				{
					receiveInfoJson = FastJsonTools.createJsonBean(
							strReceiveData, ReceiveInfoJson.class);
					strReceiveData = "";
					if (receiveInfoJson != null)
					{
						if (cmdType == CmdType.QUERY)
						{
							// A status code of zero or less counts as a failed query.
							if (receiveInfoJson.statusCode > 0)
							{
								Message msg = new Message();
								msg.what = TYPE_Get_StatusOK;
								msg.arg1 = receiveInfoJson.statusCode;
								myHandler.sendMessage(msg);
							} else
							{
								Message msg = new Message();
								msg.what = TYPE_Get_StatusError;
								myHandler.sendMessage(msg);
							}
						} else if (cmdType == CmdType.LAMP)
						{
							Message msg = new Message();
							msg.what = TYPE_OperateOK;
							msg.obj = getString(R.string.layout_toast_lamp_on);
							myHandler.sendMessage(msg);
						}
					}
				}
			}

			@Override
			public void tcp_disconnect()
			{
				// Both this and the connect-error path drop the reference, so the next
				// InitTCPSocket has nothing to close.
				connect = null;
			}

			@Override
			public void tcp_connecterror()
			{
				Message msg = new Message();
				msg.what = TYPE_Connect_Error;
				myHandler.sendMessage(msg);
				connect = null;
			}
		});
		connect.setAddress(selectPrinterIP, 6565);
		new Thread(connect).start();
	}

	/**
	 * Shows the progress dialog; GetPrinterInfoBySNR's onFinish dismisses it on success and on
	 * failure alike.
	 */
	void GetPrinterInfo()
	{
		int Printer_ID = selectPrinterBean.getPrinter_id();
		progressDialogMsg.setText(R.string.layout_progress_get_print_info);
		progressDialog.show();
		GetPrinterInfoBySNR(Printer_ID);

	}

	/**
	 * Fetches the printer's details asynchronously from the main/printer/<id>/ path and, on
	 * success, parses them into printerJson.
	 */
	public void GetPrinterInfoBySNR(int Printer_id)
	{
		String urlString = globalApp.getBaseUrl() + "main/printer/"
				+ Printer_id + "/";
		HttpUtil.get(urlString, new AsyncHttpResponseHandler()
		{
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody)
			{
				String response;
				try
				{
					response = new String(responseBody, "UTF-8");
					printerJson = FastJsonTools.createJsonBean(response,
							PrinterJson.class);
				} catch (UnsupportedEncodingException e)
				{
					e.printStackTrace();
				}

			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
					Throwable error)
			{
			}

			// Runs after either outcome. When details were parsed, bExit is set first so the
			// worker loop stops; then MyMakeModelActivity is started with the account, the details
			// and the selected bean, and this activity finishes. Without details, a failure toast
			// is shown, and if the activity is already exiting only the dialog is closed.
			@Override
			public void onFinish()
			{
				progressDialog.dismiss();
				if (!bExit)
				{
					if (printerJson != null)
					{
						bExit = true;
						Intent intent = new Intent();
						intent.putExtra("personalJson", personalJson);
						intent.putExtra("printerJson", printerJson);
						intent.putExtra("printerInfo", selectPrinterBean);
						intent.setClass(MyPinterListActivity.this,
								MyMakeModelActivity.class);
						startActivity(intent);
						finish();
					} else
					{
						Toast.makeText(getApplicationContext(),
								R.string.layout_toast_get_model_fail,
								Toast.LENGTH_SHORT).show();
						return;
					}

				}
			}

		});

	}

	/**
	 * Blocking GET on the calling worker thread with 10 s connect and read timeouts; body lines
	 * are joined without line breaks. On a protocol or I/O error the body stays empty but is still
	 * parsed, and the parser's result is returned as is, which RefreshMyPrinterListFromNet checks
	 * for null.
	 */
	public List<QueryPrinterJson> GetPrinterStateFromNet(String urlString)
	{
		String result = "";
		HttpGet httpGet = new HttpGet(urlString);
		HttpClient httpClient = new DefaultHttpClient();
		// 设置http连接超时10s
		int TIME_OUT_DELAY = 10000;
		httpClient.getParams().setIntParameter(
				CoreConnectionPNames.SO_TIMEOUT, TIME_OUT_DELAY);
		httpClient.getParams().setIntParameter(
				CoreConnectionPNames.CONNECTION_TIMEOUT, TIME_OUT_DELAY);
		InputStream inputStream = null;
		try
		{
			// 执行http请求
			HttpResponse httpResponse = httpClient.execute(httpGet);
			HttpEntity httpEntity = httpResponse.getEntity();
			// 获取返回消息
			inputStream = httpEntity.getContent();
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					inputStream));
			String line = "";
			// 封装消息
			while ((line = reader.readLine()) != null)
			{
				result += line;
			}
		} catch (ClientProtocolException e)
		{
			e.printStackTrace();
		} catch (IOException e)
		{
			e.printStackTrace();
		} finally
		{
			// 关闭连接，释放资源
			if (inputStream != null)
			{
				try
				{
					inputStream.close();
				} catch (IOException e)
				{
					e.printStackTrace();
				}
			}
			// The client is shut down after each request, so every call builds a fresh connection.
			httpClient.getConnectionManager().shutdown();

		}
		List<QueryPrinterJson> QueryPrinterJsonList_temp = FastJsonTools
				.createJsonToListBean(result, QueryPrinterJson.class);
		Log.d("hibot", result);
		return QueryPrinterJsonList_temp;
	}

	@Override
	protected void onPause()
	{
		// Pauses scanning and polling while the screen is in the background; the thread keeps
		// running and bExit is unchanged.
		bSendUDP = false;
		super.onPause();
	}

	@Override
	protected void onRestart()
	{
		bSendUDP = true;
		super.onRestart();
	}
}
