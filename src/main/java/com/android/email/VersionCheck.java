/*
 * Checks a remote update service for a newer app version, asks the user whether to upgrade, and
 * hands the package download to the caller or to a browser. detectVersion starts an AsyncTask that
 * posts config values to the service, and a 10-second timer cancels it if no reply arrives.
 * onPostExecute turns the three-way result (null for no network or any failure, true for no
 * update, false for a newer version) into handler message codes, or shows the dialog itself when
 * there is no handler. mUrl, mIsMust and mVBean carry data from the check to the dialog and
 * download steps. A separate runnable streams the package to local storage and reports to
 * mHandler, which starts the system installer.
 */
package com.android.email;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.android.email.activity.AboutAndUpdateActivity;
import com.android.email.version.VersionBean;
import com.android.email.view.DialogView;
import com.android.emailyh.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import net.toeach.analytics.android.LogAgent;

import org.json.JSONArray;
import org.json.JSONObject;

public class VersionCheck {

	private Context context;
	private Handler handler;
	/**
	 * Only changes the outcome when no update is found: a foreground check then sends 100, a
	 * background one sends 0.
	 */
	private boolean isInBackground;
	/**
	 * Holds the last check result so the public showPopWindow() can show the dialog later, after
	 * the handler has received message 5.
	 */
	private boolean mIsMust;
	private VersionBean mVBean;
	private CheckVersionTask checkVersionTask;
	private Timer timer = new Timer();
	private Thread downLoadThread;
	SharedPreferences.Editor editor;
	SharedPreferences preferences;
	/* 下载更新文件路径。 */
	private static final String savePath = "/sdcard/CommunicationAssistant/update";

	/** 下载更新提示框。 */
	private AlertDialog noticeDialog;
	private String saveFileName;

	private ProgressBar mProgress;
	private ProgressDialog progressDialog;

	private static final int DOWN_UPDATE = 1;
	private static final int DOWN_OVER = 2;
	private static final int DOWN_ERROR = 3;
	private static final int FILE_ERROR = 4;

	/**
	 * When true, the download runnable repeats the version request first, which refreshes mUrl
	 * before it is opened.
	 */
	private boolean hasConfigFile; // 是否包含配置文件
	/**
	 * Written by getVersionFromNet whenever the reply has a results array, even if that version
	 * turns out not to be newer.
	 */
	private String mUrl; // 从更新服务读取的url下载地址
	/**
	 * Defaults to true; it decides both whether the optional-update dialog shows a checkbox and
	 * whether its state is saved.
	 */
	private boolean isShowCheckBox;

	/** 是否取消更新。 */
	private boolean interceptFlag = false;

	private static final String UPDATE_URL = "https://updates.example/tryme/versionUpdate.do";
	private static final String UPDATEMODE_NOUPDATE = "noUpdate";

	/** 下载提示框。 */
	private Dialog downloadDialog;
	/** 下载进度。 */
	private int progress;

	public VersionCheck(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
		isShowCheckBox = true;
	}

	public VersionCheck(Context context, Handler handler, boolean isShowCheckBox) {
		this(context, handler);
		this.isShowCheckBox = isShowCheckBox;
	}

	/*
	 * detectVersion: entrance of version check.
	 */
	public void detectVersion(boolean hasConfigFile, boolean isInBackground) {
		// Both fields must be set before execute(), because onPostExecute reads isInBackground and
		// the download runnable reads hasConfigFile.
		this.hasConfigFile = hasConfigFile;
		this.isInBackground = isInBackground;
		checkVersionTask = new CheckVersionTask(this.context);
		checkVersionTask.execute();

		// 10秒钟之后未获取到服务器返回的版本信息，则取消检查
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				DebugPrint.d("hwa", "timer.schedule");
				timer.cancel();
				if (checkVersionTask != null) {
					checkVersionTask.cancel(true);
				}
				// Both branches send 0, so a timeout looks to the handler the same as a failed
				// check.
				if (isInBackground) {
					if (handler != null) {
						handler.sendEmptyMessage(0);
					}
				} else {
					if (handler != null) {
						handler.sendEmptyMessage(0);
					}
				}
			}
		}, 10000);// 延迟10秒
	}

	/**
	 * showPopWindow:show the competent pop window.
	 */
	public void showPopWindow() {
		// isActivityAlive is static, so any code can stop every instance from showing the dialog.
		if (isActivityAlive) {
			showPopWindow(mIsMust, mVBean);
		}
	}

	private class CheckVersionTask extends AsyncTask<Void, Void, Boolean> {
		private static final String UPDATE_MUST = "must";
		private static final String UPDATE_COMMON = "common"; // 普通升级
		private VersionBean vBean = new VersionBean();

		private Context context;

		public CheckVersionTask(Context context) {
			this.context = context;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			return getVersionFromNet(vBean);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// These flags are reset before the cancellation check, so they change even when the
			// result is discarded.
			AboutAndUpdateActivity.isRunning = false;
			Email.isNewUpdateVersion = true;
			DebugPrint.d("hwa", "isCancelled:" + isCancelled());
			if (isCancelled()) {
				return;
			} else {
				if (timer != null) {
					timer.cancel();
				}
			}
			// Example mapping: null gives 0; true in the foreground gives 100; true in the
			// background gives 0; false stores the bean and gives 5, or shows the dialog directly
			// when there is no handler.
			if (result == null && isInBackground) {
				if (handler != null) {
					handler.sendEmptyMessage(0);
				}
			} else if (result == null && !isInBackground) {
				if (handler != null) {
					handler.sendEmptyMessage(0);
				}
			} else if (result != null && result && !isInBackground) {
				if (handler != null) {
					handler.sendEmptyMessage(100);
				}
			} else if (result != null && result && isInBackground) {
				if (handler != null) {
					handler.sendEmptyMessage(0);
				}
			} else {
				// Any updateMode other than "must" is treated as an optional update.
				boolean isMust = vBean.getUpdate().equals(UPDATE_MUST);
				Email.isNewUpdateVersion = false;
				mIsMust = isMust;
				mVBean = vBean;
				if (handler != null) {
					handler.sendEmptyMessage(5);
				} else {
					if (isActivityAlive) {
						showPopWindow(isMust, vBean);
					}
				}
			}
		}
	}

	/**
	 * Returns null when there is no network or anything throws, including JSON, parsing and index
	 * errors; it fills vBean only when returning false.
	 */
	private Boolean getVersionFromNet(VersionBean vBean) {
		String jsonObj;
		Boolean cFlag = null;
		if (com.android.apprecommend.NetUtil.checkNetStatus(context)) {
			try {
				Map<String, String> params = new HashMap<String, String>();
				ConfigUtil.getValue(context, "platform");
				ConfigUtil.getValue(context, "product");
				String seriesCode = ConfigUtil
						.getValue(context, "seriesCode");
				String appVersion = ConfigUtil.getValue(context, "versionCode");
				// Drops the last character of the configured version, so "1021" becomes "102"; the
				// result must parse as an int below, or the call returns null.
				appVersion = appVersion.substring(0, appVersion.length() - 1);
				DebugPrint.d("appVerson", appVersion);
				// Only the first character of the isPublish value is sent.
				String isPublish = ConfigUtil.getValue(context, "isPublish")
						.substring(0, 1);
				DisplayMetrics dm = new DisplayMetrics();
				WindowManager wm = (WindowManager) context
						.getSystemService(Context.WINDOW_SERVICE);
				wm.getDefaultDisplay().getMetrics(dm);
				params.put("isPublish", isPublish);
				params.put("versionCode", appVersion);
				params.put("seriesCode", seriesCode);
				jsonObj = HTTPUtils.httpDoPost(UPDATE_URL, params);
				JSONObject j = new JSONObject(jsonObj);

				// Matches the text anywhere in the serialized reply, not one particular field.
				if (j != null && j.toString().contains(UPDATEMODE_NOUPDATE)) {
					// 请求成功，无更新
					cFlag = true;
				} else {
					// Only the first entry of results is read; an empty array throws and yields
					// null.
					JSONArray jsonArray = (JSONArray) j.get("results");
					JSONObject object = jsonArray.getJSONObject(0);
					String update = object.getString("updateMode");
					String pkgURL = mUrl = object.getString("file_url");
					String update_content = object.getString("update_content");
					String version = object.getString("versionCode");
					int serverVersion = Integer.valueOf(version).intValue();
					int clientVersion = Integer.valueOf(appVersion).intValue();
					// Example: server "105" against client "102" gives false and fills vBean;
					// "102" against "102" gives true.
					if (serverVersion > clientVersion) {
						vBean.setPkg_url(pkgURL);
						vBean.setUpdate(update);
						vBean.setUpdate_content(update_content);
						vBean.setVersion(version);
						cFlag = false;
					} else {
						cFlag = true;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				System.err.println(e);
			}
		}
		return cFlag;
	}

	/*
	 * isMust: whether the upgrade is mandatory.
	 */
	private void showPopWindow(final boolean isMust, VersionBean vBean) {
		// A mandatory update always shows the fixed notice text; an optional one shows the
		// server's update_content and falls back to the notice when it is blank.
		int iconId = R.drawable.emailyh_icon_update_info;
		String message = null;
		String upgradeNoticeTitle;
		String upgradeNoticeMsg;
		upgradeNoticeTitle = isMust ? context
				.getString(R.string.emailyh_youguanjia_ismust_title) : context
				.getString(R.string.emailyh_youguanjia_upgrade_title);
		upgradeNoticeMsg = isMust ? context
				.getString(R.string.emailyh_youguanjia_ismust_notice) : context
				.getString(R.string.emailyh_youguanjia_upgrade_notice);
		message = isMust ? upgradeNoticeMsg : vBean.getUpdate_content();
		if (message == null || message.trim().length() == 0) {
			message = upgradeNoticeMsg;
		}
		// "以后再说","升级"
		int cancelId, okId;
		cancelId = isMust ? R.string.emailyh_youguanjia_ismust_later_btn
				: R.string.emailyh_youguanjia_upgrade_later_btn;
		okId = R.string.emailyh_youguanjia_update_btn;

		final DialogView dialogView = new DialogView(context);
		dialogView.createNoListDialog(iconId, upgradeNoticeTitle, message,
				new String[] { context.getString(cancelId),
						context.getString(okId) },
				new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog,
							final int which) {
						// The preference is saved before the button is handled, whichever button
						// was pressed.
						if (isMust) {
							Utility.setPreference(context,
									"youguanjia_notice", false);
						} else {
							if (isShowCheckBox) {
								// 保存复选框的选中状态
								boolean isCheck = dialogView
										.isRadioButtonChecked();
								Utility.setPreference(context,
										"youguanjia_notice",
										isCheck);
							}
						}
						// which indexes the label array above: 0 is the later label, 1 the upgrade
						// label.
						switch (which) {
						case 0:
							// Message 6 is sent only for an optional update that the user
							// postponed.
							if (handler != null && !isMust) {
								handler.sendEmptyMessage(6);
							}
							dialog.dismiss();
							break;
						case 1:
							showDownloadDialog(isMust);
							dialog.dismiss();
							break;
						default:
							break;
						}
						// A mandatory update exits the app after either button; with a handler,
						// the exit is posted so it runs after this click handler returns.
						if (isMust) {
							if (handler == null) {
								appExit();
							} else {
								handler.post(new Runnable() {
									public void run() {
										appExit();
									}
								});
							}
						}
					}

				}, isShowCheckBox && !isMust, false);
	}

	/**
	 * 检查网络后下载新版本。
	 * 
	 * @param isForceUpdate 是否强制升级
	 */
	private void showDownloadDialog(boolean isForceUpdate) {
		if (!com.android.apprecommend.NetUtil.checkNetStatus(this.context)) {
			showToast(R.string.emailyh_version_check_download_faild_try_agen);
			return;
		}
		// 进行下载
		downloadApk();
	}

	/**
	 * 显示Toast。
	 */
	private void showToast(int resId) {
		Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 下载新的版本。
	 */
	private void downloadApk() {
		// Without a handler, the package URL opens in a viewer activity; otherwise the caller gets
		// message 4 with the URL under the key "url".
		if (handler == null) {
			Intent intent = new Intent("android.intent.action.VIEW",
					Uri.parse(mUrl));
			context.startActivity(intent);
		} else {
			Message msg = handler.obtainMessage();
			Bundle bundle = new Bundle();
			bundle.putString("url", mUrl);
			msg.setData(bundle);
			msg.what = 4;
			handler.sendMessage(msg);
		}
	}

	/**
	 * Runs off the main thread and reports only through mHandler messages, never touching views
	 * directly.
	 */
	private Runnable mdownApkRunnable = new Runnable() {
		@Override
		public void run() {
			FileOutputStream fos = null;
			InputStream is = null;
			try {
				if (hasConfigFile) {
					VersionBean versionBean = new VersionBean();
					getVersionFromNet(versionBean);
				}
				URL url = new URL(mUrl);
				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				conn.setConnectTimeout(1000 * 12);
				conn.connect();
				int length = conn.getContentLength();
				is = conn.getInputStream();
				File file = new File(savePath);
				if (!file.exists()) {
					file.mkdirs();
				}
				// The file name comes from the product config value, so every download overwrites
				// the same file.
				saveFileName = savePath + "/"
						+ ConfigUtil.getValue(context, "product") + ".apk";
				File apkFile = new File(saveFileName);
				fos = new FileOutputStream(apkFile);
				int count = 0;
				byte[] buf = new byte[1024];
				// Progress is a percentage of Content-Length, for example 512000 of 1024000 bytes
				// gives 50; a read that returns no bytes marks the end and sends DOWN_OVER.
				do {
					int numread = is.read(buf);
					count += numread;
					progress = (int) (((float) count / length) * 100);
					// 更新进度
					mHandler.sendEmptyMessage(DOWN_UPDATE);
					if (numread <= 0) {
						// 下载完成通知安装
						mHandler.sendEmptyMessage(DOWN_OVER);
						break;
					}
					fos.write(buf, 0, numread);
				} while (!interceptFlag);// 点击取消就停止下载.
			} catch (FileNotFoundException e) {
				mHandler.sendEmptyMessage(FILE_ERROR);
				e.printStackTrace();
			} catch (Exception e) {
				mHandler.sendEmptyMessage(DOWN_ERROR);
				e.printStackTrace();
			} finally {
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	};
	/**
	 * Created with no Looper argument, so messages run on the thread that built this object, where
	 * the views are updated.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DOWN_UPDATE:
				mProgress.setProgress(progress);
				break;
			case DOWN_OVER:
				installApk();
				break;
			case DOWN_ERROR:
				downloadDialog.dismiss();
				showToast(R.string.emailyh_version_check_download_faild_check_agen);
				break;
			case FILE_ERROR:
				downloadDialog.dismiss();
				showToast(R.string.emailyh_version_check_download_faild_check_sdcard);
			default:
				break;
			}
		};
	};

	/**
	 * 安装新的apk。
	 */
	private void installApk() {
		// 如果正在显示的，则隐藏
		if (downloadDialog != null && downloadDialog.isShowing()) {
			downloadDialog.dismiss();
		}
		// Installation is skipped silently if the file is not there.
		File apkfile = new File(saveFileName);
		if (!apkfile.exists()) {
			return;
		}
		Intent i = new Intent(Intent.ACTION_VIEW);
		// NEW_TASK is needed because context may not be an Activity.
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.setDataAndType(Uri.parse("file://" + apkfile.toString()),
				"application/vnd.android.package-archive");
		context.startActivity(i);
	}

	/**
	 * Logs out the analytics agent and sets the app-wide flags before Utility.appExit shuts the
	 * app down.
	 */
	protected void appExit() {
		LogAgent logAgent = new LogAgent(context);
		logAgent.logout();
		Email.hasSendData = false;
		Email.hasUpdateVersion = true;
		Utility.setNeedToShowNetSetttingDialog(context, true);

		Utility.appExit(context);
	}

	/**
	 * activity是否还活着
	 */
	public static boolean isActivityAlive = true;
	public static boolean isFirstTimeToShow = false;
}
