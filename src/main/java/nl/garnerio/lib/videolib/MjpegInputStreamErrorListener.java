/*
 * Receives a stream error message as text from MjpegInputStream.processerror.
 */
package nl.garnerio.lib.videolib;

public interface MjpegInputStreamErrorListener {

	public abstract void ProcessError(String errormsg);

}
