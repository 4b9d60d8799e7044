/*
 * Stand-in for the tag library's exception for a file whose audio or tag data is invalid
 * (mp3agic's InvalidDataException), thrown when an audio file is opened for its tags.
 */
package app.taglib;

public class ReadException extends Exception {
	public ReadException(String message, Throwable cause) {
		super(message, cause);
	}
}
