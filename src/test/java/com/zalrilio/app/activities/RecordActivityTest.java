/*
 * Drives RecordActivity under Robolectric with a scripted microphone and an AudioTrack shadow that
 * records what is played. setUp makes every AudioRecord read hand out SAMPLES known values, then
 * idle. record() holds the record button until all of them are read, optionally advances the clock
 * 1.5 s, releases the button and waits for a new MP3. The tests check the result intent, the
 * fallback to the cache folder, a release queued before recording starts, the under-a-second path,
 * and playback with pause and resume. The static fields are shared with the shadow, so setUp
 * resets them.
 */
package com.zalrilio.app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrilio.app.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordActivityTest.CapturingAudioTrack.class)
public class RecordActivityTest {
	/**
	 * Each sample is 16 bits, so a full raw recording is 32000 bytes (SAMPLES * 2).
	 */
	private static final int SAMPLES = 16000;
	/**
	 * Static because Robolectric creates the shadow instances, not the test; synchronized because
	 * playback writes arrive on another thread.
	 */
	static final List<Short> played = Collections.synchronizedList(new ArrayList<>());
	/**
	 * A count of 0 lets await return at once; the pause test swaps in a count of 1 to hold writes.
	 */
	static volatile CountDownLatch writeGate = new CountDownLatch(0);
	static final AtomicInteger writes = new AtomicInteger();
	/**
	 * An instance field, so each test's microphone starts again at sample 0.
	 */
	private final AtomicInteger given = new AtomicInteger();
	/**
	 * Kept so a test can check afterwards that the recorder was released, which leaves it
	 * STATE_UNINITIALIZED.
	 */
	private volatile AudioRecord recorder;

	/** ShadowAudioTrack drops short writes: this one keeps them, and holds each until the gate opens. */
	@Implements(AudioTrack.class)
	public static class CapturingAudioTrack extends ShadowAudioTrack {
		@Implementation
		protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking)
				throws InterruptedException {
			// Counted before waiting on the gate, so a test can tell that a write has begun while
			// it is still held.
			writes.incrementAndGet();
			writeGate.await();
			// Copies the samples in order, so played can be compared index by index with
			// sample(n).
			for (int i = 0; i < size; i++) {
				played.add(data[offset + i]);
			}
			return size;
		}
	}

	private static short sample(int n) {
		// 7 is odd, so n * 7 modulo 65536 differs for every n below 65536 and each sample is
		// unique; for example, n = 5000 gives 35000, which wraps to -30536.
		return (short) (n * 7);
	}

	@Before
	public void setUp() {
		played.clear();
		writes.set(0);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The microphone gives SAMPLES chosen samples, then waits like an idle one.
		ShadowAudioRecord.setSourceProvider(record -> {
			recorder = record;
			return new ShadowAudioRecord.AudioRecordSource() {
				@Override
				public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
					int n = 0;
					// given counts across all reads, so the SAMPLES values are split over as many
					// reads as the buffer size needs.
					while (n < size && given.get() < SAMPLES) {
						data[offset + n++] = sample(given.getAndIncrement());
					}
					// Once the samples run out, a read returns 0 after a 1 ms sleep, so a read
					// loop waits instead of spinning; an interrupt is re-flagged rather than lost.
					if (n == 0) {
						try {
							Thread.sleep(1);
						} catch (InterruptedException e) {
							Thread.currentThread().interrupt();
						}
					}
					return n;
				}
			};
		});
	}

	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Polls for about 10 s, running main-looper tasks between tries, and fails through the
		// assertion if the condition never holds.
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(done.getAsBoolean());
	}

	/** The MP3s in the record folder and in the cache folder that stands in for it. */
	private static int mp3s() {
		int count = 0;
		for (File dir : new File[] {new File(Environment.getExternalStorageDirectory(), "zalrilio/record"),
				RuntimeEnvironment.getApplication().getCacheDir()}) {
			// list returns null when the path is missing or is a plain file, as the record path is
			// in the cache test.
			String[] names = dir.list((parent, name) -> name.endsWith(".mp3"));
			count += names == null ? 0 : names.length;
		}
		return count;
	}

	private static void touch(View button, int action) {
		// Only the action matters; position and times are all 0.
		button.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
	}

	/**
	 * Holds the record button until every chosen sample is read, for 1.5 s of the clock or none,
	 * then waits for the MP3.
	 */
	private RecordActivity record(boolean overASecond) throws InterruptedException {
		// Counted first so that MP3s already present do not satisfy the wait at the end.
		int before = mp3s();
		RecordActivity activity = Robolectric.buildActivity(RecordActivity.class).setup().get();
		activity.getWindow().getDecorView().dispatchWindowVisibilityChanged(View.VISIBLE);
		View button = activity.findViewById(R.id.iv_control_btn);
		touch(button, MotionEvent.ACTION_DOWN);
		// Waiting until every sample is read makes the recording hold exactly SAMPLES values.
		waitFor(() -> given.get() >= SAMPLES);
		if (overASecond) {
			// Moves the main looper clock on 1.5 s; without this almost no clock time passes and
			// the under-a-second path is taken.
			ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
		}
		touch(button, MotionEvent.ACTION_UP);
		// The MP3 appears only after the release, once conversion has run.
		waitFor(() -> mp3s() > before);
		return activity;
	}

	@Test
	public void aHeldRecordingIsConvertedAndHandedBack() throws Exception {
		RecordActivity activity = record(true);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_record_finish).getVisibility());
		assertEquals("重新录音", ((TextView) activity.findViewById(R.id.tv_control_message)).getText().toString());

		activity.findViewById(R.id.rl_back_button).performClick();
		assertTrue(activity.isFinishing());
		// Result code 6 is expected; 1.5 s of clock shows as "00:01", so part-seconds are dropped.
		assertEquals(6, shadowOf(activity).getResultCode());
		Intent result = shadowOf(activity).getResultIntent();
		assertEquals("00:01", result.getStringExtra("timeCount"));
		assertEquals(SAMPLES * 2, new File(result.getStringExtra("path")).length());
		byte[] head = new byte[3];
		try (InputStream in = new FileInputStream(result.getStringExtra("mp3Path"))) {
			assertEquals(3, in.read(head));
		}
		// Accepts either an ID3 tag or an MP3 frame sync: first byte 0xFF and the top three bits
		// of the second byte set.
		assertTrue(new String(head, "ISO-8859-1").equals("ID3")
				|| ((head[0] & 0xFF) == 0xFF && (head[1] & 0xE0) == 0xE0));
		assertEquals(AudioRecord.STATE_UNINITIALIZED, recorder.getState());
	}

	@Test
	public void aRecordFolderThatCannotBeMadeRecordsIntoTheCache() throws Exception {
		File folder = new File(Environment.getExternalStorageDirectory(), "zalrilio/record");
		folder.getParentFile().mkdirs();
		// A plain file where the folder should be means the folder cannot be made, yet both files
		// must still be written, which mp3s finds in the cache folder.
		assertTrue(folder.createNewFile());
		RecordActivity activity = record(true);
		activity.findViewById(R.id.rl_back_button).performClick();
		Intent result = shadowOf(activity).getResultIntent();
		assertEquals(SAMPLES * 2, new File(result.getStringExtra("path")).length());
		assertTrue(new File(result.getStringExtra("mp3Path")).length() > 0);
	}

	@Test
	public void aReleaseBeforeTheRecorderStartsStillEndsTheRecording() throws Exception {
		int before = mp3s();
		View button = Robolectric.buildActivity(RecordActivity.class).setup().get()
				.findViewById(R.id.iv_control_btn);
		CountDownLatch busy = new CountDownLatch(1);
		// Blocks AsyncTask's serial executor, so nothing queued on it can run until both touches
		// have been sent.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			try {
				busy.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});
		touch(button, MotionEvent.ACTION_DOWN);
		touch(button, MotionEvent.ACTION_UP);
		// Releases the executor; the recording must still end and produce an MP3.
		busy.countDown();
		waitFor(() -> mp3s() > before);
	}

	@Test
	public void aPressUnderASecondAsksForMoreBackSendsNoResultAndThePageIsReported() throws Exception {
		RecordActivity activity = record(false);
		assertEquals("录音至少一秒", ShadowToast.getTextOfLatestToast());
		assertNotEquals(View.VISIBLE, activity.findViewById(R.id.ll_record_finish).getVisibility());

		// Back after a short recording must finish with RESULT_CANCELED; the log check shows the
		// page was reported under the activity's simple class name.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
		assertTrue(ShadowLog.getLogsForTag("StatSDKService").stream()
				.anyMatch(log -> log.msg.equals("onResume RecordActivity")));
	}

	@Test
	public void playbackSendsTheRecordedSamplesToTheAudioTrack() throws Exception {
		RecordActivity activity = record(true);
		ImageView play = activity.findViewById(R.id.iv_play_btn);
		play.performClick();
		// The playing icon shows at once, and the wait below ends when it goes back to the play
		// icon at the end.
		assertEquals(R.drawable.pic_playing, shadowOf(play.getDrawable()).getCreatedFromResId());
		waitFor(() -> shadowOf(play.getDrawable()).getCreatedFromResId() == R.drawable.pic_play);

		// Every recorded sample must reach the AudioTrack, in order and unchanged.
		assertEquals(SAMPLES, played.size());
		for (int n = 0; n < SAMPLES; n++) {
			assertEquals(sample(n), (short) played.get(n));
		}
	}

	@Test
	public void pauseAndResumeKeepThePlaybackTime() throws Exception {
		RecordActivity activity = record(true);
		ImageView play = activity.findViewById(R.id.iv_play_btn);
		TextView time = activity.findViewById(R.id.c_time_total);
		// A closed gate holds the first write, so playback stays in progress while the clock
		// moves.
		writeGate = new CountDownLatch(1);
		try {
			play.performClick();
			waitFor(() -> writes.get() > 0);
			// 700 ms is under one second, so the time label should still read "00:00" after pause
			// and resume.
			ShadowLooper.idleMainLooper(700, TimeUnit.MILLISECONDS);
			play.performClick();
			assertEquals(R.drawable.pic_play, shadowOf(play.getDrawable()).getCreatedFromResId());
			play.performClick();
			assertEquals(R.drawable.pic_playing, shadowOf(play.getDrawable()).getCreatedFromResId());
			assertEquals("00:00", time.getText().toString());
		} finally {
			// Opened in finally so that the playback thread is not left waiting if an assertion
			// fails.
			writeGate.countDown();
		}
		waitFor(() -> shadowOf(play.getDrawable()).getCreatedFromResId() == R.drawable.pic_play);
	}
}
