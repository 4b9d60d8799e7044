/*
 * Stand-in for the tag library's exception for a tag version it does not support (mp3agic's
 * UnsupportedTagException), thrown when an audio file is opened for its tags.
 */
package app.taglib;

public class TagException extends Exception {
	public TagException(String message, Throwable cause) {
		super(message, cause);
	}
}
