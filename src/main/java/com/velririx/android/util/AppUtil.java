/*
 * Package-manager helpers for checking installs and APK files, launching and installing apps,
 * comparing version strings and classifying apps. Lookups report absence as false, 0 or no action
 * rather than throwing.
 */
package com.velririx.android.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.velririx.android.app.FlagUpdateManager;

import java.io.File;

/**
 * 应用安装、启动与版本比较
 */
public class AppUtil {

	/**
	 * 应用是否已安装
	 */
	public static boolean checkAppInstall(Context context, String packageName) {
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * APK文件是否可用(可读出包信息)
	 */
	public static boolean checkingApkAvailable(Context context, String apkPath) {
		// isFile is checked first, so a missing path is rejected before any attempt to parse the
		// archive.
		return new File(apkPath).isFile()
				&& context.getPackageManager().getPackageArchiveInfo(apkPath, 0) != null;
	}

	/**
	 * 启动应用
	 */
	public static void startApplication(Context context, String packageName) {
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
		// When the package has no launch intent, for example an app without a launcher activity,
		// nothing is started.
		if (intent != null) {
			// NEW_TASK lets a context that is not an activity start the activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	}

	/**
	 * 调用系统安装器安装APK
	 */
	public static void defaultInstallApp(Context context, String apkPath) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(apkPath)), "application/vnd.android.package-archive");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * 服务器版本是否比本地新: 点分数字(1.2.10)或日期(yyyy-MM-dd)逐段比较
	 */
	public static boolean canBeUpdate(String serverVersion, String localVersion) {
		try {
			// Dots and hyphens both split segments. Comparing "1.2.10" with "1.2.9" gives 10 > 9,
			// so true; a missing segment counts as 0, so "1.2" equals "1.2.0".
			String[] server = serverVersion.trim().split("[.-]");
			String[] local = localVersion.trim().split("[.-]");
			for (int i = 0; i < Math.max(server.length, local.length); i++) {
				long s = i < server.length ? Long.parseLong(server[i]) : 0;
				long l = i < local.length ? Long.parseLong(local[i]) : 0;
				if (s != l) {
					return s > l;
				}
			}
		} catch (Exception e) {
			// A non-numeric segment or a null version ends here and returns false.
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 是否有接收静默安装广播的安装器
	 */
	public static boolean isInstallerAvailable(Context context) {
		// True when at least one receiver handles the install broadcast action.
		return !context.getPackageManager()
				.queryBroadcastReceivers(new Intent(FlagUpdateManager.DEFAULT_INSTALL), 0).isEmpty();
	}

	/**
	 * 应用类型: 0 未安装, 1 用户应用, 2 系统应用, 6 已更新的系统应用
	 */
	public static int checkAppType(Context context, String packageName) {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(packageName, 0);
			// This flag is tested first because an updated system app also carries FLAG_SYSTEM.
			if ((info.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0) {
				return 6;
			}
			return (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0 ? 2 : 1;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}
}
