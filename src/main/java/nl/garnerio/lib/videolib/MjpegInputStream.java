/*
 * Splits an MJPEG byte stream from a URL connection into frames and decodes each one into a
 * bitmap. readMjpegFrame marks the stream, scans to SOI_MARKER to measure the part header, and
 * reads that header. It takes the frame length from the header's content-length value, or else
 * scans to EOF_MARKER, and then reads or skips that many bytes. It keeps looping while more than a
 * frame's length stays buffered, so that it catches up with the stream before decoding. The frame
 * buffer, decode options, target bitmap and image size are static, so all instances share them.
 */
package nl.garnerio.lib.videolib;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;

public class MjpegInputStream extends DataInputStream {
	private final static String TAG = "MjpegInputStream";
	/**
	 * Matched against lowercased header text, so the header name is found in any letter case.
	 */
	private final String CONTENT_LENGTH_LOWERCASE = "content-length";
	private final byte[] SOI_MARKER = { (byte) 0xFF, (byte) 0xD8 };
	private final byte[] EOF_MARKER = { (byte) 0xFF, (byte) 0xD9 };
	private static final BitmapFactory.Options mBitmapOptions = new BitmapFactory.Options();
	private static Bitmap mDecodeBitmap;
	private int mFramesCount = 0;
	private int mSkipCount = 0;
	static final int CONNECT_TIMEOUT = 5000;
	private static final int READ_TIMEOUT = 2000;
	/**
	 * A width of 0 means the bounds are still unmeasured; the constructor and processerror reset
	 * it.
	 */
	private static int mImageHeight = 0;
	private static int mImageWidth = 0;

	private int mContentLength = 0;
	/**
	 * The header array is reused while successive headers have the same length, which
	 * headerLenPrev tracks.
	 */
	private int headerLen = -1;
	private int headerLenPrev = -1;
	private byte[] header = null;

	private static final int HEADER_MAX_LENGTH = 256;
	/**
	 * 160 * 1024 + 256 = 164096 bytes; this sizes the buffer and the mark limit and bounds the
	 * marker scan.
	 */
	private static final int FRAME_MAX_LENGTH = 160 * 1024 + HEADER_MAX_LENGTH;
	private static byte[] frameData = new byte[FRAME_MAX_LENGTH];
	private static final byte[] tempStorage = new byte[16*1024];

	/**
	 * volatile because the Runnable in processerror reads this field on another thread.
	 */
	volatile MjpegInputStreamErrorListener errorlistener;

	volatile boolean haserrorlistener = false;

	private MjpegInputStream(InputStream in) {
		// BufferedInputStream provides the mark and reset that readMjpegFrame relies on.
		super(new BufferedInputStream(in, FRAME_MAX_LENGTH));
		mImageWidth = 0;
		mImageHeight = 0;
		Log.d(TAG, "Creating new MjpegInputStream from " + in.toString());

	}

	/**
	 * Any exception, such as a malformed URL, a refused connection or a timeout, is logged and
	 * yields null. Both timeouts are in milliseconds.
	 */
	static MjpegInputStream read(String urlstr, int readTimeout, int connectTimeout) {
		URL url;
		InputStream res;
		try {
			url = new URL(urlstr);
			URLConnection c = url.openConnection();
			c.setReadTimeout(readTimeout);
			c.setConnectTimeout(connectTimeout);
			res = c.getInputStream();
			return new MjpegInputStream(res);
		} catch (Exception e) {
			Log.e(TAG, "Error connecting to stream");
		}

		return null;
	}

	@Override
	public void close() throws IOException {

		if (mFramesCount > 0) {
			Log.v(TAG, "Displayed:" + mFramesCount + ", skipped: " + mSkipCount + " frames.");
		}

		super.close();
	}

	/**
	 * Returns null when the scan for SOI_MARKER hits an IOException, including the end of the
	 * stream. Other failures propagate to the caller.
	 */
	public Bitmap readMjpegFrame(int reqWidth, int reqHeight) throws Exception {
		Bitmap bm = null;
		int curAvailable = 0;

		do {
			// Scanning reads past the marker, so reset returns to the header start before
			// readFully takes exactly headerLen bytes.
			mark(FRAME_MAX_LENGTH);
			try {
				headerLen = getStartOfSequence(this, SOI_MARKER);
			} catch (IOException e) {
				reset();
				Log.d(TAG, "problem during receive, returning null");
				return bm;
			}
			reset();
			// A new array is needed only when the length changes, because readFully always fills
			// the whole array.
			if (header == null || headerLen != headerLenPrev) {
				header = new byte[headerLen];
				Log.d(TAG, "header renewed " + headerLenPrev + " -> " + headerLen);
			}
			headerLenPrev = headerLen;
			this.readFully(header);
			// Example: a header containing "Content-Length: 5120\r\n" gives 5120.
			int ContentLengthNew = parseContentLength(header,headerLen);
			if (ContentLengthNew < 0) {
				Log.d(TAG, "Worst case for finding EOF_MARKER");
				// measured from the frame's start, which the stream returns to afterwards
				mark(FRAME_MAX_LENGTH);
				ContentLengthNew = getEndOfSequence(this, EOF_MARKER);
				reset();
			}
			mContentLength = ContentLengthNew;

			// preload frame
			if (frameData == null) {
				frameData = new byte[FRAME_MAX_LENGTH];
				Log.d(TAG, "frameData newed cl=" + FRAME_MAX_LENGTH);
			}
			// Long arithmetic keeps the doubling from overflowing. Example: with a 5000-byte
			// frame, 12000 buffered bytes cause a skip, while 8000 cause a read.
			if (this.available() > ((long) mContentLength + mContentLength)) {
				this.skip(mContentLength);
				mSkipCount++;
			} else {
				readFrameData(mContentLength);
			}
			// If more than one frame's worth of bytes is still buffered, the next frame has
			// probably arrived, so the loop continues.
			curAvailable = this.available();
		} while (curAvailable > mContentLength);
		// next header present? then continue reading frame
		mFramesCount++;
		if (mSkipCount > 1) {
			Log.v(TAG, "Skipped " + mSkipCount + " frames to catch up with stream");
		}
		// Only the first frame after a size reset measures its bounds without decoding pixels and
		// allocates an ARGB_8888 target of that size.
		if (mImageWidth == 0) {
			Log.d(TAG, "Decode bounds...");

			mBitmapOptions.inBitmap = null;
			mBitmapOptions.inJustDecodeBounds = true;

			BitmapFactory.decodeByteArray(frameData, 0, mContentLength, mBitmapOptions);
			mBitmapOptions.inJustDecodeBounds = false;

			mImageWidth = mBitmapOptions.outWidth;
			mImageHeight = mBitmapOptions.outHeight;

			mBitmapOptions.inSampleSize = calculateInSampleSize(mBitmapOptions, reqWidth, reqHeight);
			Log.d(TAG, "Bitmap size: " + mBitmapOptions.outWidth + "x" + mBitmapOptions.outHeight);

			mDecodeBitmap = Bitmap.createBitmap(mImageWidth, mImageHeight, Bitmap.Config.ARGB_8888);

			mBitmapOptions.inBitmap = mDecodeBitmap; // decode into mDecodeBitmap
			mBitmapOptions.inTempStorage = tempStorage;
			mBitmapOptions.inPurgeable = true;
			mBitmapOptions.inSampleSize = 1;
		}

		// Decodes into the reused target bitmap through inBitmap.
		bm = BitmapFactory.decodeByteArray(frameData, 0, mContentLength, mBitmapOptions);

		// A null result rebuilds the target bitmap and retries once; a second null is returned,
		// and the view then closes the stream.
		if (bm == null) {
			Log.v(TAG, "Re-creating bitmap...");
			mDecodeBitmap = Bitmap.createBitmap(mImageWidth, mImageHeight, Bitmap.Config.ARGB_8888);

			mBitmapOptions.inBitmap = mDecodeBitmap; // decode into mDecodeBitmap
			mBitmapOptions.inTempStorage = tempStorage;
			mBitmapOptions.inPurgeable = true;
			mBitmapOptions.inSampleSize = 1;
			bm = BitmapFactory.decodeByteArray(frameData, 0, mContentLength, mBitmapOptions);
		}
		return bm;
	}

	// reads length bytes into frameData, enlarging it only as the data arrives
	private void readFrameData(int length) throws IOException {
		int offset = 0;
		while (offset < length) {
			if (offset == frameData.length) {
				// Example: with the 164096-byte buffer and length 400000, the buffer grows to
				// 328192, then to 400256, and the last read fills the remaining 71808 bytes.
				long grown = Math.min((long) length + HEADER_MAX_LENGTH, 2L * frameData.length);
				frameData = Arrays.copyOf(frameData, (int) Math.min(grown, Integer.MAX_VALUE));
				Log.d(TAG, "frameData renewed cl=" + frameData.length);
			}
			int chunk = Math.min(length - offset, frameData.length - offset);
			this.readFully(frameData, offset, chunk);
			offset += chunk;
		}
	}

	// returns the number of bytes read up to and including the sequence, or -1; the end of the
	// stream throws an EOFException
	private int getEndOfSequence(DataInputStream in, byte[] sequence) throws IOException {
		// i counts reads of up to 1024 bytes, not single bytes. seqIndex carries over between
		// reads, so a marker split across two reads still matches. Example: marker bytes at
		// offsets 10 and 11 of the first read return 12. Bytes read past the marker are consumed,
		// which is why the callers mark and reset.
		int seqIndex = 0;
		byte c[] = new byte[1024];
		int bytes_read = 0;

		for (int i = 0; i < FRAME_MAX_LENGTH; i++) {
			int length = in.read(c);
			if (length < 0) {
				throw new EOFException();
			}
			for (int bit = 0; bit < length; bit++) {
				if (c[bit] == sequence[seqIndex]) {
					seqIndex++;
					if (seqIndex == sequence.length) {
						return bytes_read + bit + 1;
					}
				} else
					seqIndex = 0;
			}
			bytes_read += length;
		}
		return -1;
	}

	private int getStartOfSequence(DataInputStream in, byte[] sequence) throws IOException {
		int end = getEndOfSequence(in, sequence);
		// Example: an end of 12 with the two-byte marker gives 10, the number of bytes before the
		// marker.
		return (end < 0) ? (-1) : (end - sequence.length);
	}

	/**
	 * The + 2 assumes the name is followed by two characters. After that, spaces are skipped, a
	 * carriage return ends the number, and the end of the header returns the value so far. Any
	 * other non-digit returns -1.
	 */
	private int parseContentLength(byte[] headerBytes, int len) throws IOException, NumberFormatException {
		int result = -1;
		int intval = 0;
		int digit;

		int pos = new String(headerBytes,0,len).toLowerCase().indexOf(CONTENT_LENGTH_LOWERCASE,0);
		if (pos == -1) {
			return result;
		}
		// skip the header name and the following ": "
		for (int i = pos + CONTENT_LENGTH_LOWERCASE.length() + 2; i < len; i++) {
			switch (headerBytes[i]) {
			case (byte) 0x20:
				continue;
			case (byte) 0x0d:
				return intval;
			default:
				digit = headerBytes[i] - 0x30;
				// intval * 10 + digit fits in an int exactly when intval ≤ (MAX_VALUE - digit) /
				// 10; larger values return -1.
				if (digit < 0 || digit > 9 || intval > (Integer.MAX_VALUE - digit) / 10) {
					return result;
				}
				intval = intval * 10 + digit;
			}
		}
		return intval;
	}

	/**
	 * Example: 1920x1080 requested at 480x270 halves to 960x540. 960 > 480 and 540 > 270 give 2,
	 * then 480 is not > 480, so the result is 2.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {
			final int halfHeight = height / 2;
			final int halfWidth = width / 2;
			// largest power of two that keeps both halved dimensions above the requested size
			while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
				inSampleSize *= 2;
			}
		}
		return inSampleSize;
	}

	/**
	 * Zeroes the shared image size so that the next frame measures its bounds again. The listener
	 * runs on a new thread, so the caller is not blocked; without a listener only the reset
	 * happens.
	 */
	void processerror(String errormsg) {
		mImageWidth = 0;
		mImageHeight = 0;

		if (haserrorlistener && errorlistener != null) {
			Runnable runnable = new Runnable() {

				@Override
				public void run() {
					errorlistener.ProcessError(errormsg);

				}
			};
			Thread mythread = new Thread(runnable);
			mythread.start();
		}
	}

	public void seterrorlistener(MjpegInputStreamErrorListener le) {
		// Passing null clears the listener and the flag together.
		haserrorlistener = (le != null);
		errorlistener = le;
	}
}
