package com.android.launcher2;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewDebug;
import android.view.ViewGroup;

public class CellLayout$LayoutParams extends
		android.view.ViewGroup.MarginLayoutParams {
	/**
	 * Horizontal location of the item in the grid.
	 */
	@ViewDebug.ExportedProperty
	public int cellX;

	/**
	 * Vertical location of the item in the grid.
	 */
	@ViewDebug.ExportedProperty
	public int cellY;

	/**
	 * Number of cells spanned horizontally by the item.
	 */
	@ViewDebug.ExportedProperty
	public int cellHSpan;

	/**
	 * Number of cells spanned vertically by the item.
	 */
	@ViewDebug.ExportedProperty
	public int cellVSpan;

	// X coordinate of the view in the layout.
	@ViewDebug.ExportedProperty
	public int pixelX;
	// Y coordinate of the view in the layout.
	@ViewDebug.ExportedProperty
	public int pixelY;

	boolean invalidated;

	public boolean useTemp;

	public int tempCellX;

	public int tempCellY;

	public boolean layoutEnabled = true;

	public boolean autoResize = true;

	public CellLayout$LayoutParams(int cellX, int cellY, int cellHSpan,
			int cellVSpan) {
		// -1 is MATCH_PARENT for both width and height.
		super(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		this.cellX = cellX;
		this.cellY = cellY;
		this.cellHSpan = cellHSpan;
		this.cellVSpan = cellVSpan;
	}

	public CellLayout$LayoutParams(Context context,
			AttributeSet attrs) {
		super(context, attrs);
		// Layouts built from XML or from other params default to a 1x1 span.
		this.cellHSpan = 1;
		this.cellVSpan = 1;
	}

	public CellLayout$LayoutParams(
			android.view.ViewGroup.LayoutParams source) {
		super(source);
		this.cellHSpan = 1;
		this.cellVSpan = 1;
	}

	public void updateLayout(int cellWidth, int cellHeight, int widthGap,
			int heightGap) {
		// When layout is disabled, width, height and pixel position keep their previous values.
		if (this.layoutEnabled){
    
        	int hSpan = this.cellHSpan;
    		int vSpan = this.cellVSpan;
    		int x;
    		// useTemp swaps in the temporary cell position; spans are unchanged.
    		if (this.useTemp) {
    			x = this.tempCellX;
    		} else {
    			x = this.cellX;
    		}
    		int y;
    		if (this.useTemp) {
    			y = this.tempCellY;
    		} else {
    			y = this.cellY;
    		}
    		// Example: 2 spans of 100 px with a 10 px gap and no margins give 210 px; cell 3 then
    		// gives pixelX 3 * 110 = 330.
    		this.width = (hSpan * cellWidth + (hSpan - 1) * widthGap - this.leftMargin - this.rightMargin);
    		this.height = (vSpan * cellHeight + (vSpan - 1) * heightGap - this.topMargin - this.bottomMargin);
    		this.pixelX = (x * (cellWidth + widthGap) + this.leftMargin);
    
    		this.pixelY = (y * (cellHeight + heightGap) + this.topMargin);
			
		}
	}

	@Override
	public String toString() {
		return "(" + this.cellX + ", " + this.cellY + ")";
	}

}
