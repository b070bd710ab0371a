/*
 * A SurfaceView that plays an MJPEG stream from a URL on a background AsyncTask, and draws an
 * optional placeholder until playback is requested. startPlaying launches the task only after
 * surfaceChanged has marked the surface ready. Otherwise it just records the request, and
 * surfaceChanged starts the task later. Each task opens an MjpegInputStream, then loops until
 * cancelled: it locks the holder's canvas, decodes one frame, draws it scaled into a computed
 * rectangle and posts the canvas. The view registers itself as both the holder callback and the
 * stream's error listener, and surfaceDestroyed cancels the running task.
 */
package nl.garnerio.lib.videolib;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

public class MJpegVideoView extends SurfaceView implements MjpegInputStreamErrorListener, SurfaceHolder.Callback {
	private final static String TAG = "MjpegVideoView";

	private Drawable mPlaceholder;
	private float mTargetHeight = 0;
	private int mTargetWidth;
	/**
	 * Set by startPlaying and cleared by stopPlaying; while true, onDraw hides the placeholder and
	 * surfaceChanged restarts the task.
	 */
	private boolean mShouldStartPlaying = false;
	private AsyncTask<String, Integer, Integer> mPlayerTask;
	private String mStreamLocation;
	/**
	 * Becomes true in surfaceChanged; until then startPlaying only records the request.
	 */
	private boolean mSurfaceReady = false;
	private VideoSurfaceReadyListener mListener;

	public MJpegVideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs, defStyle);
	}

	public MJpegVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs, 0);
	}

	public MJpegVideoView(Context context) {
		super(context);
		init(null, 0);
	}

	/**
	 * Shared by all three constructors; a defStyle of 0 means no default style attribute is looked
	 * up.
	 */
	private void init(AttributeSet attrs, int defStyle) {
		// load attributes
		final TypedArray styledAttributes = getContext().obtainStyledAttributes(attrs, R.styleable.MJpegVideoView, defStyle,
				0);
		mTargetWidth = styledAttributes.getDimensionPixelSize(R.styleable.MJpegVideoView_video_width, mTargetWidth);
		mTargetHeight = styledAttributes.getDimension(R.styleable.MJpegVideoView_video_height, mTargetHeight);
		if (styledAttributes.hasValue(R.styleable.MJpegVideoView_placeholder)) {
			mPlaceholder = styledAttributes.getDrawable(R.styleable.MJpegVideoView_placeholder);
			// a surface view draws nothing unless told to, so onDraw shows the placeholder
			setWillNotDraw(false);
		}
		if (styledAttributes.hasValue(R.styleable.MJpegVideoView_stream_location)) {
			mStreamLocation = styledAttributes.getString(R.styleable.MJpegVideoView_stream_location);
		}
		// Recycle only after every attribute is read, since the TypedArray may not be used
		// afterwards.
		styledAttributes.recycle();
		// Without this callback the surface events that start and cancel the playback task never
		// arrive here.
		this.getHolder().addCallback(this);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (mPlaceholder != null && !mShouldStartPlaying) {
			final int l = getPaddingLeft();
			final int t = getPaddingTop();
			final int r = getPaddingRight();
			final int b = getPaddingBottom();

			// Example: a 400-pixel-wide view with 10 pixels of padding each side gives w = 380, so
			// the bounds run from x = 10 to 390.
			final int w = getWidth() - l - r;
			final int h = getHeight() - t - b;
			mPlaceholder.setBounds(l, t, w + l, h + t);
			mPlaceholder.draw(canvas);
		}
	}

	public Drawable getPlaceHolder() {
		return mPlaceholder;
	}

	public void setPlaceholder(Drawable placeholder) {
		this.mPlaceholder = placeholder;
	}

	public String getStreamLocation() {
		return mStreamLocation;
	}

	public void setStreamLocation(String streamLocation) {
		this.mStreamLocation = streamLocation;
	}
	
	public VideoSurfaceReadyListener getVideoReadyListener() {
		return mListener;
	}
	
	public void setVideoReadyListener(VideoSurfaceReadyListener listener) {
		this.mListener = listener;
	}

	/**
	 * A null location only logs. The surface must be ready before a task is created, or
	 * surfaceChanged will start it instead.
	 */
	public void startPlaying() {
		if (mStreamLocation != null) {
			Log.v(TAG,"Starting MjpegViewThread");
			if (mSurfaceReady) {
				// An unfinished task is cancelled with interruption before it is replaced; both
				// branches then start a fresh task.
				if (mPlayerTask != null && mPlayerTask.getStatus() != AsyncTask.Status.FINISHED) {
					Log.w(TAG,"startPlaying: playertask is not null, stopping task and starting anew");
					mPlayerTask.cancel(true);
					mPlayerTask = new MjpegViewTask().execute(mStreamLocation);
				} else {
					Log.d(TAG,"startPlaying: playertask was null or finished, starting it anew");
					mPlayerTask = new MjpegViewTask().execute(mStreamLocation);
				}
			}
			// Set even when the surface is not ready yet, so that surfaceChanged can start
			// playback later.
			mShouldStartPlaying = true;
		} else {
			Log.e(TAG,"No stream location provided, not starting playback");
		}
	}

	/**
	 * cancel only requests the stop: the task's loop checks isCancelled, then closes its stream
	 * itself.
	 */
	public void stopPlaying() {
		Log.e(TAG,"Stop playing called!");
		if (mPlayerTask != null) {
			mPlayerTask.cancel(true);
			Log.d(TAG,"Decoder thread stopped.");
		}
		mShouldStartPlaying = false;
	}

	/**
	 * One instance per playback start. It draws frames on a background thread and always returns
	 * 0.
	 */
	private class MjpegViewTask extends AsyncTask<String, Integer, Integer> {
		private static final String TAG = "MjpegViewThread";

		private SurfaceHolder mSurfaceHolder;
		private boolean mRun;
		private int dispWidth;
		private int dispHeight;
		private Rect mDisplayRect;
		/**
		 * Fixed at SIZE_BEST_FIT here; destRect also handles the other two modes.
		 */
		private int displayMode = MjpegViewTask.SIZE_BEST_FIT;
		private MjpegInputStream mIn = null;

		public static final int SIZE_STANDARD = 1;
		public static final int SIZE_BEST_FIT = 4;
		public static final int SIZE_FULLSCREEN = 8;

		/**
		 * Runs on the UI thread before doInBackground and captures the holder and the view size
		 * that every frame of this task is fitted to.
		 */
		protected void onPreExecute() {
			super.onPreExecute();
			mSurfaceHolder = MJpegVideoView.this.getHolder();
			dispWidth = MJpegVideoView.this.getWidth();
			dispHeight = MJpegVideoView.this.getHeight();
			// One Rect that destRect overwrites for every frame, instead of allocating a new one
			// per frame.
			mDisplayRect = new Rect(0, 0, 1, 1);
		}

		/**
		 * Example for best fit: a 640x480 bitmap on a 1080x600 display has aspect 1.333. Fitting
		 * the width gives 1080x810, which is too tall, so it becomes 800x600, centred at
		 * (140,0)-(940,600). SIZE_STANDARD centres the bitmap at its own size, and SIZE_FULLSCREEN
		 * stretches it.
		 */
		private Rect destRect(int bmw, int bmh) {
			int tempx;
			int tempy;
			switch (displayMode) {
			case MjpegViewTask.SIZE_STANDARD:
				tempx = (dispWidth / 2) - (bmw / 2);
				tempy = (dispHeight / 2) - (bmh / 2);
				mDisplayRect.set(tempx, tempy, bmw + tempx, bmh + tempy);
				break;
			case MjpegViewTask.SIZE_BEST_FIT:
				float bmasp = (float) bmw / (float) bmh;
				bmw = dispWidth;
				bmh = (int) (dispWidth / bmasp);
				if (bmh > dispHeight) {
					bmh = dispHeight;
					bmw = (int) (dispHeight * bmasp);
				}
				tempx = (dispWidth / 2) - (bmw / 2);
				tempy = (dispHeight / 2) - (bmh / 2);
				mDisplayRect.set(tempx, tempy, bmw + tempx, bmh + tempy);
				break;
			case MjpegViewTask.SIZE_FULLSCREEN:
				mDisplayRect.set(0, 0, this.dispWidth, this.dispHeight);
				break;
			}
			return mDisplayRect;
		}

		void setSurfaceSize(int width, int height) {
			dispWidth = width;
			dispHeight = height;
			Log.d(TAG,"Display size: " + width + "x" + height);
		}

		/**
		 * A null source is ignored, which keeps the current stream.
		 */
		public void setSource(MjpegInputStream source) {
			if (source != null) {
				this.mIn = source;
			}
		}

		@Override
		protected Integer doInBackground(String... params) {
			mRun = true;
			Canvas c = null;
			Paint p = new Paint();
			// Uses a 2500 ms read timeout and a 5000 ms connect timeout. A failed connect leaves
			// mIn null, and the loop tries once more before giving up.
			mIn = MjpegInputStream.read(mStreamLocation,2500,MjpegInputStream.CONNECT_TIMEOUT);
			if (mIn != null) {
				mIn.seterrorlistener(MJpegVideoView.this);
			} else {
				Log.e(TAG, "Could not connect to stream");
			}
			while (!isCancelled()) {
				try {
					// lockCanvas yields null while no surface is available; the loop then waits
					// 200 ms and tries again.
					c = mSurfaceHolder.lockCanvas();
					if (c == null) {
						Thread.sleep(200);						
						continue;
					}
					if (mIn == null) {
						mIn = MjpegInputStream.read(mStreamLocation,2500,MjpegInputStream.CONNECT_TIMEOUT);
						if (mIn != null) {
							mIn.seterrorlistener(MJpegVideoView.this);
						} else {
							Log.e(TAG, "Could not connect to stream");
							break;
						}
					}
					// A null frame closes the stream and clears it, so the next pass reconnects.
					Bitmap bm = mIn.readMjpegFrame(dispWidth, dispHeight);
					if (bm != null) {
						c.drawBitmap(bm, null, destRect(bm.getWidth(), bm.getHeight()), p);
					} else {
						mIn.close();
						mIn = null;
					}

				} catch (IllegalArgumentException e) {
					Log.v(TAG, "Failed to decode bitmap, attempting again");
					continue;
				} catch (InterruptedException e) {
					Log.v(TAG, "Thread was interrupted, continueing");
					continue;
				} catch (Exception e) {
					// Any other failure cancels the task, so the loop ends after finally posts the
					// canvas.
					cancel(true);
					Log.e(TAG, "Exception: " + e.toString() + ": " + e.getMessage());
					e.printStackTrace();
				} finally {
					// finally also runs on continue and break, so each locked canvas is unlocked
					// and posted.
					if (c != null) {
						mSurfaceHolder.unlockCanvasAndPost(c);
					}
				}
			}
			// The stream is closed once, after the loop ends; a failure to close is only logged.
			try {
				if (mIn != null) {
					mIn.close();
				}
			} catch (IOException e) {
				Log.e(TAG, "Could not close the stream");
			}
			Log.d(TAG, "Exit MjpegView2 thread");

			return 0;
		}

	}

	/**
	 * Called by the stream's error reporting on a separate thread, and only logs the message.
	 */
	public void ProcessError(String errormsg) {
		Log.e(TAG, "Error occured: " + errormsg);
	}

	public void surfaceCreated(SurfaceHolder holder) {
		Log.d(TAG,"SurfaceCreated...");
	}

	/**
	 * Runs on every size or format change. A requested playback is restarted so that the new
	 * task's onPreExecute picks up the new size. The listener is notified each time.
	 */
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		Log.d(TAG,"surfaceChanged...");
		if (mStreamLocation != null && mShouldStartPlaying) {
			if (mPlayerTask != null) {
				mPlayerTask.cancel(true);
			}
			mPlayerTask = new MjpegViewTask().execute(mStreamLocation);
		}
		mSurfaceReady = true;
		if (mListener != null) {
			mListener.onVideoViewReady();
		}
	}

	/**
	 * mShouldStartPlaying stays set, so a later surfaceChanged resumes playback.
	 */
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.e(TAG,"Surface destroyed! Stopping playback...");
		if (mPlayerTask != null) {
			mPlayerTask.cancel(true);
			Log.d(TAG,"Decoder thread stopped.");
			mSurfaceReady = false;
		}
	}
	
	public static interface VideoSurfaceReadyListener {
		public void onVideoViewReady();
	}
}
