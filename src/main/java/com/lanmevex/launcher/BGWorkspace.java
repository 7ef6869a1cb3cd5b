/*
 * Implements a paged home-screen workspace on top of Workspace. It draws its own pages in
 * dispatchDraw, passing the one or two visible pages through TransitionEffects, and can paint the
 * wallpaper bitmap itself with cross-fades when a page is dragged past either end. The
 * constructor's order matters: setWallpaperHack decides lwpSupported, initTransitionEffects
 * creates the effects object and draw filter, and setupSingleWallpaper sets singleWallpaper and
 * suggests wallpaper dimensions. mScrollX and currentScreen drive the border tests, the wallpaper
 * offset and the drag offset. onScrollStart and onScrollEnd maintain lastScrollX for transition
 * detection, and the page indicator is found lazily in the parent and kept in step on snaps,
 * visibility changes and added pages.
 */
package com.lanmevex.launcher;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.provider.Settings;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.IWindowManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.launcher.transition.effects.TransitionEffects;
import com.launcher.transition.effects.TransitionHost;
import com.android.launcher2.BubbleTextView;
import com.android.launcher2.CellLayout;
import com.android.launcher2.PagedViewIcon;
import com.android.launcher2.ShortcutContainer;
import com.android.launcher2.Workspace;
import com.common.WorkspaceSettings;
import com.welnerel.utils.LogMi;

public class BGWorkspace extends Workspace implements TransitionHost{
    /**
     * Adds anti-aliasing and bitmap filtering while each page is drawn in the transition path of
     * dispatchDraw; created in initTransitionEffects.
     */
    private PaintFlagsDrawFilter drawFilter;
    /**
     * Wallpaper pixels scrolled per pixel of page scroll; computed in onMeasure only while
     * lwpSupported is false, otherwise left at 0.
     */
    private float wallpaperScrollRatio;
    /**
     * -1 between scrolls; onScrollStart records mScrollX so dispatchDraw can tell whether the
     * scroll has moved since the gesture began.
     */
    private float lastScrollX  = -1;
    /**
     * Shared paint whose alpha each border-wallpaper draw resets before every drawBitmap call.
     */
    private Paint wallpaperPaint = new Paint();
    /**
     * False only when the wallpaper hack is on and no live wallpaper is set; then onMeasure and
     * drawWallpaper handle the wallpaper here.
     */
    private boolean lwpSupported = true;
    private boolean wallpaperHackEnabled = true;
    /**
     * Loaded once from wallpaperManager and reused on every later frame; nothing shown here clears
     * it.
     */
    private Bitmap cachedWallpaper;
    private boolean measurePending;
    private boolean wallpaperScrollable = true;
    /**
     * Vertical position of the self-drawn wallpaper, set in onSizeChanged as view height minus
     * decor view height.
     */
    private int wallpaperTopOffset;
    /**
     * Filled by loadScreenSettings; onFinishInflate inflates exactly this many pages.
     */
    protected int configuredScreenCount;
    PageIndicator pageIndicator;
    protected TransitionEffects transitionEffects;
    
    public BGWorkspace(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The context is cast to Activity in setupSingleWallpaper, so this view must be inflated with
     * an Activity context or construction throws ClassCastException.
     */
    public BGWorkspace(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWallpaperHack(WorkspaceSettings.isWallpaperHack(context));
        initTransitionEffects(context);
        setupSingleWallpaper();
        setAllowOverScroll(false);
        LogMi.i("BGWorkspace", "BGWorkspace 0000 cycleScreen="+cycleScreen);
    }
    
    /**
     * True only while the first page is dragged past its left edge, i.e. the scroll position is
     * negative.
     */
    private boolean isOutFirstScreen() {
        LogMi.i("BGWorkspace", "isOutFirstScreen mScrollX="+mScrollX+", mCurrentPage="+currentScreen);
        return (mScrollX < 0 && currentScreen == 0);
    }

    /**
     * True only while on the last page and scrolled beyond its start, e.g. 5 pages of width 1080
     * need mScrollX above 4320.
     */
    private boolean isOutLastScreen() {
        return (mScrollX > (getWidth() * (getChildCount() - 1)) && currentScreen == (getChildCount() - 1));
    }

    /**
     * Queries the window manager service over binder; a RemoteException yields false, so callers
     * then use the full bitmap height.
     */
    private boolean hasNavigationBar() {
        IWindowManager wm = IWindowManager.Stub.asInterface(ServiceManager.getService(Context.WINDOW_SERVICE));
        boolean res = false;
        try {
            res = wm.hasNavigationBar();
        } catch (RemoteException e) {
            LogMi.e("BGWorkspace", "hasNavigationBar RemoteException:", e);
        }
        return res;
    }

    /**
     * Maps page scroll to wallpaper x, e.g. ratio 0.5 and mScrollX 2160 give 1080, then applies
     * the clamps and overrides below in order, so later cases win.
     */
    private float computeWallpaperX() {
        float wpScrollX = mScrollX * wallpaperScrollRatio;
        LogMi.i("BGWorkspace", "dispatchDraw wallpaperX="+wpScrollX);

        // Keeps the wallpaper's right end from leaving the view, e.g. width 1080, scrollRange
        // 2160, x -1500: -1500+2160=660<1080, so x becomes -1080.
        if (wpScrollX + scrollRange < getRight() - getLeft()) {
            wpScrollX = getRight() - getLeft() - scrollRange;
        }

        // During left overscroll the wallpaper simply follows the scroll instead of the ratio.
        if (mScrollX < 0) {
            wpScrollX = mScrollX;
        }
        // Past the end of the last child, the wallpaper is aligned so its far end meets the view's
        // right edge.
        if (mScrollX > getChildAt(getChildCount() - 1).getRight() - (mRight - mLeft)) {
            wpScrollX = mScrollX - scrollRange + (mRight - mLeft);
        }

        if (!wallpaperScrollable || getChildCount() == 1) {
            // We always want the wallpaper in the center, even if we only have one page
            wpScrollX = getScrollX() - scrollRange/2 + getRight()/2;
        }
        return wpScrollX;
    }
    
    /**
     * When true, dispatchDraw takes the plain path that draws all visible pages without
     * transitions.
     */
    private boolean shouldSkipDraw() {
        return isShown() && drawGate.isActive();
    }
    
    /**
     * Returns 0 or 2..9, never 1: a first draw of 1, the random marker, is replaced by 1 plus
     * 1..7.
     */
    private int randomTransitionType() {
        int currentTrans = (int)(Math.random() * 10);
        if (currentTrans == 1) {
            currentTrans = currentTrans + ((int)(Math.random() * 7) + 1);
        }
        return currentTrans;
    }

    /**
     * The effects object is created only once; for stored type 1 a random type is drawn just to
     * choose the layer setting, while transEffect itself stays 1.
     */
    private void initTransitionEffects(Context context) {
    	if(transitionEffects == null) {
    		transitionEffects = new TransitionEffects(context);
    	}
        transEffect = WorkspaceSettings.getTransEffect(launcher);
        int currentTrans = transEffect;
        if (transEffect == 1) {
            currentTrans = randomTransitionType();
            setHardWareAccEnable(transitionEffects.isHardwareAccelerated(currentTrans));
        } else {
            setHardWareAccEnable(transitionEffects.isHardwareAccelerated(currentTrans));
        }
        drawFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG
                | Paint.FILTER_BITMAP_FLAG);
    }

    /**
     * Lazy load; if the manager returns null, the next call tries again.
     */
    private Bitmap getCurrentDrawingWallpaper(){
        if (cachedWallpaper == null) {
            cachedWallpaper = wallpaperManager.getBitmap();
        }
        return cachedWallpaper;
    }

    /**
     * Draw a wallpaper in alpha at the right boarder of workspace.
     */
    private void drawRightBorderWallpaper(Canvas canvas, Bitmap bitmap, float x) {
    	// Cross-fades over the overshoot past the last page. Example: width 1080, 5 pages,
    	// mScrollX 4590: gap 4320, diff 270, first alpha 255-63=192, second 63, summing to 255.
    	int y = wallpaperTopOffset;
    	
        // First round draw the old wallpaper whose alpha is changed linearly
    	int absGapX = (getChildCount() - 1) * getWidth();
        // The overshoot is clamped to one page width, so the fade completes after a full page of
        // overscroll.
        int drawDiffAlpha = Math.min(getWidth(), Math.abs(mScrollX - absGapX));
        LogMi.i("BGWorkspace", "wallpaper bitmapW="+bitmap.getWidth()+",wallpaperHeight="+bitmap.getHeight());
        int newAlpha = 255 - Math.min(255, drawDiffAlpha * 255 / getWidth());
        if (newAlpha > 0) {
            wallpaperPaint.setAlpha(newAlpha);
            canvas.drawBitmap(bitmap, x, y, wallpaperPaint);
        
            LogMi.i("BGWorkspace","draw 111 old wallpaper with alpha alpha "+newAlpha+",x="+x+",mCurrentPage="+currentScreen);
        }
        
        // Second round, draw the visible part of the wallpaper with the complementary alpha
        Rect src = null;
        float left = mScrollX;
        float right = left + getWidth();
        int h = bitmap.getHeight();
        // The navigation bar height is removed from the source rectangle so only the bitmap area
        // above it is stretched into the view.
        if (hasNavigationBar()) {
            h -= getNavigationBarHeight();
        }
        // The source is the bitmap's top-left page-width strip, drawn into the visible window from
        // wallpaperTopOffset to the view bottom.
        src = new Rect(0, 0, getWidth(), h);
        RectF dst = new RectF(left, y, right, getBottom());
        int newAlpha2 = Math.min(255, drawDiffAlpha * 255 / getWidth());
        LogMi.i("BGWorkspace"," drawAlphaWallpaperAtRightBorder draw, left="+left+",right="+right+",mScrollX="+mScrollX+",alpha="+newAlpha2);
        wallpaperPaint.setAlpha(newAlpha2);
        canvas.drawBitmap(bitmap, src, dst, wallpaperPaint);
    }

    /**
     * Shifts the canvas by the width of all pages, e.g. 5 pages of 1080 give 5400, so a wrapped
     * page appears on the opposite side; the conditions match shouldTranslateCanvas.
     */
    private void translateCanvasForCycle(Canvas canvas, boolean isLeft){
        if( (scrollOffset<0) && isLeft ){
        	if(scrollOffset < 0)
        		{}
            canvas.translate(-getMeasuredWidth() * getChildCount(), 0);
        }else if( (scrollOffset > cycleThreshold) && !isLeft ){
            canvas.translate(getMeasuredWidth() * getChildCount(), 0);
        }
    }

    /**
     * Draw a wallpaper in alpha at the left boarder of workspace.
     */
    private void drawLeftBorderWallpaper(Canvas canvas, Bitmap bitmap, float x) {
        // Mirrors the right-border fade using |mScrollX|, e.g. mScrollX -540 at width 1080 gives
        // alpha 128 then 127, but samples the bitmap's rightmost page-width strip.
        int y = wallpaperTopOffset;
        LogMi.i("BGWorkspace", "Workspace___dispatchDraw____x="+x+"__y="+y);
        
        int absX = Math.abs(mScrollX);
        int newAlpha = 255 - Math.min(255, absX * 255 / getWidth());
        if (newAlpha > 0) {
            wallpaperPaint.setAlpha(newAlpha);
            canvas.drawBitmap(bitmap, x, y, wallpaperPaint);
            LogMi.i("BGWorkspace","draw 111 old wallpaper with alpha alpha "+newAlpha+",x="+x+",mCurrentPage="+currentScreen);
        }
        
        Rect src = new Rect(bitmap.getWidth() - getWidth(), 0,
        		bitmap.getWidth(),
				hasNavigationBar() ? bitmap.getHeight() - getNavigationBarHeight() : bitmap.getHeight());
        float left = mScrollX;
        float right = mScrollX + getWidth();
        LogMi.i("BGWorkspace","left="+left+",right="+right+",mScrollX="+mScrollX);
        RectF dst = new RectF(left, y, right, getBottom());
        int newAlpha2 = Math.min(255, absX * 255 / getWidth());
        wallpaperPaint.setAlpha(newAlpha2);
        canvas.drawBitmap(bitmap, src, dst, wallpaperPaint);
    }

    /**
     * Offset of the scroll from the nearest page boundary; 0 means aligned, which dispatchDraw
     * uses for justDrawCurrentScreen.
     */
    private float computeDragScrollX(int leftScreen, int rightScreen) {
        LogMi.i("BGWorkspace", "leftScreen="+leftScreen+",rightScreen=" + rightScreen
        		+",mCurScreen="+currentScreen);
        float dScrollX;
        // Example, width 1080: current 1, pages 1-2 visible, mScrollX 1350 gives 1350-1080=270;
        // current 2, mScrollX 1890 gives 1890-2160=-270 from the right branch.
        if (leftScreen >= currentScreen && mScrollX >= 0) {
            dScrollX = mScrollX - getWidth() * leftScreen;
            LogMi.i("BGWorkspace", "trag to left 111 dScrollx ="+dScrollX);
            // Without cycling, an offset of a full page or more is folded back by one width so it
            // stays within one page.
            if (dScrollX >= getWidth() && !isCurrentScreenCycle()) {
                dScrollX = dScrollX - getWidth();
            }
            LogMi.i("BGWorkspace", "trag to left 222 dScrollx ="+dScrollX);
        } else {
            dScrollX = mScrollX - getWidth() * rightScreen;
            LogMi.i("BGWorkspace", "trag to right 111 dScrollX="+dScrollX);
            if (dScrollX <= -getWidth() && !isCurrentScreenCycle()) {
                dScrollX = dScrollX + getWidth();
            }
            LogMi.i("BGWorkspace", "trag to right 222 dScrollX="+dScrollX);
        }
        return  dScrollX;
    }

    private int getNavigationBarHeight() {
        return launcher.getResources().getDimensionPixelSize(R.dimen.navigation_bar_height);
    }

    @Override
	protected void updateWallpaperOffsets() {
        // With a single wallpaper the superclass offset updates are skipped entirely, leaving the
        // system wallpaper offsets untouched.
        if (!singleWallpaper) {
            super.updateWallpaperOffsets();
        }
    }

    @Override
	protected void syncWallpaperOffsets() {
        if (!singleWallpaper) {
            super.syncWallpaperOffsets();
        }
    }

	@Override
	public void applyRandomTransition() {
        // Only the layer setting changes; transEffect keeps its stored value.
        setHardWareAccEnable(transitionEffects.isHardwareAccelerated(randomTransitionType()));
	}

    /**
     * Make indicator visible & set it alpha 1
     */
	public void showNumberIndicator() {
        // Does nothing if the indicator has not been resolved yet; this method does not look it
        // up.
        if (pageIndicator != null) {
        	((View) pageIndicator).setAlpha(1f);
        	((View) pageIndicator).setVisibility(VISIBLE);
        }
	}
    /**
     * Suggests a portrait-shaped wallpaper: the shorter display side becomes the width and the
     * longer the height, e.g. 1920x1080 gives 1080x1920.
     */
    public void setupSingleWallpaper() {
        LogMi.i("BGWorkspace", "__test wallpaper :is a single wallpaper");
        // Writes a system setting, which needs settings-write permission for the app.
        Settings.System.putString(getContext().getContentResolver(),
                "SINGLE_WALLPAPER_KEY", "true");
        singleWallpaper = true;
        DisplayMetrics realMetrics = new DisplayMetrics();
        ((Activity) getContext()).getWindowManager().getDefaultDisplay()
	.getMetrics(realMetrics);
        int wp_width = 0;
        if (realMetrics.widthPixels > realMetrics.heightPixels) {
            wp_width = realMetrics.heightPixels;
        } else {
            wp_width = realMetrics.widthPixels;
        }
        int wp_height = 0;
        if (realMetrics.widthPixels < realMetrics.heightPixels) {
            wp_height = realMetrics.heightPixels;
        } else {
            wp_height = realMetrics.widthPixels;
        }
        int hintWidth = wp_width;
        int hintHeight = wp_height;
        // If reading the hints fails, they keep the computed size, so no suggestion is made.
        try {
            hintWidth = wallpaperManager.getIWallpaperManager()
                    .getWidthHint();
            hintHeight = wallpaperManager.getIWallpaperManager()
                    .getHeightHint();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // Calls suggestDesiredDimensions only when either stored hint differs, so repeated
        // construction does not resend the same size.
        if ((hintWidth != wp_width || hintHeight != wp_height)) {
            wallpaperManager.suggestDesiredDimensions(wp_width, wp_height);
        }
    }

    @Override
    public void setScreenAlpha(int screen, float alpha) {
        // screen must be a valid child index; otherwise getChildAt returns null and this throws.
        getChildAt(screen).setAlpha(alpha);
    }
    
    @Override
    public void onIconEvent(PagedViewIcon icon) {
        
    }

    @Override
    public boolean drawScreenChild(Canvas canvas, int childIndex, long drawingTime) {
        // Reports false for every child and draws nothing itself.
        return false;
    }

    @Override
    protected void snapToPage(int whichPage, int duration, int delay) {
        LogMi.i("BGWorkspace", "snapToPage whichPage="+whichPage);
        super.snapToPage(whichPage, duration, delay);
        // Resolves the indicator on demand, then moves it to the target page after the superclass
        // starts the snap.
        if(pageIndicator == null) getNumberIndicator();
        if(pageIndicator != null) pageIndicator.setCurrentPage(whichPage);
    }

    /**
     * Left side: false for pages before the current one, or in cycle mode during left overscroll
     * of the first page; right side mirrors this for pages after the current one and overscroll
     * past the last. The result is passed to applyTransition as isDrawScreen.
     */
    @Override
    public boolean shouldDrawScreen(int screen,boolean isLeft) {
        boolean result = true;
        if(isLeft){
            if(isCurrentScreenCycle()){
                LogMi.i("BGWorkspace", " isCurrentScreenCycle isOutFirstScreen="+isOutFirstScreen()+","
                        +"screen >= mCurrentScreen ="+(screen >= currentScreen));
                if( screen < currentScreen || isOutFirstScreen()) {
                    result = false;
                }else{
                    result = true;
                }
            }else{
                if( screen < currentScreen ) {
                    result = false;
                }else{
                    result = true;
                }
            }
        }else{
            if(isCurrentScreenCycle()){
                if((currentScreen < screen) || isOutLastScreen() )  {
                    result = false;
                }else{
                    result = true;
                }
            }else{
                if( currentScreen < screen ) {
                    result = false;
                }else{
                    result = true;
                }
            }
        }
        return result;
    }

	@Override
	public boolean shouldTranslateCanvas(boolean isLeft) {
		boolean result = false;
		// Same conditions under which translateCanvasForCycle shifts the canvas.
		if( (scrollOffset<0) && isLeft )
			result = true;
		else if( (scrollOffset > cycleThreshold) && !isLeft )
			result = true;
        return result;
	}
	
    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Draw our own wallpaper first when needed
        drawWallpaper(canvas);
        // onScreenScrolled runs only when the centre x changes or a refresh is forced, then the
        // new value is remembered.
        if( (getMeasuredWidth()/2 + scrollOffset) != lastDrawX || needsRefresh ){
        	onScreenScrolled(getMeasuredWidth()/2 + scrollOffset);
            lastDrawX = getMeasuredWidth()/2 + scrollOffset;
            needsRefresh = false;
        }
        // screenRange receives the leftmost and rightmost visible pages; only these two are drawn
        // in the transition path.
        getVisibleRange(screenRange);
        int leftScreen = screenRange[0];
        int rightScreen = screenRange[1];
        LogMi.i("BGWorkspace", "dispatchDraw leftScreen="+leftScreen+",rightScreen="+rightScreen);
        // currentScreen must be a valid child index, or the isAnimating call throws.
        CellLayout cl = (CellLayout) getChildAt(currentScreen);

        if (!shouldSkipDraw() && !cl.isAnimating()) {
            final long drawingTime = getDrawingTime();
            // Scroll in page units, e.g. mScrollX 1620 at width 1080 gives 1.5; it equals
            // leftScreen only when aligned on that page.
            float scrollProgress = ((float) mScrollX) / getWidth();
            float dScrollX = computeDragScrollX(leftScreen,rightScreen);
            // True when aligned on the left page, otherwise when the drag offset is exactly 0.
            final boolean justDrawCurrentScreen = scrollProgress != leftScreen ? dScrollX == 0.0F : scrollProgress == leftScreen ? true : false;

            final boolean customDrawing = transitionEffects.isCustomDrawing();
            boolean isPortrait = getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
            // Since lastScrollX is -1 between scrolls, this also holds when idle whenever
            // customDrawing is set and mScrollX is not -1.
            final boolean drawTransition = ( lastScrollX != mScrollX && customDrawing);
            // The visible range may be stale while views are being removed
            if (leftScreen >= 0 && leftScreen < getChildCount()) {
                // Drawn here when no self-drawn transition applies, transitions are off, or in
                // landscape; each page gets its own save/clip/restore so transforms don't leak to
                // the next page.
                if(!drawTransition || !transitionEnabled || !isPortrait){
                    canvas.save();
                    canvas.setDrawFilter(drawFilter);
                    canvas.clipRect(mScrollX, mScrollY, mScrollX + mRight - mLeft, mScrollY + mBottom - mTop);
                LogMi.i("BGWorkspace", "drawright screen dispatchDraw leftScreen");
                    boolean isDrawScreen = shouldDrawScreen(leftScreen,true); 
                    if (isCurrentScreenCycle()) {
                        translateCanvasForCycle(canvas, true);
                    }
                    if (isPortrait) {
                        // Effects that draw themselves need the page at full alpha; otherwise
                        // applyTransition transforms the canvas before drawChild.
                        if(customDrawing){
                            if(getChildAt(leftScreen).getAlpha() != 1f){
                                getChildAt(leftScreen).setAlpha( 1f);
                            }
                        }else{
                            transitionEffects.applyTransition(canvas, leftScreen, isDrawScreen, justDrawCurrentScreen, dScrollX);
                        }
                    }

                    drawChild(canvas, getChildAt(leftScreen), drawingTime);
                    canvas.setDrawFilter(null);
                    canvas.restore();
                }else{
                    transitionEffects.drawTransition( this,canvas, leftScreen, true, dScrollX, drawingTime);
                }
            }
            // The right page is skipped when the scroll sits exactly on the left page, since only
            // one page is visible.
            if (scrollProgress != leftScreen && rightScreen >= 0 && rightScreen < getChildCount()) {
                if(!drawTransition || !transitionEnabled || !isPortrait){
                LogMi.i("BGWorkspace", "drawright screen dispatchDraw rightScreen");

                    canvas.save();
                    canvas.setDrawFilter(drawFilter);
                    canvas.clipRect(mScrollX, mScrollY, mScrollX + mRight - mLeft, mScrollY + mBottom - mTop);
                    boolean isDrawScreen =shouldDrawScreen(rightScreen,false);
                    if (isCurrentScreenCycle()) {
                        translateCanvasForCycle(canvas, false);
                    }
                    if (isPortrait) {
                        if(customDrawing){
                            if(getChildAt(rightScreen).getAlpha() != 1f){
                                getChildAt(rightScreen).setAlpha( 1f);
                            }
                        }else{
                            transitionEffects.applyTransition(canvas, rightScreen, isDrawScreen, justDrawCurrentScreen, dScrollX);
                        }
                    }

                    drawChild(canvas, getChildAt(rightScreen), drawingTime);
                    canvas.setDrawFilter(null);
                    canvas.restore();
                }else{
                    transitionEffects.drawTransition( this,canvas, rightScreen, false, dScrollX, drawingTime);
                }
            }
        } else {
            // Plain path: all visible pages drawn right to left with a clip, without draw filter
            // or effects; -1 bounds mean nothing to draw.
            if (leftScreen != -1 && rightScreen != -1) {
                final long drawingTime = getDrawingTime();
                canvas.save();
                canvas.clipRect(mScrollX, mScrollY, mScrollX + mRight - mLeft,
                        mScrollY + mBottom - mTop);
                // Draw the visible pages from right to left
                for (int i = rightScreen; i >= leftScreen; i--) {
                    drawChild(canvas, getPageAt(i), drawingTime);
                }
                canvas.restore();
            }

        }
    }

	@Override
	public int getCurrScrollX() {
		return mScrollX;
	}
	
	public int getCurrScrollY() {
		return mScrollY;
	}

	public int getDefaultPage() {
		return defaultPage;
	}

	/**
	 * Returns null when there is no parent or no view with that id; the lookup is retried on the
	 * next call.
	 */
	protected View getNumberIndicator() {
        if( pageIndicator == null ){
        	ViewGroup p=(ViewGroup)getParent();
        	if( p != null ){
                pageIndicator = (PageIndicator) p.findViewById(R.id.workspaceIndicator);
            	// The page count is pushed once, on the first lookup that finds the indicator.
            	if( pageIndicator != null ){
            		pageIndicator.setPageCount(getChildCount());
            	}
        	}
        }
        return (View)pageIndicator;
    }

	@Override
	public boolean isOpaque() {
		// Non-opaque, so the framework keeps drawing what lies behind this view.
		return false;
	}

    @Override
	protected void onScrollStart(){
		// Recorded before the superclass runs so dispatchDraw can compare against the starting
		// position.
		lastScrollX = mScrollX;
		super.onScrollStart();
	}

    @Override
    protected void onScrollEnd(){
    	// Reset to the idle marker after the scroll ends.
    	lastScrollX = -1;
    	super.onScrollEnd();
	}

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Adds configuredScreenCount empty pages; a count of 0 adds none.
        for (int i = 0; i < configuredScreenCount; i++) {
        	CellLayout layout = (CellLayout) inflater.inflate(R.layout.workspace_screen, this,
                    false);
            addView(layout);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // A fresh DeferredLayoutTask is posted 200 ms after every layout pass.
        postDelayed(new DeferredLayoutTask(this), 200);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (!lwpSupported) {
            measurePending = false;

            // Ratio between page scrolling and wallpaper scrolling
            int width = getChildCount() * View.MeasureSpec.getSize(widthMeasureSpec) - scrollRange;
            int x = View.MeasureSpec.getSize(widthMeasureSpec);
            float width2;

            if (scrollRange > x) {
                width2 = ((float) width / ((float) (getChildCount() - 1) * x));
            } else {
                width2 = 1.0f;
            }
            wallpaperScrollRatio = width2;
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (launcher != null) {
         // Negative when the view is shorter than the decor view, e.g. 1700 and 1920 give -220,
         // lifting the bitmap.
         wallpaperTopOffset = h - launcher.getWindow().getDecorView().getHeight();
        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
    	super.onVisibilityChanged(changedView, visibility);
    	if(pageIndicator == null) getNumberIndicator();
    	if(pageIndicator != null)
    	{
	    	// The launcher's hide setting wins; otherwise the indicator mirrors the visibility
	    	// passed in.
	    	if(launcher.isIndicatorHidden())
	    	{
	    		((View) pageIndicator).setVisibility(INVISIBLE);
	    	}
	    	else
	    	{
	    		if(visibility != VISIBLE){
					((View) pageIndicator).setVisibility(INVISIBLE);
		    	}
	    		else
	    		{
					((View) pageIndicator).setVisibility(VISIBLE);
	    		}
	    	}
    	}
    }

    public CellLayout addScreenAt(int insertIndex) {
        // Returns null once the page count reaches the configured maximum.
        if (getChildCount() >= getResources().getInteger(R.integer.workspace_max_screen)) {
            return null;
        }
        BGCellLayout newScreen = (BGCellLayout) LayoutInflater.from(launcher).inflate(R.layout.workspace_screen,
                this, false);
        // The new page is numbered with the old count and appended at the end, then lastScreen,
        // the stored count and the indicator are updated and cachedLayout is cleared.
        newScreen.setScreen(getChildCount());
        addView(newScreen, getChildCount());
        lastScreen = getChildCount() - 1;
        newScreen.setOnLongClickListener(longClickListener);
        WorkspaceSettings.setScreenCount(launcher,getChildCount());
        if(pageIndicator == null) getNumberIndicator();
        if(pageIndicator != null)
        {
        	pageIndicator.setPageCount(getChildCount());
        }
        cachedLayout = null;
        return newScreen;
    }
    public void setIconDisplayMode(int mode) {

        int childCount = getChildCount();
        // Only BubbleTextView children of each page's shortcut container change; other views are
        // left as they are.
        for (int i = 0; i < childCount; i++) {
        	CellLayout cl = (CellLayout)getPageAt(i);
        	ShortcutContainer s = cl.getShortcutsAndWidgets();
            for (int j = 0; j < s.getChildCount(); j++) {
                View v = s.getChildAt(j);
                if (v instanceof BubbleTextView){
                    BubbleTextView bv = (BubbleTextView)v;
                    bv.setDisplayMode(mode);
                    bv.invalidate();
                }
            }
        }
    }
    
	@Override
	public void setCycleScreen(boolean cycle) {
		LogMi.i("BGWorkspace", "setCycleScreen ="+cycle);
		 // Only stores the flag; cycle checks elsewhere read it.
		 cycleScreen = cycle;
	}

	public void setDefaultPage(int i) {
		defaultPage=i;
		// Persisted immediately so loadScreenSettings reads it back next time.
		WorkspaceSettings.setDefaultPage(launcher,i);
	}

    public void setHardWareAccEnable(boolean enable) {
        LogMi.i("BGWorkspace", "setHardWareAccEnable enable="+enable);
        if( enable ){
            setLayerType(View.LAYER_TYPE_NONE, null);
        }else{
            setLayerType(View.LAYER_TYPE_NONE, null);
        }
    }

    // Set the transition effect; type 1 picks a random effect
    public void setTransEffect( int transEffect ) {
        // Type 1 is stored as is; a random type is drawn only to choose the layer setting.
        this.transEffect = transEffect;
        if (transEffect != 1) {
            setHardWareAccEnable(transitionEffects.isHardwareAccelerated(transEffect));
        } else {
            if (this.transEffect == 1) {
                int currentTrans = randomTransitionType();
                setHardWareAccEnable(transitionEffects.isHardwareAccelerated(currentTrans));
            }
        }
    }
    
    // Without a live wallpaper the hack draws the wallpaper ourselves
    public void setWallpaperHack(boolean wallpaperHack) {
        wallpaperHackEnabled = wallpaperHack;
        // getWallpaperInfo is null when no live wallpaper is set, so the hack takes effect only
        // for static wallpapers.
        if (wallpaperHackEnabled && (wallpaperManager.getWallpaperInfo() == null)) {
            lwpSupported = false;
        } else {
        	lwpSupported = true;
        }
    }

    @Override
    protected void loadScreenSettings() {
    	Context c = getContext();
    	configuredScreenCount = WorkspaceSettings.getScreenCount(c);
    	defaultPage = WorkspaceSettings.getDefaultPage(c);
    	LogMi.i("BGWorkspace", "mCfgScreenCount="+configuredScreenCount+",mDefaultPage="+defaultPage);
    	// A stored default beyond the configured count is reset to the middle existing page, e.g.
    	// 5 children give 2, and persisted.
    	if(defaultPage > configuredScreenCount -1)
    	{
    		setDefaultPage((getChildCount()-1) / 2);
    	}
        // Runs after the clamp so the superclass sees the corrected defaultPage.
        super.loadScreenSettings();
    }
    
    void drawWallpaper(Canvas canvas) {
        // Skipped whenever singleWallpaper is set, which setupSingleWallpaper does during
        // construction.
        if (!singleWallpaper) {
            LogMi.i("BGWorkspace", "Enter drawWallPaper lwpSupport="+lwpSupported);
            if (!lwpSupported && getCurrentDrawingWallpaper() != null){
            LogMi.i("BGWorkspace", "draw ourself WallPapaer");
                canvas.save();
                float x = computeWallpaperX();
                LogMi.i("BGWorkspace", "alpha mScrollX="+mScrollX);
                // Only edge overscroll draws anything here; between pages nothing is painted by
                // this method.
                if ( isOutFirstScreen()) {
                    LogMi.i("BGWorkspace", "drawWallpaper left border");
                    canvas.clipRect(mScrollX, mScrollY, mScrollX + mRight - mLeft, mScrollY
                            + mBottom- mTop);
                    drawLeftBorderWallpaper(canvas, getCurrentDrawingWallpaper(), x);
                }else if(isOutLastScreen()){
                    LogMi.i("BGWorkspace", "drawWallpaper right border");
                    canvas.clipRect(mScrollX, mScrollY, mScrollX + mRight - mLeft, mScrollY
                            + mBottom- mTop);
                    drawRightBorderWallpaper(canvas, getCurrentDrawingWallpaper(), x);
                }
                canvas.restore();
            }
        }
    }
    
}
