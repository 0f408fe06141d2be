/*
 * Runs an in-app upgrade for the start activity. Callers set updateUrl, bForceUpgrade and
 * updateMessage, then call showNoticeDialog. Accepting opens a non-cancellable progress dialog and
 * downloads the package through HttpUtil into the app's external files directory. On success the
 * file goes to the package installer; on failure the activity is told to show its error dialog
 * with code 2. Declining exits the app when the upgrade is forced, otherwise it continues to
 * loading the main scene.
 */
package com.melmerix.Utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import com.melmerix.hibot.R;
import com.melmerix.hibot.StartActivity;
import com.melmerix.widget.CustomDialog;
import com.loopj.android.http.FileAsyncHttpResponseHandler;

import java.io.File;

import org.apache.http.Header;

public class UpdateApkManager {
	public String updateUrl;
	public boolean bForceUpgrade;
	public String updateMessage;

	private StartActivity mContext;
	private ProgressBar mProgress;
	private Dialog mDownloadDialog;

	public UpdateApkManager(StartActivity context) {
		this.mContext = context;
	}

	public void showNoticeDialog() {
		CustomDialog.Builder builder = new CustomDialog.Builder(mContext);
		builder.setCancelable(false);
		builder.setTitle(mContext.getString(R.string.soft_update_title));
		builder.setMessage(updateMessage);
		builder.setPositiveButton(mContext.getString(R.string.soft_update_updatebtn), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				showDownloadDialog();
			}
		});
		// A forced upgrade offers only update or exit, so the user cannot skip it.
		if (bForceUpgrade) {
			builder.setNegativeButton(mContext.getString(R.string.layout_dialog_btn_exit), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					mContext.ForceExit();
				}
			});
		} else {
			builder.setNegativeButton(mContext.getString(R.string.soft_update_later), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					mContext.GetMainSceneFromNetWork();
				}
			});
		}
		builder.create().show();
	}

	private void showDownloadDialog() {
		View v = LayoutInflater.from(mContext).inflate(R.layout.softupdate_progress, null);
		mProgress = (ProgressBar) v.findViewById(R.id.update_progress);
		mDownloadDialog = new AlertDialog.Builder(mContext)
				.setTitle(R.string.soft_updating)
				.setView(v)
				.setCancelable(false)
				.create();
		mDownloadDialog.show();
		downloadApk();
	}

	private void downloadApk() {
		// A fixed file name, so every download targets the same path.
		File apkFile = new File(mContext.getExternalFilesDir(null), "update.apk");
		HttpUtil.get(updateUrl, new FileAsyncHttpResponseHandler(apkFile) {
			@Override
			public void onProgress(int bytesWritten, int totalSize) {
				// totalSize can be 0 or negative when the length is unknown, and this guard also
				// prevents a division by zero. The 100L keeps the product in long: 30,000,000
				// bytes × 100 would overflow an int.
				if (totalSize > 0) {
					mProgress.setProgress((int) (bytesWritten * 100L / totalSize));
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, File file) {
				mDownloadDialog.dismiss();
				installApk(file);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
				mDownloadDialog.dismiss();
				mContext.ShowDownSceneJsonInfoErrorDialog(2);
			}
		});
	}

	private void installApk(File file) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		// Needed so the installer activity can start as its own task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(intent);
	}
}
