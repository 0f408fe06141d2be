/*
 * Lists the user's linked models of the type given by the iTypeInfo extra, loaded once from the
 * server in onCreate into a list sized to the screen. When the list request finishes, InitData
 * converts each LinkmodeJson into a LinkModelsBean row. Tapping a row fetches that model's full
 * info by id and opens ModelInfoActivity with it. Both requests share one progress dialog that
 * their onFinish dismisses. bExit, set in onDestroy, makes late callbacks skip UI work.
 */
package com.melmerix.usermodel;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melmerix.Json.LinkmodeJson;
import com.melmerix.Json.ModelInfosJson;
import com.melmerix.Utils.FastJsonTools;
import com.melmerix.Utils.HttpUtil;
import com.melmerix.Utils.NoDoubleClickListener;
import com.melmerix.adapter.ModelListAdapter;
import com.melmerix.application.AppApplication;
import com.melmerix.bean.LinkModelsBean;
import com.melmerix.hibot.R;
import com.melmerix.model.ModelInfoActivity;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

/**
 * The user's models: iTypeInfo 0 lists the favourites, 1 the printed models with their print
 * counts. Tapping a row opens the model.
 */
public class UserModelListActivity extends Activity {
	private AppApplication globalApp;
	Button btnClose = null;
	/**
	 * Adapter rows built by InitData from LinkModelList_temp. This class only appends to it, and
	 * clears it in onDestroy.
	 */
	List<LinkModelsBean> LinkModelList = new ArrayList<LinkModelsBean>();
	/**
	 * The raw list reply. It is null until a request parses successfully, and a null at onFinish
	 * is reported as a load failure.
	 */
	List<LinkmodeJson> LinkModelList_temp = null;
	private ListView mModelListView = null;
	public ModelListAdapter mInfolistAdapter = null;
	/**
	 * Defaults to 0 when the extra is absent. It picks the title image, the adapter mode and the
	 * type query parameter.
	 */
	int iType = 0;
	boolean bExit = false;
	/**
	 * Cleared before each model request, so a failed request cannot reuse an earlier model.
	 */
	ModelInfosJson modelInfosJson = null;
	private Dialog progressDialog;
	TextView progressDialogMsg = null;
	RelativeLayout RelativeLayoutPart = null;
	ImageView BgImageView = null;
	Bitmap bgBitmap = null;
	ImageView BgLeftImage = null;
	Bitmap bgleftBitmap = null;

	Intent intentForSound = new Intent("com.melmerix.sound");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_model_list);
		globalApp = (AppApplication) getApplication();
		globalApp.addActivity(this);
		iType = getIntent().getIntExtra("iTypeInfo", 0);

		// The dialog must be created before its message is set below, and InitControl must find
		// the views before SetItemSizeAndPos resizes them.
		CreatProgressDialog();
		InitControl();
		SetItemSizeAndPos();

		progressDialogMsg.setText(R.string.layout_progress_get_user_model);
		progressDialog.show();
		GetUserModelList();
	}

	void InitControl() {
		btnClose = (Button) findViewById(R.id.Close);
		btnClose.setOnClickListener(new NoDoubleClickListener() {
			@Override
			public void onNoDoubleClick(View v) {
				finish();
			}
		});

		RelativeLayoutPart = (RelativeLayout) findViewById(R.id.RelativeLayoutPart);
		BgImageView = (ImageView) findViewById(R.id.BgImage);
		bgBitmap = globalApp.readBitMap(this, R.drawable.other_window_bg);
		BgImageView.setImageBitmap(bgBitmap);

		BgLeftImage = (ImageView) findViewById(R.id.BgLeftImage);
		// Type 0 uses the favourites title image. Any other value uses the my-models title image.
		if (iType == 0)
			bgleftBitmap = globalApp.readBitMap(this, R.drawable.favorite_model_title);
		else
			bgleftBitmap = globalApp.readBitMap(this, R.drawable.my_model_title);
		BgLeftImage.setImageBitmap(bgleftBitmap);
	}

	void CreatProgressDialog() {
		progressDialog = new Dialog(this, R.style.progress_dialog);
		progressDialog.setContentView(R.layout.progressdialog);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setCancelable(true);
		progressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		progressDialogMsg = (TextView) progressDialog.findViewById(R.id.id_tv_loadingmsg);
		if (AppApplication.Fonttype != null) {
			progressDialogMsg.setTypeface(AppApplication.Fonttype);
		}
	}

	void SetItemSizeAndPos() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int mScreenWidth = dm.widthPixels;
		int mScreenHeight = dm.heightPixels;

		float fRatioWindowBgW2ScreenBgW = 0.98f;
		float ratio = (float) mScreenWidth / mScreenHeight;
		// Example: 1920x1080 landscape gives ratio 1.78 and a 75% panel of 1440 px. 1080x1920
		// portrait gives 0.56 and a 98% panel of 1058 px.
		if (ratio > 0.7) {
			fRatioWindowBgW2ScreenBgW = 0.75f;
		}

		RelativeLayout.LayoutParams laParams = (RelativeLayout.LayoutParams) RelativeLayoutPart.getLayoutParams();
		laParams.width = (int) (mScreenWidth * fRatioWindowBgW2ScreenBgW);
		// Adding 0.5 before the int cast rounds the height to the nearest pixel.
		laParams.height = (int) (laParams.width * globalApp.fDlgBgH2W + 0.5);
		RelativeLayoutPart.setLayoutParams(laParams);

		RelativeLayout.LayoutParams btParams_close = (RelativeLayout.LayoutParams) btnClose.getLayoutParams();
		// The close button and title image are sized as fractions of the panel through app-wide
		// divisors, so they scale with it.
		btParams_close.width = (int) (laParams.width / globalApp.fCloseImageW2DlgBgImage);
		btParams_close.height = (int) (laParams.height / globalApp.fCloseImageH2DlgBgImage);
		btnClose.setLayoutParams(btParams_close);

		RelativeLayout.LayoutParams btParams_left = (RelativeLayout.LayoutParams) BgLeftImage.getLayoutParams();
		btParams_left.width = (int) (laParams.width / globalApp.fLeftTopImageW2DlgBgImage);
		btParams_left.height = (int) (laParams.height / globalApp.fLeftTopImageH2DlgBgImage);
		BgLeftImage.setLayoutParams(btParams_left);

		mModelListView = (ListView) findViewById(R.id.UserModelList);
		RelativeLayout.LayoutParams laParams_ListView = (RelativeLayout.LayoutParams) mModelListView.getLayoutParams();
		laParams_ListView.width = (int) (laParams.width / globalApp.fCenterPartW2DlgBgImage);
		laParams_ListView.bottomMargin = (int) (laParams.height / globalApp.fCenterPartbottom);
		mModelListView.setLayoutParams(laParams_ListView);

		// Rows are a third of the list width, e.g. 300 px for a 900 px list. That is taller than
		// the quarter used in the personal list.
		int itemH = laParams_ListView.width / 3;
		mInfolistAdapter = new ModelListAdapter(this, LinkModelList, itemH);
		// The adapter gets this screen's type before it is attached to the list view.
		mInfolistAdapter.iType = iType;
		mModelListView.setAdapter(mInfolistAdapter);
		mModelListView.setVerticalScrollBarEnabled(true);
		mModelListView.setOnItemClickListener(new MyOnItemClickListener());
	}

	void GetUserModelList() {
		// getUserJson() must return a user, since its id is read directly. The type parameter
		// carries iType, so the server filters by the same value that chose the title.
		String urlString = globalApp.getBaseUrl() + "user/linkmodel/list/?user_id=" + globalApp.getUserJson().id + "&type=" + iType;
		HttpUtil.get(urlString, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try {
					// A body that fails to parse leaves the field null, because
					// createJsonToListBean returns null on any exception.
					LinkModelList_temp = FastJsonTools.createJsonToListBean(new String(responseBody, "UTF-8"), LinkmodeJson.class);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			}

			@Override
			public void onFinish() {
				// onFinish runs after both success and failure, so the dialog is dismissed on
				// every outcome.
				progressDialog.dismiss();
				if (!bExit) {
					if (LinkModelList_temp != null) {
						// Appends the converted rows. The list loads only from onCreate, so
						// earlier rows cannot be duplicated.
						InitData();
						mInfolistAdapter.notifyDataSetChanged();
					} else {
						Toast.makeText(getApplicationContext(), R.string.layout_dialog_msg_get_data_fail, Toast.LENGTH_SHORT).show();
					}
				}
				super.onFinish();
			}
		});
	}

	void InitData() {
		int size = LinkModelList_temp.size();
		for (int i = 0; i < size; i++) {
			LinkmodeJson linkmodeJson = LinkModelList_temp.get(i);
			LinkModelsBean linkModelsBean = new LinkModelsBean();
			// Only the first image's path becomes the icon, and a model with no images gets an
			// empty path. modelImages itself must not be null.
			if (linkmodeJson.modelImages.size() > 0)
				linkModelsBean.setIconPath(linkmodeJson.modelImages.get(0).imagePath);
			else
				linkModelsBean.setIconPath("");
			// The model id is stored as the row index. The item click reads it back to fetch the
			// model.
			linkModelsBean.setIndex(linkmodeJson.modelId);
			linkModelsBean.setName(linkmodeJson.modelName);
			linkModelsBean.setFinishedTime(linkmodeJson.finishTimes);
			LinkModelList.add(linkModelsBean);
		}
	}

	class MyOnItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The shared dialog is shown before the request and dismissed in its onFinish.
			progressDialogMsg.setText(R.string.layout_progress_get_model);
			progressDialog.show();
			GetOneModelByID(LinkModelList.get(position).getIndex());
		}
	}

	public void GetOneModelByID(int ModelID) {
		// The model id becomes a path segment, e.g. id 42 gives the base URL plus main/model/42/.
		String urlString = globalApp.getBaseUrl() + "main/model/" + ModelID + "/";
		modelInfosJson = null;
		HttpUtil.get(urlString, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try {
					modelInfosJson = FastJsonTools.createJsonBean(new String(responseBody, "UTF-8"), ModelInfosJson.class);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			}

			@Override
			public void onFinish() {
				progressDialog.dismiss();
				if (!bExit) {
					// The parsed model goes into the intent extra. A null result, from a failed
					// request or an unparseable reply, shows the failure toast instead.
					if (modelInfosJson != null) {
						Intent intent = new Intent();
						intent.putExtra("modelInfosJson", modelInfosJson);
						intent.setClass(UserModelListActivity.this, ModelInfoActivity.class);
						startActivity(intent);
						// Replaces the default transition with the app's enter and exit
						// animations, so it has to follow startActivity.
						overridePendingTransition(R.anim.default_anim_in, R.anim.default_anim_out);
					} else {
						Toast.makeText(getApplicationContext(), R.string.layout_dialog_msg_get_data_fail, Toast.LENGTH_SHORT).show();
					}
				}
				super.onFinish();
			}
		});
	}

	@Override
	protected void onDestroy() {
		// Set first, so any callback still arriving after this skips its UI updates.
		bExit = true;
		HttpUtil.stop(getApplicationContext(), true);
		LinkModelList.clear();
		// Each bitmap is recycled only if it was loaded and not yet recycled.
		if (bgBitmap != null && !bgBitmap.isRecycled()) {
			bgBitmap.recycle();
		}
		if (bgleftBitmap != null && !bgleftBitmap.isRecycled()) {
			bgleftBitmap.recycle();
		}
		globalApp.removeActivity(this);
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		// The sound broadcast is sent each time the screen comes back to the foreground.
		sendBroadcast(intentForSound);
		super.onResume();
	}
}
