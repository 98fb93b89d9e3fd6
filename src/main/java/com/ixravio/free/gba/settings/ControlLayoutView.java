package com.ixravio.free.gba.settings;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.ContextMenu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the on-screen controls of a layout as items that can be moved and resized. Items are drawn
 * in list order, so the first item is at the back. A drag moves the item under the finger, a drag
 * from its bottom-right corner resizes it, and a long press opens the context menu for it.
 */
public class ControlLayoutView extends View
{
	public interface OnSizeChangeListener
	{
		/**
		 * The same order as View.onSizeChanged: the new size first, then the old one (0 at the
		 * first layout).
		 */
		void onSizeChanged(int width, int height, int oldWidth, int oldHeight);
	}

	public interface OnItemChangeListener
	{
		void onItemChanged(LayoutControl item);
	}

	public static class ControlContextInfo implements ContextMenu.ContextMenuInfo
	{
		public LayoutControl control;
	}

	public class LayoutControl
	{
		private String type;
		private final Bitmap bitmap;
		private final Rect bounds = new Rect();
		private int minWidth;
		private int minHeight;
		private boolean keepAspectRatio;
		private float aspectRatio;

		LayoutControl(Bitmap bitmap, Rect bounds)
		{
			this.bitmap = bitmap;
			this.bounds.set(bounds);
		}

		public String getType()
		{
			return type;
		}

		public void setType(String type)
		{
			this.type = type;
		}

		public Rect getBounds()
		{
			return bounds;
		}

		/**
		 * Every bounds change counts as an edit of the item.
		 */
		public void setBounds(int left, int top, int width, int height)
		{
			bounds.set(left, top, left + width, top + height);
			if (itemChangeListener != null)
				itemChangeListener.onItemChanged(this);
			invalidate();
		}

		public void setMinimumSize(int width, int height)
		{
			minWidth = width;
			minHeight = height;
		}

		public boolean isKeepAspectRatio()
		{
			return keepAspectRatio;
		}

		/**
		 * Turning it back on keeps the ratio last captured.
		 */
		public void setKeepAspectRatio(boolean keep)
		{
			keepAspectRatio = keep;
		}

		/**
		 * Takes the ratio of the current bounds as the one to keep, and keeps it.
		 */
		public void captureAspectRatio()
		{
			aspectRatio = (float) bounds.width() / bounds.height();
			keepAspectRatio = true;
		}

		/**
		 * Snaps the corner to the grid and holds the size at the minimum and, if kept, at the
		 * ratio.
		 */
		void resizeTo(int right, int bottom)
		{
			int width = Math.max(snap(right) - bounds.left, minWidth);
			int height = Math.max(snap(bottom) - bounds.top, minHeight);

			if (keepAspectRatio)
			{
				height = Math.round(width / aspectRatio);
				if (height < minHeight)
				{
					height = minHeight;
					width = Math.round(height * aspectRatio);
				}
			}
			setBounds(bounds.left, bounds.top, width, height);
		}

		void moveTo(int left, int top)
		{
			left = Math.max(0, Math.min(snap(left), getWidth() - bounds.width()));
			top = Math.max(0, Math.min(snap(top), getHeight() - bounds.height()));
			setBounds(left, top, bounds.width(), bounds.height());
		}

		/**
		 * The side of the square resize handle at the bottom-right corner.
		 */
		int cornerSize()
		{
			return Math.min(bounds.width(), bounds.height()) / 3;
		}

		boolean inCorner(float x, float y)
		{
			final int corner = cornerSize();
			return x >= bounds.right - corner && y >= bounds.bottom - corner;
		}
	}

	private final ArrayList<LayoutControl> items = new ArrayList<LayoutControl>();
	private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final Paint framePaint = new Paint();
	private final int touchSlop;
	private LayoutControl currentItem;
	private int gridSize = 1;
	private OnSizeChangeListener sizeChangeListener;
	private OnItemChangeListener itemChangeListener;

	// The touch in progress: the item, the mode and where the finger and the item started
	private LayoutControl touchedItem;
	private boolean resizing;
	private boolean dragging;
	private float downX;
	private float downY;
	private final Rect startBounds = new Rect();

	private final Runnable longPress = new Runnable()
	{
		@Override
		public void run()
		{
			showContextMenu();
			touchedItem = null;
		}
	};

	public ControlLayoutView(Context context)
	{
		super(context);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		framePaint.setStyle(Paint.Style.STROKE);
		framePaint.setColor(0xffffff00);
	}

	private int snap(int value)
	{
		return Math.round((float) value / gridSize) * gridSize;
	}

	/**
	 * The top-most item containing the point, or null.
	 */
	private LayoutControl findItemAt(float x, float y)
	{
		for (int i = items.size() - 1; i >= 0; i--)
		{
			final LayoutControl item = items.get(i);
			if (item.bounds.contains((int) x, (int) y))
				return item;
		}
		return null;
	}

	public LayoutControl addItem(Bitmap bitmap, Rect bounds)
	{
		final LayoutControl control = new LayoutControl(bitmap, bounds);
		items.add(control);
		invalidate();
		return control;
	}

	public List<LayoutControl> getAllItems()
	{
		return items;
	}

	public void removeItem(LayoutControl control)
	{
		items.remove(control);
		if (currentItem == control)
			currentItem = null;
		invalidate();
	}

	public void removeAllItems()
	{
		items.clear();
		currentItem = null;
		invalidate();
	}

	public void sendToBack(LayoutControl control)
	{
		if (items.remove(control))
			items.add(0, control);
		invalidate();
	}

	public void setCurrentItem(LayoutControl control)
	{
		currentItem = control;
		invalidate();
	}

	public void setGridSize(int size)
	{
		gridSize = Math.max(size, 1);
	}

	public void setOnSizeChangeListener(OnSizeChangeListener listener)
	{
		sizeChangeListener = listener;
	}

	public void setOnItemChangeListener(OnItemChangeListener listener)
	{
		itemChangeListener = listener;
	}

	@Override
	protected ContextMenu.ContextMenuInfo getContextMenuInfo()
	{
		final ControlContextInfo info = new ControlContextInfo();
		info.control = touchedItem;
		return info;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		if (sizeChangeListener != null)
			sizeChangeListener.onSizeChanged(w, h, oldw, oldh);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		for (LayoutControl item : items)
			canvas.drawBitmap(item.bitmap, null, item.bounds, bitmapPaint);

		if (currentItem != null)
		{
			final Rect b = currentItem.bounds;
			final int corner = currentItem.cornerSize();
			canvas.drawRect(b, framePaint);
			canvas.drawRect(b.right - corner, b.bottom - corner, b.right, b.bottom, framePaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		final float x = event.getX();
		final float y = event.getY();

		switch (event.getActionMasked())
		{
		case MotionEvent.ACTION_DOWN:
			touchedItem = findItemAt(x, y);
			if (touchedItem == null)
				return true;
			setCurrentItem(touchedItem);
			resizing = touchedItem.inCorner(x, y);
			dragging = false;
			downX = x;
			downY = y;
			startBounds.set(touchedItem.bounds);
			postDelayed(longPress, ViewConfiguration.getLongPressTimeout());
			return true;

		case MotionEvent.ACTION_MOVE:
			if (touchedItem == null)
				return true;
			final int dx = (int) (x - downX);
			final int dy = (int) (y - downY);
			// The item stays put until the finger leaves the slop, so a long press can still come.
			if (!dragging && Math.abs(dx) <= touchSlop && Math.abs(dy) <= touchSlop)
				return true;
			dragging = true;
			removeCallbacks(longPress);
			if (resizing)
				touchedItem.resizeTo(startBounds.right + dx, startBounds.bottom + dy);
			else
				touchedItem.moveTo(startBounds.left + dx, startBounds.top + dy);
			return true;

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			removeCallbacks(longPress);
			touchedItem = null;
			return true;
		}
		return true;
	}
}
