/*
 * Plain holder for one stored entry's name, URL, type, length and timestamps.
 */
package unnamed;

final class EntryInfo {
	public String name;
	public String url;
	public String contentType;
	public int length;
	public long date;
	public long expires;
	public long lastModified;
	public String etag;
}
