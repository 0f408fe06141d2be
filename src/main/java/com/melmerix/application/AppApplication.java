/*
 * Process-wide shared state for the app: server and printer hotspot addresses, the selected
 * printer config, the logged-in user, the list of scanned printers, printer status codes and
 * dialog layout ratios that screens read. onCreate installs the crash handler, sets up the image
 * loader (which also sets strFilePath to its cache directory), clears the scan list, loads a
 * custom font and a key-click sound. Activities register through addActivity/removeActivity so
 * that finishActivity can close them all and end the process. GetImageNameByURL and fileIsExists
 * read the image loader's disk cache, so they need initImageLoader to have run.
 */
package com.melmerix.application;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.Log;

import com.melmerix.Json.MainSceneJson;
import com.melmerix.Json.PrinterConfigJson;
import com.melmerix.Json.UserJson;
import com.melmerix.Utils.UnCeHandler;
import com.melmerix.bean.PrinterBean;
import com.melmerix.hibot.R;
import com.melmerix.userinfo.LoginActivity;
import com.melmerix.widget.CustomDialog;
import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.util.EncodingUtils;

// 此类为app整个应用的上下文，在这里用于参数共享，控制资源释放，初使UIL等

public class AppApplication extends Application {

	public enum Position {
		
		STATUS_IDLE, RIGHT_TOP, RIGHT_BOTTOM, LEFT_BOTTOM
	}

	/**
	 * Instance field, unlike the static BaseUrl below, so its setter changes the value only on
	 * this Application object.
	 */
	String BaseUrlDownLoad = "http://203.0.113.10:8080/";
	/**
	 * Static, so setBaseUrl changes the address seen by every reader of AppApplication.BaseUrl.
	 */
	public static String BaseUrl = "http://203.0.113.10:8080/";// 服务器地址
	/**
	 * The printer's own address on its hotspot, where WifiSetActivity connects (TCP 6564).
	 */
	public static String PrinterHotspotIp = "192.168.48.1";

	/**
	 * Created in onCreate; PlayButtonSound dereferences it, so it must not be called before
	 * onCreate has run.
	 */
	static SoundPool sp;
	/**
	 * Sample ID returned by SoundPool.load, passed back to play.
	 */
	static int music;
	/**
	 * Set by initImageLoader to the disk cache directory; fileIsExists looks for cached files
	 * here.
	 */
	public static String strFilePath = "";// SDCard路径
	private PrinterConfigJson printerConfigJson;// 选配置文件
	public static boolean bTurnOnSoundTip = true;// 是否打开声音提醒

	/**
	 * Stays null if the font asset fails to load, because onCreate catches that exception.
	 */
	public static Typeface Fonttype = null;

	/**
	 * Printer status codes compared by GetDescriptionByStatus; they are instance fields, so
	 * callers need the Application object to read them.
	 */
	public int STATUS_MY = 800; // 我的打印

	public int STATUS_IDLE = 200; // 空闲

	public int STATUS_PREPARE = 201; // 预备
	public int STATUS_WAITMAKING = 202; // 等待排版中

	public int STATUS_HEATING = 203; // 加热中
	public int STATUS_WORKING = 204; // 打印中

	public int STATUS_MANUALPAUSE = 205; // 手动暂停
	public int STATUS_AUTOPAUSE = 206; // 自动暂停
	public int STATUS_LONGPAUSE = 207;

	public int STATUS_REHEATING = 208; // 恢复打印中

	public int STATUS_STOPING = 209; // 结束打印中

	public int STATUS_CHANGEMATERAIL = 210; // 换料

	public int SYSTEM_STATUS_NONE = 100;
	public int SYSTEM_STATUS_INIT_CHANNEL = 101;
	public int SYSTEM_STATUS_INIT_DEVICE = 102;
	public int SYSTEM_STATUS_AP_MODE = 103;
	public int SYSTEM_STATUS_STA_MODE = 104;
	public int SYSTEM_STATUS_CONNECT_ROUTER = 105;
	public int SYSTEM_STATUS_CONNECT_SERVER = 106;
	public int SYSTEM_STATUS_CONNECT_NETWORK = 107;

	public float fScale = (float) 1.2;

	/**
	 * Height and width of the dialog background image; fInputDlgW and fInputDlgH divide by them,
	 * e.g. 400 / 474 ≈ 0.844 and 233.33 / 716 ≈ 0.326.
	 */
	private int DilogImageH = 716;
	private int DilogImageW = 474;
	public float fInputDlgW = (float) (400 / (double) DilogImageW);
	public float fInputDlgH = (float) (233.33333333333334 / (double) DilogImageH);
	public float fDlgBgH2W = (float) 1.5500771;
	public float fLeftTopImageW2DlgBgImage = (float) 2.4490566;
	public float fLeftTopImageH2DlgBgImage = (float) 4.1916666;
	public float fCloseImageW2DlgBgImage = (float) 6.0092592;
	public float fCloseImageH2DlgBgImage = (float) 9.0630630;
	public float fCenterPartW2DlgBgImage = (float) 1.298;
	public float fCenterPartH2DlgBgImage = (float) 1.6766666;
	public float fCenterPartbottom = (float) 16.766666;
	public float fBgImageW2CenterImageW = (float) 1.8542857;
	public float fBgImageW2BntsW = (float) 1.5790755;
	public float fBgImageH2BntsH = (float) 12.1204815;
	public float fListTopMargin = (float) 2.21098901;
	public float fListBottomMargin = (float) 12.575;
	public float fFaceImageW2DlgBgImage = (float) 2.596;
	public float fFaceImageH2DlgBgImage = (float) 4.024;
	public float fFaceTopMargin = (float) 8.3833333;
	public float fBgImageW2LoginBtnW_ForOther = (float) 2.7041667;
	public float fBgImageH2LoginBtnH_ForOther = (float) 10.06;
	public float fBgImageW2ForgetBtnW_ForOther = (float) 4.32666667;
	public float fBgImageH2ForgetBtnH_ForOther = (float) 20.12;
	public float fBgImageW2RegisterBtnW_ForOther = (float) 2.95;
	public float fBgImageH2RegisterBtnH_ForOther = (float) 10.06;
	public float fBgImageW2GetCodeBtnW_ForOther = (float) 2.3178571;
	public float fBgImageH2GetCodeBtnH_ForOther = (float) 8.048;
	public float fBgImageW2EditW = (float) 1.42951541;
	public float fEditH2W = (float) 0.174008818;
	UserJson userJson = null;

	public int[] FaceID = new int[] { R.drawable.face1, R.drawable.face2 };

	/**
	 * Wrapped with Collections.synchronizedList so single calls are synchronized; iterating it
	 * still needs a synchronized block on the list.
	 */
	public  List<PrinterBean> AllScanPrinterList = Collections.synchronizedList(new ArrayList<PrinterBean>()) ;
	

	
	public boolean bHitMakeButton = false;
	public long HitMakeButtonTime = 0;
	
	public List<MainSceneJson>  MainSceneList = null;
	
	
	/**
	 * Activities registered by addActivity, walked by finishActivity.
	 */
	ArrayList<Activity> list=new ArrayList<Activity>();
	
	public boolean bIsCousre  = false;
	public boolean bIsTeacher = false;

	@Override
	public void onCreate() {
		super.onCreate();
		// The handler is installed first, so an uncaught exception thrown later, including during
		// image loader setup, reaches UnCeHandler.
		init();
		initImageLoader(getApplicationContext());

		// Starts each process with an empty scan list before any scanning fills it.
		AllScanPrinterList.clear();

		try {
			// A missing or unreadable font is caught and printed, leaving Fonttype null.
			Fonttype = Typeface.createFromAsset(getAssets(),
					"fonts/huakang.ttf");
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Up to 10 sounds can play at once on the system audio stream.
		sp = new SoundPool(10, AudioManager.STREAM_SYSTEM, 5);
		// Loading is asynchronous; a play call before the sample has loaded produces no sound.
		music = sp.load(this, R.raw.key_sound, 1);
	}

	// 选中打印机配置
	public void setSelectPrinterConfig(PrinterConfigJson selectPrinterConfig) {
		printerConfigJson = selectPrinterConfig;
	}

	// 获取选中的配置文件
	public PrinterConfigJson getSelectPrinterConfig() {
		return printerConfigJson;
	}

	public static void PlayButtonSound() {
		if (bTurnOnSoundTip) {
			// Full left and right volume, priority 0, loop 0 (play once), rate 1 (normal speed).
			sp.play(music, 1, 1, 0, 0, 1);
		}
	}

	
	public static void initImageLoader(Context context) {
		// The same directory serves as the unlimited disk cache below and as strFilePath.
		File cacheDir = StorageUtils.getOwnCacheDirectory(context, "lbkj");
		AppApplication.strFilePath = cacheDir.getPath();

		// Three download threads, a 5 * 1024 * 1024 = 5,242,880 byte LRU memory cache, MD5-named
		// cache files, LIFO order so the most recently requested image loads first, and 5000 ms
		// connect and read timeouts.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				context)
				.threadPoolSize(3)
				.threadPriority(3)
				.denyCacheImageMultipleSizesInMemory()
				.memoryCache(new LruMemoryCache(5 * 1024 * 1024))
				.memoryCacheSize(5 * 1024 * 1024)
				.diskCacheFileNameGenerator(new Md5FileNameGenerator())
				.tasksProcessingOrder(QueueProcessingType.LIFO)
				.diskCache(new UnlimitedDiscCache(cacheDir))
				.imageDownloader(new BaseImageDownloader(context, 5000, 5000))
				.build();
		ImageLoader.getInstance().init(config);
	}

	public String getBaseUrl() {
		return BaseUrl;
	}

	public void setBaseUrl(String baseUrl) {
		BaseUrl = baseUrl;
	}

	public String getPrinterHotspotIp() {
		return PrinterHotspotIp;
	}

	public void setPrinterHotspotIp(String printerHotspotIp) {
		PrinterHotspotIp = printerHotspotIp;
	}

	public String getBaseUrlDownLoad() {
		return BaseUrlDownLoad;
	}

	public void setBaseUrlDownLoad(String baseUrlDownLoad) {
		BaseUrlDownLoad = baseUrlDownLoad;
	}

	public int getStatusHeight(Activity context) {
		int statusHeight = 0;
		Rect frame = new Rect();
		context.getWindow().getDecorView()
				.getWindowVisibleDisplayFrame(frame);
		// The top of the visible window frame equals the status bar height once the window is laid
		// out.
		statusHeight = frame.top;
		// 取不到可见区域时，通过反射读取系统状态栏高度资源
		if (0 == statusHeight) {
			Class<?> dimenClass;
			try {
				// Reads the status_bar_height resource ID from the platform's internal dimen class
				// by reflection, then converts it to pixels.
				dimenClass = Class.forName("com.android.internal.R$dimen");
				Object dimen = dimenClass.newInstance();
				int heightResId = Integer.parseInt(dimenClass
						.getField("status_bar_height").get(dimen)
						.toString());
				statusHeight = context.getResources().getDimensionPixelSize(heightResId);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return statusHeight;
	}

	public String GetImageNameByURL(String ImageURL) {
		DiskCache diskCache = ImageLoader.getInstance().getDiskCache();
		// The disk cache maps the URL to a file named by the MD5 generator; only that name is
		// returned.
		File file = diskCache.get(ImageURL);
		return file.getName();
	}

	/**
	 * Returns true only when a file with the cache name for this URL is present in strFilePath,
	 * the disk cache directory set by initImageLoader.
	 */
	public boolean fileIsExists(String ImageURL) {
		boolean status = false;
		DiskCache diskCache = ImageLoader.getInstance().getDiskCache();
		File file = diskCache.get(ImageURL);
		String SelectFileName = file.getName();
		try {
			File f = new File(AppApplication.strFilePath, SelectFileName);
			if (f.exists()) {
				status = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return status;
	}

	public UserJson getUserJson() {
		return userJson;
	}

	public void setUserJson(UserJson userJson) {
		this.userJson = userJson;
	}

	/**
	 * RGB_565 uses 2 bytes per pixel instead of 4, e.g. 100 × 100 pixels take 20,000 bytes instead
	 * of 40,000; the purgeable flags let older Android releases reclaim pixel memory.
	 */
	public Bitmap readBitMap(Context context, int resId) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inPreferredConfig = Bitmap.Config.RGB_565;
		opt.inPurgeable = true;
		opt.inInputShareable = true;
		// 获取资源图片
		InputStream is = context.getResources().openRawResource(resId);
		Bitmap bitmap = BitmapFactory.decodeStream(is, null, opt);
		try {
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	/**
	 * context must be an Activity: the OK handler casts it to start LoginActivity for result with
	 * request code 1, which arrives in that Activity's onActivityResult.
	 */
	public void LogInTip(final Context context) {

		CustomDialog.Builder builder = new CustomDialog.Builder(context);
		builder.setMessage(getString(R.string.layout_dialog_msg_not_login));
		builder.setTitle(getString(R.string.layout_dialog_title));
		builder.setCancelable(true);
		builder.setPositiveButton(getString(R.string.layout_dialog_btn_ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent();
						intent.setClass(context, LoginActivity.class);
						((Activity) context)
								.startActivityForResult(intent, 1);
						dialog.dismiss();
					}
				});

		builder.setNegativeButton(getString(R.string.layout_dialog_btn_cancel_1),
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		builder.create().show();
	}

	/**
	 * Several codes share a label: 201 and 202 give prepare, 205 to 207 give pause, 208 and 209
	 * give resume; any other code, such as 800 or a system status, returns an empty string.
	 */
	public String GetDescriptionByStatus(int printStatus) {
		String result = "";

		if (printStatus == STATUS_IDLE) {
			result = getString(R.string.status_free);
		} else if (printStatus == STATUS_PREPARE) {
			result = getString(R.string.status_prepare);
		} else if (printStatus == STATUS_WAITMAKING) {
			result = getString(R.string.status_prepare);
		} else if (printStatus == STATUS_HEATING) {
			result = getString(R.string.status_heat);
		} else if (printStatus == STATUS_WORKING) {
			result = getString(R.string.status_print);
		} else if (printStatus == STATUS_MANUALPAUSE) {
			result = getString(R.string.status_pause);
		} else if (printStatus == STATUS_AUTOPAUSE) {
			result = getString(R.string.status_pause);
		} else if (printStatus == STATUS_LONGPAUSE) {
			result = getString(R.string.status_pause);
		} else if (printStatus == STATUS_REHEATING) {
			result = getString(R.string.status_resume);
		} else if (printStatus == STATUS_STOPING) {
			result = getString(R.string.status_resume);
		} else if (printStatus == STATUS_CHANGEMATERAIL) {
			result = getString(R.string.status_change);
		}

		return result;
	}

	/**
	 * Sizes the buffer from available(), decodes it as UTF-8 and logs it; exceptions are caught,
	 * so an open or read failure returns an empty string instead of throwing.
	 */
	public String readFileSdcardFile(String fileName) throws IOException {
		String res = "";
		try {
			FileInputStream fin = new FileInputStream(fileName);

			int length = fin.available();

			byte[] buffer = new byte[length];
			fin.read(buffer);

			res = EncodingUtils.getString(buffer, "UTF-8");

			Log.d("hibot", res);
			fin.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;

	}
	
	void init() {
		// Becomes the default handler for uncaught exceptions on every thread in the process.
		UnCeHandler catchExcep = new UnCeHandler(AppApplication.this);
		Thread.setDefaultUncaughtExceptionHandler(catchExcep);
	}
	
	 /**
	  * Each addActivity should be matched by a remove, or finishActivity will later call finish on
	  * an already closed Activity.
	  */
	 public void  removeActivity(Activity a){
	        list.remove(a);
	        Log.d("hibot", "remove size="+ list.size());
	    }
	    public void  addActivity(Activity a){
	        list.add(a);
	        Log.d("hibot", "add size="+ list.size());
	    }

	    /**
	     * Finishes each registered Activity, then kills the app's own process; the list is not
	     * cleared because the process ends.
	     */
	    public void  finishActivity(){
	        for(Activity activity:list){
	            if(activity!=null)
	                activity.finish();
	        }
	        // 结束进程之前可以把你程序的注销或者退出代码放在这段代码之前
	        android.os.Process.killProcess(android.os.Process.myPid());


	    }
	
}
