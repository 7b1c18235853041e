/*
 * Records microphone audio while the control button is held, saves it as raw 16-bit mono PCM at
 * 16000 Hz in a temp file, converts that to MP3, and can play the PCM back with pause and resume.
 * RecordTask and PlayTask run in the background and share the volatile flags isRecording,
 * isPlaying and isPausing with the UI listeners, whose loops read them to know when to stop or
 * pause. m_cTimeControl times a recording and m_cTimeTotal shows playback, while mTotalTime keeps
 * the recorded length as "mm:ss". Leaving through the back button or back key returns result code
 * 6 with the PCM path, MP3 path and length once something has been recorded.
 */
package com.zalrilio.app.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mtjstatsdk.StatSDKService;
import com.zalrilio.app.R;
import com.zalrilio.app.utils.TitleBarUtil;
import com.zalrilio.app.utils.U;
import com.pocketdigi.utils.FLameUtils;
import com.yixia.camera.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class RecordActivity extends Activity {
	private File audioFile;
	/**
	 * Read on each pass of the RecordTask loop; ACTION_UP sets it false to end a recording.
	 */
	private volatile boolean isRecording = true;
	/**
	 * Set true when PlayTask starts running, and false when it ends, is cancelled, or a recording
	 * begins.
	 */
	private volatile boolean isPlaying = false;
	/**
	 * While true the PlayTask loop spins without reading, so playback holds its place; the play
	 * button toggles it.
	 */
	private volatile boolean isPausing = false;

	private Context context;
	private View mView;
	private ImageView m_ivControlBtn, m_ivPlayBtn;
	private LinearLayout m_llRecordFinish;
	private Chronometer m_cTimeTotal, m_cTimeControl;
	private File fpath;
	private RelativeLayout m_rlBack;
	/**
	 * Path of the latest MP3; null until the first conversion runs.
	 */
	private String mp3Path;
	private TextView m_tvMessage;
    private PlayTask player;
    private static final int SAMPLE_RATE = 16000;
	/**
	 * Recording and playback share these settings, because the PCM file has no header to carry its
	 * format.
	 */
	private int frequence = SAMPLE_RATE;
	private int channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
	private int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
	/**
	 * Text of m_cTimeTotal at pause, turned back into milliseconds on resume.
	 */
	private String stopTime = "";
	/**
	 * "00:00" means nothing usable was recorded and is checked before a result is returned.
	 */
	private String mTotalTime = "00:00";// 总的时间

	@Override
	protected void onResume() {
		super.onResume();
		// Stats reporting is keyed by an app key taken from resources, in both onResume and
		// onPause.
		String strBaiduMobAppKey = getResources().getString(
				R.string.baidu_mob_app_key);
		StatSDKService.onResume(this, strBaiduMobAppKey);
	}

	@Override
	protected void onPause() {
		super.onPause();
		String strBaiduMobAppKey = getResources().getString(
				R.string.baidu_mob_app_key);
		StatSDKService.onPause(this, strBaiduMobAppKey);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mView = View.inflate(this, R.layout.activity_record, null);
		TitleBarUtil mTitleUtil = new TitleBarUtil(this, mView);
		mTitleUtil.setTitleBar(View.VISIBLE, "录制音频", View.VISIBLE);
		this.setContentView(mView);
		initView();
		setListener();
	}

	private void initView() {
		m_llRecordFinish = mView
				.findViewById(R.id.ll_record_finish);
		m_ivPlayBtn = mView.findViewById(R.id.iv_play_btn);
		m_ivControlBtn = mView.findViewById(R.id.iv_control_btn);
		m_cTimeTotal = mView.findViewById(R.id.c_time_total);
		m_cTimeControl = mView.findViewById(R.id.c_time_control);
		m_tvMessage = mView.findViewById(R.id.tv_control_message);
		m_rlBack = mView.findViewById(R.id.rl_back_button);
		// External storage is used when mounted, otherwise the app cache folder.
		boolean sdCardExist = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED); // 判断sd卡是否存在
		if (sdCardExist) {
			fpath = new File(Environment.getExternalStorageDirectory()
					.getAbsolutePath() + "/zalrilio/record/");
			fpath.mkdirs();
		} else {
			fpath = getCacheDir();
		}
		try {
			// createTempFile adds a unique part to the name, so each visit gets its own PCM file.
			audioFile = File.createTempFile("recording", ".pcm", fpath);
		} catch (IOException e) {
			e.printStackTrace();
			// The record folder can't take the file, so it goes to the cache folder instead.
			audioFile = new File(getCacheDir(), "recording.pcm");
		}
	}

	private void setListener() {
		m_ivPlayBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {// 播放
				// When not playing, any old task is cancelled, a new PlayTask starts and the
				// chronometer restarts from zero, and the method returns there.
				if (!isPlaying) {
					if (null != player) {
						player.cancel(true);
						player = null;
					}
					player = new PlayTask();
					player.execute();
					if (null != m_cTimeTotal) {
						m_cTimeTotal.setBase(SystemClock.elapsedRealtime());
						m_cTimeTotal.start();
						return;
					}
				}
				// While playing, a click toggles pause; resume sets the base back by the stored
				// time, e.g. "00:07" gives now minus 7000 ms, so counting continues from the shown
				// value.
				if (isPlaying) {
					if (!isPausing) {
						isPausing = true;
						m_ivPlayBtn.setImageDrawable(getResources()
								.getDrawable(R.drawable.pic_play));
						m_cTimeTotal.stop();
						stopTime = m_cTimeTotal.getText().toString();
					} else {
						isPausing = false;
						m_ivPlayBtn.setImageDrawable(getResources()
								.getDrawable(R.drawable.pic_playing));
						m_cTimeTotal.start();
						m_cTimeTotal
								.setBase(SystemClock.elapsedRealtime()
										- convertStringToMilliseconds(stopTime));
					}
				}
			}
		});
		m_ivControlBtn.setOnTouchListener(new View.OnTouchListener() {
			private RecordTask recorder;

			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				// Pressing stops any playback and starts a RecordTask, whose FileOutputStream
				// overwrites the previous recording.
				if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
					Log.e("----", "m_cTimeTotal0");
					isPlaying = false;
					if (null != player
							&& player.getStatus() != AsyncTask.Status.FINISHED) {
						Log.e("----", "m_cTimeTotal1");
						if (null != m_cTimeTotal) {
							m_cTimeTotal.stop();
						}
						Log.e("----", "m_cTimeTotal2");
						player.cancel(true);
						player = null;
					}
					recorder = new RecordTask();
					recorder.execute();
				}
				// Releasing ends the recording loop and copies the elapsed time into m_cTimeTotal
				// and mTotalTime; "00:00" means under a second, so only a toast is shown.
				if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
					isRecording = false;
					m_cTimeTotal.setText(m_cTimeControl.getText().toString());
					mTotalTime = m_cTimeControl.getText().toString();
					m_cTimeControl.setBase(SystemClock.elapsedRealtime());
					m_cTimeControl.stop();
					if (mTotalTime.equals("00:00")) {
						U.ShowToast("录音至少一秒");
					} else {
						m_llRecordFinish.setVisibility(View.VISIBLE);
						m_tvMessage.setText("重新录音");
					}
				}
				// Returning true consumes the whole gesture, so ACTION_UP is delivered to this
				// listener.
				return true;
			}
		});
		m_rlBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.e("lt", "mTotalTime" + mTotalTime);
				// With nothing recorded the activity finishes without calling setResult.
				if (!mTotalTime.equals("00:00")) {
					Intent pIntent = new Intent();
					pIntent.putExtra("path", audioFile.getAbsolutePath());
					pIntent.putExtra("mp3Path", mp3Path);
					pIntent.putExtra("timeCount", mTotalTime);
					setResult(6, pIntent);
				}
				finish();
			}
		});
	}

	public void stopRecordingAndConvertFile() {
		// Called from RecordTask.onPostExecute after the PCM stream is closed, so the file is
		// complete when converted.
		FLameUtils lameUtils = new FLameUtils(1, SAMPLE_RATE, 100);
		// Each conversion gets a new timestamped name beside the PCM, so earlier MP3s stay on disk.
		mp3Path = audioFile.getParent() + "/" + System.currentTimeMillis() + ".mp3";
		boolean convertOk = lameUtils.raw2mp3(audioFile.getAbsolutePath(), mp3Path);
		// A failed conversion only shows a toast.
		if (!convertOk) {
			U.ShowToast("转码失败,请重新录制");
		}
	}

	private long convertStringToMilliseconds(String time) {
		if (null == time) {
			return 0;
		}
		String[] timeSegment = time.split(":");
		long minuteMilliseconds = Long.parseLong(timeSegment[0]);
		// e.g. "01:05" gives 60000 + 5000 = 65000 ms.
		// The value is used to move the chronometer base back so it resumes from the shown time.
		// Input must be "mm:ss"; other formats throw.
		long secondsMilliseconds = Long.parseLong(timeSegment[1]);

		minuteMilliseconds *= 60 * 1000;
		secondsMilliseconds *= 1000;

		return minuteMilliseconds + secondsMilliseconds;

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clearing the flags makes a running PlayTask loop exit before the task is cancelled.
		isPlaying = false;
		isPausing = false;
		if (null != player) {
			player.cancel(true);
			player = null;
		}
	}

	/**
	 * Streams microphone samples into audioFile until isRecording turns false, then triggers MP3
	 * conversion.
	 */
	class RecordTask extends AsyncTask<Void, Integer, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			try {
				// DataOutputStream to write audio data into the saved file
				// stream
				DataOutputStream dos = new DataOutputStream(
						new BufferedOutputStream(new FileOutputStream(
								audioFile)));

				// the buffer size to save audio data from mic
				int bufferSize = AudioRecord.getMinBufferSize(frequence,
						channelConfig, audioEncoding);

				// input data from mic write into below
				AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC,
						frequence, channelConfig, audioEncoding, bufferSize);

				// write audio data to file
				short[] buffer = new short[bufferSize];

				// start record
				record.startRecording();

				// Counts read passes and is sent as progress.
				int r = 0;

				while (isRecording) {

					// read returns the number of samples read, or a negative code, for which the
					// copy loop does nothing.
					int bufferReadResult = record.read(buffer, 0, buffer.length);

					for (int i = 0; i < bufferReadResult; i++) {
						// writeShort writes big-endian, the same order readShort uses in PlayTask.
						dos.writeShort(buffer[i]);

					}

					publishProgress(r);
					r++;
				}

				// The microphone is stopped and released before the stream is closed.
				record.stop();
				record.release();
				android.util.Log.v("The DOS available:", "::" + audioFile.length());
				dos.close();
			} catch (Exception e) {

			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			stopRecordingAndConvertFile();
		}

		@Override
		protected void onPreExecute() {
			// The loop stops only when ACTION_UP sets isRecording to false. Setting it here, before
			// the release can come, makes sure a new press records even after a previous release.
			isRecording = true;
			m_tvMessage.setText("按住录音");
			m_llRecordFinish.setVisibility(View.INVISIBLE);
			m_cTimeControl.setBase(SystemClock.elapsedRealtime());
			m_cTimeControl.start();
		}
	}

	/**
	 * Created when the activity is constructed on the UI thread, so its posted runnables run on
	 * that thread.
	 */
	Handler handler = new Handler();

	class PlayTask extends AsyncTask<Void, Integer, Void> {
		AudioTrack track;

		@Override
		protected Void doInBackground(Void... params) {
			isPlaying = true;
			int bufferSize = AudioTrack.getMinBufferSize(frequence, channelConfig, audioEncoding);// 创建缓冲区
			// Each pass reads a quarter of the minimum size in shorts, e.g. a 1280-byte minimum
			// gives 320 shorts, which is 640 bytes per write.
			short[] buffer = new short[bufferSize / 4];
			try {
				DataInputStream dis = new DataInputStream(new BufferedInputStream(new FileInputStream(audioFile)));
				track = new AudioTrack(AudioManager.STREAM_MUSIC, frequence, channelConfig, audioEncoding, bufferSize, AudioTrack.MODE_STREAM);
				track.play();
				// Ends at end of file or when isPlaying is cleared by a touch or onDestroy.
				while (isPlaying && dis.available() > 0) {
					if (!isPausing) {
						int i = 0;
						while (dis.available() > 0 && i < buffer.length) {
							buffer[i] = dis.readShort();
							i++;
						}

						// Only the i samples read in this pass are written.
						track.write(buffer, 0, i);
						// On the UI thread, stops the chronometer once its text matches the
						// recorded length.
						handler.post(new Runnable() {
							@Override
							public void run() {
								if (m_cTimeTotal.getText().equals(mTotalTime)) {
									m_cTimeTotal.stop();
								}
							}
						});
					}
				}
				Log.e("----", "播放结束");
				track.stop();
				track.release();
				dis.close();
			} catch (Exception e) {
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// On natural end, shows the full length and resets the flags so the next click starts
			// over.
			m_ivPlayBtn.setImageDrawable(getResources().getDrawable(R.drawable.pic_play));
			m_cTimeTotal.stop();
			m_cTimeTotal.setText(mTotalTime);
			Log.e("----", "++++");
			stopTime = m_cTimeTotal.getText().toString();
			isPlaying = false;
			isPausing = false;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			m_ivPlayBtn.setImageDrawable(getResources().getDrawable(R.drawable.pic_play));
			m_cTimeTotal.stop();
			Log.e("----", "++++");
			if (track != null) {
				// release() also stops the track, and does nothing to one already released.
				track.release();
				track = null;
			}
			stopTime = m_cTimeTotal.getText().toString();
			isPlaying = false;
			isPausing = false;
		}

		@Override
		protected void onPreExecute() {
			// The playing icon is shown before background playback begins.
			m_ivPlayBtn.setImageDrawable(getResources().getDrawable(R.drawable.pic_playing));
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key returns the same result as the on-screen back button.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (!mTotalTime.equals("00:00")) {
				Intent pIntent = new Intent();
				pIntent.putExtra("path", audioFile.getAbsolutePath());
				pIntent.putExtra("mp3Path", mp3Path);
				pIntent.putExtra("timeCount", mTotalTime);
				setResult(6, pIntent);
			}
			finish();
		}
		// Only back is consumed; other keys, such as volume, keep their usual handling.
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}
}
