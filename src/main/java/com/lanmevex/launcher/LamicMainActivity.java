/*
 * Runs a launcher home screen that puts shortcut icons on a paged BGWorkspace, launches an icon's
 * intent when it is tapped, and switches between a normal mode (1) and an edit mode (2) on long
 * press. In edit mode, tapping an icon whose i field is 1 uninstalls its app. onCreate sets the
 * content view, creates the drag controller and wires it to the workspace, then either starts
 * MainActivity for result 292 or sends message 293 after two seconds. The a/b list callbacks place
 * entries on the current page or a later one, adding a page when none is left. The server flag
 * shows or hides the count on every info shortcut view recorded in shortcutViews.
 */
package com.lanmevex.launcher;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.text.TextWatcher;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.launcher2.BubbleTextView;
import com.android.launcher2.CellLayout;
import com.android.launcher2.DragLayer;
import com.android.launcher2.LauncherApplication;
import com.android.launcher2.LauncherModel;
import com.android.launcher2.PagedViewIcon;
import com.android.launcher2.Workspace;
import com.android.launcher2.cn_2;
import com.android.launcher2.ct;
import com.lanmevex.http.OtherTimerTask;
import com.lanmevex.http.ReqResultDTO;
import com.lanmevex.http.ResultBlockDTO;
import com.welnerel.utils.CommonHelper;
import com.welnerel.utils.LogMi;

import java.util.ArrayList;
import java.util.Timer;

import org.json.JSONException;

public class LamicMainActivity extends Activity implements
		View.OnClickListener,

		Launcher, View.OnLongClickListener, cn_2 {

	/**
	 * Set in initWorkspace from the drag layer; every placement, paging and display-mode call goes
	 * through it, so nothing here may run before initWorkspace.
	 */
	protected BGWorkspace workspace;

	LauncherModel model;
	LauncherApplication app;
	private LayoutInflater inflater;

	private com.android.launcher2.z dragController;

	private DragLayer dragLayer;
	ImageView welcomeView;

	// icon cache
	private com.android.launcher2.au iconCache;
	EditText searchBox;
	TextView label;

	private Timer timer = null;
	private OtherTimerTask timerTask;

	private int counter;
	/**
	 * Last server answer; new info shortcut views take this value when created in a(int,
	 * ViewGroup, ct), and existing ones are updated by updateShortcutViews.
	 */
	private boolean serverFlag = false;
	/**
	 * Holds only views that went through the BGInfoShortcutView branch of a(int, ViewGroup, ct).
	 * It is created in initWorkspace, so building a shortcut before that throws.
	 */
	private ArrayList shortcutViews;
	/**
	 * 1 is the normal mode and 2 the edit mode; onLongClick, onBackPressed and onClick switch
	 * between them and push the value to the workspace.
	 */
	private int editMode = 1;
	/**
	 * Counts taps in edit mode on icons whose i is not 1: long press resets it to 1, the first tap
	 * raises it to 2, and the second tap leaves edit mode and launches.
	 */
	private int clickCount = 1;
	private boolean pendingFlag = false;
	TextWatcher searchWatcher = new SearchTextWatcher(this);

	final Handler handler = new MainHandler(this);

	/**
	 * Does nothing unless isRequestResult() is true. On a JSONException the message is shown and
	 * serverFlag keeps its old value.
	 */
	private void handleServerResult(ResultBlockDTO resultDTO) {
		if (resultDTO.isRequestResult()) {
			LogMi.w("LamicMainActivity", "check msg result:"
					+ resultDTO.getResultFromServer());
			try {
				ReqResultDTO reqResultDTO = new ReqResultDTO(
						resultDTO.getResultFromServer());
				LogMi.w("LamicMainActivity", "" + reqResultDTO);
				// Both branches write the flag and then refresh every recorded view, so views
				// created before the answer arrives also change.
				if (reqResultDTO.isResultTrue()) {
					serverFlag = true;
					updateShortcutViews(serverFlag);

				} else {
					serverFlag = false;
					updateShortcutViews(serverFlag);
				}

			} catch (JSONException e) {
				com.common.MessageHelper.show(this, "", this
						.getString(R.string.error_3_link_server));
				e.printStackTrace();
			}
		}
	}

	private boolean isLamicShortcut(com.android.launcher2.c info) {
		// Plain substring test, so any value containing "com.lamic" anywhere matches, not only a
		// prefix.
		if (info.a().contains("com.lamic")) {
			return true;
		}
		return false;
	}

	private void updateShortcutViews(boolean showNumber) {
		int length = shortcutViews.size();
		if (length > 0) {
			for (int i = 0; i < length; i++) {
				((BGInfoShortcutView) shortcutViews.get(i))
						.setCountVisible(showNumber);
			}
		}
	}

	private boolean isMessageListShortcut(ct info) {
		// The guard comes before getClassName so an invalid value returns false instead of being
		// dereferenced; the match is an exact full class name.
		if (com.common.CheckHelper.isValid(info.e())) {
			String name = info.e().getClassName();
			if (name.equals("com.lanmevex.launcher.MessageListActivity")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Example with pages 0..2 and screen 1: page 2 is tested, and if its b call returns false the
	 * method recurses with 2. Because 3 >= 3, page 3 is added and 3 is returned. A page is added
	 * only when the search runs past the last page.
	 */
	private int findNextPageWithSpace(int screen) {
		int nextPage = screen;
		if (nextPage + 1 >= this.workspace.getChildCount()) {
			screen = nextPage + 1;
			this.workspace.addScreenAt(screen);
		} else {
			nextPage = nextPage + 1;
			CellLayout layout = (CellLayout) this.workspace
					.getChildAt(nextPage);
			int[] f = new int[2];

			if (!layout.b(f, 1, 1)) {
				return findNextPageWithSpace(nextPage);
			} else {
				return nextPage;
			}
		}
		return screen;
	}

	final void startTimer() {
		// Cancelling first keeps at most one timer running. The first run is after 3 s, then every
		// 300000 ms (5 minutes), on a non-daemon timer thread.
		stopTimer();
		this.timer = new Timer(false);
		this.timerTask = new OtherTimerTask(this.handler);
		this.timer.schedule(this.timerTask, 3000L, 300000L);
	}

	private void stopTimer() {
		// Both fields are nulled, so calling this twice, or before any start, does nothing.
		if (this.timer != null) {
			this.timer.cancel();
			this.timer = null;
		}
		if (this.timerTask != null) {
			this.timerTask.cancel();
			this.timerTask = null;
		}
	}

	@Override
	public View a(int layoutResId, ViewGroup parent, ct info) {
		// A message-list entry always gets the applicationinfo layout, whatever layout the caller
		// asked for.
		if (isMessageListShortcut(info)) {
			layoutResId = R.layout.applicationinfo;
		}
		View shortcut = inflater.inflate(layoutResId, parent, false);

		// A null title is replaced with an empty string so the logging below and later callers can
		// call toString on it.
		if (info.u == null) {
			info.u = "";
		}
		LogMi.i("LamicMainActivity", "createShortcut2____info.title.toString() = "
				+ info.u.toString());

		if (shortcut instanceof BubbleTextView) {
			BubbleTextView bubbleText = (BubbleTextView) shortcut;
			bubbleText.a(info, this.iconCache);
			bubbleText.setOnClickListener(this);
			bubbleText.setOnLongClickListener(this);
		} else {

			// Any layout that is not a BubbleTextView is assumed to be a BGInfoShortcutView with
			// an item_app child; the tag is set here so onClick can read the info.
			BGInfoShortcutView bgInfoShortcut = ((BGInfoShortcutView) shortcut);
			BubbleTextView bubbleTextView = (BubbleTextView) shortcut
					.findViewById(R.id.item_app);
			bubbleTextView.a(info, this.iconCache);
			shortcut.setOnClickListener(this);
			shortcut.setOnLongClickListener(this);
			shortcut.setTag(info);
			bgInfoShortcut.setCountVisible(serverFlag);
			this.shortcutViews.add(bgInfoShortcut);
		}
		return shortcut;

	}

	public View createDefaultShortcutView(ct info) {
		// Inflates against the current page without attaching to it; the caller adds the view to
		// the workspace.
		return this.a(R.layout.application,
				(ViewGroup) workspace.getChildAt(workspace.getCurrentPage()),
				info);
	}

	public void a(int paramInt) {
	}

	public void a(ComponentName paramComponentName) {
	}

	public void a(ComponentName appWidgetInfo, long screen, int cellX,
			int[] cellXY, int[] span) {
	}

	public void a(PagedViewIcon paramPagedViewIcon) {
	}

	public void a(String searchString) {

	}

	public void a(ArrayList shortcuts) {
		Workspace workspace = this.workspace;
		int N = shortcuts.size();

		for (int i = 0; i < N; i++) {
			com.android.launcher2.c data = (com.android.launcher2.c) shortcuts.get(i);
			// Only matching entries are placed; an entry is also skipped when LauncherModel.a
			// returns true for its title and intent.
			if (isLamicShortcut(data)) {
				Intent intent = data.a;
				if (LauncherModel.a(this, data.u.toString(), intent)) {
					continue;
				}
				ct info = new ct(data);
				// i = 1 is what onClick checks to uninstall rather than launch in edit mode.
				info.i = 1;
				int current = this.workspace.getCurrentPage();
				int[] cellXY = new int[2];
				CellLayout layout = (CellLayout) this.workspace
						.getChildAt(current);
				// When the current page's b call returns false, the search moves to later pages,
				// possibly adding a new one, and b runs again on that page to fill cellXY.
				if (!layout.b(cellXY, 1, 1)) {
					current = findNextPageWithSpace(current);
					layout = (CellLayout) this.workspace.getChildAt(current);
					layout.b(cellXY, 1, 1);
				}
				info.x = -100L;
				info.a(cellXY[0]);
				info.b(cellXY[1]);
				info.y = current;
				info.x = -1L;
				// Math.random() is in [0, 1), so the index is 0..11, matching the 12 entries of
				// shortcutColors; for example 0.5 gives index 6.
				int colorIndex = (int) (Math.random() * 12.0D);
				info.g = shortcutColors[colorIndex];
				this.workspace.a(info, layout,
						-100L, current,
						info.c(), info.d(), false, info.c(), info.d());
			}
		}

		workspace.requestLayout();

	}

	@Override
	public void a(ArrayList shortcuts, int start, int end) {
		a();
		LogMi.i("LamicMainActivity", "start=" + start + " end=" + end
				+ " shortcuts=" + shortcuts.size());
		Workspace workspace = this.workspace;
		// end is exclusive. Only items with w of 0 or 1 are bound; others are skipped silently.
		for (int i = start; i < end; i++) {
			com.android.launcher2.bc item = (com.android.launcher2.bc) shortcuts.get(i);
			switch (item.w) {
			case 0:
			case 1:
				ct info = (ct) item;
				View shortcut = createDefaultShortcutView(info);
				LogMi.i("LamicMainActivity", "start=" + info + " shortcut="
						+ shortcut);
				// A value below 1 is raised to 1 before it is passed to the workspace.
				if (item.B < 1) {
					item.B = 1;
				}

				workspace.a(shortcut, item.x, item.y, item.c(), item.d(),
						item.B, 1, false);
				break;
			}
		}
		workspace.requestLayout();

	}

	public void a(ArrayList paramArrayList,
			boolean paramBoolean) {
		// The list is forwarded to the workspace only when the flag is true.
		if (paramBoolean) {
			this.workspace.a(paramArrayList);
		}
	}

	public void a(boolean paramBoolean) {
	}

	public void a(boolean paramBoolean1, boolean paramBoolean2,
			Runnable paramRunnable) {
	}

	public boolean a() {
		return false;
	}

	public boolean a(View view) {
		return false;
	}

	public boolean launchIntent(View v, Intent intent, Object tag) {
		// The flag lets the target start in its own task. A missing activity shows a toast instead
		// of crashing, and the method returns false in every case.
		intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, R.string.activity_not_found, Toast.LENGTH_SHORT).show();
			LogMi.e("LamicMainActivity", "Unable to launch. tag=" + tag
					+ " intent=" + intent, e);
		}
		return false;
	}

	public int b() {
		return 0;
	}

	public void b(int paramInt) {
	}

	/**
	 * Same placement as a(ArrayList) but without the LauncherModel.a check, so no matching entry
	 * is skipped.
	 */
	public void b(ArrayList shortcuts) {
		Workspace workspace = this.workspace;
		int N = shortcuts.size();

		for (int i = 0; i < N; i++) {
			com.android.launcher2.c data = (com.android.launcher2.c) shortcuts.get(i);
			if (isLamicShortcut(data)) {
				ct info = new ct(data);
				info.i = 1;
				int current = this.workspace.getCurrentPage();
				int[] cellXY = new int[2];
				CellLayout layout = (CellLayout) this.workspace
						.getChildAt(current);

				if (!layout.b(cellXY, 1, 1)) {
					current = findNextPageWithSpace(current);
					layout = (CellLayout) this.workspace.getChildAt(current);
					layout.b(cellXY, 1, 1);
				}
				info.x = -100L;
				info.a(cellXY[0]);
				info.b(cellXY[1]);
				info.y = current;
				info.x = -1L;

				// random choose color of icon shade
				int colorIndex = (int) (Math.random() * 12.0D);
				info.g = shortcutColors[colorIndex];
				this.workspace.a(info, layout,
						-100L, current,
						info.c(), info.d(), false, info.c(), info.d());
			}
		}

		workspace.requestLayout();

	}

	public void c() {

	}

	public void c(ArrayList paramArrayList) {

	}

	@Override
	public void d() {

	}

	public boolean dispatchKeyEvent(KeyEvent event) {

		return super.dispatchKeyEvent(event);
	}

	public void e() {

	}

	public boolean f() {
		return false;
	}

	public void g() {
	}

	public BGWorkspace h() {
		return this.workspace;
	}

	public boolean i() {
		return false;
	}

	public com.android.launcher2.z j() {

		return null;
	}

	public DragLayer k() {
		return this.dragLayer;
	}

	public boolean l() {
		return false;
	}

	public LauncherModel m() {
		return this.model;
	}

	protected void initWorkspace() {
		com.android.launcher2.z dragController = this.dragController;
		this.dragLayer = ((DragLayer) findViewById(R.id.drag_layer));
		this.workspace = ((BGWorkspace) this.dragLayer.findViewById(R.id.workspace));
		this.shortcutViews = new ArrayList();
		// The casts below require the workspace to implement each of the drag controller's
		// listener types, or they throw ClassCastException at startup.
		this.dragLayer.a(this, dragController);

		this.workspace.setHapticFeedbackEnabled(false);
		// A long press on empty workspace area also toggles edit mode through onLongClick.
		this.workspace.setOnLongClickListener(this);
		this.workspace.setDragController(dragController);
		this.workspace.showNumberIndicator();
		dragController.b(this.dragLayer);
		dragController.a((com.android.launcher2.ai) this.workspace);
		dragController.a((View) this.workspace);
		dragController.a((com.android.launcher2.am) this.workspace);
		dragController.a((com.android.launcher2.aa) this.workspace);
		this.welcomeView = ((ImageView) this.findViewById(R.id.welcome));
		this.welcomeView.setClickable(true);
		this.welcomeView.setOnClickListener(this);
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		LogMi.i("LamicMainActivity", "requestCode: " + requestCode
				+ " resultCode=" + resultCode + " data=" + data);

		// 292: request code of the login activity
		if (resultCode == RESULT_OK && requestCode == 292) {
			// After a successful login result the timer starts only if the application's a() now
			// returns a value.
			if (this.app.a() != null) {
				startTimer();
			}
		} else if (resultCode == RESULT_CANCELED
				&& requestCode == 292) {
			// Cancelling the login ends the whole process, not just this screen.
			finish();
			android.os.Process.killProcess(android.os.Process.myPid());
		} else {

			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	public void onBackPressed() {
		// In edit mode Back only returns to normal mode; otherwise the task goes to the background
		// instead of the activity finishing.
		if (editMode == 2) {
			editMode = 1;
			this.workspace.setIconDisplayMode(editMode);
		} else {
			moveTaskToBack(false);
		}
	}

	public void onClick(View v) {

		Object tag = v.getTag();
		if ((tag instanceof ct)) {
			ct info = (ct) tag;
			// The uninstall check comes first, so in edit mode an icon with i = 1 never launches.
			if ((info.i == 1) && (editMode == 2)) {
				CommonHelper.uninstallApp(this, info.a());
			} else {
				if (editMode == 1) {
					Intent intent = ((ct) tag).a;
					if (intent != null) {
						launchIntent(v, intent, tag);

					}
				} else if (editMode == 2) {
					if (clickCount > 1) {
						clickCount = 1;
						editMode = 1;
						this.workspace.setIconDisplayMode(editMode);
						Intent intent = ((ct) tag).a;
						if (intent != null) {
							launchIntent(v, intent, tag);

						}
					} else {
						clickCount++;
					}
				}
			}
		}

	}

	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		app = (LauncherApplication) this.getApplication();
		// Must come before initWorkspace, which reads this.dragController; setContentView must
		// also come first because initWorkspace finds views by id.
		dragController = new com.android.launcher2.z(this);
		model = app.a((Launcher) this);
		iconCache = app.e();
		counter = 0;
		this.setContentView(R.layout.lamic_main);
		inflater = this.getLayoutInflater();
		initWorkspace();

		handler.postDelayed(new StartupRunnable(this), 500L);
		// No value from the application's a() means no session, so the login screen is opened for
		// request code 292.
		if (app.a() == null) {
			Intent localIntent = new Intent(this.getBaseContext(),
					MainActivity.class);
			this.startActivityForResult(localIntent, 292);
			handler.postDelayed(new LoginWaitRunnable(this), 500L);
		} else {
			// 293: message handled by the main handler
			handler.sendEmptyMessageDelayed(293, 2000L);
		}
	}

	public void onDestroy() {
		// Stops the timer so its task does not keep posting to a destroyed activity.
		stopTimer();
		super.onDestroy();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		event.getUnicodeChar();
		return super.onKeyDown(keyCode, event);
	}

	public boolean onLongClick(View v) {
		((Vibrator) this.getSystemService(VIBRATOR_SERVICE)).vibrate(30L);
		if (this.editMode == 2) {
			this.editMode = 1;
		} else {
			this.editMode = 2;
			this.clickCount = 1;
		}
		this.workspace.setIconDisplayMode(this.editMode);

		return true;
	}

	public void onTouchDownAllAppsButton(View v) {

		v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
	}

	/**
	 * One entry is picked at random for each placed shortcut and stored in its g field.
	 */
	private int[] shortcutColors = { -2675592, -2544553, -2739925, -1865421,
			-1198822, -9390783, -16280507, -16738929, -14249010, -14982753,
			-10540683, -8311432 };

	public void removeInfoShortcut(View v) {

	}
}
