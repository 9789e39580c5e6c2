package fz.autrack.com;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalnorio.whatykt.JobTest;
import com.jalnorio.whatykt.R;
import com.jalnorio.whatykt.ui.LeftAndRightActivity;
import com.jalnorio.whatykt.ui.LoginActivity;

import fz.autrack.com.ui.CourseDetailActivity;
import fz.autrack.com.ui.MainFragmentActivity;
import fz.autrack.com.view.TestViewPage;

/** Base of the classroom job tests: entering a classroom through the app, and helpers. */
public abstract class RoomTest extends JobTest {

	/** The main screen the last classroom was entered from. */
	protected LeftAndRightActivity main;

	/** Classrooms opened, closed after the test: a leftover's downloads tab would go on adding its courses' downloads. */
	private final List<ActivityController<MainFragmentActivity>> rooms = new ArrayList<ActivityController<MainFragmentActivity>>();

	@After
	public void closeRooms() {
		// pause, stop, destroy keeps the lifecycle order; destroying a resumed activity directly
		// would skip the first two.
		for (ActivityController<MainFragmentActivity> room : rooms)
			room.pause().stop().destroy();
	}

	/** Like waitFor, letting the clock run too, so that the screen redraws and delayed messages come. */
	public static void waitShown(String what, BooleanSupplier done) {
		waitFor(what, () -> {
			// Each poll advances the main looper's clock by 50 ms, so postDelayed work and redraws
			// run.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			return done.getAsBoolean();
		});
	}

	public static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** Logs in as usr, at its first institution where it has more than one; returns the main screen once it lists the classes. */
	public static LeftAndRightActivity login(String usr, String pass) {
		LoginActivity login = launch(LoginActivity.class);
		((EditText) login.findViewById(R.id.usr)).setText(usr);
		((EditText) login.findViewById(R.id.password)).setText(pass);
		login.findViewById(R.id.login).performClick();
		// Either the institution dialog (more than one institution) or the main screen comes,
		// whichever the account has.
		waitFor("the login", () -> ShadowDialog.getLatestDialog() != null || shadowOf(login).peekNextStartedActivity() != null);
		if (shadowOf(login).peekNextStartedActivity() == null) {
			ListView jg = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list);
			jg.performItemClick(jg.getAdapter().getView(0, null, jg), 0, 0);
			waitFor("the main screen", () -> shadowOf(login).peekNextStartedActivity() != null);
		}
		LeftAndRightActivity main = follow(login, LeftAndRightActivity.class);
		ListView classes = ((PullToRefreshListView) main.findViewById(R.id.list)).getRefreshableView();
		waitFor("the classes", () -> classes.getAdapter() != null && classes.getAdapter().getCount() > 2);
		return main;
	}

	/** On the main screen opens the class at row, joining it if need be; its button then enters the classroom. */
	public static void openClass(LeftAndRightActivity main, int row) {
		ListView classes = ((PullToRefreshListView) main.findViewById(R.id.list)).getRefreshableView();
		classes.performItemClick(classes.getAdapter().getView(row, null, classes), row, row);
		// The button exists before its listener is set, and clicking it earlier does nothing.
		waitFor("the class's button", () -> main.findViewById(R.id.join) != null
				&& main.findViewById(R.id.join).hasOnClickListeners());
		// The button's text tells a class not yet joined ("加入课堂") from one that can be entered
		// ("进入课堂").
		if (text(main.getWindow().getDecorView(), R.id.join).equals("加入课堂")) {
			main.findViewById(R.id.join).performClick();
			waitFor("the join", () -> text(main.getWindow().getDecorView(), R.id.join).equals("进入课堂"));
		}
	}

	/** Logs in as usr, opens the class at row and enters its classroom, as the system starts it. */
	public static MainFragmentActivity classroom(String usr, String pass, int row) {
		LeftAndRightActivity main = login(usr, pass);
		openClass(main, row);
		main.findViewById(R.id.join).performClick();
		MainFragmentActivity room = follow(main, MainFragmentActivity.class);
		waitFor("the tabs", () -> ((TestViewPage) room.findViewById(R.id.pager)).getAdapter() != null);
		return room;
	}

	/** Logs in as lisi at the first institution; on the main screen opens the classes of rows in turn (joining one not joined yet) and enters the last one's classroom. */
	public MainFragmentActivity enter(int... rows) {
		main = login("lisi", "abc123");
		for (int row : rows) {
			// A class card still open hides the list; back returns to it before the next row is
			// opened.
			if (main.findViewById(R.id.join) != null)
				main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			// Lets the back key's work on the main looper run before the list is used.
			shadowOf(Looper.getMainLooper()).idle();
			openClass(main, row);
		}
		main.findViewById(R.id.join).performClick();
		return open();
	}

	/** Starts the classroom the main screen asked for and waits for its tabs. */
	public MainFragmentActivity open() {
		// Built through a controller rather than follow, so that closeRooms can take it down after
		// the test; getNextStartedActivity also removes the intent.
		ActivityController<MainFragmentActivity> started = Robolectric.buildActivity(MainFragmentActivity.class,
				shadowOf(main).getNextStartedActivity()).setup();
		rooms.add(started);
		MainFragmentActivity room = started.get();
		TestViewPage pager = (TestViewPage) room.findViewById(R.id.pager);
		waitFor("the tabs", () -> pager.getAdapter() != null);
		return room;
	}

	/** The view of the classroom's tab i. */
	public static View page(MainFragmentActivity room, int i) {
		TestViewPage pager = (TestViewPage) room.findViewById(R.id.pager);
		return ((FragmentPagerAdapter) pager.getAdapter()).getItem(i).getView();
	}

	/** In the classroom: allows downloads over mobile data in the settings and starts downloading the class's first course; returns the card. */
	public static CourseDetailActivity startDownload(MainFragmentActivity room) {
		room.findViewById(R.id.sbtn3).performClick();
		// tg toggles: the downloads tests click it a second time to turn mobile-data downloads off
		// again.
		room.findViewById(R.id.tg).performClick();
		return startFirst(room);
	}

	/** In the class courses, opens the first course shown and starts its download; returns the card. */
	public static CourseDetailActivity startFirst(MainFragmentActivity room) {
		room.findViewById(R.id.sbtn0).performClick();
		GridView grid = (GridView) room.findViewById(R.id.gridview);
		// The grid lays out its children only as the clock runs, hence waitShown rather than
		// waitFor.
		waitShown("the courses", () -> grid.getChildCount() > 0);
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		CourseDetailActivity card = follow(room, CourseDetailActivity.class);
		card.findViewById(R.id.btn).performClick();
		return card;
	}

	/** Downloads the class's first course to the end, as startDownload; returns the card. */
	public static CourseDetailActivity download(MainFragmentActivity room) {
		CourseDetailActivity card = startDownload(room);
		// The card's button reads "打开" only once the course is fully downloaded.
		waitFor("the download", () -> text(card.getWindow().getDecorView(), R.id.btn).equals("打开"));
		return card;
	}
}
