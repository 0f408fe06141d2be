/*
 * Shows one personal model passed in as the "personalJson" extra: its name, two background images,
 * a one-page image pager and buttons to close or print. onCreate reads the record, builds the
 * controls in InitControl and only then sizes them in SetItemSizeAndPos, which reads the views
 * InitControl looked up. Printing needs a logged-in user with at least one printer, and it goes
 * through the application-wide bHitMakeButton flag, which onResume clears. The activity registers
 * with the application and registers a close receiver in onCreate; onDestroy undoes both and also
 * releases its bitmaps and image lists.
 */
package com.melmerix.Personal;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melmerix.Json.GcodeFileJson;
import com.melmerix.Json.PersonalJson;
import com.melmerix.Json.PrinterJson;
import com.melmerix.Utils.HttpUtil;
import com.melmerix.Utils.NoDoubleClickListener;
import com.melmerix.adapter.MyGalleryAdapter;
import com.melmerix.application.AppApplication;
import com.melmerix.hibot.R;
import com.melmerix.model.ModelImageActivity;
import com.melmerix.printer.PinterListActivity;
import com.melmerix.widget.CustomDialog;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows one personal model and offers to print it; it closes itself when a "com.melmerix.close"
 * broadcast arrives.
 */
public class MyModelActivity extends Activity {
	// 定义变量
	PersonalJson personalJson = null;
	Button btnClose = null;
	TextView textViewModleName = null;
	Button btnPrintModlel = null;
	private ViewPager ModelImage_pager;

	private MyGalleryAdapter ModelImageAdapter;// 图片适配器
	private View ModelImageItem;//内存图片
	/**
	 * Both lists are handed to the pager adapter and kept in step, so the view at position i pairs
	 * with the URL at i; ShowModelImage sends this URL list to the full-screen viewer.
	 */
	List<View> ModelImageListView =new ArrayList<View>();  // 图片展示集合
	List<String> ModelImageURLList =new ArrayList<String>();  // 图片网络URL集合

	private LayoutInflater inflater;// 布局填充器
	private AppApplication globalApp;// 全局变量
	ImageLoader imageLoader = ImageLoader.getInstance();
	RelativeLayout RelativeLayoutPart = null;
	RelativeLayout RelativeLayoutPart1 = null;
	// 定义全局变量
	boolean bExit = false; //是否退出页面标识

	ImageView BgImageView = null;
	/**
	 * The bitmaps are kept in fields so that onDestroy can recycle them.
	 */
	Bitmap bgBitmap = null;

	ImageView BgLeftImage = null;
	Bitmap bgleftBitmap = null;

	// 打印机信息
	PrinterJson printerJson = null;
	List<GcodeFileJson> GcodeFileList = null;

	// 保存收藏、点赞次数
	int miFavouriteTimes=0;
	int miPraiseTimes=0;

	boolean bSelectFavourite=false;
	boolean bSelectPraise=false;

	// 广播接收器
	private MyModelActivity.MsgReceiver msgReceiver;// 关闭页面广播
	/**
	 * Built once and sent again on every onResume.
	 */
	Intent intentForSound = new Intent("com.melmerix.sound");	// 用于广播通知后台播放按键音

	// 获取上一页传过来的数据
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_model);
		globalApp = (AppApplication) getApplication();
		// Paired with removeActivity in onDestroy.
		globalApp.addActivity(this);
		inflater = LayoutInflater.from(MyModelActivity.this);
		// This is null if the extra is missing; the print button and the name label then do
		// nothing.
		personalJson = (PersonalJson) getIntent().getSerializableExtra("personalJson");
		InitControl();// 初始化界面控件
		// Must run after InitControl, which assigns every view this method resizes; in the other
		// order, the views would still be null here.
		SetItemSizeAndPos(); // 设置item尺寸
		// 注册广播接收器
		msgReceiver = new MyModelActivity.MsgReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.melmerix.close");
		// Unregistered in onDestroy; while it is registered, a "com.melmerix.close" broadcast
		// finishes this activity.
		registerReceiver(msgReceiver, intentFilter);
	}

	void InitControl() {


//============图片展示区域
		ModelImage_pager=(ViewPager)findViewById(R.id.view_pager);

		RelativeLayoutPart = (RelativeLayout) findViewById(R.id.RelativeLayoutPart);
		RelativeLayoutPart1 = (RelativeLayout) findViewById(R.id.RelativeLayoutPart1);

		BgImageView = (ImageView) findViewById(R.id.BgImage);
		bgBitmap = globalApp.readBitMap(MyModelActivity.this, R.drawable.other_window_bg);
		BgImageView.setImageBitmap(bgBitmap);

		BgLeftImage = (ImageView) findViewById(R.id.BgLeftImage);
		bgleftBitmap = globalApp.readBitMap(this, R.drawable.model_title);
		BgLeftImage.setImageBitmap(bgleftBitmap);


          //关闭按钮处理
		btnClose = (Button) findViewById(R.id.Close);
		btnPrintModlel = (Button) findViewById(R.id.PrintModle);
		// The adapter is built over the two shared lists; items are added to them further down,
		// and the adapter is then notified.
		ModelImageAdapter =new MyGalleryAdapter (MyModelActivity.this,ModelImageListView,ModelImageURLList);
		ModelImage_pager.setAdapter(ModelImageAdapter);
		btnClose.setOnClickListener(new NoDoubleClickListener() {
			@Override
			public void onNoDoubleClick(View v) {
				finish();
				// The same finish and transition also run on any key press, through onKeyDown.
				overridePendingTransition(R.anim.default_anim_in, R.anim.default_anim_out);
			}
		});

		textViewModleName = (TextView) findViewById(R.id.ModleName);
		if (AppApplication.Fonttype!=null){
			textViewModleName.setTypeface(AppApplication.Fonttype);
		}

		btnPrintModlel.setOnClickListener(new NoDoubleClickListener() {

			@Override
			public void onNoDoubleClick(View v) {
                // Without a logged-in user, only the login prompt is shown.
                if(globalApp.getUserJson()==null){
                	globalApp.LogInTip(MyModelActivity.this);
				}
				else{

					if(personalJson!=null) { // 3.1 联动数据不为空

						// With zero printers, the add-printer dialog appears instead of the
						// printer list.
						int iNumDevices = globalApp.getUserJson().printers.size();
						if (iNumDevices == 0) {
							// 没有添加设备，则提示用户添加设备
							ShowNoPrinterDialog();
						} else {
							// 点击打印，未点击按钮时，可执行打印模型操作
							if (!globalApp.bHitMakeButton) {
								// 更改当前状态为点击按钮
								globalApp.bHitMakeButton = true;
								// The flag was set just above, so later taps are ignored until
								// onResume clears it when this screen comes back to the front.
								Intent intent = new Intent();
								intent.putExtra("personalJson", personalJson);
								intent.setClass(MyModelActivity.this, MyPinterListActivity.class);
								startActivity(intent);
							}
						}
					}
				}
			}
		});

		// One placeholder page with an empty URL is added, so the pager starts with a single item.
		ModelImageItem = inflater.inflate(R.layout.model_image_item, null);
		ModelImageListView.add(ModelImageItem);
		ModelImageURLList.add("");
		ModelImageAdapter.notifyDataSetChanged();

		// 添加联动模式名称获取
		if (personalJson != null) {
			textViewModleName.setText(personalJson.name);
		}

	}

	// 设置界面
	void SetItemSizeAndPos() {
		// 获取屏幕相关信息
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int mScreenWidth = dm.widthPixels;
		int mScreenHeight = dm.heightPixels;
		// Example: a portrait 1080x1920 screen gives a ratio of 0.5625, so 0.98 is kept and the
		// width is 1058 px; a landscape 1920x1080 screen gives 1.78, which is above 0.7, so the
		// width is 0.75 of 1920, or 1440 px.
		float fRatioWindowBgW2ScreenBgW = 0.98f;
		float ratio = (float) mScreenWidth / (float) mScreenHeight;
		if (ratio > 0.7) {
			fRatioWindowBgW2ScreenBgW = 0.75f;
		}
		// 设置背景位置和大小
		RelativeLayout.LayoutParams laParams = null;
		laParams = (RelativeLayout.LayoutParams) RelativeLayoutPart.getLayoutParams();
		laParams.width = (int) (mScreenWidth * fRatioWindowBgW2ScreenBgW);
		// The height follows the dialog background's aspect value from globalApp; adding 0.5
		// before the int cast rounds to the nearest pixel for positive sizes.
		laParams.height = (int) (laParams.width * globalApp.fDlgBgH2W + 0.5);
		RelativeLayoutPart.setLayoutParams(laParams);


		// 左边
		RelativeLayout.LayoutParams btParams_left = (RelativeLayout.LayoutParams) BgLeftImage.getLayoutParams();
		// Each child size is the dialog size divided by an application-wide ratio, so the children
		// scale with the screen.
		btParams_left.width = (int) (laParams.width / globalApp.fLeftTopImageW2DlgBgImage); // 设置根据底层尺寸适应变化
		btParams_left.height = (int) (laParams.height / globalApp.fLeftTopImageH2DlgBgImage);
		btParams_left.leftMargin = 0;
		btParams_left.topMargin = 0;
		BgLeftImage.setLayoutParams(btParams_left);

		// 关闭按钮
		RelativeLayout.LayoutParams btParams_close = (RelativeLayout.LayoutParams) btnClose.getLayoutParams();
		btParams_close.width = (int) (laParams.width / globalApp.fCloseImageW2DlgBgImage); // 设置根据底层尺寸适应变化
		btParams_close.height = (int) (laParams.height / globalApp.fCloseImageH2DlgBgImage);
		btParams_close.rightMargin = 0;
		btParams_close.topMargin = 0;
		btnClose.setLayoutParams(btParams_close);

		// 条目界面
		RelativeLayoutPart1 = (RelativeLayout) findViewById(R.id.RelativeLayoutPart1);
		RelativeLayout.LayoutParams btParams_Part1 = (RelativeLayout.LayoutParams) RelativeLayoutPart1.getLayoutParams();
		btParams_Part1.width = (int) (laParams.width / globalApp.fBgImageW2CenterImageW); // 设置结合比例尺寸
		// Square: the height copies the width.
		btParams_Part1.height = btParams_Part1.width;
		RelativeLayoutPart1.setLayoutParams(btParams_Part1);

		// 打印按钮
		RelativeLayout.LayoutParams btParams_PrintModlel = (RelativeLayout.LayoutParams) btnPrintModlel.getLayoutParams();
		btParams_PrintModlel.width = (int) (laParams.width / globalApp.fBgImageW2BntsW); // 设置根据底层尺寸适应变化
		btParams_PrintModlel.height = (int) (laParams.height / globalApp.fBgImageH2BntsH);
		btnPrintModlel.setLayoutParams(btParams_PrintModlel);

	}

	// 提示用户未添加设备
	void ShowNoPrinterDialog() {
		CustomDialog.Builder builder = new CustomDialog.Builder(MyModelActivity.this);
		builder.setCancelable(false); // 不可用返回键盘取消
		builder.setMessage(getString(R.string.layout_dialog_msg_no_printer));
		builder.setTitle(getString(R.string.layout_dialog_title));
		// The positive button, labelled with the cancel text, only closes the dialog; the negative
		// button opens the printer list with showType 2 so that a device can be added.
		builder.setPositiveButton(getString(R.string.layout_dialog_btn_cancel_1),
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		builder.setNegativeButton(getString(R.string.layout_dialog_btn_add),
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Intent intent = new Intent();
						intent.putExtra("showType", 2);    // PinterListActivity 进入方式标识
						intent.setClass(MyModelActivity.this, PinterListActivity.class);
						startActivity(intent);
					}
				});
		builder.create().show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Any key, not only Back, closes the page; the event is still passed on to super
		// afterwards.
		finish();
		overridePendingTransition(R.anim.default_anim_in, R.anim.default_anim_out);
		return super.onKeyDown(keyCode, event);
	}
	@Override
	protected void onResume() {
		// 自定义广播（用于在按钮按下时播放默认音效）
		sendBroadcast(intentForSound);
		globalApp.bHitMakeButton = false; // 进入/返回标志为未点击
		super.onResume();
	}

	/**
	 * Opens the full-screen image viewer with the whole URL list, starting at page i of that list.
	 */
	public void ShowModelImage(int i)
	{
		Intent intent = new Intent();
		intent.setClass(MyModelActivity.this, ModelImageActivity.class);
		intent.putExtra("ImageURLList", (Serializable) ModelImageURLList);
		intent.putExtra("index", i);
		startActivity(intent);
		overridePendingTransition(R.anim.default_anim_in,
				R.anim.default_anim_out);
	}

	@Override
	protected void onDestroy() {
		bExit = true; // 设置退出界面标识
		HttpUtil.stop(getApplicationContext(), true);
		// Clears the shared image loader's memory cache, then empties the lists the pager adapter
		// reads.
		ImageLoader.getInstance().clearMemoryCache();
		if (ModelImageListView != null) {
			ModelImageListView.clear();
		}
		if (ModelImageURLList != null) {
			ModelImageURLList.clear();
		}
		// Frees the pixel memory of the bitmaps loaded in InitControl; the isRecycled checks avoid
		// recycling a bitmap a second time.
		if (!bgBitmap.isRecycled()) {
			bgBitmap.recycle();
			System.gc();
		}
		if (bgleftBitmap != null && (!bgleftBitmap.isRecycled())) {
			bgleftBitmap.recycle();
			System.gc();
		}
		// Skipped if the receiver was never created in onCreate.
		if(msgReceiver!=null)
			unregisterReceiver(msgReceiver);

		// Undoes the addActivity call from onCreate before super's teardown.
		globalApp.removeActivity(MyModelActivity.this);

		super.onDestroy();
	}


	// 10. 广播接收器
	public  class MsgReceiver extends BroadcastReceiver {

		/**
		 * As an inner class, the receiver calls the enclosing activity's finish; it does not read
		 * the intent's contents.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			// Any activity registered for "com.melmerix.close" finishes together with this one.
			finish();
		}
	}

}
