/*
 * Shows the detail screen for one model or course: its name, favourite and praise counts, a pager
 * of images, and buttons that lead to child models, related models or printing. onCreate looks up
 * and sizes the views, reads a ModelInfosJson extra, and RefreshWindow fills the views from it.
 * RefreshControl copies the model's favourite/praise state into local flags and counters, which
 * the star and praise buttons flip. HttpUtil calls post those changes, and another fetches a fresh
 * copy of the model by index; their callbacks write results back into modelInfosJson. The bExit
 * flag, set in onDestroy, keeps late fetch callbacks from replacing the model or opening another
 * screen.
 */
package com.melmerix.model;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melmerix.Json.GcodeFileJson;
import com.melmerix.Json.ModelInfosJson;
import com.melmerix.Json.PrinterJson;
import com.melmerix.Utils.FastJsonTools;
import com.melmerix.Utils.HttpUtil;
import com.melmerix.Utils.NoDoubleClickListener;
import com.melmerix.adapter.GalleryAdapter;
import com.melmerix.application.AppApplication;
import com.melmerix.hibot.R;
import com.melmerix.printer.PinterListActivity;
import com.melmerix.widget.CustomDialog;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

/**
 * 模型跟课程详情界面
 */
public class ModelInfoActivity extends Activity {
	/**
	 * The model on screen. It is set from the launch intent, replaced by a RelateModelActivity
	 * result or a successful fetch, and read by every button handler.
	 */
	ModelInfosJson modelInfosJson = null;

	Button btnClose = null;
	TextView textViewModleName = null;

	Button btnChildModel = null; // 子模型
	Button btnRelateModel = null; // 相关模型
	Button btnPersonalModel = null; // 个人模型
	Button btnPrintModlel = null; // 打印模型
	TextView FavouriteTimes, PraiseTimes;

	Button bntFavourite = null; // 收藏
	Button bntPraise = null; // 捧场

	boolean bIsPraiseing = false;
	boolean bIsFavouriting = false;

	private GalleryAdapter ModelImageAdapter;
	private View ModelImageItem;
	/**
	 * Parallel lists given to GalleryAdapter: entry i of each belongs to the same page.
	 * RefreshWindow clears and refills them in place rather than reassigning them, then notifies
	 * the adapter.
	 */
	List<View> ModelImageListView = new ArrayList<View>();
	List<String> ModelImageURLList = new ArrayList<String>();// 图片URL集合

	/**
	 * 异步加载图片
	 */
	ImageLoader imageLoader = ImageLoader.getInstance();

	private ViewPager ModelImage_pager;
	RelativeLayout RelativeLayoutPart = null;
	RelativeLayout RelativeLayoutPart1 = null;

	/**
	 * Set true in onDestroy. GetOneModelByID's onFinish checks it before touching the model or
	 * starting an activity.
	 */
	boolean bExit = false;

	ImageView BgImageView = null;
	Bitmap bgBitmap = null;
	ImageView BgLeftImage = null;
	Bitmap bgleftBitmap = null;
	PrinterJson printerJson = null;
	
	List<GcodeFileJson> GcodeFileList = null;
	/**
	 * Local mirror of the counts and selected states. RefreshControl loads it, and clicks change
	 * it at once, before the server answers.
	 */
	int miFavouriteTimes = 0;
	int miPraiseTimes = 0;
	boolean bSelectFavourite = false;
	boolean bSelectPraise = false;
	private AppApplication globalApp;
	private LayoutInflater inflater;
	private MsgReceiver msgReceiver;
	Intent intentForSound = new Intent("com.melmerix.sound");// 播放音效广播
	private Dialog progressDialog;
	TextView progressDialogMsg = null;// 进度窗口显示对话框

	/**
	 * Result slot for GetOneModelByID. It is reset to null on each call so onFinish can tell a
	 * parsed response (non-null) from a failed one.
	 */
	ModelInfosJson NewmodelInfosJson = null;
	/**
	 * Index 0 is the child-model button background on the model screen; index 1 is the one used
	 * when globalApp.bIsCousre is set.
	 */
	Drawable Bntdrawable[] = new Drawable[2];

	/**
	 * Together with lastID and lastClick, throttles ShowModelImage: the same image index is
	 * ignored if tapped again within this many milliseconds.
	 */
	long MaxTime = 2000;
	int lastID = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_model_info);
		// globalApp must be set before InitControl, which loads bitmaps through it.
		globalApp = (AppApplication) getApplication();
		globalApp.addActivity(this);

		inflater = LayoutInflater.from(this);

		// InitControl must run before SetItemSizeAndPos, which resizes the views InitControl
		// looked up. RefreshWindow comes after both because it writes into those views and the
		// adapter.
		InitControl();
		SetItemSizeAndPos();

		// If the extra is absent, modelInfosJson stays null and RefreshWindow leaves the layout as
		// inflated.
		modelInfosJson = (ModelInfosJson) getIntent().getSerializableExtra(
				"modelInfosJson");
		RefreshWindow();

		// 注册广播，接收退出信息
		msgReceiver = new MsgReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.melmerix.close");
		// Unregistered in onDestroy. Any com.melmerix.close broadcast finishes this screen.
		registerReceiver(msgReceiver, intentFilter);
		CreatProgressDialog();
	}

	/**
	 * The back key can cancel the dialog, but touching outside cannot. The transparent window
	 * background lets only the custom layout show.
	 */
	void CreatProgressDialog() {// 创建下载进度窗口
		progressDialog = new Dialog(this, R.style.progress_dialog);
		progressDialog.setContentView(R.layout.progressdialog);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setCancelable(true);
		progressDialog.getWindow().setBackgroundDrawableResource(
				android.R.color.transparent);

		progressDialogMsg = (TextView) progressDialog
				.findViewById(R.id.id_tv_loadingmsg);

		if (AppApplication.Fonttype != null) {
			progressDialogMsg.setTypeface(AppApplication.Fonttype);
		}

	}

	/**
	 * Fills the views from modelInfosJson. When the model is non-null, userActionCount, userAction
	 * and groupLinks must be non-null too. Example: hasGroupParts true and two groupLinks shows
	 * the child and related buttons and hides the print button.
	 */
	void RefreshWindow() {// 更新模型子课相关界面
		if (modelInfosJson != null) {
			textViewModleName.setText(modelInfosJson.name);

			FavouriteTimes.setText(""
					+ modelInfosJson.userActionCount.favoriteTimes);
			PraiseTimes.setText(""
					+ modelInfosJson.userActionCount.praiseTimes);

			if (!modelInfosJson.hasGroupParts) {
				// 无零件，不显示子模型，显示打印模型
				btnChildModel.setVisibility(View.GONE);
				btnPrintModlel.setVisibility(View.VISIBLE);
			} else {
				// 存在零件，显示子模型，不显示打印模型
				btnChildModel.setVisibility(View.VISIBLE);
				btnPrintModlel.setVisibility(View.GONE);
			}

			if (modelInfosJson.groupLinks.size() == 0) {
				btnRelateModel.setVisibility(View.GONE);
			} else {
				btnRelateModel.setVisibility(View.VISIBLE);
			}

			RefreshControl();

			// With three images, three pager items are inflated, each with the URL download base
			// plus imagePath. If images is null, the old pages stay.
			if (modelInfosJson.images != null) {
				ModelImageListView.clear();
				ModelImageURLList.clear();
				int size = modelInfosJson.images.size();
				for (int i = 0; i < size; i++) {
					ModelImageItem = inflater.inflate(R.layout.model_image_item,
							null);
					ModelImageListView.add(ModelImageItem);
					ModelImageURLList.add(globalApp.getBaseUrlDownLoad()
							+ modelInfosJson.images.get(i).imagePath);
					Log.d("hibot", ModelImageURLList.get(i));
				}
				// An empty image list still gets one placeholder page with an empty URL, so the
				// pager never has zero pages.
				if (size == 0) {
					ModelImageItem = inflater.inflate(R.layout.model_image_item,
							null);
					ModelImageListView.add(ModelImageItem);
					ModelImageURLList.add("");
				}
				ModelImageAdapter.notifyDataSetChanged();
			}

			// 个人制作模型先不用
			btnPersonalModel.setVisibility(View.GONE);
		}
	}

	/**
	 * Looks up the views, loads the background and title bitmaps (course or model title by
	 * bIsCousre), builds the image adapter, and attaches every click handler.
	 */
	void InitControl() {
		ModelImage_pager = (ViewPager) findViewById(R.id.view_pager);

		RelativeLayoutPart = (RelativeLayout) findViewById(R.id.RelativeLayoutPart);
		RelativeLayoutPart1 = (RelativeLayout) findViewById(R.id.RelativeLayoutPart1);

		BgImageView = (ImageView) findViewById(R.id.BgImage);
		bgBitmap = globalApp.readBitMap(this, R.drawable.other_window_bg);
		BgImageView.setImageBitmap(bgBitmap);

		BgLeftImage = (ImageView) findViewById(R.id.BgLeftImage);
		if (globalApp.bIsCousre) {
			bgleftBitmap = globalApp.readBitMap(this, R.drawable.course_title);
		} else {
			bgleftBitmap = globalApp.readBitMap(this, R.drawable.model_title);
		}
		BgLeftImage.setImageBitmap(bgleftBitmap);

		btnClose = (Button) findViewById(R.id.Close);
		bntFavourite = (Button) findViewById(R.id.Favourite);
		bntPraise = (Button) findViewById(R.id.Praise);

		btnChildModel = (Button) findViewById(R.id.ChildModel);
		btnRelateModel = (Button) findViewById(R.id.RelateModel);
		btnPersonalModel = (Button) findViewById(R.id.PersonalModel);
		btnPrintModlel = (Button) findViewById(R.id.PrintModle);

		Bntdrawable[0] = getResources().getDrawable(R.drawable.model_btn1_bg);
		Bntdrawable[1] = getResources().getDrawable(R.drawable.model_btn5_bg);
		if (globalApp.bIsCousre) {
			btnChildModel.setBackgroundDrawable(Bntdrawable[1]);
		} else {
			btnChildModel.setBackgroundDrawable(Bntdrawable[0]);
		}

		ModelImageAdapter = new GalleryAdapter(this, ModelImageListView,
				ModelImageURLList);
		ModelImage_pager.setAdapter(ModelImageAdapter);

		btnClose.setOnClickListener(new NoDoubleClickListener() {
			public void onNoDoubleClick(View v) {
				finish();
				overridePendingTransition(R.anim.default_anim_in,
						R.anim.default_anim_out);
			}
		});

		textViewModleName = (TextView) findViewById(R.id.ModleName);
		FavouriteTimes = (TextView) findViewById(R.id.FavouriteTimes);
		PraiseTimes = (TextView) findViewById(R.id.PraiseTimes);
		
		if (AppApplication.Fonttype != null) {
			textViewModleName.setTypeface(AppApplication.Fonttype);
			FavouriteTimes.setTypeface(AppApplication.Fonttype);
			PraiseTimes.setTypeface(AppApplication.Fonttype);
		}

		// A signed-in user gets a progress dialog with a course or toy message, then a fetch with
		// iType 1. Its onFinish opens ChildModelListActivity and dismisses the dialog.
		btnChildModel.setOnClickListener(new NoDoubleClickListener() {// 子模型
			public void onNoDoubleClick(View v) {
				if (globalApp.getUserJson() == null) {
					globalApp.LogInTip(ModelInfoActivity.this);
				} else {
					Log.d("hibot", "modelInfosJsonID="
							+ modelInfosJson.index);
					if (globalApp.bIsCousre) {
						progressDialogMsg
								.setText(R.string.layout_progress_get_course);
					} else {
						progressDialogMsg
								.setText(R.string.layout_progress_get_toy);
					}
					progressDialog.show();
					GetOneModelByID(modelInfosJson.index, 1);
				}
			}
		});

		btnRelateModel.setOnClickListener(new NoDoubleClickListener() {// 相关模型
					public void onNoDoubleClick(View v) {
						Intent intent = new Intent();
						intent.putExtra("modelInfosJson", modelInfosJson);
						intent.setClass(ModelInfoActivity.this,
								RelateModelActivity.class);
						// Request code 1. onActivityResult branches on the result code only.
						startActivityForResult(intent, 1);
					}
				});

		btnPersonalModel.setOnClickListener(new NoDoubleClickListener() {// 个人模型
					public void onNoDoubleClick(View v) {

					}
				});

		// Checks run in order: signed in, then teacher outside course mode (toast), then printer
		// count. Zero printers opens the add-printer dialog. bHitMakeButton blocks a second
		// PinterListActivity launch until onResume clears it.
		btnPrintModlel.setOnClickListener(new NoDoubleClickListener() {// 打印模型
					public void onNoDoubleClick(View v) {
						if (globalApp.getUserJson() == null) {
							globalApp.LogInTip(ModelInfoActivity.this);
						} else if (globalApp.bIsTeacher
								&& !globalApp.bIsCousre) {
							Toast.makeText(getApplicationContext(),
									getString(R.string.layout_toast_not_course),
									Toast.LENGTH_SHORT).show();
						} else if (modelInfosJson != null) {
							int size = globalApp.getUserJson().printers.size();
							if (size == 0) {
								ShowNoPrinterDialog();
							} else {
								if (globalApp.bHitMakeButton) {
									return;
								}
								globalApp.bHitMakeButton = true;
								Intent intent = new Intent();
								intent.putExtra("showType", 1);
								intent.putExtra("modelInfosJson", modelInfosJson);
								intent.setClass(ModelInfoActivity.this,
										PinterListActivity.class);
								startActivity(intent);
							}
						}
					}
				});

		// Toggles the local state and sends it. Example: unselected with count 5; a click shows
		// star_sel, displays 6 and posts favorite=1. A second click shows star_nor, displays 5 and
		// posts 0.
		bntFavourite.setOnClickListener(new NoDoubleClickListener() {
			public void onNoDoubleClick(View v) {
				if (globalApp.getUserJson() != null) {//登陆才可以操作
					if (modelInfosJson != null) {//模型数据有效
						if (bSelectFavourite) {//点击后变成未选择
							bntFavourite.setBackgroundResource(R.drawable.star_nor);
							miFavouriteTimes--;
							bSelectFavourite = false;

							UpdateModelFavouriteInfo(globalApp.getUserJson().id,
									modelInfosJson.index, 0);
						} else {//点击后变成选择
							bntFavourite.setBackgroundResource(R.drawable.star_sel);
							miFavouriteTimes++;
							bSelectFavourite = true;

							UpdateModelFavouriteInfo(globalApp.getUserJson().id,
									modelInfosJson.index, 1);
						}
						FavouriteTimes.setText(""+miFavouriteTimes);
					}
				} else {
					globalApp.LogInTip(ModelInfoActivity.this);
				}
			}
		});

		// Same toggle pattern as favourite, using the praise flag, counter and commend images.
		bntPraise.setOnClickListener(new NoDoubleClickListener() {
			public void onNoDoubleClick(View v) {
				if (globalApp.getUserJson() != null) {
					if (modelInfosJson != null) {
						if (bSelectPraise) {
							bntPraise.setBackgroundResource(R.drawable.commend_nor);
							miPraiseTimes--;
							bSelectPraise = false;

							UpdateModelPraiseInfo(globalApp.getUserJson().id,
									modelInfosJson.index, 0);
						} else {
							bntPraise.setBackgroundResource(R.drawable.commend_sel);
							miPraiseTimes++;
							bSelectPraise = true;

							UpdateModelPraiseInfo(globalApp.getUserJson().id,
									modelInfosJson.index, 1);
						}
						PraiseTimes.setText(""+ miPraiseTimes);
					}
				} else {
					globalApp.LogInTip(ModelInfoActivity.this);
				}
			}
		});
	}

	/**
	 * Example: index 2 tapped at time t opens the viewer, and index 2 again at t+1500 ms is
	 * ignored. Index 3 at t+1500 ms, or index 2 after t+2000 ms, opens it. lastClick starts at 0,
	 * so the first tap always passes.
	 */
	public void ShowModelImage(int index) {
		if ((System.currentTimeMillis() - lastClick) > MaxTime
				|| lastID != index) {
			lastClick = System.currentTimeMillis();
			lastID = index;
			Intent intent = new Intent();
			intent.setClass(ModelInfoActivity.this, ModelImageActivity.class);
			// The whole URL list is passed, including an empty placeholder URL when the model has
			// no images.
			intent.putExtra("ImageURLList", (Serializable) ModelImageURLList);
			intent.putExtra("index", index);
			startActivity(intent);
			overridePendingTransition(R.anim.default_anim_in,
					R.anim.default_anim_out);
		}
	}

	long lastClick;

	/**
	 * Sizes the dialog from the screen and derives the other parts from it. Example: 1080x1920 has
	 * ratio 0.5625, not above 0.7, so width is 1058 (0.98*1080 truncated). At 1920x1080 the ratio
	 * is 1.78, so width is 0.75*1920 = 1440.
	 */
	void SetItemSizeAndPos() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int mScreenWidth = dm.widthPixels;
		int mScreenHeight = dm.heightPixels;

		float fRatioWindowBgW2ScreenBgW = 0.98f;
		float ratio = (float) mScreenWidth / mScreenHeight;
		if (ratio > 0.7) {
			fRatioWindowBgW2ScreenBgW = 0.75f;
		}
		RelativeLayout.LayoutParams laParams = (RelativeLayout.LayoutParams) RelativeLayoutPart
				.getLayoutParams();
		laParams.width = (int) ((float) mScreenWidth * fRatioWindowBgW2ScreenBgW);
		// Height follows the globalApp height-to-width factor, and adding 0.5 rounds it to the
		// nearest pixel.
		laParams.height = (int) (laParams.width * globalApp.fDlgBgH2W + 0.5);

		RelativeLayoutPart.setLayoutParams(laParams);

		RelativeLayout.LayoutParams btParams_left = (RelativeLayout.LayoutParams) BgLeftImage
				.getLayoutParams();
		btParams_left.width = (int) (laParams.width / globalApp.fLeftTopImageW2DlgBgImage);
		btParams_left.height = (int) (laParams.height / globalApp.fLeftTopImageH2DlgBgImage);
		btParams_left.leftMargin = 0;
		btParams_left.topMargin = 0;
		BgLeftImage.setLayoutParams(btParams_left);
		
		RelativeLayout.LayoutParams btParams_close = (RelativeLayout.LayoutParams) btnClose
				.getLayoutParams();
		btParams_close.width = (int) (laParams.width / globalApp.fCloseImageW2DlgBgImage);
		btParams_close.height = (int) (laParams.height / globalApp.fCloseImageH2DlgBgImage);
		btParams_close.rightMargin = 0;
		btParams_close.topMargin = 0;
		btnClose.setLayoutParams(btParams_close);

		RelativeLayoutPart1 = (RelativeLayout) findViewById(R.id.RelativeLayoutPart1);
		RelativeLayout.LayoutParams btParams_Part1 = (RelativeLayout.LayoutParams) RelativeLayoutPart1
				.getLayoutParams();
		// The centre part is square: its height copies its width, which is the dialog width
		// divided by a globalApp factor.
		btParams_Part1.width = (int) (laParams.width / globalApp.fBgImageW2CenterImageW);
		btParams_Part1.height = btParams_Part1.width;
		RelativeLayoutPart1.setLayoutParams(btParams_Part1);

		RelativeLayout.LayoutParams btParams_ChildModel = (RelativeLayout.LayoutParams) btnChildModel
				.getLayoutParams();
		// All four action buttons get the same size from the same two globalApp divisors.
		btParams_ChildModel.width = (int) (laParams.width / globalApp.fBgImageW2BntsW);
		btParams_ChildModel.height = (int) (laParams.height / globalApp.fBgImageH2BntsH);
		btnChildModel.setLayoutParams(btParams_ChildModel);

		RelativeLayout.LayoutParams btParams_RelateModel = (RelativeLayout.LayoutParams) btnRelateModel
				.getLayoutParams();
		btParams_RelateModel.width = (int) (laParams.width / globalApp.fBgImageW2BntsW);
		btParams_RelateModel.height = (int) (laParams.height / globalApp.fBgImageH2BntsH);
		btnRelateModel.setLayoutParams(btParams_RelateModel);

		RelativeLayout.LayoutParams btParams_PersonalModel = (RelativeLayout.LayoutParams) btnPersonalModel
				.getLayoutParams();
		btParams_PersonalModel.width = (int) (laParams.width / globalApp.fBgImageW2BntsW);
		btParams_PersonalModel.height = (int) (laParams.height / globalApp.fBgImageH2BntsH);
		btnPersonalModel.setLayoutParams(btParams_PersonalModel);

		RelativeLayout.LayoutParams btParams_PrintModlel = (RelativeLayout.LayoutParams) btnPrintModlel
				.getLayoutParams();
		btParams_PrintModlel.width = (int) (laParams.width / globalApp.fBgImageW2BntsW);
		btParams_PrintModlel.height = (int) (laParams.height / globalApp.fBgImageH2BntsH);
		btnPrintModlel.setLayoutParams(btParams_PrintModlel);
	}

	/**
	 * Result code 1 replaces the whole model with the returned extra and redraws everything, so
	 * data must be non-null. Result code 2 refetches the current model with iType 0, which
	 * refreshes only the counts and button states.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == 1) {// 相关模型返回数据
			modelInfosJson = (ModelInfosJson) data
					.getSerializableExtra("newmodelInfosJson");
			RefreshWindow();
		} else if (resultCode == 2) {
			GetOneModelByID(modelInfosJson.index,0);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Posts userId, modelId and praise (0 or 1). When the response text contains a "0" character
	 * anywhere, the result is copied into modelInfosJson's praise flag and count. The button and
	 * miPraiseTimes were already changed at click time.
	 */
	void UpdateModelPraiseInfo(int userId, int modelId, final int praise) {//更新模型捧场信息
		String urlString = globalApp.getBaseUrl()
				+ "user/linkmodel/update/";

		RequestParams params = new RequestParams();
		params.put("userId", userId);
		params.put("modelId", modelId);
		params.put("praise", praise);

		HttpUtil.post(urlString, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] backData) {
				String backStr;
				try {
					backStr = new String(backData, "UTF-8");
					if (backStr.indexOf("0") != -1) {
						modelInfosJson.userAction.praise = praise;
						if (praise == 0) {
							modelInfosJson.userActionCount.praiseTimes--;
						} else {
							modelInfosJson.userActionCount.praiseTimes++;
						}
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}

			// A failed request leaves the click's visual state and local count as they are.
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
					Throwable error) {

			}

			@Override
			public void onFinish() {
				super.onFinish();
				bIsPraiseing = false;
			}
		});
	}

	/**
	 * Same request and success handling as UpdateModelPraiseInfo, but for the favorite field and
	 * favoriteTimes.
	 */
	void UpdateModelFavouriteInfo(int userId, int modelId, final int favorite) {//更新模型收藏信息
		String urlString = globalApp.getBaseUrl()
				+ "user/linkmodel/update/";

		RequestParams params = new RequestParams();
		params.put("userId", userId);
		params.put("modelId", modelId);
		params.put("favorite", favorite);

		HttpUtil.post(urlString, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] backData) {
				String backStr;
				try {
					backStr = new String(backData, "UTF-8");
					if (backStr.indexOf("0") != -1) {
						modelInfosJson.userAction.favorite = favorite;
						if (favorite == 0) {
							modelInfosJson.userActionCount.favoriteTimes--;
						} else {
							modelInfosJson.userActionCount.favoriteTimes++;
						}
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
					Throwable error) {

			}

			@Override
			public void onFinish() {
				super.onFinish();
				bIsFavouriting = false;
			}
		});
	}

	/**
	 * Copies modelInfosJson's userAction and userActionCount into the button images, the selected
	 * flags and local counters, and the count labels. A value of 1 means selected; any other value
	 * means not selected.
	 */
	void RefreshControl() {
		if (modelInfosJson.userAction.favorite == 1) {
			bntFavourite.setBackgroundResource(R.drawable.star_sel);
		} else {
			bntFavourite.setBackgroundResource(R.drawable.star_nor);
		}
		if (modelInfosJson.userAction.praise == 1) {
			bntPraise.setBackgroundResource(R.drawable.commend_sel);
		} else {
			bntPraise.setBackgroundResource(R.drawable.commend_nor);
		}
		bSelectFavourite = (modelInfosJson.userAction.favorite == 1);
		bSelectPraise = (modelInfosJson.userAction.praise == 1);
		miFavouriteTimes = modelInfosJson.userActionCount.favoriteTimes;
		miPraiseTimes = modelInfosJson.userActionCount.praiseTimes;

		FavouriteTimes.setText(""+ modelInfosJson.userActionCount.favoriteTimes);
		PraiseTimes.setText("" + modelInfosJson.userActionCount.praiseTimes);

	}

	/**
	 * onFinish runs after both success and failure, so it decides by whether NewmodelInfosJson was
	 * filled. iType 0 swaps in the model and calls RefreshControl only, leaving the name and
	 * images as they were.
	 */
	public void GetOneModelByID(int ModelID, final int iType) {// 获取课程模型详细信息 0-更新界面信息，1-到子课模型界面
		NewmodelInfosJson = null;
		String urlString = globalApp.getBaseUrl()
				+ "main/model/" + ModelID + "/";
		HttpUtil.get(urlString, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] backData) {
				String backStr;
				try {
					backStr = new String(backData, "UTF-8");
					NewmodelInfosJson = FastJsonTools.createJsonBean(backStr,
							ModelInfosJson.class);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
					Throwable error) {

			}

			@Override
			public void onFinish() {
				// The progress dialog is dismissed only for iType 1 because only the child-model
				// button shows it.
				if (iType == 0) {
					if (NewmodelInfosJson != null) {
						if (!bExit) {
							modelInfosJson = NewmodelInfosJson;
							RefreshControl();
						}
					}
				} else if (iType == 1) {
					if (NewmodelInfosJson != null) {
						if (!bExit) {
							modelInfosJson = NewmodelInfosJson;
							Intent intent = new Intent();
							intent.putExtra("modelInfosJson", modelInfosJson);
							intent.setClass(ModelInfoActivity.this,
									ChildModelListActivity.class);
							startActivity(intent);
						}
					} else {
						// A failed fetch for child models shows a course or toy message chosen by
						// bIsCousre.
						if(globalApp.bIsCousre){
							Toast.makeText(getApplicationContext(),
									R.string.layout_toast_get_course_fail,
									Toast.LENGTH_SHORT).show();
						}else{
							Toast.makeText(getApplicationContext(),
									R.string.layout_toast_get_toy_fail,
									Toast.LENGTH_SHORT).show();
						}
					}
					progressDialog.dismiss();
				}

				super.onFinish();
			}
		});
	}

	/**
	 * The dialog cannot be dismissed by the back key. The positive button only closes it, and the
	 * negative one opens PinterListActivity with showType 2.
	 */
	void ShowNoPrinterDialog() {
		CustomDialog.Builder controlDialog = new CustomDialog.Builder(this);
		controlDialog.setCancelable(false);
		controlDialog.setMessage(getString(R.string.layout_dialog_msg_no_printer));
		controlDialog.setTitle(getString(R.string.layout_dialog_title));
		controlDialog.setPositiveButton(getString(R.string.layout_dialog_btn_cancel_1),
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		controlDialog.setNegativeButton(getString(R.string.layout_dialog_btn_add), new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Intent intent = new Intent();
						intent.putExtra("showType", 2);
						intent.setClass(ModelInfoActivity.this,
								PinterListActivity.class);
						startActivity(intent);
					}
				});
		controlDialog.create().show();
	}

	protected void onDestroy() {
		// Set first so fetch callbacks arriving during or after teardown skip their model and
		// activity changes.
		bExit = true;
		HttpUtil.stop(getApplicationContext(), true);
		// A dialog still showing would leak its window; a late onFinish finds it closed.
		progressDialog.dismiss();
		ImageLoader.getInstance().clearMemoryCache();
		if (ModelImageListView != null) {// 图片的集合
			ModelImageListView.clear();
		}
		if (ModelImageURLList != null) {// 图片URL集合
			ModelImageURLList.clear();
		}

		// No null check here: InitControl always assigns bgBitmap from readBitMap before this
		// runs.
		if (!bgBitmap.isRecycled()) {// 回收背景位图
			bgBitmap.recycle();
			System.gc();
		}

		if (bgleftBitmap != null && !bgleftBitmap.isRecycled()) {// 回收左上角标题位图
			bgleftBitmap.recycle();
			System.gc();
		}

		if (msgReceiver != null) {
			unregisterReceiver(msgReceiver);
		}

		// Removes this screen from the application's activity list, balancing addActivity in
		// onCreate.
		globalApp.removeActivity(this);
		super.onDestroy();
	}

	/**
	 * Every key press closes the screen with the default animation, not just back.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		finish();
		overridePendingTransition(R.anim.default_anim_in,
				R.anim.default_anim_out);
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Closes this screen when the app-wide com.melmerix.close broadcast arrives.
	 */
	public class MsgReceiver extends BroadcastReceiver {// 退出界面
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	}

	/**
	 * The sound broadcast fires on every return to the screen. Clearing bHitMakeButton re-enables
	 * the print button after PinterListActivity closes.
	 */
	@Override
	protected void onResume() {
		sendBroadcast(intentForSound);// 播放音效
		globalApp.bHitMakeButton = false;
		super.onResume();
	}
}
