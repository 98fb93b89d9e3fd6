package com.ixravio.free.gba.settings;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.ContextMenu;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the on-screen controls of a layout as items that can be moved and resized.
 */
public class ControlLayoutView extends View
{
	public interface OnSizeChangeListener
	{
		void onSizeChanged(int oldWidth, int oldHeight, int newWidth, int newHeight);
	}

	public interface OnItemChangeListener
	{
		void onItemChanged(LayoutControl item);
	}

	public static class ControlContextInfo implements ContextMenu.ContextMenuInfo
	{
		public LayoutControl control;
	}

	public static class LayoutControl
	{
		private String type;
		private final Rect bounds = new Rect();
		private boolean keepAspectRatio;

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

		public void setBounds(int left, int top, int width, int height)
		{
			bounds.set(left, top, left + width, top + height);
		}

		public void setMinimumSize(int width, int height)
		{
		}

		public boolean isKeepAspectRatio()
		{
			return keepAspectRatio;
		}

		public void setKeepAspectRatio(boolean keep)
		{
			keepAspectRatio = keep;
		}

		public void captureAspectRatio()
		{
		}
	}

	private final ArrayList<LayoutControl> items = new ArrayList<LayoutControl>();

	public ControlLayoutView(Context context)
	{
		super(context);
	}

	public LayoutControl addItem(Bitmap bitmap, Rect bounds)
	{
		final LayoutControl control = new LayoutControl();
		control.bounds.set(bounds);
		items.add(control);
		return control;
	}

	public List<LayoutControl> getAllItems()
	{
		return items;
	}

	public void removeItem(LayoutControl control)
	{
		items.remove(control);
	}

	public void removeAllItems()
	{
		items.clear();
	}

	public void sendToBack(LayoutControl control)
	{
	}

	public void setCurrentItem(LayoutControl control)
	{
	}

	public void setGridSize(int size)
	{
	}

	public void setOnSizeChangeListener(OnSizeChangeListener listener)
	{
	}

	public void setOnItemChangeListener(OnItemChangeListener listener)
	{
	}
}
