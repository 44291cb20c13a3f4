/*
 * Stand-in for the device API
 * javax.microedition.amms.control.ImageFormatControl (JSR-234), not the
 * real one: a FormatControl for images; the program calls nothing more.
 */
package javax.microedition.amms.control;

public interface ImageFormatControl extends FormatControl {
}
