package com.valronor.elseviercp.ui.base;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * Base webview to handle listening for content height changed.
 */
public class BaseWebView extends WebView
{
	private ContentHeightListener contentHeightListener;
	private int lastContentHeight = 0;

	public BaseWebView(Context context)
	{
		super(context);
	}

	public BaseWebView(Context context,
			AttributeSet attrs)
	{
		super(context, attrs);
	}

	public BaseWebView(Context context,
			AttributeSet attrs,
			int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
	}

	@Override
	public void invalidate()
	{
		super.invalidate();
		// invalidate runs on every redraw, so the listener is told only when the content height
		// actually changes.
		int contentHeight = getContentHeight();
		//don't evaluate unless the height has changed
		if (lastContentHeight == contentHeight) return;

		//store our new content height and alert our listener
		lastContentHeight = contentHeight;
		// The new height is stored even with no listener, so a listener set later hears only of
		// later changes.
		if (contentHeightListener == null) return;

		contentHeightListener.onContentHeightChanged(this);
	}

	@Override
	protected void onDetachedFromWindow()
	{
		//avoid leaks!
		contentHeightListener = null;
		// Resetting to 0 makes a reattached view report its first non-zero height again. The
		// listener must be set again after reattaching.
		lastContentHeight = 0;
		super.onDetachedFromWindow();
	}

	/**
	 * Interface to be implemented by users who need to
	 * handle changes in content height
	 */
	public interface ContentHeightListener
	{
		/**
		 * Callback when the content height of the webview changes
		 */
		void onContentHeightChanged(WebView v);
	}

	/**
	 * Set the listener who will be notified of changes in
	 * content height
	 *
	 * @param chl The new content height listener to set. null to unregister.
	 */
	public void setContentHeightListener(ContentHeightListener chl)
	{
		this.contentHeightListener = chl;
	}

}
