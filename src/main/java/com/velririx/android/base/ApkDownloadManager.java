/*
 * Queues APK downloads so they run one at a time on a single worker thread, and tracks every
 * accepted task in a parallel list so that duplicates and pauses can be resolved. start builds or
 * obtains a DownloadRunnable and looks for an equal task already in the list. If it finds one, it
 * gives that task the caller's listener; if not, it submits the new task to the executor and
 * appends it to the list. pause and pauseALL undo this pairing: they pull tasks out of the
 * executor's waiting queue, ask a running task to pause, and drop tasks from the list. The
 * mutating methods are synchronized on the manager, but the lookup helpers are not.
 */
package com.velririx.android.base;

import android.content.Context;

import com.velririx.android.util.Logger;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * APK下载管理器,单例
 */
public class ApkDownloadManager {

    private final static String TAG = "ApkDownloadManager";
    /**
     * Guards creation of the single instance in getInstance.
     */
    private static Object LOCK = new Object();
    private static ApkDownloadManager instance;
    /**
     * Holds the application context rather than the caller's, because the manager lives in a
     * static field for the life of the process.
     */
    private Context mContext;

    /**
     * Lets callers supply their own DownloadRunnable; returning null makes start return without
     * doing anything.
     */
    public interface DownloadRunnableCreater {
        DownloadRunnable createDownloadRunnable();
    }

    /**
     * 获取单例
     *
     * @param context
     * @return
     */
    public static ApkDownloadManager getInstance(Context context) {
        synchronized (LOCK) {
            if (instance == null) {
                // The first caller's context decides mContext, and contexts passed on later calls
                // are ignored.
                instance = new ApkDownloadManager(context);
            }
            return instance;
        }
    }

    private ApkDownloadManager(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * One core thread, one maximum thread and an unbounded queue mean submitted tasks run strictly
     * one after another in submission order, and execute never rejects a task for lack of
     * capacity.
     */
    private ThreadPoolExecutor mThreadPoolExecutor = new ThreadPoolExecutor(1, 1, 0L,
            TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());

    /**
     * 下载队列
     */
    List<DownloadRunnable> downloadRunnables = new LinkedList<>();

    /**
     * 下载
     *
     * @param remotePath       远程apk路径(下载路径)
     * @param localPath        本地位置(存储路径)
     * @param downloadListener
     */
    public synchronized void start(String remotePath, String localPath, DownloadRunnable.OnDownloadListener downloadListener, Object obj) {
        // Uses the default DownloadRunnable and passes no ndinfo.
        start(null, remotePath, localPath, downloadListener, null, obj);
    }


    /**
     * 下载
     *
     * @param runnableCreater  下载任务的创建者
     * @param remotePath       远程apk路径(下载路径)
     * @param localPath        本地位置(存储路径)
     * @param downloadListener
     */
    public synchronized void start(DownloadRunnableCreater runnableCreater, String remotePath, String localPath, DownloadRunnable.OnDownloadListener downloadListener, String ndinfo, Object obj) {
        DownloadRunnable downloadRunnable;
        if (runnableCreater != null) {
            downloadRunnable = runnableCreater.createDownloadRunnable();
        } else {
            downloadRunnable = new DownloadRunnable(mContext);
        }

        // The paths are set before the duplicate lookup below, because findDownloadRunnable
        // compares this configured object by equals.
        if (downloadRunnable != null) {
            downloadRunnable.apkDownloadManager = this;
            downloadRunnable.setRemotePath(remotePath);
            downloadRunnable.setLocalPath(localPath);
            downloadRunnable.setNdinfo(ndinfo);
        } else {
            return;
        }

        //处理相同下载任务的排队
        DownloadRunnable exisDownloadRunnable = findDownloadRunnable(downloadRunnable);
        // An equal task is already tracked, so no second download is submitted; the existing task
        // gets this caller's listener, and obj is not applied to it.
        if (exisDownloadRunnable != null) {
            exisDownloadRunnable.setDownloadListener(downloadListener);
            try {
                Logger.getInstance().d(TAG, "下载队列第---------------------" + downloadRunnables.indexOf(exisDownloadRunnable) + "位");
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            downloadRunnable.setObj(obj); //设置标志
            downloadRunnable.setDownloadListener(downloadListener);
            // The executor is fed before the list is updated, and both steps run under the method
            // lock, so other synchronized callers never see one change without the other.
            mThreadPoolExecutor.execute(downloadRunnable);
            // The logged position is 1-based: with two tasks already tracked, the new one is
            // reported as 3.
            Logger.getInstance().d(TAG, "下载队列第------------------------" + (downloadRunnables.size() + 1) + "位");
            downloadRunnables.add(downloadRunnable);

        }
    }


    public synchronized void pause(String remotePath, String localPath) {
        //到下载列表里面找到相同的DownloadRunnable
        DownloadRunnable delegateDownloadRunnable = new DownloadRunnable(mContext);
        delegateDownloadRunnable.setRemotePath(remotePath);
        delegateDownloadRunnable.setLocalPath(localPath);
        DownloadRunnable exisDownloadRunnable = findDownloadRunnable(delegateDownloadRunnable);
        if (exisDownloadRunnable != null) {
            boolean inqueue = checkInQueue(exisDownloadRunnable);
            // A task still waiting in the executor queue can simply be removed. One that has
            // already started, even between the check and the remove, must be told to pause itself.
            if (!inqueue || !mThreadPoolExecutor.remove(exisDownloadRunnable)) {
                exisDownloadRunnable.pause();
            }
            // The task is dropped from tracking in both branches, so a later start with the same
            // paths submits a fresh task.
            downloadRunnables.remove(exisDownloadRunnable);
        }
    }

    /**
     * Inspects only tasks still waiting in the executor queue, so the task currently running is
     * not found there and yields false.
     */
    public boolean checkInQueue(DownloadRunnable downloadRunnable) {
        boolean inqueue = false;

        //检查是否正任务队列有相同的下载
        Queue<Runnable> queue = mThreadPoolExecutor.getQueue();
        for (Runnable r : queue) {
            if (r instanceof DownloadRunnable) {
                DownloadRunnable queueDownloadRunnable = (DownloadRunnable) r;
                if (queueDownloadRunnable.equals(downloadRunnable)) {
                    inqueue = true;
                }
            }
        }

        return inqueue;
    }

    /**
     * Returns the first tracked task equal to the probe, or null when none matches.
     */
    public DownloadRunnable findDownloadRunnable(DownloadRunnable downloadRunnable) {
        DownloadRunnable delegateDownloadRunnable = null;
        for (DownloadRunnable dr : downloadRunnables) {
            if (dr.equals(downloadRunnable)) {
                delegateDownloadRunnable = dr;
                break;
            }
        }
        return delegateDownloadRunnable;
    }

    /**
     * The probe carries only the two paths and is never submitted.
     */
    public boolean checkInQueue(String remotePath, String localPath) {
        DownloadRunnable downloadRunnable = new DownloadRunnable(mContext);
        downloadRunnable.setRemotePath(remotePath);
        downloadRunnable.setLocalPath(localPath);
        return checkInQueue(downloadRunnable);
    }

    public DownloadRunnable findDownloadRunnable(String remotePath, String localPath) {
        DownloadRunnable downloadRunnable = new DownloadRunnable(mContext);
        downloadRunnable.setRemotePath(remotePath);
        downloadRunnable.setLocalPath(localPath);
        return findDownloadRunnable(downloadRunnable);
    }

    public DownloadRunnable getHeadDownloadRunnable() {
        // Returns the oldest tracked task, or null when the list is empty.
        return downloadRunnables.size() == 0 ? null : downloadRunnables.get(0);
    }

    public List<DownloadRunnable> getDownloadRunnables() {
        // Returns the live list, not a copy, so changes made through it alter the manager's
        // bookkeeping outside its lock.
        return downloadRunnables;
    }

    public ThreadPoolExecutor getThreadPoolExecutor() {
        return mThreadPoolExecutor;
    }

    public synchronized void pauseALL() {
        //从后往前,逐个从队列中移除
        int size = downloadRunnables.size();
        if (size == 0) {
            return;
        }
        int index;
        // With three tracked tasks, indices 2 and 1 are removed from the executor queue and the
        // loop stops at index 0; that head task is then paused instead of removed.
        for (index = size - 1; index > 0; index--) {
            mThreadPoolExecutor.remove(downloadRunnables.get(index));
        }
        //只剩下队列首部正在下载的任务
        DownloadRunnable downloadRunnable = downloadRunnables.get(index);
        //暂停下载
        if (downloadRunnable != null) {
            downloadRunnable.pause();
        }

        //清空列表
        downloadRunnables.clear();
    }

}
