/*
 * Shows the user's bound printers and the printers found on the local network in one list. From
 * that list the user can bind, unbind, rename, set a Z value, send the lamp command, and send
 * heat, stop, pause and resume commands. A background thread rescans the network and polls the
 * server, writing into the shared globalApp.AllScanPrinterList and MyPrinterList. It posts message
 * codes to MyHandler, which rebuilds PrinterList, the adapter's backing list, on the main thread.
 * Clicking a row opens a TCP connection on port 6565 to query status. Control commands then run a
 * query, command, query handshake, driven by WriteCmdThread and the socket callback through shared
 * volatile fields.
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
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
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
import android.widget.TextView;
import android.widget.Toast;

import com.melmerix.Json.GcodeFileJson;
import com.melmerix.Json.IPInfoJson;
import com.melmerix.Json.ModelInfosJson;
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
import com.melmerix.model.MakeModelActivity;
import com.melmerix.socket.SocketIO;
import com.melmerix.socket.TCPSocketCallback;
import com.melmerix.socket.TCPSocketConnect;
import com.melmerix.widget.CustomDialog;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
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
import org.apache.http.params.HttpConnectionParams;

public class PinterListActivity extends Activity {

	/**
	 * Message codes posted to MyHandler from the background thread, the socket callback and
	 * WriteCmdThread; each code selects one UI action in handleMessage.
	 */
	private static final int TYPE_Scan_Printer_Over = 1;
	private static final int TYPE_Connect_Error = 2;
	private static final int TYPE_Send_Cmd_No_Condition = 3;
	private static final int TYPE_OperateOK = 4;
	private static final int TYPE_OperateError = 5;
	private static final int TYPE_RefreshListView = 6;
	private static final int TYPE_Get_StatusOK=7;
	private static final int TYPE_Get_StatusError=8;
	private static final int TYPE_TurnOff_Lamp=9;
	private static final int TYPE_Close_Dialog=10;
	
	
	RelativeLayout RelativeLayoutPartAll = null;
	RelativeLayout RelativeLayoutPartCenter = null;
	RelativeLayout RelativeLayoutPart2 = null;
	ImageView BgImageView = null;
	Bitmap bgBitmap = null;
	ImageView BgLeftImage = null;
	Bitmap bgleftBitmap = null;
	private ListView mPrinterListView = null;
	/**
	 * Adapter's backing list, rebuilt in place by SetPrinterList; the adapter keeps this same list
	 * object, so it is cleared and refilled rather than reassigned. Its entries are the very beans
	 * from MyPrinterList or globalApp.AllScanPrinterList, so editing a row edits the source bean.
	 */
	List<PrinterBean> PrinterList = Collections.synchronizedList(new ArrayList<PrinterBean>());
	/**
	 * The user's bound printers, seeded from the user record in onCreate; scan results and server
	 * data are merged into these same beans.
	 */
	List<PrinterBean> MyPrinterList = Collections.synchronizedList(new ArrayList<PrinterBean>());
	public  PrinterListAdapter mPrinterListAdapter = null;
	Button btnClose = null;
	Button btnRefresh = null;
	Button btnAddPrinter = null;
	TextView PrinterName = null;
	Button btnMyPrinter = null;
	Button btnOtherPrinter = null;
	Button btn1;
	Button btn2;
	Button btn3;
	Button btn4;
	Button btn5;
	
	
	
	private Dialog progressDialog;
	/**
	 * Sends the scan command and collects replies in ScanlocalDevice, which is called only from
	 * the background thread.
	 */
	SocketIO socketIO = new SocketIO();
	int iReSendCmdTimes = 0;
	int iMaxSendCmdTimes = 3;
	MyHandler myHandler = null;

	TextView progressDialogMsg = null;
	/**
	 * Passes of the background loop since the last scan; reset after each periodic rescan.
	 */
	int iCount = 0;
	/**
	 * Passes since the last server poll; the loop polls once this exceeds 1800.
	 */
	int iGetStatusFromNetCount = 0;
	/**
	 * The loop rescans once iCount exceeds this.
	 */
	public static final int MaxCount = 30;
	/**
	 * Set in onDestroy and just before leaving for MakeModelActivity; it ends the background loop
	 * and stops ScanlocalDevice, the loop and GetPrinterInfoBySNR from posting or chaining
	 * further.
	 */
	boolean bExit = false;
	
	Dialog ButtonDialog = null;
	Dialog AdjustZDialog = null;
	
	private AppApplication globalApp; 
	/**
	 * Row last clicked in the list, -1 until the first click; RefreshListView, GetPrinterInfo and
	 * GetModelGcodeList index PrinterList with it.
	 */
	int iSelectItem = -1;
	
	/**
	 * Current TCP connection to the selected printer; InitTCPSocket replaces it, and it is set to
	 * null on disconnect, on connect error and when WriteCmdThread finishes.
	 */
	public TCPSocketConnect connect = null;

	

	private PrinterBean selectPrinter;
	private int selectPrinterDeviceType;
	String selectPrinterIP = null;
	/**
	 * An IP string must be longer than this many characters to be used; beans seeded from the user
	 * record start with an empty IP and fail this test until a scan merge gives them one.
	 */
	int iMinIpLength = 5;
	/**
	 * Row index given to TurnOnLamp; SetLampTurnOnFlag marks this row when the lamp reply arrives.
	 */
	int selectItem = 0;
	

	/**
	 * Name, nickname and Z of the clicked printer, copied on click so that dialogs and server
	 * calls opened later still refer to it.
	 */
	String selelctHibotName = "";
	String selelctNickName = "";
	float selectPrinterZVaule = 0.0f;
	
	/**
	 * Read in tcp_connected to choose what to send and in tcp_receive to choose how a reply is
	 * handled, so it is set before each InitTCPSocket call.
	 */
	CmdType cmdType= CmdType.LAMP;
	
	/**
	 * Socket chunks are appended here until the text contains a closing brace, then parsed and
	 * cleared.
	 */
	String strReceiveData = "";
	ReceiveInfoJson receiveInfoJson = null;
	
	/**
	 * QUERY and LAMP send a single request when the connection opens; every other value goes
	 * through the handshake run by WriteCmdThread.
	 */
	public enum CmdType
	{
		LAMP,
		QUERY,
		RESUME,
		PAUSE,
		STOP,
		STARTHEAT,
		STOPHEAT,
		START
	};
	
	/**
	 * Last positive status code reported during a handshake, written by tcp_receive and read by
	 * WriteCmdThread to decide whether the command may be sent; volatile so the other thread sees
	 * each write.
	 */
	volatile int RecvStatusCode = 0;
	
	/**
	 * JSON commands written to the printer socket; a handshake always sends strQueryCMD before and
	 * after the chosen command.
	 */
	String strStopCMD = "{\"commandType\":3,\"commandParams\":{}}";
	String strPauseCMD = "{\"commandType\":2,\"commandParams\":{}}";
	String strResumeCMD = "{\"commandType\":4,\"commandParams\":{}}";
	String strStartHeatCMD = "{\"commandType\":7,\"commandParams\":{}}";
	String strStopHeatCMD = "{\"commandType\":8,\"commandParams\":{}}";
	String strQueryCMD = "{\"commandType\":5,\"commandParams\":{}}";
	String strLampCMD = "{\"commandType\":10,\"commandParams\":{}}";
	
	
	
	/**
	 * Handshake step shared by tcp_receive and WriteCmdThread: 0 waits for the first query reply,
	 * 1 waits for the command reply, 2 waits for the final query reply.
	 */
	volatile int iStatus = 0;
	/**
	 * iExpectVaule is the reply code the thread waits for, and iRecvVaule the code tcp_receive
	 * derived from the last reply, where 3 means the command reply had a non-zero errorCode. The
	 * starting values -1 and -10 differ, so nothing matches before InitTCPSocket resets them.
	 */
	volatile int iExpectVaule = -1;
	volatile int iRecvVaule = -10;
	
	/**
	 * 0 lists bound printers, 1 lists scanned printers not bound to the user; every place that
	 * sets it also keeps mPrinterListAdapter.iShowType in step, except the broadcast path.
	 */
	int iListViewShowType = 0;
	
	UserPrinterJson userPrinterJson = null;
	ResponseJson responseJson = null;
	Dialog InfoInputDialog = null;
	EditText InfoEdit = null;
	Button btnInfoOK = null;
	Button btnInfoNO = null;
	RelativeLayout RelativeLayoutDlg = null;
	
	Button btnSubmit;
	Button btnSubmitCancel;
	
	//页面显示类型：1为选择打印机，2为默认显示其他打印机
	int iPageShowType = 0;
	ModelInfosJson modelInfosJson = null;
	PrinterJson printerJson = null;
	List<GcodeFileJson> GcodeFileList = null;
	/**
	 * drawable holds the command button faces at indexes 0 to 4, loaded from btn_stop_bg,
	 * btn_pause_bg, btn_play_bg, btn_heat_bg and btn_stopheat_bg. Bntdrawable holds the normal and
	 * selected faces of the two tab buttons.
	 */
	Drawable [] drawable = new Drawable[5];
	Drawable [] Bntdrawable = new Drawable[4];
	
	
	/**
	 * Must run before any tab or command button is styled, which is why InitControl calls it
	 * first.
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
		Bntdrawable[2] = getResources().getDrawable(R.drawable.other_printer_nor);
		Bntdrawable[3] = getResources().getDrawable(R.drawable.other_printer_sel);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_printer_list);
		
		
		Intent intent = getIntent();
		// Page type 1 is the pick-a-printer mode; GetModelGcodeList later reads
		// modelInfosJson.index, so that extra is needed in this mode.
		iPageShowType = intent.getIntExtra("showType", 0);
		modelInfosJson = (ModelInfosJson) intent.getSerializableExtra("modelInfosJson");
		globalApp = ((AppApplication)getApplication());     
		globalApp.addActivity(this);
		
		// Created before the background thread starts, because the thread posts to it.
		myHandler = new MyHandler(this);
		CreatProgressDialog();
		InitControl();
		InitInputDialog();
		// The dialog stays up until the first scan posts TYPE_Scan_Printer_Over or
		// TYPE_Close_Dialog.
		progressDialogMsg.setText(getString(R.string.layout_progress_search_printer));
		progressDialog.show();
		// Seeds MyPrinterList from the logged-in user's printers with no IP, offline and status
		// STATUS_MY. IP, status and the local flag arrive later, when SetPrinterList matches these
		// beans to scan results by name.
		int L1 = globalApp.getUserJson().printers.size();
		for(int i=0;i<L1;i++)
		{
			PrinterBean  printerBean = new PrinterBean();
			printerBean.setIP("");
			String NickName = globalApp.getUserJson().printers.get(i).nickName;
			// A missing nickname becomes an empty string, so the adapter and dialogs never receive
			// null.
			if(NickName==null)
			{
				NickName="";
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
		// Started only after MyPrinterList is seeded, so the first merge after the scan includes
		// every bound printer.
		RefreshPrinterStatusThread refreshPrinterStatusThread = new RefreshPrinterStatusThread();
		refreshPrinterStatusThread.start();
		
		sp=new SoundPool(10, AudioManager.STREAM_SYSTEM, 5);
		sp.load(this, R.raw.make, 1);
		
		// Listens for com.melmerix.binder broadcasts that carry a newly bound printer; it is
		// unregistered in onDestroy.
		msgReceiver = new MsgReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.melmerix.binder");
		registerReceiver(msgReceiver, intentFilter);
	}
	
	/**
	 * Double-click guard for list rows: a second click on the same row within MaxTime ms (2 s) is
	 * ignored, while a click on a different row always passes.
	 */
	long lastClick;
	long MaxTime = 2000;
	int lastID = -1;
	
	/**
	 * Looks up views and wires the tab, refresh, add and close buttons, then calls
	 * SetItemSizeAndPos, which creates the adapter. The page type branches at the end set
	 * mPrinterListAdapter.iShowType, so they must stay after that call.
	 */
	void InitControl()
	{
		ReadDrawable();
		PrinterName = (TextView) findViewById(R.id.PrinterName);
		if (AppApplication.Fonttype != null)
		{
			PrinterName.setTypeface(AppApplication.Fonttype);
		}
		
		btnClose = (Button)findViewById(R.id.Close);
		btnClose.setOnClickListener(new NoDoubleClickListener() {
			@Override
			public void onNoDoubleClick(View v) {
				finish();
			}
		});
		btnRefresh = (Button)findViewById(R.id.Refresh);
		btnRefresh.setOnClickListener(new NoDoubleClickListener() {
			@Override
			public void onNoDoubleClick(View v) {
				
				// If the phone's address contains the prefix 192.168.48, no scan is started and a
				// toast is shown. Otherwise the progress dialog opens and the background loop does
				// the work once it sees bHitRefresh.
				String strip = getIPAddress(PinterListActivity.this);
				if(strip!=null&&strip.indexOf("192.168.48")!=-1)
				{
					Toast.makeText(PinterListActivity.this, getString(R.string.layout_toast_net_connect_to_printer), Toast.LENGTH_SHORT).show();
				}
				else
				{
					progressDialogMsg.setText(getString(R.string.layout_progress_search_printer));
					progressDialog.show();
					// The loop then scans, polls the server and clears the flag; the scan's
					// message dismisses the dialog.
					bHitRefresh = true;
				}
				
			    
			}
		});
		btnAddPrinter = (Button)findViewById(R.id.AddPrinter);
		btnAddPrinter.setOnClickListener(new NoDoubleClickListener() {
			@Override
			public void onNoDoubleClick(View v) {
				Intent intent = new Intent();
				intent.setClass(PinterListActivity.this, WifiSetActivity.class);
				startActivity(intent);
				// Pauses the background loop while the setup screen is open; onResume sets the
				// flag again.
				bSendUDP = false;
			}
		});
		btnMyPrinter = (Button)findViewById(R.id.MyPrinter);
		btnOtherPrinter = (Button)findViewById(R.id.OtherPrinter);
		btnMyPrinter.setOnClickListener(new NoDoubleClickListener() {
			@Override
			public void onNoDoubleClick(View v) {
				// The chosen tab gets its selected face and the other tab its normal face. The
				// adapter's row style is switched, and the list is rebuilt from the matching
				// source.
				btnMyPrinter.setBackgroundDrawable(Bntdrawable[1]);
		    	btnOtherPrinter.setBackgroundDrawable(Bntdrawable[2]);
		    	mPrinterListAdapter.iShowType = 0;
		    	iListViewShowType = 0;
		    	SetPrinterList();
		    	RefreshPrinterListView();
			}
		});
		btnOtherPrinter.setOnClickListener(new NoDoubleClickListener() {
			@Override
			public void onNoDoubleClick(View v) {
		    	btnMyPrinter.setBackgroundDrawable(Bntdrawable[0]);
		    	btnOtherPrinter.setBackgroundDrawable(Bntdrawable[3]);
		    	mPrinterListAdapter.iShowType = 1;
		    	iListViewShowType = 1;
		    	SetPrinterList();
		    	RefreshPrinterListView();
			}
		});
		InitButtonDialog();
		InitAdjustZDialog();
		
		
		
		RelativeLayoutPartAll = (RelativeLayout) findViewById(R.id.RelativeLayoutPartAll);
		RelativeLayoutPartCenter = (RelativeLayout) findViewById(R.id.RelativeLayoutPartCenter);
		RelativeLayoutPart2 = (RelativeLayout) findViewById(R.id.RelativeLayoutPart2);
		BgImageView = (ImageView) findViewById(R.id.BgImage);
		bgBitmap = globalApp.readBitMap(this, R.drawable.other_window_bg);
		BgImageView.setImageBitmap(bgBitmap);
		
		BgLeftImage = (ImageView) findViewById(R.id.BgLeftImage);
		bgleftBitmap = globalApp.readBitMap(this, R.drawable.printer_title);
		BgLeftImage.setImageBitmap(bgleftBitmap);
		
		SetItemSizeAndPos();
		// Page type 1 shows a title, hides RelativeLayoutPart2 and the add button. Page type 2
		// opens on the scanned tab. Any other value keeps the layout's defaults, which is the
		// bound tab.
		if (iPageShowType == 1)
		{
			PrinterName.setText(getString(R.string.layout_btn_select_printer));
			PrinterName.setVisibility(View.VISIBLE);
			RelativeLayoutPart2.setVisibility(View.GONE);
			btnAddPrinter.setVisibility(View.GONE);
		}
		else if (iPageShowType == 2)
		{
			PrinterName.setVisibility(View.GONE);
			btnMyPrinter.setBackgroundDrawable(Bntdrawable[0]);
	    	btnOtherPrinter.setBackgroundDrawable(Bntdrawable[3]);
	    	
	    	iListViewShowType = 1;
	    	mPrinterListAdapter.iShowType = 1;
		}
		
	}
	/**
	 * Builds the nickname dialog once; btn1 of the control dialog clears it, sets its hint and
	 * length limit, and shows it each time.
	 */
	void InitInputDialog() 
	{
		InfoInputDialog = new Dialog(this,R.style.Dialog_Fullscreen);
		InfoInputDialog .setContentView(R.layout.info_input);
		InfoEdit = (EditText)InfoInputDialog.findViewById(R.id.InfoEdit);
		btnInfoOK =(Button)InfoInputDialog.findViewById(R.id.InfoOK);
		btnInfoNO =(Button)InfoInputDialog.findViewById(R.id.InfoNO);
		RelativeLayoutDlg =(RelativeLayout)InfoInputDialog.findViewById(R.id.RelativeLayoutDlg);
		
		if (AppApplication.Fonttype != null)
		{
			InfoEdit.setTypeface(AppApplication.Fonttype);
			InfoEdit.setTypeface(AppApplication.Fonttype);
		}
		btnInfoOK.setOnClickListener(new NoDoubleClickListener()
		{
			@Override
			public void onNoDoubleClick(View v) 
			{
				// An empty nickname is refused with a toast and nothing is sent.
				String strNick = InfoEdit.getText().toString();
				
				if(strNick.length()==0)
				{
					Toast.makeText(PinterListActivity.this, R.string.layout_toast_nickname_cannot_empty, Toast.LENGTH_SHORT).show();
				}
				else
				{
					progressDialogMsg.setText(R.string.layout_progerss_modify_nickname);
					progressDialog.show();
					// Type 1 sends only the nickname, so the 0.3f Z argument is not used in this
					// call.
					SubmitModify(selelctHibotName, strNick,0.3f, 1);
				}
			}
		});
		btnInfoNO.setOnClickListener(new NoDoubleClickListener()
		{
			@Override
			public void onNoDoubleClick(View v) 
			{
				InfoInputDialog.dismiss();
			}
		});
	}
	
	/**
	 * Sizes the window, close button, corner image and list area from the screen size and the
	 * ratios in AppApplication. Wider screens get a narrower window: a 1080 x 1920 screen has
	 * ratio 0.5625 and gets 1080 * 0.98 = 1058 px, while 1920 x 1200 has ratio 1.6 > 0.7 and gets
	 * 1920 * 0.75 = 1440 px.
	 */
	void SetItemSizeAndPos()
	{
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int mScreenWidth = dm.widthPixels;
		int mScreenHeight = dm.heightPixels;
		
		float fRatioWindowBgW2ScreenBgW = 0.98f;
		float ratio =0.0f;
		ratio =  (float)mScreenWidth / mScreenHeight;
		if (ratio > 0.7)
		{
			fRatioWindowBgW2ScreenBgW = 0.75f;
		}
		RelativeLayout.LayoutParams laParams = (RelativeLayout.LayoutParams) RelativeLayoutPartAll.getLayoutParams();
		laParams.width =  (int)(mScreenWidth * fRatioWindowBgW2ScreenBgW);
		// Height follows the background's height-to-width ratio fDlgBgH2W; adding 0.5 before the
		// int cast rounds to the nearest pixel.
		laParams.height = (int)(laParams.width * globalApp.fDlgBgH2W + 0.5);
		RelativeLayoutPartAll.setLayoutParams(laParams);
		
		btnClose = (Button)findViewById(R.id.Close);
		RelativeLayout.LayoutParams btParams_close = (RelativeLayout.LayoutParams) btnClose.getLayoutParams();
		// The close button and corner image are the window size divided by fixed ratios, so they
		// scale with the window.
		btParams_close.width = (int)(laParams.width / globalApp.fCloseImageW2DlgBgImage);
		btParams_close.height = (int)(laParams.height / globalApp.fCloseImageH2DlgBgImage);
		btParams_close.rightMargin = 0;
		btParams_close.topMargin = 0;
		btnClose.setLayoutParams(btParams_close);
		
		
		RelativeLayout.LayoutParams btParams_left = (RelativeLayout.LayoutParams) BgLeftImage.getLayoutParams();
		btParams_left.width = (int)(laParams.width / globalApp.fLeftTopImageW2DlgBgImage);
		btParams_left.height = (int)(laParams.height / globalApp.fLeftTopImageH2DlgBgImage);
		btParams_left.leftMargin = 0;
		btParams_left.topMargin = 0;
		BgLeftImage.setLayoutParams(btParams_left);

		RelativeLayout.LayoutParams laParams_PartCenter = (RelativeLayout.LayoutParams) RelativeLayoutPartCenter.getLayoutParams();
		laParams_PartCenter.width = (int)(laParams.width / globalApp.fCenterPartW2DlgBgImage);
		laParams_PartCenter.bottomMargin = (int)(laParams.height / globalApp.fCenterPartbottom);
		RelativeLayoutPartCenter.setLayoutParams(laParams_PartCenter);
		
		// Row height is a third of the list area's width and is handed to the adapter.
		int itemH = laParams_PartCenter.width  / 3;
		mPrinterListView = (ListView) findViewById(R.id.Printerlist);
		// The adapter is created here and bound to PrinterList; its iFromType, iShowType and
		// selectItem fields are set from this class.
		mPrinterListAdapter = new PrinterListAdapter(this, PrinterList,itemH);
		mPrinterListAdapter.iFromType = 0;
		mPrinterListView.setAdapter(mPrinterListAdapter);
		
		mPrinterListView.setVerticalScrollBarEnabled(true);
		mPrinterListView.setOnItemClickListener(new MyOnItemClickListener());
	}
	
	/**
	 * Builds the control dialog for a selected printer. btn1 edits the nickname, btn2 the Z value
	 * and btn3 unbinds. btn4 and btn5 send printer commands chosen by the tags that
	 * SetButtonDialogInConnectSation sets.
	 */
	void InitButtonDialog()
	{
		ButtonDialog = new Dialog(this,R.style.Dialog_Fullscreen);
		ButtonDialog.setCancelable(true);
		ButtonDialog.setCanceledOnTouchOutside(true);
		ButtonDialog.setContentView(R.layout.printer_control_button);
		btn1 = (Button)ButtonDialog.findViewById(R.id.btn1);
		btn2 = (Button)ButtonDialog.findViewById(R.id.btn2);
		btn3 = (Button)ButtonDialog.findViewById(R.id.btn3);
		btn4 = (Button)ButtonDialog.findViewById(R.id.btn4);
		btn5 = (Button)ButtonDialog.findViewById(R.id.btn5);
		// However the dialog closes, the row highlight is cleared.
		ButtonDialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
			@Override
			public void onDismiss(DialogInterface dialog) {
				mPrinterListAdapter.selectItem = -1;
				mPrinterListAdapter.notifyDataSetChanged();
			}
		});
		
		btn1.setOnClickListener(new NoDoubleClickListener()
		{
			@Override
			public void onNoDoubleClick(View v)
			{
				ButtonDialog.dismiss();
				
				
				InfoEdit.setText("");
				InfoEdit.setHint(R.string.layout_input_nickname);
				// Nicknames are capped at 16 characters by the input filter.
				InfoEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(16) });
				InfoInputDialog.show();
			}
		});
		
		
		btn2.setOnClickListener(new NoDoubleClickListener()
		{
			@Override
			public void onNoDoubleClick(View v)
			{
					selectPrinterZVaule = selectPrinter.getZvaule(); // the selected printer's current value
					ZVaule = selectPrinterZVaule;
					// Marks the circle that matches the printer's stored Z. Index i stands for (3
					// - i) / 10, so Z 0.1 gives 1.0 and matches i = 2, and Z -0.2 matches i = 5.
					for(int i=0;i<7;i++)
					{
						if(bEquals(selectPrinterZVaule*10.0f, 3-i))
						{
							bnts[i].setBackgroundResource(R.drawable.circle_sel);
						}
						else
						{
							bnts[i].setBackgroundResource(R.drawable.circle);
						}
					}
					AdjustZDialog.show();
			}
		});
		
		btn3.setOnClickListener(new NoDoubleClickListener()
		{
			@Override
			public void onNoDoubleClick(View v)
			{
				ShowDelTipDlg();
			}
		});
		
		btn4.setOnClickListener(new NoDoubleClickListener()
		{
			@Override
			public void onNoDoubleClick(View v)
			{
				
				// The tag chooses the action. Each action first asks for confirmation, and only
				// the confirm button sets cmdType and opens a connection; the handshake then
				// rechecks the printer status before sending.
				if(btn4.getTag()!=null)
				{
					String strTag = btn4.getTag().toString();
					if(strTag.endsWith("StartHeat"))
					{
						CustomDialog.Builder builder = new CustomDialog.Builder(PinterListActivity.this);
						builder.setCancelable(false);
						builder.setMessage(getString(R.string.layout_dialog_msg_start_heat));
						builder.setTitle(getString(R.string.layout_dialog_title));
						builder.setPositiveButton(getString(R.string.layout_dialog_btn_cancel_1), new android.content.DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
						builder.setNegativeButton(getString(R.string.layout_dialog_btn_ok_3), new android.content.DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								// cmdType must be set before InitTCPSocket, because tcp_connected
								// reads it to pick the handshake path.
								cmdType = CmdType.STARTHEAT;
								InitTCPSocket();
							}
						});
						builder.create().show();
					}
					else if(strTag.endsWith("StopHeat"))
					{
						CustomDialog.Builder builder = new CustomDialog.Builder(PinterListActivity.this);
						builder.setCancelable(false);
						builder.setMessage(getString(R.string.layout_dialog_msg_stop));
						builder.setTitle(getString(R.string.layout_dialog_title));
						builder.setPositiveButton(getString(R.string.layout_dialog_btn_cancel_1), new android.content.DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
						builder.setNegativeButton(getString(R.string.layout_dialog_btn_ok_3), new android.content.DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								cmdType = CmdType.STOPHEAT;
								InitTCPSocket();
							}
						});
						builder.create().show();
					}
					else if(strTag.endsWith("Stop"))
					{
						CustomDialog.Builder builder = new CustomDialog.Builder(PinterListActivity.this);
						builder.setCancelable(false);
						builder.setMessage(getString(R.string.layout_dialog_msg_stop_1) + selelctHibotName + getString(R.string.layout_dialog_msg_stop_2));
						builder.setTitle(getString(R.string.layout_dialog_title));
						builder.setPositiveButton(getString(R.string.layout_dialog_btn_cancel_1), new android.content.DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
						builder.setNegativeButton(getString(R.string.layout_dialog_btn_ok_3), new android.content.DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								cmdType = CmdType.STOP;
								InitTCPSocket();
							}
						});
						builder.create().show();
					}
				}
				
			}
		});
		
		// The Pause and Resume tags on btn5 are set only for the working, manual-pause and
		// long-pause statuses.
		btn5.setOnClickListener(new NoDoubleClickListener()
		{
			@Override
			public void onNoDoubleClick(View v)
			{
				if(btn4.getTag()!=null)
				{
					String strTag = btn5.getTag().toString();
					if(strTag.endsWith("Pause"))
					{
						CustomDialog.Builder builder = new CustomDialog.Builder(PinterListActivity.this);
						builder.setCancelable(false);
						builder.setMessage(getString(R.string.layout_dialog_msg_pause));
						builder.setTitle(getString(R.string.layout_dialog_title));
						builder.setPositiveButton(getString(R.string.layout_dialog_btn_cancel), new android.content.DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
						builder.setNegativeButton(getString(R.string.layout_dialog_btn_ok_3), new android.content.DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								cmdType = CmdType.PAUSE;
								InitTCPSocket();
							}
						});
						builder.create().show();
					}
					else if(strTag.endsWith("Resume"))
					{
						CustomDialog.Builder builder = new CustomDialog.Builder(PinterListActivity.this);
						builder.setCancelable(false);
						builder.setMessage(getString(R.string.layout_dialog_msg_resume));
						builder.setTitle(getString(R.string.layout_dialog_title));
						builder.setPositiveButton(getString(R.string.layout_dialog_btn_cancel), new android.content.DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
						builder.setNegativeButton(getString(R.string.layout_dialog_btn_ok_3), new android.content.DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								cmdType =CmdType.RESUME;
								InitTCPSocket();
							}
						});
						builder.create().show();
					}
				}
				
			}
		});
		
	}
	
	
	//M3:处理M3打印机网络设置
	private void handleM3_DeviceWifiSet() {
		// Opens the Wi-Fi setup screen for the selected printer only when the phone's current
		// network name contains that printer's SSID; otherwise a toast names the printer.
		if(selectPrinter != null){
			//判断当前连接的WiFi是否为该打印机的热点
			if(checkWifiSSID(selectPrinter.getSSID())){
				goToM3WifiSet(selectPrinter);
			}else{
				Toast.makeText(this, getString(R.string.layout_M3_wifiset_error_1) + selectPrinter.getNickName() + getString(R.string.layout_M3_wifiset_2), Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 *  判断当前连接的WiFi的SSID是否包含打印机的SSID
	 */
	private boolean checkWifiSSID(String selectPrinterSSID) {
		boolean result = false;
		
		String currentWifiName = GetWifiSSID();
		// A contains test rather than equals lets a network name that WifiInfo reports wrapped in
		// quotes still match.
		if(currentWifiName.contains(selectPrinterSSID)){
			result = true;
		}
 		 
 		return result;
	}
	
	/**
	 * Hands the printer bean to WifiSetActivity under the key M3Device.
	 */
	private void goToM3WifiSet(PrinterBean printer_M3) {
		Intent intent = new Intent(this, WifiSetActivity.class);
		intent.putExtra("M3Device", printer_M3);
		startActivity(intent);
	}
	
	
	
	/**
	 * Returns the name of the network the phone is joined to, as WifiInfo reports it.
	 */
	public String GetWifiSSID()
    {
    	WifiManager mWifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
    	WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
    	return wifiInfo.getSSID();
    }
    			 
	
	/**
	 * Seven Z buttons; bnt_id orders them so that index i means Z = (3 - i) / 10, from 0.3 down to
	 * -0.3. ZVaule holds the current pick until btnSubmit sends it.
	 */
	Button []bnts = new Button[7];
	int []bnt_id = {R.id.bnt3,R.id.bnt2,R.id.bnt1,R.id.bnt0,R.id.bnt11,R.id.bnt22,R.id.bnt33};
	float ZVaule = 0.0f;
	
	void InitAdjustZDialog()
	{
		AdjustZDialog = new Dialog(this,R.style.Dialog_Fullscreen);
		AdjustZDialog.setCancelable(true);
		AdjustZDialog.setCanceledOnTouchOutside(true);
		AdjustZDialog.setContentView(R.layout.adjust_z);
		
		btnSubmit =(Button)AdjustZDialog.findViewById(R.id.btnSubmit);
		btnSubmitCancel =(Button)AdjustZDialog.findViewById(R.id.btnSubmitCancel);
		
		// Each listener captures a final copy of i. A click clears all seven circles, marks the
		// clicked one and stores its Z.
		for(int i=0;i<7;i++)
		{
			final int item = i;
			bnts[i] = (Button)AdjustZDialog.findViewById(bnt_id[i]);
			bnts[i].setOnClickListener(new NoDoubleClickListener()
			{
				@Override
				public void onNoDoubleClick(View v)
				{
					for(int t=0;t<7;t++)
					{
						bnts[t].setBackgroundResource(R.drawable.circle);
					}
					bnts[item].setBackgroundResource(R.drawable.circle_sel);
					// Example: item 4 gives (3 - 4) / 10 = -0.1.
					ZVaule = (3-item)/10.0f;
				}
			});
			// At build time ZVaule is 0, so index 3 starts marked; btn2 re-marks the circles from
			// the printer's stored Z each time it opens the dialog.
			if(bEquals(ZVaule*10.0f, 3-i))
			{
				bnts[i].setBackgroundResource(R.drawable.circle_sel);
			}
			else
			{
				bnts[i].setBackgroundResource(R.drawable.circle);
			}
		}
		
		btnSubmit.setOnClickListener(new NoDoubleClickListener()
		{
			@Override
			public void onNoDoubleClick(View v)
			{
				progressDialogMsg.setText(R.string.layout_progress_modifying);
				progressDialog.show();
				// Type 2 sends only zvalue along with the printer name.
				SubmitModify(selelctHibotName, "",ZVaule, 2);
			}
		});
		
		btnSubmitCancel.setOnClickListener(new NoDoubleClickListener()
		{
			@Override
			public void onNoDoubleClick(View v)
			{
				AdjustZDialog.dismiss();
			}
		});
	}
	
	/**
	 * Float equality within 0.0001, because Z * 10 in float arithmetic can land a tiny rounding
	 * error away from the whole number it stands for.
	 */
	boolean bEquals(float Z1,float Z2)
	{
		if((Z1-Z2) < 0.0001 && (Z1-Z2) > -0.0001)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	/**
	 * Shared progress dialog for scans and server calls. It cannot be cancelled by the user, so
	 * every path that shows it must dismiss it in its result handling.
	 */
	void CreatProgressDialog()
	{
		progressDialog = new Dialog(this,R.style.progress_dialog);
		progressDialog.setContentView(R.layout.progressdialog);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setCancelable(false);
		progressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		progressDialogMsg =  (TextView) progressDialog.findViewById(R.id.id_tv_loadingmsg);
		if (AppApplication.Fonttype != null)
		{
			progressDialogMsg.setTypeface(AppApplication.Fonttype);
		}
	}
	
	
	/**
	 * Asks before binding a scanned printer. Names longer than 6 characters are shown as Hiibot_
	 * plus their last 6 characters, so ABCDEFGH12 shows as Hiibot_EFGH12; shorter names leave that
	 * part empty.
	 */
	void ShowAddTipDlg()
	{

		CustomDialog.Builder builder = new CustomDialog.Builder(this);
		builder.setCancelable(false);
		int L = selelctHibotName.length();
		String newName = "";
		if(L>6)
		{
			newName = "Hiibot_"+selelctHibotName.substring(L-6, L);
		}
		builder.setMessage(getString(R.string.layout_dialog_msg_add_printer_1)+ newName + getString(R.string.layout_dialog_msg_add_printer_2));
		builder.setTitle(getString(R.string.layout_dialog_title));
		builder.setPositiveButton(getString(R.string.layout_dialog_btn_cancel), new android.content.DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog,
					int which) {
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(getString(R.string.layout_dialog_btn_ok_3), new android.content.DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog,
					int which) {
				dialog.dismiss();
				progressDialogMsg.setText(R.string.layout_progress_add_printer);
				progressDialog.show();
				// Binding sends the full name, not the shortened label.
				Bindprinter(selelctHibotName);
			}
		});
		builder.create().show();
	
	}
	/**
	 * Confirms unbinding the selected printer, naming it in full in the message.
	 */
	void ShowDelTipDlg()
	{

		CustomDialog.Builder builder = new CustomDialog.Builder(this);
		builder.setCancelable(false);
		builder.setMessage(getString(R.string.layout_dialog_msg_delete_printer_1)+ selelctHibotName + getString(R.string.layout_dialog_msg_delete_printer_2));
		builder.setTitle(getString(R.string.layout_dialog_title));
		builder.setPositiveButton(getString(R.string.layout_dialog_btn_cancel), new android.content.DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog,
					int which) {
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(getString(R.string.layout_dialog_btn_delete), new android.content.DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog,
					int which) {
				dialog.dismiss();
				progressDialogMsg.setText(R.string.layout_progress_delete);
				progressDialog.show();
				UnBindprinter(selelctHibotName);
			}
		});
		builder.create().show();
	}
	
	/**
	 * Posts userId and printerName to the bind endpoint. onSuccess parses the reply and onFailure
	 * clears userPrinterJson. onFinish, which the library runs after either of them, decides the
	 * outcome and closes the progress dialog.
	 */
	void Bindprinter(String PrinterName)
	{
		String urlString = globalApp.getBaseUrl() + "user/linkprinter/bind/";
		RequestParams params = new RequestParams(); 
		params.put("userId", globalApp.getUserJson().id);
		params.put("printerName", PrinterName);
		
		HttpUtil.post(urlString, params, new AsyncHttpResponseHandler() {
	        @Override
	        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody)
	        {
	        	String str;
				try
				{
					str = new String(responseBody, "UTF-8");
					userPrinterJson = FastJsonTools.createJsonBean(str, UserPrinterJson.class);
				} catch (UnsupportedEncodingException e)
				{
					e.printStackTrace();
				}
	        }
	        @Override
	        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error)
	        {
	        	userPrinterJson = null;
	        }
	        @Override
	        public void onFinish()
	        {
	        	progressDialog.dismiss();
	        	if(userPrinterJson!=null)
	        	{
	        		
	        		// A non-zero printer_id counts as success; only then is the printer added
	        		// locally.
	        		if(userPrinterJson.printer_id!=0)
	        		{
	        			Toast.makeText(getApplicationContext(), R.string.layout_toast_add_printer_done, Toast.LENGTH_SHORT).show();
	        			RefreshUserPrinterListAfterBind();
	        		}
	        		else
	        		{
	        			Toast.makeText(getApplicationContext(), R.string.layout_toast_add_printer_error, Toast.LENGTH_SHORT).show();
	        		}
	        	}
	        	else
	        	{
	        		Toast.makeText(getApplicationContext(), R.string.layout_toast_add_printer_error, Toast.LENGTH_SHORT).show();
	        	}
	            super.onFinish();
	        }
	    });
		
		
	}
	/**
	 * Posts userId and printerName to the unbind endpoint; in onFinish, errorCode 0 counts as
	 * success and anything else, or no reply, shows an error toast.
	 */
	void UnBindprinter(String PrinterName)
	{
		String urlString = globalApp.getBaseUrl() + "user/linkprinter/unbind/";
		Log.i("hibot", PrinterName);
		RequestParams params = new RequestParams(); 
		params.put("userId", globalApp.getUserJson().id);
		params.put("printerName", PrinterName);
		HttpUtil.post(urlString, params, new AsyncHttpResponseHandler() {
	        @Override
	        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody)
	        {
	        	String str;
				try
				{
					str = new String(responseBody, "UTF-8");
					responseJson = FastJsonTools.createJsonBean(str, ResponseJson.class);
				} catch (UnsupportedEncodingException e)
				{
					e.printStackTrace();
				}
	        }
	        @Override
	        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error)
	        {
	        	responseJson = null;
	        }
	        @Override
	        public void onFinish()
	        {
	        	progressDialog.dismiss();
	        	if(responseJson!=null)
	        	{
	        		
	        		if(responseJson.errorCode==0)
	        		{
	        			// The control dialog is closed only on success, since its printer no
	        			// longer exists in the bound list.
	        			ButtonDialog.dismiss();
	        			Toast.makeText(getApplicationContext(), R.string.layout_toast_delete_printer_done, Toast.LENGTH_SHORT).show();
	        			// PrinterName here is the method argument captured by the handler, so the
	        			// local removal uses the name that was sent, even if the selection changed
	        			// meanwhile.
	        			RefreshUserPrinterListAfterUnBind(PrinterName);
	        		}
	        		else
	        		{
	        			Toast.makeText(getApplicationContext(), R.string.layout_toast_delete_printer_error, Toast.LENGTH_SHORT).show();
	        		}
	        	}
	        	else
	        	{
	        		Toast.makeText(getApplicationContext(), R.string.layout_toast_delete_printer_error, Toast.LENGTH_SHORT).show();
	        	}
	            super.onFinish();
	        }
	    });
	}
	
	/**
	 * Adds the newly bound printer to the app-wide user record and to MyPrinterList, each only
	 * when no entry with that name exists. It then switches to the bound tab and rebuilds the
	 * list; IP and live status come from the next scan merge.
	 */
	void RefreshUserPrinterListAfterBind()
	{
		int L1 = globalApp.getUserJson().printers.size();
		boolean bFind = false;
		for(int i=0;i<L1;i++)
		{
			String PName = globalApp.getUserJson().printers.get(i).name;
			if(PName!=null&&PName.equals(userPrinterJson.name))
			{
				bFind = true;
				break;
			}
		}
		if(!bFind)
		{
			globalApp.getUserJson().printers.add(userPrinterJson);
		}
		
		int L2 = MyPrinterList.size();
		bFind = false;
		for(int i=0;i<L2;i++)
		{
			String PName = MyPrinterList.get(i).getName();;
			if(PName!=null&&PName.equals(userPrinterJson.name))
			{
				bFind = true;
				break;
			}
		}
		if(!bFind)
		{
			PrinterBean  printerBean = new PrinterBean();
			printerBean.setIP("");
			String NickName = userPrinterJson.nickName;
			if(NickName==null)
			{
				NickName="";
			}
			printerBean.setName(userPrinterJson.name);
			printerBean.setZvaule(userPrinterJson.zvalue);
			printerBean.setPrinter_id(userPrinterJson.printer_id);
			printerBean.setStatus(globalApp.STATUS_MY);
			printerBean.setNickName(NickName);
			printerBean.setbIsLocal(false);
			printerBean.setbOnLine(false);
			MyPrinterList.add(printerBean);
		}
		
		btnMyPrinter.setBackgroundDrawable(Bntdrawable[1]);
    	btnOtherPrinter.setBackgroundDrawable(Bntdrawable[2]);
    	iListViewShowType = 0;
    	mPrinterListAdapter.iShowType = 0;
		SetPrinterList();
		RefreshPrinterListView();
	}
	
	
	/**
	 * Removes the first entry with this name from the user record and from MyPrinterList. Breaking
	 * right after each remove keeps the loop, whose bound was read beforehand, from indexing past
	 * the shortened list.
	 */
	void RefreshUserPrinterListAfterUnBind(String PrinterName)
	{
		int L1 = globalApp.getUserJson().printers.size();
		
		for(int i=0;i<L1;i++)
		{
			String PName = globalApp.getUserJson().printers.get(i).name;
			if(PName!=null&&PName.equals(PrinterName))
			{
				globalApp.getUserJson().printers.remove(i);
				break;
			}
		}
		
		int L2 = MyPrinterList.size();
		for(int i = 0;i<L2;i++)
		{
			String PName = MyPrinterList.get(i).getName();
			if(PName!=null&&PName.equals(PrinterName))
			{
				MyPrinterList.remove(i);
				int prevIndex = i-1;
				break;
			}
		}
		
		
    	
		SetPrinterList();
		RefreshPrinterListView();
	}
	
	
	
	/**
	 * Sends one edit for a printer identified by name. Type 1 sends the nickname with userId, and
	 * any other type sends zvalue.
	 */
	void SubmitModify(String PrinterName,String  nickName,float ZVaule,int type)
	{
		String urlString = globalApp.getBaseUrl() + "user/linkprinter/update/";
		RequestParams params = new RequestParams(); 
		params.put("name",PrinterName);
		
		if(type==1)
		{
			params.put("nickName", nickName);
			params.put("userId", globalApp.getUserJson().id);
			Log.d("hibot", "nickName="+nickName);
			Log.d("hibot", "Id="+globalApp.getUserJson().id);
		}
		else
		{
			params.put("zvalue", Float.valueOf(ZVaule));
		}
		
		HttpUtil.post(urlString, params, new AsyncHttpResponseHandler() 
		{
			
	        @Override
	        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody)
	        {
	        	String str;
				try
				{
					str = new String(responseBody, "UTF-8");
					responseJson = FastJsonTools.createJsonBean(str, ResponseJson.class);
					Log.d("hibot", str);
				} catch (UnsupportedEncodingException e)
				{
					e.printStackTrace();
				}
	        }
	        @Override
	        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error)
	        {
	        	responseJson = null;
	        }
	        @Override
	        public void onFinish()
	        {
	        	progressDialog.dismiss();
	        	// Both edit dialogs are closed whatever the outcome; only errorCode 0 applies the
	        	// change locally.
	        	InfoInputDialog.dismiss();
	        	AdjustZDialog.dismiss();
	        	if(responseJson!=null)
	        	{
	        		
	        		if(responseJson.errorCode==0)
	        		{
	        			Toast.makeText(getApplicationContext(), R.string.layout_toast_modify_done, Toast.LENGTH_SHORT).show();
	        			RefreshUserPrinterListAfterSubmitModify(PrinterName,nickName,ZVaule,type);
	        		}
	        		else
	        		{
	        			Toast.makeText(getApplicationContext(), R.string.layout_toast_modify_error, Toast.LENGTH_SHORT).show();
	        		}
	        	}
	        	else
	        	{
	        		Toast.makeText(getApplicationContext(), R.string.layout_toast_modify_error, Toast.LENGTH_SHORT).show();
	        	}
	            super.onFinish();
	        }
	    });
	}
	
	/**
	 * Applies a confirmed edit to the matching user record entry and MyPrinterList bean. Only the
	 * adapter is notified, because in the bound tab PrinterList holds these same beans, so the row
	 * shows the new value without a rebuild.
	 */
	void RefreshUserPrinterListAfterSubmitModify(String PrinterName,String NickName,float ZValue,int type)
	{
		int L1 = globalApp.getUserJson().printers.size();
		
		for(int i=0;i<L1;i++)
		{
			String PName = globalApp.getUserJson().printers.get(i).name;
			if(PName!=null&&PName.equals(PrinterName))
			{
				UserPrinterJson userPrinterJson = globalApp.getUserJson().printers.get(i);
				if(type==1)
				{
					userPrinterJson.nickName = NickName;
				}
				else
				{
					userPrinterJson.zvalue= ZValue;
				}
				globalApp.getUserJson().printers.set(i, userPrinterJson);
				break;
			}
		}
		
		int L2 = MyPrinterList.size();
		for(int i = 0;i<L2;i++)
		{
			String PName = MyPrinterList.get(i).getName();
			if(PName!=null&&PName.equals(PrinterName))
			{
				if(type==1)
				{
					MyPrinterList.get(i).setNickName(NickName);
				}
				else
				{
					MyPrinterList.get(i).setZvaule(ZValue);
				}
				
				break;
			}
		}
		
		
    	
		
		RefreshPrinterListView();
	}
	
	/**
	 * Returns the phone's Wi-Fi address from the DHCP info, formatted as dotted text.
	 */
	public String getIPAddress(Context ctx)  
	{   
		WifiManager wifi_service = (WifiManager)ctx.getSystemService(Context.WIFI_SERVICE);  
		DhcpInfo dhcpInfo = wifi_service.getDhcpInfo();  
		return Formatter.formatIpAddress(dhcpInfo.ipAddress);
	} 
	
	/**
	 * Runs on the background thread and never touches views directly. It marks every known scan
	 * entry unseen, queries the subnet three times, and retries unseen printers at their last IP.
	 * It then drops whatever is still unseen and posts a message so the main thread rebuilds the
	 * list.
	 */
	public void ScanlocalDevice()
	{
		String strip = getIPAddress(this);
		// When the phone's address contains 192.168.48 no scan is done; only the progress dialog
		// is closed.
		if(strip!=null&&!bExit&&strip.indexOf("192.168.48")!=-1)
		{
			Message msg = new Message();
			msg.what  = TYPE_Close_Dialog;
			myHandler.sendMessage(msg);
			return;
		}
		
		// Cleared flags mean "not heard from in this scan"; ModifyPrinterStatus or a new bean sets
		// them again.
		int L = globalApp.AllScanPrinterList.size();
		for(int n=0;n<L;n++)
		{
			globalApp.AllScanPrinterList.get(n).setbExist(false);
			globalApp.AllScanPrinterList.get(n).setbIsLocal(false);
		}
		
		List<IPInfoJson> mIpList =  new ArrayList<IPInfoJson>();
		mIpList.clear();
		
		String boardIP = null;
		int MaxTimes = 3;
		int i = strip.lastIndexOf(".");
		boardIP = strip.substring(0, i+1)+"255";
		String mstrCmd = "{\"commandType\":104,\"commandParams\":{}}";
		int t =0;
		int m = 0;
		int size = 0;
		boolean bFindOne = false;
		
		// Three rounds of the same request; a printer that answers in more than one round is
		// matched by name and updated instead of added again.
		for(int n= 0;n<MaxTimes;n++)
		{
			socketIO.Send(boardIP, mstrCmd);
			mIpList = socketIO.recvForIPList();
			size =  mIpList.size();
			if(size>0)
			{
				for(m = 0;m<size;m++)
				{
					bFindOne = false;
					L = globalApp.AllScanPrinterList.size();
					for(int k=0;k<L;k++)
					{
						if(globalApp.AllScanPrinterList.get(k).getName()!= null && globalApp.AllScanPrinterList.get(k).getName().equals(mIpList.get(m).name))
						{
							ModifyPrinterStatus(k,mIpList.get(m));
							bFindOne = true;
							break;
						}
					}
					// New printers are appended with placeholder SSID, version and device type
					// 200; a later reply matched by name, in this scan or the next one, replaces
					// them.
					if(!bFindOne)
					{
						globalApp.AllScanPrinterList.add(GetPrinterBean(mIpList.get(m)));
					}
				}
			}
		}
		
		mIpList.clear();
		
		// Second pass: each printer not heard from yet that still has a usable IP gets the same
		// command sent straight to it, up to 5 tries, and the first reply updates it.
		L = globalApp.AllScanPrinterList.size();
		for(int k=0;k<L;k++)
		{
			if(!globalApp.AllScanPrinterList.get(k).isbExist())
			{
				
				for(t=0;t<5;t++)
				{
					if(globalApp.AllScanPrinterList.get(k).getIP()!=null&&globalApp.AllScanPrinterList.get(k).getIP().length()>iMinIpLength)
					{
						socketIO.Send(globalApp.AllScanPrinterList.get(k).getIP(), mstrCmd);
						mIpList = socketIO.recvForIPList();
						size =  mIpList.size();//这是一个打印机一个打印机扫描
						if(size>0)
						{
							ModifyPrinterStatus(k,mIpList.get(0));
							break;
						}
					}
				}
			}
		}
		
		
		// Removes entries that are still unseen. The size is re-read on each pass, and k--
		// revisits the index the next entry slid into: removing index 2 of four entries moves the
		// last one to index 2.
		for(int k=0;k<globalApp.AllScanPrinterList.size();k++)
		{
			if(!globalApp.AllScanPrinterList.get(k).isbExist())
			{
				Log.d("hibot","\u7ec9\u5a5a\u6ace" + globalApp.AllScanPrinterList.get(k).getIP());
				globalApp.AllScanPrinterList.remove(k);
				k--;
			}
		}
		
		// Nothing is posted after onDestroy or after leaving for MakeModelActivity.
		if(!bExit)
		{
			Message msg = new Message();
			msg.what = TYPE_Scan_Printer_Over;
			myHandler.sendMessage(msg);
		}
	}
	/**
	 * Overwrites scan entry n with a reply and marks it seen and local. Scan entries hold no user
	 * data, so nickname, printer id and Z are reset to 0.
	 */
	void ModifyPrinterStatus(int n,IPInfoJson iPInfoJson)
	{
		globalApp.AllScanPrinterList.get(n).setNickName("");
		globalApp.AllScanPrinterList.get(n).setPrinter_id(0);
		globalApp.AllScanPrinterList.get(n).setZvaule(0);
		globalApp.AllScanPrinterList.get(n).setIP(iPInfoJson.IPAddr);
		globalApp.AllScanPrinterList.get(n).setCurrentTemperature(iPInfoJson.currentTemperature);
		globalApp.AllScanPrinterList.get(n).setPrintProgress(iPInfoJson.printProgress);
		globalApp.AllScanPrinterList.get(n).setStatus(iPInfoJson.statusCode);
		globalApp.AllScanPrinterList.get(n).setErrorCode(iPInfoJson.errorCode);
		globalApp.AllScanPrinterList.get(n).setName(iPInfoJson.name);
		globalApp.AllScanPrinterList.get(n).setbIsLocal(true);
		globalApp.AllScanPrinterList.get(n).setbExist(true);
		globalApp.AllScanPrinterList.get(n).setOnLine(iPInfoJson.online);
		globalApp.AllScanPrinterList.get(n).setDeviceType(iPInfoJson.deviceType);
		globalApp.AllScanPrinterList.get(n).setVersion(iPInfoJson.version);
		globalApp.AllScanPrinterList.get(n).setSSID(iPInfoJson.SSID);
	}
	
	/**
	 * Builds a scan entry for a printer heard for the first time, marked seen and local; SSID,
	 * version, online state and device type get fixed placeholder values instead of the reply's.
	 */
	PrinterBean GetPrinterBean(IPInfoJson iPInfoJson)
	{
		PrinterBean printerBean = new PrinterBean();
		printerBean.setNickName("");
		printerBean.setPrinter_id(0);
		printerBean.setZvaule(0);
		printerBean.setIP(iPInfoJson.IPAddr);
		printerBean.setCurrentTemperature(iPInfoJson.currentTemperature);
		printerBean.setPrintProgress(iPInfoJson.printProgress);
		printerBean.setStatus(iPInfoJson.statusCode);
		printerBean.setErrorCode(iPInfoJson.errorCode);
		printerBean.setName(iPInfoJson.name);
		printerBean.setbIsLocal(true);
		printerBean.setbExist(true);
		printerBean.setSSID("");
		printerBean.setVersion("");
		printerBean.setOnLine(false);
		printerBean.setDeviceType(200);
		return printerBean;
	}
	
	
	/**
	 * Runs for every TYPE_OperateOK but acts only after a lamp command. It stamps the current time
	 * on the scan entry named SelectLampOn and on row selectItem, so SetLampFlag can clear the
	 * flag 60 s later.
	 */
	void SetLampTurnOnFlag()
	{
		if(cmdType ==CmdType.LAMP)
		{
			int size = globalApp.AllScanPrinterList.size();
			for(int i=0;i<size;i++)
			{
				if(globalApp.AllScanPrinterList.get(i).getName().equals(SelectLampOn))
				{
					globalApp.AllScanPrinterList.get(i).setbTurnOnLamp(true);
					globalApp.AllScanPrinterList.get(i).setLastClickTime(Calendar.getInstance().getTimeInMillis());
					break;
				}
			}
			PrinterList.get(selectItem).setbTurnOnLamp(true);
			PrinterList.get(selectItem).setLastClickTime(Calendar.getInstance().getTimeInMillis());
			mPrinterListAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * By the time this runs, SetLampFlag has already cleared the flags on the background thread;
	 * only the rows need redrawing.
	 */
	void SetLampTurnOffFlag()
	{
		mPrinterListAdapter.notifyDataSetChanged();
    }
	
	
	
	
	/**
	 * Receives the status from a successful query. In page type 0 it sets up btn4 and btn5 for
	 * that status and opens the control dialog. In page type 1, an idle printer starts the print
	 * flow and any other status shows a busy toast.
	 */
	void SetButtonDialogInConnectSation(int iType)
	{
		if(iPageShowType==0)
		{
			// Idle offers start heat. Heating, waiting, auto pause and reheating offer only stop.
			// Working adds pause, and manual or long pause add resume. Change-material offers stop
			// heat, and prepare and stopping show no command button.
			if(iType==globalApp.STATUS_IDLE)
			{
				btn4.setBackgroundDrawable(drawable[3]);
				btn4.setTag("StartHeat");
				btn4.setVisibility(View.VISIBLE);
				btn5.setVisibility(View.GONE);
				
			}
			else if(iType==globalApp.STATUS_PREPARE)
			{
				btn4.setVisibility(View.GONE);
				btn5.setVisibility(View.GONE);
				
	        }
			else if(iType==globalApp.STATUS_HEATING)
			{
				btn4.setBackgroundDrawable(drawable[0]);
				btn4.setTag("Stop");
				btn4.setVisibility(View.VISIBLE);
				btn5.setVisibility(View.GONE);
				
				Log.d("hibot", "globalApp.STATUS_HEATING");
	        }
			else if(iType==globalApp.STATUS_WAITMAKING)
			{
				btn4.setBackgroundDrawable(drawable[0]);
				btn4.setTag("Stop");
				btn4.setVisibility(View.VISIBLE);
				btn5.setVisibility(View.GONE);
				
				Log.d("hibot", "globalApp.STATUS_WAITMAKING");
	        }
			else if(iType==globalApp.STATUS_WORKING)
			{
        		btn4.setBackgroundDrawable(drawable[0]);
        		btn5.setBackgroundDrawable(drawable[1]);
        		btn4.setTag("Stop");
				btn5.setTag("Pause");
				btn4.setVisibility(View.VISIBLE);
    			btn5.setVisibility(View.VISIBLE);
			}
			else if(iType==globalApp.STATUS_MANUALPAUSE)
			{
	       		btn4.setBackgroundDrawable(drawable[0]);
    			btn5.setBackgroundDrawable(drawable[2]);
    			btn4.setTag("Stop");
				btn5.setTag("Resume");
				btn4.setVisibility(View.VISIBLE);
    			btn5.setVisibility(View.VISIBLE);
			}
			else if(iType==globalApp.STATUS_LONGPAUSE)
			{
	       		btn4.setBackgroundDrawable(drawable[0]);
    			btn5.setBackgroundDrawable(drawable[2]);
    			btn4.setTag("Stop");
				btn5.setTag("Resume");
				btn4.setVisibility(View.VISIBLE);
    			btn5.setVisibility(View.VISIBLE);
			}
			else if(iType==globalApp.STATUS_AUTOPAUSE)
			{
				btn4.setBackgroundDrawable(drawable[0]);
				btn4.setTag("Stop");
				btn4.setVisibility(View.VISIBLE);
				btn5.setVisibility(View.GONE);
				
	        }
			else if(iType==globalApp.STATUS_REHEATING)
			{
				btn4.setBackgroundDrawable(drawable[0]);
				btn4.setTag("Stop");
				btn4.setVisibility(View.VISIBLE);
				btn5.setVisibility(View.GONE);
				
	        }
			else if(iType==globalApp.STATUS_STOPING)
			{
				btn4.setVisibility(View.GONE);
        		btn5.setVisibility(View.GONE);
			}
			else if(iType==globalApp.STATUS_CHANGEMATERAIL)
			{
				btn4.setBackgroundDrawable(drawable[4]);
				btn4.setTag("StopHeat");
				btn4.setVisibility(View.VISIBLE);
				btn5.setVisibility(View.GONE);
				
			}
			else if(iType < globalApp.STATUS_IDLE)
			{
				// Any status below idle also hides both command buttons; a status matching none of
				// the branches leaves the buttons as the last printer left them.
				btn4.setVisibility(View.GONE);
				btn5.setVisibility(View.GONE);
	        }
			ButtonDialog.show();
		}
		else if(iPageShowType==1)
		{
			if(iType==globalApp.STATUS_IDLE)
			{
				GetPrinterInfo();
			}
			else
			{
				Toast.makeText(getApplicationContext(),getString(R.string.layout_toast_printer_busy), Toast.LENGTH_SHORT).show();
			}
		}
		
	}
	
	/**
	 * Used when the printer has no usable IP or the connection failed: btn4 and btn5 are hidden,
	 * so only the edit and delete buttons remain.
	 */
	void SetButtonDialogWithOutConnect()
	{
		Log.e("dsdfsa", "dsfsdf");
		{
			btn4.setVisibility(View.GONE);
			btn5.setVisibility(View.GONE);
		}
		ButtonDialog.show();
	}
	
	/**
	 * Row click handler. In the bound tab it queries a printer that has an IP, or falls back to
	 * the offline dialog or toast; in the scanned tab it offers to bind.
	 */
	class MyOnItemClickListener implements AdapterView.OnItemClickListener
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view,int position, long id) 
		{
			if ((System.currentTimeMillis() - lastClick <= MaxTime) && (lastID == position))
            {
				return;
            }
			lastClick = System.currentTimeMillis();
			lastID = position;
			mPrinterListAdapter.selectItem = position;
			iSelectItem = position;
			mPrinterListAdapter.notifyDataSetChanged();
			// The selection is copied into fields here because dialogs and the socket handshake
			// read it later, after the list may have been rebuilt.
			selectPrinter = PrinterList.get(position);
			
			selectPrinterIP = PrinterList.get(position).getIP(); 
			selelctHibotName = PrinterList.get(position).getName();
			selelctNickName = PrinterList.get(position).getNickName();
			selectPrinterDeviceType = PrinterList.get(position).getDeviceType();
			if(iListViewShowType==0)
			{
				Log.d("hibot", "selectPrinterIP="+selectPrinterIP);
				selectPrinterZVaule = PrinterList.get(position).getZvaule();
				// A usable IP means the last scan merge found this printer on the network; a QUERY
				// connection fetches its live status before any dialog opens.
				if(selectPrinterIP!=null&&selectPrinterIP.length()>iMinIpLength)
				{
					cmdType = CmdType.QUERY;
					InitTCPSocket();
				}
				else
				{
					if(iPageShowType == 0){
						SetButtonDialogWithOutConnect();
					}else if(iPageShowType == 1){
						Toast.makeText(PinterListActivity.this, R.string.layout_toast_printer_outline, Toast.LENGTH_SHORT).show();
					}
				}
			}
			else
			{
				// Scanned tab: a click offers to bind the printer.
				ShowAddTipDlg();
			}
			
		}
	}
	
	
	/**
	 * Background loop. It clears stale lamp flags once, scans and polls the server, then wakes
	 * every 100 ms until bExit to handle manual refresh, periodic rescans, server polls and lamp
	 * timeouts.
	 */
	class RefreshPrinterStatusThread extends Thread
	{
		
		@Override
		public void run() 
		{
			
			ClearAllLampOnTimeOut();
			ScanlocalDevice();
			RefreshMyPrinterListFromNet();
			
			while(!bExit)
			{
				try 
				{
					sleep(100);
					// While paused, the counters do not advance, so the timers resume where they
					// stopped.
					if(!bSendUDP)
					{
						Log.d("hibot", "Stop Send!");
						continue;
					}
					// A manual refresh runs a scan and a server poll at once; continue skips the
					// counters for this pass.
					if(bHitRefresh)
					{
						ScanlocalDevice();
				    	RefreshMyPrinterListFromNet();
				    	bHitRefresh = false;
				    	continue;
					}
					
					// A rescan happens once iCount exceeds MaxCount (30), which with the 100 ms
					// sleep is about every 3 seconds plus the scan time itself.
					if(iCount>MaxCount)
					{
						ScanlocalDevice();
				    	iCount = 0;
					}
					
					
					// A server poll happens after more than 1800 passes, which is at least three
					// minutes.
					if(iGetStatusFromNetCount>1800)
					{
						RefreshMyPrinterListFromNet();
						iGetStatusFromNetCount = 0;
					}
					
					// SetLampFlag updates the beans on this thread; the message only asks the main
					// thread to redraw.
					if(SetLampFlag())
					{
						if(!bExit)
						{
							Message msg = new Message();
			        		msg.what = TYPE_TurnOff_Lamp;
			        		myHandler.sendMessage(msg);
						}
						
					}
					
					iCount++;
					iGetStatusFromNetCount++;
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
				
			}
			Log.d("hibot", "bExit!");
		}
	}
	
	
	/**
	 * Rebuilds PrinterList for the current tab. Tab 0 takes every bound printer, copies the
	 * status, IP, lamp and device fields from the scan entry with the same name, and sorts with
	 * SortComparatorPrinterInfo. Tab 1 takes every scan entry whose name is not among the user's
	 * printers. An exception is printed and leaves the list as far as it got.
	 */
	synchronized void SetPrinterList()
	{
		try
		{
			PrinterList.clear();
			if(iListViewShowType==0)
			{
				int L1 = MyPrinterList.size();
				for(int i=0;i<L1;i++)
				{
					// The local flag is reset on every rebuild, so a printer missing from the
					// latest scan reads as not local, and RefreshMyPrinterListFromNet may then
					// apply the server's status to it.
					MyPrinterList.get(i).setbIsLocal(false);
					
					int L2 =globalApp.AllScanPrinterList.size();
					for(int j=0;j<L2;j++)
					{
						if(globalApp.AllScanPrinterList.get(j).getName()!=null&&MyPrinterList.get(i).getName()!=null&&globalApp.AllScanPrinterList.get(j).getName().equals(MyPrinterList.get(i).getName()))
						{
							MyPrinterList.get(i).setStatus(globalApp.AllScanPrinterList.get(j).getStatus());
							MyPrinterList.get(i).setPrintProgress(globalApp.AllScanPrinterList.get(j).getPrintProgress());
							MyPrinterList.get(i).setCurrentTemperature(globalApp.AllScanPrinterList.get(j).getCurrentTemperature());
							MyPrinterList.get(i).setErrorCode(globalApp.AllScanPrinterList.get(j).getErrorCode());
							MyPrinterList.get(i).setIP(globalApp.AllScanPrinterList.get(j).getIP());
							MyPrinterList.get(i).setbTurnOnLamp(globalApp.AllScanPrinterList.get(j).isbTurnOnLamp());
							MyPrinterList.get(i).setLastClickTime(globalApp.AllScanPrinterList.get(j).getLastClickTime());
							MyPrinterList.get(i).setDeviceType(globalApp.AllScanPrinterList.get(j).getDeviceType());
							MyPrinterList.get(i).setOnLine(globalApp.AllScanPrinterList.get(j).isOnline());
							MyPrinterList.get(i).setVersion(globalApp.AllScanPrinterList.get(j).getVersion());
							MyPrinterList.get(i).setSSID(globalApp.AllScanPrinterList.get(j).getSSID());
							MyPrinterList.get(i).setbIsLocal(true);
							break;
						}
					}
					PrinterList.add(MyPrinterList.get(i));
				}
				
				if(PrinterList.size()>0)
				{
					Comparator comp = new SortComparatorPrinterInfo();
					Collections.sort(PrinterList, comp);
				}
			}
			else
			{
				
				int L1 = globalApp.AllScanPrinterList.size();
				
				
				for(int j=0;j<L1;j++)
				{
					String PName = globalApp.AllScanPrinterList.get(j).getName();
					int L2 = globalApp.getUserJson().printers.size();
					boolean bFindOne = false;
					for(int i=0;i<L2;i++)
					{
						if(PName!=null&&PName.equals(globalApp.getUserJson().printers.get(i).name))
						{
							bFindOne = true;
							break;
						}
					}
					if(!bFindOne)
					{
						PrinterList.add(globalApp.AllScanPrinterList.get(j));
					}
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
	}
	
	
	/**
	 * Redraws the rows from PrinterList and closes the progress dialog, which ends the refresh,
	 * bind and unbind waits.
	 */
	void RefreshPrinterListView()
	{
		mPrinterListAdapter.notifyDataSetChanged();
    	progressDialog.dismiss();
	}
	
	
	/**
	 * Blocking call, made only from the background thread. Each bound printer with a matching name
	 * in the server's list gets its online state, model name and progress. The server status
	 * replaces the local one only when the printer was not seen on the network.
	 */
	void RefreshMyPrinterListFromNet()
	{
		
		String urlStringforAll = globalApp.getBaseUrl() + "main/printer/controller/realdata/user/?user_id=" + globalApp.getUserJson().id;
		List<QueryPrinterJson> list_temp = GetPrinterStateFromNet(urlStringforAll);
		if(list_temp!=null)
		{
			int L1 =  MyPrinterList.size();
			for(int i=0;i<L1;i++)
			{
				int L2 = list_temp.size();
				for(int j=0;j<L2;j++)
				{
					if(MyPrinterList.get(i).getName().equals(list_temp.get(j).name))
					{
						//读取联网信息中的在线状态
						MyPrinterList.get(i).setbOnLine(list_temp.get(j).online);
						if(!MyPrinterList.get(i).isbIsLocal())
						{
							//如果不在局域网内，采用联网的
							MyPrinterList.get(i).setStatus(list_temp.get(j).printStatus);
						}
						MyPrinterList.get(i).setModelName(list_temp.get(j).modelData.name);
						MyPrinterList.get(i).setPrintProgress(list_temp.get(j).printProgress);
						break;
					}
				}
			}
		}
		
	}
	/**
	 * Called once at thread start to clear lamp flags stamped more than 60 000 ms ago on scan
	 * entries: a flag set 61 s ago is cleared, one set 59 s ago stays.
	 */
	void ClearAllLampOnTimeOut()
	{
		int size = globalApp.AllScanPrinterList.size();
		for(int i=0;i<size;i++)
		{
			if(globalApp.AllScanPrinterList.get(i).isbTurnOnLamp())
			{
				long lastClickTime = globalApp.AllScanPrinterList.get(i).getLastClickTime();
				long currentTime = Calendar.getInstance().getTimeInMillis();
				if((currentTime-lastClickTime)>60*1000)
				{
					globalApp.AllScanPrinterList.get(i).setbTurnOnLamp(false);
				    globalApp.AllScanPrinterList.get(i).setLastClickTime(currentTime);
				}
			}
		}
	}
	
	/**
	 * Clears lamp flags older than 60 s on the listed rows and on the scan entries with the same
	 * name, restamping the time. It returns true when any flag changed, so the loop posts a redraw
	 * only then.
	 */
	boolean SetLampFlag()
	{
		boolean bChange = false;
		int size = PrinterList.size();
		
		for(int i=0;i<size;i++)
		{
			if(PrinterList.get(i).isbTurnOnLamp())
			{
				long lastClickTime = PrinterList.get(i).getLastClickTime();
				long currentTime = Calendar.getInstance().getTimeInMillis();
				if((currentTime-lastClickTime)>60*1000)
				{
					PrinterList.get(i).setbTurnOnLamp(false);
					PrinterList.get(i).setLastClickTime(currentTime);
					int L = globalApp.AllScanPrinterList.size();
					for(int n=0;n<L;n++)
					{
						if(globalApp.AllScanPrinterList.get(n).getName().equals(PrinterList.get(i).getName()))
						{
							globalApp.AllScanPrinterList.get(n).setbTurnOnLamp(false);
						    globalApp.AllScanPrinterList.get(n).setLastClickTime(currentTime);
						}
					}
					bChange = true;
				}
			}
		}
		return bChange;
	}
	
	
	/**
	 * Main-thread handler that holds the activity through a WeakReference, so pending messages do
	 * not keep it from being collected.
	 */
	static class MyHandler extends Handler {
        WeakReference<PinterListActivity> mActivity;
 
        MyHandler(PinterListActivity activity) 
        {
            mActivity = new WeakReference<PinterListActivity>(activity);
        }
 
        @Override
        public void handleMessage(Message msg) 
        {
        	PinterListActivity theActivity = mActivity.get();
        	
            switch (msg.what) 
            {
			// Posted after the final query of a handshake: the row takes the new status and the
			// control dialog closes.
			case TYPE_RefreshListView:
				Log.d("hibot", "TYPE_RefreshListView");
				theActivity.RefreshListView();
				theActivity.ButtonDialog.dismiss();
				break;
			case TYPE_Scan_Printer_Over:
					theActivity.SetPrinterList(); // the list view's data changes only on the main thread
					theActivity.RefreshPrinterListView();
				break;
				
			case TYPE_Connect_Error:
				Toast.makeText(theActivity, R.string.layout_toast_cannot_connect_printer, Toast.LENGTH_SHORT).show();
				theActivity.SetButtonDialogWithOutConnect();
				break;
				
			// Carries a text explaining why the printer's status did not allow the command.
			case TYPE_Send_Cmd_No_Condition:
				Toast.makeText(theActivity, msg.obj.toString(), Toast.LENGTH_SHORT).show();
				break;
				
			// Posted after a lamp reply and after a command was accepted; only the lamp case
			// changes row data.
			case TYPE_OperateOK:
				theActivity.ButtonDialog.dismiss();
				theActivity.SetLampTurnOnFlag();
				
				break;
			case TYPE_OperateError:
				Toast.makeText(theActivity, msg.obj.toString(), Toast.LENGTH_SHORT).show();
				break;
			case TYPE_Get_StatusOK:
				//此处更改按钮状态
				theActivity.SetButtonDialogInConnectSation(msg.arg1);
				break;
			case TYPE_Get_StatusError:
				Toast.makeText(theActivity, R.string.layout_toast_cannot_connect_printer, Toast.LENGTH_SHORT).show();
				break;
			case TYPE_TurnOff_Lamp:
				theActivity.SetLampTurnOffFlag();
				break;
			case TYPE_Close_Dialog:
				theActivity.progressDialog.dismiss();
				break;
			default:
				
				break;
			}
            super.handleMessage(msg);
        }
    }
	

	/**
	 * Drives the query, command, query handshake. It polls every 50 ms, compares the code
	 * tcp_receive set with the one it expects, and sends the next request. It reports the result
	 * through myHandler and then disconnects.
	 */
	class WriteCmdThread extends Thread
	{
		@Override
		public void run() 
		{
			int waitCount = 0;
			int iRecvType = 0;
			String strDescription = "";
			while(true)
			{
				// Timeout after more than 300 polls of 50 ms, about 15 s, counted from the last
				// write. If the command had not been confirmed yet, a fixed error message is
				// posted.
				if(waitCount>300)
				{
					if(iStatus<2)
					{
						Message msg = new Message();
						strDescription = "\u7487\u5cf0\u5540\u7487\u66e1\u762f\u951b\ufffd";
						msg.what = TYPE_OperateError;
						msg.obj = strDescription;
						myHandler.sendMessage(msg);
					}
					if(connect != null&&connect.isConnect)
					{
						connect.disconnect();
						connect = null;
					}
					return;
				}
				try
				{
					sleep(50);
				}
				catch (InterruptedException e) 
				{
					e.printStackTrace();
				}
				finally
				{
					// The state machine sits in finally, so it runs after every sleep, even an
					// interrupted one.
					switch(iStatus)
					{
						// Step 0: the first query reply has arrived and RecvStatusCode holds the
						// printer status. The command is written only if that status allows it;
						// otherwise iRecvType 1 ends the thread with a reason.
						case 0:
							{
								if(iRecvVaule==iExpectVaule)
								{
									iExpectVaule = 1;
									iStatus = 1; // before the command goes out: its reply may come back at once
									if(cmdType==CmdType.STARTHEAT)
									{
										if(RecvStatusCode==globalApp.STATUS_IDLE)
										{
											waitCount = 0;
											connect.write(strStartHeatCMD.getBytes());
										}
										else
										{
											iRecvType = 1;
											strDescription = getString(R.string.layout_toast_printer_busy_cannot_heat);
										}
									}
									else if(cmdType==CmdType.STOP)
									{
										// Stop is allowed only when the status lies strictly
										// between STATUS_PREPARE and STATUS_STOPING.
										if(RecvStatusCode>globalApp.STATUS_PREPARE&&RecvStatusCode<globalApp.STATUS_STOPING)
										{
											waitCount = 0;
											connect.write(strStopCMD.getBytes());
										}
										else
										{
											iRecvType = 1;
											strDescription = getString(R.string.layout_toast_cannot_stop);
										}
									}
									else if(cmdType == CmdType.PAUSE)
									{
										if(RecvStatusCode==globalApp.STATUS_WORKING)
										{
											waitCount = 0;
											connect.write(strPauseCMD.getBytes());
										}
										else
										{
											iRecvType = 1;
											strDescription = getString(R.string.layout_toast_cannot_pause);
										}
									}
									else if(cmdType == CmdType.RESUME)
									{
										if(RecvStatusCode==globalApp.STATUS_MANUALPAUSE ||RecvStatusCode==globalApp.STATUS_LONGPAUSE)
										{
											waitCount = 0;
											connect.write(strResumeCMD.getBytes());
										}
										else
										{
											iRecvType = 1;
											strDescription = getString(R.string.layout_toast_cannot_resume);
										}
									}
									else if(cmdType == CmdType.STOPHEAT)
									{
										if(RecvStatusCode==globalApp.STATUS_CHANGEMATERAIL)
										{
											waitCount = 0;
											connect.write(strStopHeatCMD.getBytes());
										}
										else
										{
											iRecvType = 1;
											strDescription = getString(R.string.layout_toast_cannot_stop_heat);
										}
									}
									
									
									
								}
								break;
							}
						// Step 1: a clean command reply triggers the closing query and an OK
						// message, while reply code 3 ends the thread with an error.
						case 1:
							{
								
								if(iRecvVaule==iExpectVaule)
								{
									iExpectVaule = 2;
									iStatus = 2;
									waitCount = 0;
									connect.write(strQueryCMD.getBytes());
									strDescription = getString(R.string.layout_toast_operation_done);
									Message msg = new Message();
					        		msg.what = TYPE_OperateOK;
					        		msg.obj = strDescription;
					        		myHandler.sendMessage(msg);
								}
								else if(iRecvVaule==3)
								{
									iRecvType = 2;
									strDescription = getString(R.string.layout_toast_operation_error);
								}
								break;
							}
						// Step 2: the closing query reply ends the thread, and RefreshListView
						// then shows the new status.
						case 2:
							{
								if(iRecvVaule==iExpectVaule)
								{
									iRecvType = 3;
								}
								break;
							}
					}
					waitCount++;
					
					// Result codes: 1 means the status did not allow the command, 2 means the
					// printer rejected it, 3 means it is done. Each one posts its message, drops
					// the connection and ends the thread.
					if(iRecvType>0)
					{
						Message msg = new Message();
	            		if(iRecvType==1)
	            		{
	            			msg.what = TYPE_Send_Cmd_No_Condition;
	            		}
	            		else if(iRecvType==2)
	            		{
	            			msg.what = TYPE_OperateError;
	            		}
	            		else
	            		{
	            			msg.what = TYPE_RefreshListView;
	            		}
	            		msg.obj = strDescription;
	            		myHandler.sendMessage(msg);
	            		if(connect != null&&connect.isConnect)
	            		{
	            			connect.disconnect();
	            			connect = null;
	            		}
	            		return;
					}
				}
				
			}
		}
	}
	
	
	/**
	 * Copies the last parsed reply into the selected row, but only when its status lies in the
	 * range from STATUS_IDLE to STATUS_CHANGEMATERAIL and a row has been selected.
	 */
	void RefreshListView()
	{
		if(receiveInfoJson!=null&&receiveInfoJson.statusCode>=globalApp.STATUS_IDLE&&receiveInfoJson.statusCode<=globalApp.STATUS_CHANGEMATERAIL)
		{
			if(iSelectItem!=-1)
			{
				PrinterList.get(iSelectItem).setCurrentTemperature(receiveInfoJson.currentTemperature);
				PrinterList.get(iSelectItem).setPrintProgress(receiveInfoJson.printProgress);
				PrinterList.get(iSelectItem).setStatus(receiveInfoJson.statusCode);
				PrinterList.get(iSelectItem).setErrorCode(receiveInfoJson.errorCode);
				mPrinterListAdapter.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * Drops any open connection and connects to selectPrinterIP on port 6565, then runs the
	 * connection on its own thread. What gets sent depends on cmdType when the connection opens;
	 * replies reach the UI only through myHandler messages.
	 */
	public void InitTCPSocket()
	{
		if(connect != null&&connect.isConnect)
		{
			connect.disconnect();
			connect = null;
		}
		connect = new TCPSocketConnect(new TCPSocketCallback(){
    		@Override
			public void tcp_connected() {
    			if (cmdType == CmdType.QUERY)
    			{
    				connect.write(strQueryCMD.getBytes());
    			}
    			else if (cmdType == CmdType.LAMP)
    			{
    				connect.write(strLampCMD.getBytes());
    			}
    			else
    			{
    				// The shared state is reset and WriteCmdThread started before the first query
    				// goes out, so the thread is already polling when the reply lands and no stale
    				// code from an earlier handshake can match.
    				iExpectVaule = 0;
    				iRecvVaule = -1;
    				iStatus = 0;
    				WriteCmdThread writeCmdThread = new WriteCmdThread();
    				writeCmdThread.start();
    				strReceiveData = "";
    				connect.write(strQueryCMD.getBytes());
    			}
   			}
    		
    		@Override
			public void tcp_receive(byte[] buffer) {
    			// Replies may arrive in pieces; text builds up until a closing brace appears. For
    			// example, a piece {"statusCode": waits, and the next piece 3} completes the
    			// reply.
    			strReceiveData +=new String(buffer);
    			if(strReceiveData.indexOf("}")!=-1)
    			{
    				receiveInfoJson = FastJsonTools.createJsonBean(strReceiveData, ReceiveInfoJson.class);
    				strReceiveData = "";
    				if(receiveInfoJson != null)
    				{
    					// A query reply with a positive status opens the control dialog for that
    					// status; any other status is reported as a failed connection.
    					if (cmdType == CmdType.QUERY)
    					{
    						if(receiveInfoJson.statusCode>0)
    						{
    							Message msg = new Message();
    		            		msg.what = TYPE_Get_StatusOK;
    		            		msg.arg1 = receiveInfoJson.statusCode;
    		            		myHandler.sendMessage(msg);
    						}
    						else
    						{
    							Message msg = new Message();
    		            		msg.what = TYPE_Get_StatusError;
    		            		myHandler.sendMessage(msg);
    						}
    					}
    					else if (cmdType == CmdType.LAMP)
    					{
    						Message msg = new Message();
        		    		msg.what = TYPE_OperateOK;
        		    		msg.obj = getString(R.string.layout_toast_lamp_on);
        		    		myHandler.sendMessage(msg);
    					}
    					else
    					{
    						// Turns each reply into a code for WriteCmdThread: 0 for the first
    						// query, 1 or 3 for the command reply depending on errorCode, and 2
    						// for the final query. Positive statuses are kept in RecvStatusCode.
    						switch(iStatus)
            				{
    						case 0:
    							{
    								iRecvVaule = 0;
    								if(receiveInfoJson.statusCode>0)
    								{
    									RecvStatusCode = receiveInfoJson.statusCode;
    								}
            						break;
    							}
    						case 1:
    							{
    								if(receiveInfoJson.errorCode==0)
    								{
    									iRecvVaule = 1;
    								}
    								else
    								{
    									iRecvVaule = 3;
    								}
            						break;
    							}
    						case 2:
        						{
        							iRecvVaule = 2;
        							if(receiveInfoJson.statusCode>0)
        							{
        								RecvStatusCode = receiveInfoJson.statusCode;
        							}
                					break;
        						}
            				}
    					}
    				}
    			}
				
			}
			@Override
			public void tcp_disconnect() {
				connect = null;
				
					
			}
			@Override
			public void tcp_connecterror() {
				// The error also opens the control dialog without command buttons, so the user can
				// still edit or unbind.
				Message msg = new Message();
            	msg.what = TYPE_Connect_Error;
            	myHandler.sendMessage(msg);
            	
            	connect = null;
			}
    	});
    	connect.setAddress(selectPrinterIP,6565);
    	new Thread(    (connect) ).start();
	}
	
	
	/**
	 * Starts the print flow for the selected row: it fetches the printer record and then the
	 * matching print files, keeping the progress dialog up across both calls.
	 */
	void GetPrinterInfo()
	{
		int Printer_ID = PrinterList.get(iSelectItem).getPrinter_id();
		progressDialogMsg.setText(R.string.layout_progerss_get_model_info);
		progressDialog.show();
		GetPrinterInfoBySNR(Printer_ID);
	}
	
	/**
	 * Fetches the printer record by id. On success the progress dialog stays open and
	 * GetModelGcodeList runs next with the printer's index; failure or exit closes the dialog.
	 */
	public void GetPrinterInfoBySNR(int Printer_id)
	{
		String urlString = globalApp.getBaseUrl()+"main/printer/" + Printer_id +"/";
		HttpUtil.get(urlString, new AsyncHttpResponseHandler() {
	        @Override
	        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody)
	        {
	        	String str;
				try
				{
					str = new String(responseBody, "UTF-8");
					printerJson = FastJsonTools.createJsonBean(str, PrinterJson.class);
				} catch (UnsupportedEncodingException e)
				{
					e.printStackTrace();
				}
	        }
	        @Override
	        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error)
	        {
	        	printerJson = null;
	        }
	        @Override
	        public void onFinish()
	        {
	        	if(!bExit)
	        	{
	        		if(printerJson!=null)
		        	{
		        		// modelInfosJson comes from the starting intent, so it is expected
		        		// whenever page type 1 reaches this point.
		        		GetModelGcodeList(printerJson.index,modelInfosJson.index);
		        	}
		        	else
		        	{
		        		progressDialog.dismiss();
		        		Toast.makeText(getApplicationContext(), getString(R.string.layout_toast_get_relate_toy_fail), Toast.LENGTH_SHORT).show();
		        	}
	        	}
	        	else
	        	{
	        		progressDialog.dismiss();
	        	}
	        }
	    });
	}
	
	/**
	 * Fetches the print files for this printer and model. A non-empty list opens MakeModelActivity
	 * with the model, printer record, file list and selected row, then finishes this screen; a
	 * null or empty list shows a toast.
	 */
	public void GetModelGcodeList(int PrintID,int ModelID)
	{
		String urlString = globalApp.getBaseUrl()+"main/model/printfile/list/?printer_id=" + PrintID +"&model_id=" + ModelID;
		HttpUtil.get(urlString, new AsyncHttpResponseHandler() {
	        @Override
	        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) 
	        {
	        	String JsonString = "";
				try
				{
					JsonString = new String(responseBody, "UTF-8");
				} catch (UnsupportedEncodingException e)
				{
					e.printStackTrace();
				}
	        	GcodeFileList = FastJsonTools.createJsonToListBean(JsonString, GcodeFileJson.class);
	        }
	        @Override
	        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error)
	        {
	        	GcodeFileList = null;
	        }
	        @Override
	        public void onFinish()
	        {
	        	
	        	progressDialog.dismiss();
	        	if(!bExit)
	        	{
	        		if(GcodeFileList==null)
	        		{
	        			Toast.makeText(getApplicationContext(), getString(R.string.layout_toast_get_relate_toy_fail), Toast.LENGTH_SHORT).show();
	        		}
	        		else
	        		{
	        			int L =  GcodeFileList.size();
	        			if(L>0)
	        			{
	        				// Set before leaving, so the background loop stops and no scan result
	        				// is posted to the closing screen.
	        				bExit = true;
	        				Intent intent = new Intent();
	        				intent.putExtra("modelInfosJson", modelInfosJson);
	        				intent.putExtra("printerJson", printerJson);
	        				intent.putExtra("GcodeListobj", (Serializable)GcodeFileList);
	        				intent.putExtra("printerInfo", PrinterList.get(iSelectItem));
	    					intent.setClass(PinterListActivity.this, MakeModelActivity.class);
	    					startActivity(intent);
	    					PinterListActivity.this.finish();
	        			}
	        			else
	        			{
	        				Toast.makeText(getApplicationContext(), R.string.layout_toast_cannot_find_toy, Toast.LENGTH_SHORT).show();
	        			}
	        		}
	        	}
	        }
	    });
	}
	
	/**
	 * Created and loaded in onCreate, released in onDestroy.
	 */
	SoundPool sp;
	@Override
	protected void onDestroy() {
		
		// Sets bExit first to stop the background loop and its posts, then drops the connection,
		// recycles the bitmaps, unregisters the receiver and releases the sound pool.
		bExit = true;
		
		if(PrinterList!=null)
		{
			PrinterList.clear();
		}
		
		if(connect != null&&connect.isConnect)
		{
			connect.disconnect();
			connect = null;
		}
		
		if (!bgBitmap.isRecycled())
		{
			bgBitmap.recycle();
			System.gc();
		}
		// 释放内存资源
		if (bgleftBitmap != null && !bgleftBitmap.isRecycled())
		{
			bgleftBitmap.recycle();
			System.gc();
		}
		if(msgReceiver !=null)
		{
			unregisterReceiver(msgReceiver);
		}
		
		sp.release();
		
		globalApp.removeActivity(this);
		super.onDestroy();
	}
	
	/**
	 * Sends the com.melmerix.sound broadcast, restarts the background loop's work and clears
	 * globalApp.bHitMakeButton each time the screen comes to the front.
	 */
	@Override
	protected void onResume()
	{
		sendBroadcast(intentForSound);
		bSendUDP = true;
		globalApp.bHitMakeButton = false;
		super.onResume();
	}
	
	Intent intentForSound = new Intent("com.melmerix.sound");
	private MsgReceiver msgReceiver;
	
	/**
	 * Receives com.melmerix.binder broadcasts and adds the printer in the PrinterJsonInfo extra to
	 * the bound list.
	 */
	public class MsgReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			
			UserPrinterJson userPrinterJson_temp = (UserPrinterJson)intent.getSerializableExtra("PrinterJsonInfo");
			Log.d("hibot", "\u93c2\u677f\u59de\u5a23\ufffd");
			RefreshUserPrinterListAfterBroadcast(userPrinterJson_temp);
		}
		
	}
	
	/**
	 * Entry point for the lamp command with a given row, IP and printer name. The name is kept in
	 * SelectLampOn so that SetLampTurnOnFlag can mark the matching scan entry when the reply
	 * arrives.
	 */
	public void TurnOnLamp(String IP,int pos,String selectLampName)
	{
		selectItem = pos;
		selectPrinterIP =IP;
		cmdType = CmdType.LAMP;
		SelectLampOn = selectLampName;
		InitTCPSocket();
	}
	String SelectLampOn ="";
	
	
	/**
	 * Blocking GET with 10 s connect and read timeouts. The body lines are joined without line
	 * breaks and parsed as a list. On a network error the text stays empty and is still handed to
	 * the parser, and the connection manager is shut down in every case.
	 */
	public List<QueryPrinterJson> GetPrinterStateFromNet(String urlString)
	{
		String result = "";
		HttpGet httpGet = new HttpGet(urlString);
		HttpClient httpClient = new DefaultHttpClient();
		int TIME_OUT_DELAY = 10000;
		httpClient.getParams().setIntParameter(HttpConnectionParams.SO_TIMEOUT, TIME_OUT_DELAY);
		httpClient.getParams().setIntParameter(HttpConnectionParams.CONNECTION_TIMEOUT, TIME_OUT_DELAY);
		InputStream inputStream = null;
		try
		{
			HttpResponse httpResponse = httpClient.execute(httpGet);
			HttpEntity httpEntity = httpResponse.getEntity();
			inputStream = httpEntity.getContent();
			BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
			String line = null;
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
		}
		finally 
		{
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
			httpClient.getConnectionManager().shutdown();
		}
		List<QueryPrinterJson> QueryPrinterJsonList_temp =FastJsonTools.createJsonToListBean(result, QueryPrinterJson.class);
		Log.d("hibot", result);
		return QueryPrinterJsonList_temp;
	}
	
	
	/**
	 * Adds a broadcast printer to the user record without checking for a duplicate there, and to
	 * MyPrinterList only when its name is new, with an empty nickname. It then switches the tab
	 * buttons to the bound tab and rebuilds the list.
	 */
	void RefreshUserPrinterListAfterBroadcast(UserPrinterJson userPrinterJson_temp)
	{
		Log.d("hibot", "printer_id"+userPrinterJson_temp.printer_id);
		Log.d("hibot", "zvalue"+userPrinterJson_temp.zvalue);
		Log.d("hibot", "name"+userPrinterJson_temp.name);
		
		globalApp.getUserJson().printers.add(userPrinterJson_temp);
		
		
		int L2 = MyPrinterList.size();
		boolean bFind = false;
		for(int i=0;i<L2;i++)
		{
			String PName = MyPrinterList.get(i).getName();;
			if(PName!=null&&PName.equals(userPrinterJson_temp.name))
			{
				bFind = true;
				break;
			}
		}
		if(!bFind)
		{
			PrinterBean  printerBean = new PrinterBean();
			printerBean.setIP("");
			String NickName = "";
			printerBean.setName(userPrinterJson_temp.name);
			printerBean.setZvaule(userPrinterJson_temp.zvalue);
			printerBean.setPrinter_id(userPrinterJson_temp.printer_id);
			printerBean.setStatus(globalApp.STATUS_MY);
			printerBean.setNickName(NickName);
			printerBean.setbIsLocal(false);
			printerBean.setbOnLine(false);
			MyPrinterList.add(printerBean);
		}
		
		btnMyPrinter.setBackgroundDrawable(Bntdrawable[1]);
    	btnOtherPrinter.setBackgroundDrawable(Bntdrawable[2]);
    	iListViewShowType = 0;
		SetPrinterList();
		RefreshPrinterListView();
	}
	
	
	/**
	 * bSendUDP gates all work of the background loop and is cleared by onPause and by the add
	 * button; bHitRefresh asks the loop for one immediate scan and server poll.
	 */
	boolean bSendUDP = true;
	boolean bHitRefresh = false;
	/**
	 * Leaving the screen pauses the loop; onResume and onRestart turn it back on.
	 */
	@Override
	protected void onPause()
	{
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
