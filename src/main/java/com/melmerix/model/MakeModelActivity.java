/*
 * Shows one model's print options and starts the print on the printer the user picked. Buttons for
 * each size come from the gcode list, and a color picker sets the chosen printer config. The
 * confirmed print goes through a chain of steps, each posting to MyHandler on the UI thread: probe
 * the gcode URL, download and rewrite the parameter file into a start command, and open a TCP link
 * to the printer. WriteCmdThread then sends query, start and query again. It is coordinated with
 * the socket's receive callback through the shared fields iStatus, iExpectVaule, iRecvVaule and
 * RecvStatusCode. Once the printer accepts the start, the start record is posted to the server,
 * and a clean reply closes the screen.
 */
package com.melmerix.model;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.melmerix.Json.GcodeFileJson;
import com.melmerix.Json.ModelGcodePathJson;
import com.melmerix.Json.ModelInfosJson;
import com.melmerix.Json.PrinterConfigJson;
import com.melmerix.Json.PrinterJson;
import com.melmerix.Json.ReceiveInfoJson;
import com.melmerix.Json.ResponseJson;
import com.melmerix.Utils.FastJsonTools;
import com.melmerix.Utils.HttpUtil;
import com.melmerix.Utils.NoDoubleClickListener;
import com.melmerix.application.AppApplication;
import com.melmerix.bean.PrinterBean;
import com.melmerix.hibot.R;
import com.melmerix.imageOptions.ImageShowOptionsForModel;
import com.melmerix.printer.PinterListActivity;
import com.melmerix.socket.TCPSocketCallback;
import com.melmerix.socket.TCPSocketConnect;
import com.melmerix.widget.ColorDialog;
import com.melmerix.widget.CustomDialog;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

public class MakeModelActivity extends Activity {
	/**
	 * Message codes that worker threads and socket callbacks post to MyHandler; each one selects a
	 * case in handleMessage.
	 */
	private static final int TYPE_Connect_Error = 2;
	private static final int TYPE_Send_Cmd_No_Condition = 3;
	private static final int TYPE_OperateOK = 4;
	private static final int TYPE_OperateError = 5;
	private static final int TYPE_DownLoadGcodeFile_OK = 6;
	private static final int TYPE_DownLoadGcodeFile_Fail = 7;

	Button btnClose = null;

	TextView textViewModleName = null;

	ModelInfosJson modelInfosJson = null;
	PrinterJson printerJson = null;
	ArrayList<GcodeFileJson> GcodeFileList = null;
	List<Integer> ColorList = new ArrayList<Integer>();
	List<Button> SizeBnts = new ArrayList<Button>();
	/**
	 * Text sizes are applied in SP, while the button sizes go straight into
	 * LinearLayout.LayoutParams and so are pixels; the selected size button gets the larger box.
	 */
	int column_text_size_nor = 14;
	int column_text_size_sel = 16;
	int column_size_nor = 80;
	int column_size_sel = 100;
	LinearLayout.LayoutParams params_nor = null;
	LinearLayout.LayoutParams params_sel = null;
	/**
	 * Sent as the "color" parameter of the start record in UpLoadStartInfo.
	 */
	long iSelectColor = 100;
	/**
	 * Scale percentage (100, 75 or 50) that is matched against GcodeFileJson.rate to choose which
	 * printFilePath is printed and reported.
	 */
	int iSelectRate = 100;
	LinearLayout LinearLayout1 , LinearLayout2;
	int iSelectColorItem = -1;
	TextView PriceText = null;
	TextView TimeText = null;
	RelativeLayout RelativeLayoutPart = null;
	RelativeLayout RelativeLayoutPartCenter = null;

	ImageView BgImageView = null;
	Bitmap bgBitmap = null;

	ImageView BgLeftImage = null;
	Bitmap bgleftBitmap = null;

	Button PrintModel = null;

	private Dialog progressDialog;
	ModelGcodePathJson modelGcodePathJson = null;
	TextView progressDialogMsg=null;
	private AppApplication globalApp;

	PrinterBean printerBean = null;

	public TCPSocketConnect connect = null;
	/**
	 * Set to START in DownLoadParameterFile; WriteCmdThread writes the start command only when
	 * this is START.
	 */
	PinterListActivity.CmdType cmdType = PinterListActivity. CmdType.LAMP;
	String strReceiveData = "";
	ReceiveInfoJson receiveInfoJson = null;
	int RecvStatusCode = 0;
	String selectPrinterIP = "";
	String strQueryCMD = "{\"commandType\":5,\"commandParams\":{}}";//查询状态 JSON指令
	/**
	 * Filled from the decoded parameter file once the gcode URL and Z value have been substituted
	 * in.
	 */
	String strStartCMD = "";//开始JSON指令
	/**
	 * Handshake step read by WriteCmdThread and tcp_receive: 0 waits for the first status reply, 1
	 * for the start reply, 2 for the final status reply.
	 */
	int iStatus = 0;
	/**
	 * The iRecvVaule that ends the current step. It starts as -1 and iRecvVaule as -10, so nothing
	 * matches until tcp_connected resets both.
	 */
	int iExpectVaule = -1;
	int iRecvVaule = -10;
	MyHandler myHandler = null;
	ResponseJson responseJson = null;
	/**
	 * Counts re-posts of the start record after a non-zero server errorCode; at most three
	 * re-posts follow the first post.
	 */
	int iTryUploadCount = 0;
	/**
	 * Set in onDestroy so that an upload finishing late neither retries, toasts nor calls
	 * finish().
	 */
	boolean bExit = false;
	Intent intentForClose = new Intent("com.melmerix.close");
	Intent intentForSound = new Intent("com.melmerix.sound");
	SoundPool sp = null;
	int iCurrentSoundID = 0;
	String ParameterURL = "";
	String GcodeFileURL = "";
	TextView tv_version;
	public ImageLoader imageLoader= ImageLoader.getInstance();
	DisplayImageOptions options;
	ImageView iv_color;
	ColorDialog colorDialog;
	PrinterConfigJson selectPrinterConfig;
	/**
	 * Reads the model, printer, gcode list and printer bean from the intent extras, then builds
	 * the screen. InitControl runs before LinearLayout1 and the two LayoutParams are set up, and
	 * SetSizeButton has to run after them, because it adds buttons to LinearLayout1 with
	 * params_nor.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_make_model);
		globalApp = (AppApplication) getApplication();
		globalApp.addActivity(this);
		myHandler = new MyHandler(this);
		options =ImageShowOptionsForModel.getListOptions();
		/* 取得父类发来的modelInfosJson对象以及printerjson对象 */
		Intent intent = getIntent();
		modelInfosJson = (ModelInfosJson) intent.getSerializableExtra("modelInfosJson");
		printerJson = (PrinterJson) intent.getSerializableExtra("printerJson");
		GcodeFileList =(ArrayList<GcodeFileJson>) getIntent().getSerializableExtra("GcodeListobj");
		printerBean = (PrinterBean) getIntent().getSerializableExtra("printerInfo");//IP
		if (printerBean != null) {
			selectPrinterIP = printerBean.getIP();
			Log.d("hibot", selectPrinterIP);
		}
		else {
			Log.d("hibot", "\u7ecc\ufffd");
		}
		PriceText = (TextView) findViewById(R.id.PriceText);												// 模型乐豆
		TimeText = (TextView) findViewById(R.id.TimeText);													// 模型打印时间
		textViewModleName = (TextView) findViewById(R.id.ModleName);										// 模型名称
		tv_version = (TextView) findViewById(R.id.tv_version);
		iv_color = (ImageView) findViewById(R.id.iv_color);
		LinearLayout2 = (LinearLayout) findViewById(R.id.LinearLayout2);
		InitControl();
		CreatProgressDialog();
		LinearLayout1 = (LinearLayout) findViewById(R.id.LinearLayout1);
		LinearLayout2 = (LinearLayout) findViewById(R.id.LinearLayoutColor);
		params_nor = new LinearLayout.LayoutParams(column_size_nor,column_size_nor);
		params_nor.leftMargin = 5;
		params_nor.rightMargin = 5;
		params_sel = new LinearLayout.LayoutParams(column_size_sel,column_size_sel);
		params_sel.leftMargin = 5;
		params_sel.rightMargin = 5;

		if (AppApplication.Fonttype != null){
			/* 设置字体 */
			textViewModleName.setTypeface(AppApplication.Fonttype);
			PriceText.setTypeface(AppApplication.Fonttype);
			TimeText.setTypeface(AppApplication.Fonttype);
			tv_version.setTypeface(AppApplication.Fonttype);
		}
		// The price is cast to int, so a price of 12.9 is shown as 12 followed by the unit text.
		if (modelInfosJson != null) {
			textViewModleName.setText(modelInfosJson.name);
			/* 设置模型所需乐豆数量 */
			PriceText.setText((int) modelInfosJson.price + getString(R.string.layout_title_ledou_counts));
		}

		SetSizeButton();
		SetColor(printerJson);
		/*添加声音*/
		sp = new SoundPool(10, AudioManager.STREAM_SYSTEM, 5);
		iCurrentSoundID = sp.load(this, R.raw.maketip, 1);
		sp.load(this, R.raw.prepare, 1);
		//初始化颜色选择框
		initColorDialog();
	}
	/**
	 * Makes the color dialog a square sized from the screen. It is 98% of the screen width, or 75%
	 * when width/height is above 0.7. For example, a 1080x1920 screen has a ratio of 0.5625, so
	 * the dialog is 1058x1058 px.
	 */
	private void initColorDialog() {
		colorDialog = new ColorDialog(this,R.style.Dialog_Fullscreen,colorCallback);
		DisplayMetrics dm = new DisplayMetrics();
		// 获取屏幕信息
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int mScreenWidth = dm.widthPixels;  // 屏幕宽度（像素）
		int mScreenHeight = dm.heightPixels;  // 屏幕高度（像素）
		float fRatioWindowBgW2ScreenBgW = 0.98f;
		float ratio = (float) mScreenWidth / mScreenHeight;;  //长宽比
		if (ratio>0.7) {
			fRatioWindowBgW2ScreenBgW = 0.75f;
		}
		int width =  (int)(mScreenWidth * fRatioWindowBgW2ScreenBgW);  //宽度按屏幕宽度比例来算
		int height = (int) ((width) * 1.0f +0.5);   //高度根据宽度比例来算
		colorDialog.setSize(width, height);
	}
	/**
	 * Called by ColorDialog with the config the user chose, and updates the label and swatch the
	 * same way SetColor does. The choice is stored on the application only when the print button
	 * is pressed.
	 */
	ColorDialog.ColorCallback colorCallback = new ColorDialog.ColorCallback() {
		@Override
		public void setColor(PrinterConfigJson printerConfigJson) {
			selectPrinterConfig = printerConfigJson;
			tv_version.setText("CO-"+selectPrinterConfig.version);
			if (selectPrinterConfig.colorIconPath!=null&&selectPrinterConfig.colorIconPath.length()>0) {
				imageLoader.displayImage(globalApp.getBaseUrl() + selectPrinterConfig.colorIconPath, iv_color ,options);
			}else {
				iv_color.setBackgroundColor(selectPrinterConfig.color-0x1000000);
			}

		}
	};
	/* 样式大小 */
	void SetSizeButton() {
		// Adds one button per gcode entry, with the entry's index as its view id. Rates 100, 75
		// and 50 get the big, mid and small labels, and any other rate keeps the big label. A null
		// list adds no buttons and leaves iSelectRate at 100.
		if (null != GcodeFileList) {
			int size = GcodeFileList.size();
			SizeBnts.clear();
			ArrayList<Button> textBntList = new ArrayList<Button>();
			for (int j = 0; j < size; j++) {
				Button bnt = new Button(this);
				bnt.setId(j);
				String bntText = getString(R.string.layout_btn_size_big);
				if (GcodeFileList.get(j).rate == 100)
					bntText = getString(R.string.layout_btn_size_big);
				else if (GcodeFileList.get(j).rate == 75)
					bntText = getString(R.string.layout_btn_size_mid);
				else if (GcodeFileList.get(j).rate == 50)
					bntText = getString(R.string.layout_btn_size_small);
				LinearLayout1.addView(bnt, params_nor);
				bnt.setBackgroundResource(R.drawable.circle);
				bnt.setText(bntText);
				bnt.setGravity(Gravity.CENTER);
				bnt.setTextSize(TypedValue.COMPLEX_UNIT_SP, column_text_size_nor);
				bnt.setTextColor(Color.rgb(101, 0, 0));
				bnt.setPadding(5, 5, 5, 5);
				// 将所有大小按钮放入在一个列表中
				SizeBnts.add(bnt);
				final int Item = j;
				// Shrinks every size button back to normal and then enlarges and bolds the tapped
				// one. The rate is recovered from the button's label, while the print time comes
				// from the entry at the tapped index.
				bnt.setOnClickListener(new NoDoubleClickListener() {
					@Override
					public void onNoDoubleClick(View view) {
						// 按钮点击
						for (int i = 0; i < SizeBnts.size(); i++) {
							SizeBnts.get(i).setLayoutParams(params_nor);
							SizeBnts.get(i).setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
						}
						((Button) view).setLayoutParams(params_sel);
						((Button) view).setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));

						String strText = (String) ((Button) view).getText();
						if (strText.equals(getString(R.string.layout_btn_size_big))) {
							iSelectRate = 100;
						} else if (strText.equals(getString(R.string.layout_btn_size_mid))) {
							iSelectRate = 75;
						} else if (strText.equals(getString(R.string.layout_btn_size_small))) {
							iSelectRate = 50;
						}
						TimeText.setText(GcodeFileList.get(Item).timeCount + getString(R.string.layout_title_min));

					}
				});
				textBntList.add(bnt);

			}
			// The first entry is preselected, and its rate is copied directly into iSelectRate
			// rather than taken from a label.
			if (size > 0) {
				textBntList.get(0).setLayoutParams(params_sel);
				textBntList.get(0).setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
				TimeText.setText(GcodeFileList.get(0).timeCount + getString(R.string.layout_title_min));
				iSelectRate = GcodeFileList.get(0).rate;
			}
		}
	}
	/**
	 * Prefers a config the application kept from an earlier print and falls back to the first
	 * config of printerJson; with nothing stored, that list needs at least one entry.
	 */
	void SetColor(PrinterJson printerJson) {
		PrinterConfigJson temp =  globalApp.getSelectPrinterConfig();
		if (temp != null) {
			selectPrinterConfig = temp;
		}else {
			selectPrinterConfig = printerJson.printerConfig.get(0);
		}

		tv_version.setText("CO-"+selectPrinterConfig.version);
		if (selectPrinterConfig.colorIconPath!=null&&selectPrinterConfig.colorIconPath.length()>0) {
			imageLoader.displayImage(globalApp.getBaseUrl() + selectPrinterConfig.colorIconPath, iv_color ,options);
		}else {
			iv_color.setBackgroundColor(selectPrinterConfig.color-0x1000000);
		}
	}
	/*初始化界面控件*/
	void InitControl() {
		// Binds the window background and title images, then wires the close, print and color-area
		// taps, and finally sizes everything for the screen.
		RelativeLayoutPart = (RelativeLayout) findViewById(R.id.RelativeLayoutPart);
		RelativeLayoutPartCenter = (RelativeLayout) findViewById(R.id.RelativeLayoutPart1);
		BgImageView = (ImageView) findViewById(R.id.BgImage);
		bgBitmap = globalApp.readBitMap(this,R.drawable.other_window_bg);
		BgImageView.setImageBitmap(bgBitmap);
		/* 画面左上角的标题图片 */
		BgLeftImage = (ImageView) findViewById(R.id.BgLeftImage);
		bgleftBitmap =globalApp.readBitMap(this,R.drawable.do_model_title);
		/* 设置bitmap */
		BgLeftImage.setImageBitmap(bgleftBitmap);
		/* 关闭按钮 */
		btnClose = (Button) findViewById(R.id.Close);
		btnClose.setOnClickListener(new NoDoubleClickListener() {
			@Override
			public void onNoDoubleClick(View v) {
				finish();				
			}
		});
			
		PrintModel = (Button) findViewById(R.id.PrintModel);
		// Stores the chosen config on the application so SetColor restores it next time, plays the
		// tip sound if enabled, and asks for confirmation before anything is downloaded.
		PrintModel.setOnClickListener(new NoDoubleClickListener() {
			@Override
			public void onNoDoubleClick(View v) {
				if (selectPrinterConfig != null) {
					globalApp.setSelectPrinterConfig(selectPrinterConfig);
				}
				/* 播放提示音 */
				if (AppApplication.bTurnOnSoundTip) {
					sp.stop(iCurrentSoundID);
					iCurrentSoundID = sp.play(1, 1, 1, 0, 0, 1);
				}
				final CustomDialog.Builder builder = new CustomDialog.Builder(MakeModelActivity.this);
				builder.setCancelable(false);
				builder.setMessage(getString(R.string.layout_dialog_msg_prepare_print));
				builder.setTitle(getString(R.string.layout_dialog_title));
				// The positive button carries the cancel label and only closes the dialog; the
				// negative button carries the OK label and starts the print chain.
				builder.setPositiveButton(getString(R.string.layout_dialog_btn_cancel_2),
						new android.content.DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
												int which) {
								dialog.dismiss();
							}
						});
				builder.setNegativeButton(getString(R.string.layout_dialog_btn_ok_2),
						new android.content.DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
												int which) {
								dialog.dismiss();
								progressDialogMsg.setText(R.string.layout_progress_prepare_print);
								progressDialog.show();
								// Both URLs go through the server's getinfo endpoint. The gcode
								// URL gets the printFilePath of the first entry whose rate equals
								// iSelectRate; if none matches, it stays the bare prefix.
								ParameterURL = globalApp.getBaseUrl() + "getinfo/?info=" + selectPrinterConfig.paramsFilePath;
								GcodeFileURL = globalApp.getBaseUrl() + "getinfo/?info=";
								int size = GcodeFileList.size();
								for (int i = 0; i < size; i++) {
									if (GcodeFileList.get(i).rate == iSelectRate) {
										GcodeFileURL = GcodeFileURL + GcodeFileList.get(i).printFilePath;
										break;
									}
								}
								// The thread only checks that the gcode file can be reached; its
								// result comes back as a handler message, which then starts the
								// parameter download.
								DownLoadGcodeFileThread downLoadGcodeFileThread = new DownLoadGcodeFileThread();
								downLoadGcodeFileThread.strDownLoadPath = GcodeFileURL;
								downLoadGcodeFileThread.start();
							}
						});
				builder.create().show();
			}
		});

		LinearLayout2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				colorDialog.setPrinter(printerJson);
				colorDialog.show(selectPrinterConfig);
			}
		});

		SetItemSizeAndPos();
	}

	/**
	 * Opens the URL with 10 s connect and read timeouts and counts it as available only when the
	 * status is 200 and the reported length is above 10240 bytes. An unknown length (-1) therefore
	 * counts as failure. The body is never read, and any I/O error also posts the Fail message.
	 */
	private class DownLoadGcodeFileThread extends Thread {
		String strDownLoadPath = "";
		@Override
		public void run() {
			boolean bOK = true;
			URL url;
			try {
				url = new URL(strDownLoadPath);
				Log.d("hibot", strDownLoadPath);
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.setReadTimeout(10000);
				conn.setConnectTimeout(10000);  
				conn.connect();
				if (conn.getResponseCode() != 200 || conn.getContentLength() <= 10240) {
					bOK = false;
				}
				conn.disconnect();
			} catch (MalformedURLException e) {
				e.printStackTrace();
				bOK = false;
			} catch (IOException e) {
				bOK = false;
			}
			if (bOK) {
				Message msg = new Message();
				msg.what = TYPE_DownLoadGcodeFile_OK;
				myHandler.sendMessage(msg);
			}else {
				Message msg = new Message();
				msg.what = TYPE_DownLoadGcodeFile_Fail;
				myHandler.sendMessage(msg);
			}
			
		}


	}
	/**
	 * Runs after the gcode probe succeeds and downloads the parameter file as raw bytes. A reply
	 * is used only if it has status 200 and more than 100 bytes; otherwise the progress dialog
	 * just closes. The finished text becomes the start command and triggers the TCP connection.
	 */
	public void DownLoadParameterFile(final String urlString , final String gcodeFileURL) {

		// 允许下载任意类型文件
		String[] allowedContentTypes = new String[] { ".*" };
		HttpUtil.get(urlString, new BinaryHttpResponseHandler(
				allowedContentTypes) {
			@Override
			public void onProgress(int bytesWritten, int totalSize) {
				super.onProgress(bytesWritten, totalSize);
			}

			/* 下载失败做的事情 */
			@Override
			public void onFailure(int statusCode, Header[] headers,
								  byte[] binaryData, Throwable error) {
				progressDialog.dismiss();
				Toast.makeText(getApplicationContext(),
						R.string.layout_toast_no_net, Toast.LENGTH_SHORT)
						.show();

			}

			/* 下载完成做的事情 */
			@Override
			public void onSuccess(int StatusCode, Header[] headers, byte[] binaryData) {
				if (StatusCode == 200) {
					if (binaryData.length > 100) {
						try {
							//加解密
							int i=0;
							// Every byte is XORed with the same one-byte key, in place, before any
							// text is searched.
							for (i = 0; i < binaryData.length; i++) {
								binaryData[i] = (byte) (binaryData[i]^(byte)0x58);
							}
							//Zvaule-----------------------------BEGIN
							String StrNewZvaule = "", StrZvaule = "";
							// This searches for "92 Z" (the byte before 'Z' is not checked). The
							// bytes after it, up to a backslash, are parsed as the original Z
							// value, and the printer's Z offset is added to it. With no match both strings stay
							// "", so the later replace leaves the text unchanged.
							for (i=0; i < binaryData.length; i++) {
								if (i+6 < binaryData.length) {
									if ( binaryData[i] == '9' && binaryData[i+1] == '2' && binaryData[i+3] == 'Z') {
										for (int m=0; binaryData[i+4+m] != '\\'; m++) {
											StrZvaule = StrZvaule + (char) binaryData[i+4+m];
										}
										StrZvaule.trim();
										// A Z text that Float.parseFloat cannot read throws into
										// the catch below, which shows the print-failed toast.
										float ZOriginal = 	Float.parseFloat(StrZvaule);
										float ZVaule = ZOriginal + printerBean.getZvaule();
										// The pattern keeps one decimal; for example, Z 0.3 plus
										// an offset of 0.42 gives 0.72, which is written as "0.7".
										DecimalFormat df=new DecimalFormat();
										String style="0.0";
										df.applyPattern(style);// 将格式应用到DecimalFormat对象
										StrNewZvaule = df.format(ZVaule);
										break;
									}
								}
							}
							// Decoded with the platform default charset. "XXXXX" becomes the gcode
							// URL, and every occurrence of the original G92 Z text, as read before
							// trimming, gets the new value.
							String content=new String(binaryData);
							content=content.replace("XXXXX", gcodeFileURL);
							content=content.replace("G92 Z" + StrZvaule, "G92 Z" + StrNewZvaule);
							strStartCMD = content;
							cmdType = PinterListActivity.CmdType.START;
							InitTCPSocket();
						} catch (Exception e) {
							e.printStackTrace();
							Toast.makeText(getApplicationContext(),
									R.string.layout_toast_print_fail, Toast.LENGTH_SHORT)
									.show();
						}

					}

				}
				// Runs on every success path, so the dialog closes while the socket handshake is
				// still running in the background.
				progressDialog.dismiss();

			}

		});
	}

	/**
	 * Builds the shared loading dialog once: it cannot be cancelled by back or an outside tap, and
	 * callers set progressDialogMsg before showing it.
	 */
	void CreatProgressDialog(){
		progressDialog = new Dialog(MakeModelActivity.this,
				R.style.progress_dialog);
		progressDialog.setContentView(R.layout.progressdialog);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setCancelable(false);
		progressDialog.getWindow().setBackgroundDrawableResource(
				android.R.color.transparent);
		progressDialogMsg = (TextView) progressDialog
				.findViewById(R.id.id_tv_loadingmsg);
		if (AppApplication.Fonttype != null){
			progressDialogMsg.setTypeface(AppApplication.Fonttype);
		}

	}

	/*适配手机的尺寸 调节界面图片位置*/
	@SuppressWarnings("deprecation")
	void SetItemSizeAndPos(){
		//适配
		DisplayMetrics dm = new DisplayMetrics();
		// 获取屏幕信息
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Sizes the dialog panel from the screen width with the same 0.98/0.75 rule as the color
		// dialog. The title image, close button, center part and print button are then sized by
		// dividing the panel size by ratios held on AppApplication.
		int mScreenWidth = dm.widthPixels;  // 屏幕宽度（像素）
		int mScreenHeight = dm.heightPixels;  // 屏幕高度（像素）
		float fRatioWindowBgW2ScreenBgW = 0.98f;
		float ratio = (float) mScreenWidth / mScreenHeight;;  //长宽比
		if (ratio>0.7) {
			fRatioWindowBgW2ScreenBgW = 0.75f;
		}
		LayoutParams laParams = (LayoutParams) RelativeLayoutPart
				.getLayoutParams();
		// For a 1080 px wide portrait screen the panel is 1058 px wide, and its height is 1058
		// times fDlgBgH2W, rounded to the nearest pixel.
		laParams.width = (int) (mScreenWidth *fRatioWindowBgW2ScreenBgW);
		laParams.height = (int) ((laParams.width) *  globalApp.fDlgBgH2W
				+ 0.5);
		RelativeLayoutPart.setLayoutParams(laParams);
		//左上角图片与关闭按钮 适配
		LayoutParams btParams_left = (LayoutParams) BgLeftImage
				.getLayoutParams();
		btParams_left.width = (int) (laParams.width /  globalApp
				.fLeftTopImageW2DlgBgImage);
		btParams_left.height = (int) (laParams.height /  globalApp
				.fLeftTopImageH2DlgBgImage);
		btParams_left.leftMargin = 0;
		btParams_left.topMargin = 0;
		BgLeftImage.setLayoutParams(btParams_left);
		LayoutParams btParams_close = (LayoutParams) btnClose
				.getLayoutParams();
		btParams_close.width = (int) (laParams.width /  globalApp
				.fCloseImageW2DlgBgImage);
		btParams_close.height = (int) (laParams.height /  globalApp
				.fCloseImageH2DlgBgImage);
		btParams_close.rightMargin = 0;
		btParams_close.topMargin = 0;
		btnClose.setLayoutParams(btParams_close);
		//中间部分 适配
		LayoutParams laParams_PartCenter = (LayoutParams) RelativeLayoutPartCenter
				.getLayoutParams();
		laParams_PartCenter.width = (int) (laParams.width /  globalApp
				.fCenterPartW2DlgBgImage);
		laParams_PartCenter.bottomMargin = (int) (laParams.height /  globalApp
				.fCenterPartbottom);
		RelativeLayoutPartCenter.setLayoutParams(laParams_PartCenter);

		//打印按钮 宽高适配
		LayoutParams btParams_PrintModlel = (LayoutParams) PrintModel
				.getLayoutParams();
		btParams_PrintModlel.width = (int) (laParams.width /  globalApp
				.fBgImageW2BntsW);
		btParams_PrintModlel.height = (int) (laParams.height /  globalApp
				.fBgImageH2BntsH);
		PrintModel.setLayoutParams(btParams_PrintModlel);
	}


	/**
	 * Drops any connected socket before making a new one, so only one connection feeds the shared
	 * handshake fields. The connection targets selectPrinterIP on port 6565 and runs on its own
	 * thread.
	 */
	public void InitTCPSocket() {
		if (connect != null && connect.isConnect == true) {
			connect.disconnect();
			connect = null;
		}
		connect = new TCPSocketConnect(new TCPSocketCallback() {

			@Override
			public void tcp_connected() {

				// The handshake state is reset before WriteCmdThread starts, so the thread never
				// matches values left over from an earlier attempt.
				iExpectVaule = 0;
				iRecvVaule = -1;
				iStatus = 0;
				WriteCmdThread writeCmdThread = new WriteCmdThread();
				writeCmdThread.start();
				strReceiveData = "";
				connect.write(strQueryCMD.getBytes());

			}

			@Override
			public void tcp_receive(byte[] buffer) {

				// Chunks are joined until any "}" appears, and the whole buffer is then parsed as
				// one ReceiveInfoJson. The buffer is cleared even when parsing yields null.
				strReceiveData = strReceiveData + new String(buffer);
				if (strReceiveData.indexOf("}") != -1) {
					receiveInfoJson = FastJsonTools.createJsonBean(strReceiveData, ReceiveInfoJson.class);
					strReceiveData = "";
					if (receiveInfoJson != null) {
						// Maps the reply to the value the current step expects: 0 or 2 for a
						// status reply, 1 for an accepted start and 3 for a rejected one.
						// statusCode is kept only when it is positive, so RecvStatusCode holds the
						// last positive status.
						switch (iStatus) {
						case 0:
							iRecvVaule = 0;
							if (receiveInfoJson.statusCode > 0) {
								RecvStatusCode = receiveInfoJson.statusCode;
							}
							break;
						case 1:
							if (receiveInfoJson.errorCode == 0) {
								iRecvVaule = 1;
							} else {
								iRecvVaule = 3;
							}
							break;
						case 2:
							iRecvVaule = 2;
							if (receiveInfoJson.statusCode > 0) {
								RecvStatusCode = receiveInfoJson.statusCode;
							}
							break;
						default:
							break;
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
	 * Polls every 50 ms and moves through the steps when iRecvVaule equals iExpectVaule. waitCount
	 * resets at each step, so each step gets about 300 polls, roughly 15 s. A timeout reports an
	 * error only before the start is accepted (iStatus below 2); after that, it just disconnects.
	 */
	class WriteCmdThread extends Thread {
		@Override
		public void run() {
			int waitCount = 0;	
			int iRecvType = 0;
			String strDescription = "";
			while (true) {
				if (waitCount > 300) {
					if (iStatus < 2) {
						Message msg = new Message();
						strDescription = getString(R.string.layout_toast_not_connect_printer);
						msg.what = TYPE_OperateError;
						msg.obj = strDescription;
						myHandler.sendMessage(msg);
					}
					if (connect != null && connect.isConnect == true) {
						connect.disconnect();
						connect = null;
					}
					return;
				}
				try {
					sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
				} finally {
					// The step logic sits in finally, so it still runs after an interrupted sleep.
					switch (iStatus) {//iStatus   0,1,2
					case 0:
						if (iRecvVaule == iExpectVaule) {
							iExpectVaule = 1;
							// Set before the start is written, so a fast reply is read as the start's.
							iStatus = 1;
							// Only an idle status lets the start command go out; any other status
							// ends the loop with the printer-busy message.
							if (cmdType == PinterListActivity.CmdType.START) {
								if (RecvStatusCode == globalApp.STATUS_IDLE) {
									waitCount = 0;
									// tcp_disconnect may clear connect at any time; a dropped
									// connection then ends in the timeout above.
									TCPSocketConnect c = connect;
									if (c != null) {
										c.write(strStartCMD.getBytes());
									}
								} else {
									// 提示：状态错误无开始打印JSON指令
									iRecvType = 1;
									strDescription = getString(R.string.layout_toast_print_with_wrong_status);
								}
							}
						}
						break;
					case 1:
						if (iRecvVaule == iExpectVaule) {
							iExpectVaule = 2;
							waitCount = 0;
							// Set before the query is written, so a fast reply is read as the query's.
							iStatus = 2;
							TCPSocketConnect c = connect;
							if (c != null) {
								c.write(strQueryCMD.getBytes());
							}
							// 提示：开始打印
							strDescription = getString(R.string.layout_toast_start_print);
							Message msg = new Message();
							msg.what = TYPE_OperateOK;
							msg.obj = strDescription;
							myHandler.sendMessage(msg);
						} else if (iRecvVaule == 3) {
							iRecvType = 2;
							strDescription = getString(R.string.layout_toast_print_fail);
						}
						break;
					case 2:
						if (iRecvVaule == iExpectVaule) {
							// A value of 3 only ends the loop: the message posted below keeps what
							// 0, which no handler case matches, and the socket is closed.
							iRecvType = 3;
						}
						break;
					}
					waitCount++;
				}
				if (iRecvType > 0) {
					Message msg = new Message();
					if (iRecvType == 1) {
						msg.what = TYPE_Send_Cmd_No_Condition;
					} else if (iRecvType == 2) {
						msg.what = TYPE_OperateError;
					}
					msg.obj = strDescription;
					myHandler.sendMessage(msg);
					if (connect != null && connect.isConnect == true) {
						connect.disconnect();
						connect = null;
					}
					return;
				}
			}
		}

	}

	/**
	 * Posts the start record (user, printer name, model, material, rate and color) to the server.
	 * onFinish decides between retrying, closing the screen and showing a network toast, and it
	 * always closes the progress dialog.
	 */
	void UpLoadStartInfo(int modelType) {
		String urlString = globalApp.getBaseUrl() + "user/linkprinter/start/";
		RequestParams params = new RequestParams();
		params.put("userId", globalApp.getUserJson().id);
		params.put("printerName", printerBean.getName());
		params.put("modelType", modelType);
		params.put("modelId", modelInfosJson.index);
		params.put("material", "PLA");
		params.put("modelRate", iSelectRate);
		params.put("color", iSelectColor);
		Log.d("hibot", "globalApp.getUserJson().id=" + globalApp.getUserJson().id);
		Log.d("hibot", "printerJson.name=" + printerBean.getName());
		Log.d("hibot", "modelType=" + modelType);
		Log.d("hibot", "modelInfosJson.index=" + modelInfosJson.index);
		Log.d("hibot", "iSelectRate=" + iSelectRate);
		Log.d("hibot", "iSelectColor=" + iSelectColor);
		HttpUtil.post(urlString, params, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

			}

			/* 上传成功后解析返回结果 */
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try {
					responseJson = FastJsonTools.createJsonBean(new String(responseBody, "UTF-8"), ResponseJson.class);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFinish() {
				// The responseJson field outlives each request, so onFinish reads whatever was
				// parsed last. A non-zero errorCode re-posts while iTryUploadCount is below 3,
				// which gives up to three retries.
				if (!bExit) {
					if (responseJson != null) {
						if (responseJson.errorCode != 0) {
							if (iTryUploadCount < 3) {
								UpLoadStartInfo(0);
								iTryUploadCount++;
							}
						} else {
							// A zero errorCode broadcasts the close intent and finishes this
							// screen.
							sendBroadcast(intentForClose);
							finish();
						}
					} else {
						Toast.makeText(getApplicationContext(), getString(R.string.layout_toast_no_net),
								Toast.LENGTH_SHORT).show();
					}
				}
				progressDialog.dismiss();
				super.onFinish();
			}
		});

	}


	private void InitColorDialog() {

	}
	/**
	 * bExit is set before anything else, so upload callbacks that still arrive skip their retry,
	 * toast and finish steps. Then lists are cleared, the socket is closed, bitmaps are recycled,
	 * the sound pool is released and the activity is removed from the application's list.
	 */
	@Override
	protected void onDestroy() {
		bExit = true;
		HttpUtil.stop(getApplicationContext(), true);
		// A dialog still showing would leak its window; a late onFinish finds it closed.
		progressDialog.dismiss();
		if (GcodeFileList != null) {
			GcodeFileList.clear();
		}
		if (ColorList != null) {
			ColorList.clear();
		}
		if (connect != null && connect.isConnect == true) {
			connect.disconnect();
			connect = null;
		}
		if (!bgBitmap.isRecycled()) {
			bgBitmap.recycle();
			System.gc();
		}

		if (bgleftBitmap != null && !bgleftBitmap.isRecycled()) {
			bgleftBitmap.recycle();
			System.gc();
		}
		sp.release();
		globalApp.removeActivity(this);
		super.onDestroy();
	}
	/**
	 * Static, and holds the activity only weakly, so queued messages from worker threads do not
	 * keep a closed screen in memory.
	 */
	static class MyHandler extends Handler {
		WeakReference<MakeModelActivity> mActivity;

		MyHandler(MakeModelActivity activity) {
			mActivity = new WeakReference<MakeModelActivity>(activity);
		}
		@Override
		public void handleMessage(Message msg) {
			MakeModelActivity theActivity = mActivity.get();
			// A message that arrives after the activity is gone has no screen to report to.
			if (theActivity == null) {
				return;
			}
			switch (msg.what) {
			case TYPE_Connect_Error:// 与设备连接错误
				Toast.makeText(theActivity, R.string.layout_toast_cannot_connect_printer, Toast.LENGTH_SHORT)
						.show();
				break;
			case TYPE_Send_Cmd_No_Condition:// 当前打印机不满足条件

				Toast.makeText(theActivity, R.string.layout_toast_printer_working, Toast.LENGTH_SHORT).show();
				break;
			case TYPE_OperateOK:// 操作已经OK
				if (AppApplication.bTurnOnSoundTip) {
					theActivity.sp.stop(theActivity.iCurrentSoundID);
					theActivity.iCurrentSoundID = theActivity.sp.play(2, 1, 1, 0, 0, 1);
				}
				theActivity.UpLoadStartInfo(0);
				break;
			case TYPE_OperateError:// 操作错误
				Toast.makeText(theActivity, msg.obj.toString(), Toast.LENGTH_SHORT).show();
				break;
			// Chains to the parameter download using the URLs built when the print was confirmed.
			case TYPE_DownLoadGcodeFile_OK:
				theActivity.DownLoadParameterFile(theActivity.ParameterURL ,theActivity.GcodeFileURL);
				break;
			case TYPE_DownLoadGcodeFile_Fail:
				Toast.makeText(theActivity, R.string.layout_toast_get_model_info_fail, Toast.LENGTH_SHORT).show();
				theActivity.progressDialog.dismiss();
				break;

			}
			super.handleMessage(msg);
		}


	}


	/**
	 * Sends the sound broadcast each time this screen comes to the front.
	 */
	@Override
	protected void onResume() {
		sendBroadcast(intentForSound);
		super.onResume();
	}	
}
