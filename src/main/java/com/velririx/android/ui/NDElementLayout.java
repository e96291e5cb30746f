/*
 * Shows the view for one adapter position inside an NDFlingGalleryLayout, which it joins when
 * constructed. When the adapter has no Handler, refreshView builds the view on the calling thread.
 * Otherwise it queues a SyncAction on this element's single-thread executor, which calls
 * adapter.makeView and posts endMakeView back through the Handler. endMakeView then shows the view
 * and signals the Monitor. Positions out of range, or a null view, show the blank invalidView
 * instead.
 */
package com.velririx.android.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Holds one element view of the fling gallery and loads its content from the
 * adapter, synchronously or on a background executor.
 */
public class NDElementLayout extends FrameLayout {

	/** Container reference */
	private NDFlingGalleryLayout flingGallery;
	/** Blank view, used if the position is invalid. */
	private FrameLayout invalidView;
	/** View currently shown for the position. */
	private View integrityView;
	/** Monitor notified when a view has been made asynchronously */
	private NDFlingGalleryLayout.Monitor monitor;
	/** Adapter position */
	private int position;
	/**
	 * Because there is only one thread, this element's SyncAction tasks run one at a time in the
	 * order they were submitted; the executor is also passed to adapter.makeView.
	 */
	private ExecutorService executorService;

	/**
	 * Creates the element and attaches it to the container
	 * 
	 * @param flingGallery
	 */
	@SuppressWarnings("deprecation")
	public NDElementLayout(NDFlingGalleryLayout flingGallery) {
		super(flingGallery.getContext());

		this.flingGallery = flingGallery;
		invalidView = new FrameLayout(this.flingGallery.getContext());
		invalidView.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		
		setLayoutParams(new FrameLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		executorService = Executors.newSingleThreadExecutor();
		this.flingGallery.addView(this);
	}
	
	public ExecutorService getExecutorService() {
		return executorService;
	}

	public void setMonitor(NDFlingGalleryLayout.Monitor monitor) {
		this.monitor = monitor;
	}

	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);

		// Each layout pass asks the adapter to run delayLoadImage.
		if (flingGallery.mAdapter != null)
			flingGallery.mAdapter.delayLoadImage();
	}

	/**
	 * Replaces current view with a view returned from the adapter. When the
	 * adapter has a handler, the view is made on the executor; otherwise it is
	 * fetched directly. A blank view is used when the result is null.
	 * 
	 * @param position
	 *            adapter position
	 */
	public void refreshView(int position) {
		// The position is stored before the task is queued, and SyncAction reads this field only
		// when it runs, so a later refreshView changes the position a queued task uses.
		this.position = position;
		if (flingGallery.mAdapter != null&&flingGallery.mAdapter.getHandler()!=null) {
			executorService.submit(new SyncAction());
		} else {
			if (integrityView != null)
				this.removeView(integrityView);

			if (flingGallery.mAdapter != null) {
				// Valid positions run from 0 up to and including getLastAdapterIndex().
				if (this.position >= 0
						&& this.position <= flingGallery.getLastAdapterIndex()) {
					integrityView = flingGallery.mAdapter.getView(this.position, null,
							this);
				} else {
					integrityView = null;
				}

				if (integrityView == null)
					integrityView = invalidView;

				// A View can have only one parent, so it is detached first; otherwise addView
				// would throw.
				if (integrityView.getParent() != null)
					((ViewGroup) integrityView.getParent())
							.removeView(integrityView);

				addView(integrityView);
			}
		}
	}

	/**
	 * Runs on the adapter's Handler and fetches the view again with getView. mAdapter is used
	 * without a null check, and the monitor must already be set through setMonitor.
	 */
	public void endMakeView() {
		if (integrityView != null)
			this.removeView(integrityView);

		if (this.position >= 0
				&& this.position <= flingGallery.getLastAdapterIndex()) {
			integrityView = flingGallery.mAdapter.getView(this.position, null, this);
		} else {
			integrityView = null;
		}
		if (integrityView == null) {
			integrityView = invalidView;
		}
		try {
			// Failures while adding the view are printed, and the monitor is still signalled
			// below.
			addView(integrityView);
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			monitor.gotMessage();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public void requestFocusDeligate() {
		requestFocus();
		if (flingGallery.onItemSelectedListener != null) {
			flingGallery.onItemSelectedListener.onItemSelected(null, this,
					flingGallery.currentAdapterIndex, this != null ? getId() : -1L);
		}
		// Logs the element at currentViewIndex, which need not be this one.
		flingGallery.mAdapter.flingGalleryLog(flingGallery.elementViews[flingGallery.currentViewIndex],flingGallery.currentAdapterIndex );
		
	}

	public class SyncAction implements Runnable {

		@Override
		public void run() {
			if (position >= 0 && position <= flingGallery.getLastAdapterIndex()) {
				// endMakeView is posted only when makeView returns true; on false, this task shows
				// no view and does not signal the monitor.
				if(flingGallery.mAdapter.makeView(NDElementLayout.this, executorService, position)){
					flingGallery.mAdapter.getHandler().post(new Runnable() {
						
						@Override
						public void run() {
							endMakeView();
						}
					});
				}
			} else {
				// An out-of-range position still posts endMakeView, so the blank view is shown and
				// the monitor is signalled.
				flingGallery.mAdapter.getHandler().post(new Runnable() {
					
					@Override
					public void run() {
						endMakeView();
					}
				});
			}
			
			
		}
	}

}
