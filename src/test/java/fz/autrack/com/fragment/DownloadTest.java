/*
 * Downloads the first course of class row 1 as lisi through the classroom screens, then checks the
 * downloads tab. It covers each row's title, status icon, percent and speed; pausing and resuming
 * by tapping the row; the all-start/all-pause button; and the mobile-data setting. The checks of a
 * download in progress run inside a block that holds the ShadowWebServerManager class lock.
 * Leaving the block lets the transfer run to the end. The last test checks that a second thread's
 * open of the shared ChildTordbUtil returns once the first user closes.
 */
package fz.autrack.com.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.jalnorio.TorStat;
import com.jalnorio.whatykt.R;

import fz.autrack.com.RoomTest;
import fz.autrack.com.db.ChildTordbUtil;
import fz.autrack.com.item.Whatyurls;
import fz.autrack.com.ui.CourseDetailActivity;
import fz.autrack.com.ui.MainFragmentActivity;
import standin.ShadowWebServerManager;

public class DownloadTest extends RoomTest {

	static int status(View row) {
		// The icon is identified by the drawable resource it was created from, read through the
		// Robolectric shadow.
		return shadowOf(((ImageView) row.findViewById(R.id.status)).getDrawable()).getCreatedFromResId();
	}

	static TorStat stat() {
		// cw101.wat names the torrent of the course downloaded in these tests, and the controller
		// reports its state.
		return Whatyurls.myController.getTorrentState("cw101.wat");
	}

	/** Back from the card of the course being downloaded, shows the downloads tab; returns its list. */
	static ExpandableListView downloads(MainFragmentActivity room, CourseDetailActivity card) {
		card.findViewById(R.id.back).performClick();
		room.findViewById(R.id.sbtn2).performClick();
		return (ExpandableListView) page(room, 2).findViewById(R.id.list);
	}

	@Test
	public void downloadsShowProgressPauseResumeAndFinish() {
		MainFragmentActivity room = enter(1);
		CourseDetailActivity card = download(room);
		ExpandableListView list;
		// the stand-in's transfer waits on its lock while the test looks at a download under way
		synchronized (ShadowWebServerManager.class) {
			list = downloads(room, card);
			waitShown("the download", () -> list.getChildCount() == 1);
			View row = list.getChildAt(0);
			assertEquals("Java 语言基础", text(row, R.id.title));
			assertEquals(R.drawable.status_download_38_38, status(row));
			float done = stat().percentDone;
			// The percent text is percentDone times 100 with one decimal; for example, 0.4567
			// gives 45.7%.
			assertEquals(new java.text.DecimalFormat("######0.0").format(done * 100) + "%", text(row, R.id.percent));
			// A tap on a running row stops its torrent at once. The icon changes only after the
			// screen redraws, hence the waitShown.
			list.performItemClick(row, 0, 0);
			assertEquals(TorStat.TR_STATUS_STOPPED, stat().activity);
			waitShown("the pause", () -> status(list.getChildAt(0)) == R.drawable.status_pause_38_38);
			// A paused row shows zero speed.
			assertEquals("0.0KBps", text(list.getChildAt(0), R.id.speed));
		}
		// Outside the lock, a second tap resumes the download, which then runs to 100% and shows
		// the finished icon.
		list.performItemClick(list.getChildAt(0), 0, 0);
		waitShown("the finish", () -> stat().percentDone >= 1 && text(list.getChildAt(0), R.id.percent).equals("100%"));
		assertEquals(R.drawable.status_finished_38_38, status(list.getChildAt(0)));
	}

	@Test
	public void allPauseAndStartAndMobileDataOffStopsDownloads() {
		MainFragmentActivity room = enter(1);
		CourseDetailActivity card = download(room);
		ExpandableListView list;
		synchronized (ShadowWebServerManager.class) {
			list = downloads(room, card);
			waitShown("the download", () -> list.getChildCount() == 1);
			// The all button toggles: its first tap starts everything and the label offers pausing
			// all, and its second tap stops everything.
			room.findViewById(R.id.start).performClick();
			assertEquals("全部暂停", ((TextView) room.findViewById(R.id.start)).getText().toString());
			assertEquals(TorStat.TR_STATUS_DOWNLOAD, stat().activity);
			room.findViewById(R.id.start).performClick();
			assertEquals("全部开始", ((TextView) room.findViewById(R.id.start)).getText().toString());
			assertEquals(TorStat.TR_STATUS_STOPPED, stat().activity);

			// sbtn3 and tg turn mobile-data downloads off again after startDownload turned them
			// on. With the setting off, tapping the row only shows the refusal toast.
			room.findViewById(R.id.sbtn3).performClick();
			room.findViewById(R.id.tg).performClick();
			room.findViewById(R.id.sbtn2).performClick();
			list.performItemClick(list.getChildAt(0), 0, 0);
			assertEquals("3G网络不允许下载，您可在设置中调整", ShadowToast.getTextOfLatestToast());
			// Start-all also leaves the torrent stopped while mobile data is not allowed.
			room.findViewById(R.id.start).performClick();
			assertEquals(TorStat.TR_STATUS_STOPPED, stat().activity);
		}
	}

	/** The child torrent store, used at once by two of the app's threads (a child list being recorded, a course being deleted): the second open waits while the first closes. */
	@Test
	public void theChildStoreOpensForASecondUserOnceTheFirstCloses() throws Exception {
		// getIntence returns one store that both threads open.
		ChildTordbUtil store = ChildTordbUtil.getIntence(RuntimeEnvironment.getApplication());
		store.open();
		Thread second = new Thread(() -> {
			store.open();
			store.close();
		});
		second.setDaemon(true);
		second.start();
		// TIMED_WAITING shows that the second open is waiting for the first user to close, rather
		// than having failed or returned.
		waitFor("the second open", () -> second.getState() == Thread.State.TIMED_WAITING);
		Thread first = new Thread(store::close);
		first.setDaemon(true);
		first.start();
		// The bounded joins make a lock that is never released fail the test instead of hanging
		// it, and daemon threads do not keep the JVM running.
		first.join(5000);
		second.join(5000);
		assertFalse(first.isAlive() || second.isAlive());
	}
}
