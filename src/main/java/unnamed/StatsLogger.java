package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.io.Connection;

/**
 * Logger for interaction statistics.
 */
public final class StatsLogger {
	/**
	 * With no STATS_SERVER_URL property, events are neither recorded nor sent.
	 */
	private static final String serverUrl = Platform.getProperty("STATS_SERVER_URL");
	private static final StringBuffer buffer = new StringBuffer();
	/**
	 * sessionId -1 means no session. eventCount counts lines in buffer; savedCount and savedLength
	 * cover the leading part already written to stats.log.
	 */
	private static int sessionId = -1, eventCount = 0, savedCount = 0;
	private static int savedLength = 0;

	/**
	 * While this stays -1, eventCount < flushThreshold is never true, so every flushIfNeeded tries
	 * to send.
	 */
	private static int flushThreshold = -1;
	private static final Properties eventNames = new Properties();
	
	/**
	 * lock guards buffer and counters. flushLock serializes flushIfNeeded, so only one send runs
	 * at a time while logging continues.
	 */
	private static final Object lock = new Object();
	private static final Object flushLock = new Object();
	
	private StatsLogger() {
	}
	
	public static void useDefaultFlushThreshold() {
		flushThreshold = 20;
	}

	/**
	 * Flushes the stats to file.
	 */
	private static void flushToFile() throws IOException {
		// Keep one copy on persistent storage
		if (eventCount > savedCount) {
			// Remember the buffer content is not necessarily fully sent
			String content = buffer.toString();
			// Rewrites the whole buffer rather than appending. It is skipped when no event was
			// added since the last save.
			int count = eventCount;

			// Save to file
			CrlfWriter writer = FileManager.openWriter("/var/log/stats.log", "UTF-8");
			try {
				writer.write(content);
				writer.flush();
			} finally {
				writer.close();
			}
			
			// Update state
			savedCount = count;
			savedLength = content.length();
		}
	}

	private static void appendEvent(String widgetId, String kind, String data) {
		if (serverUrl == null) {
			return;
		}
		if (sessionId == -1) {
			throw new IllegalStateException("Session not started");
		}
		
		String sessionIdStr = Integer.toString(sessionId, 16);
		String timestampStr = Long.toString(Platform.currentTimeMillis(), 16);
		
		// Map event names to their ids
		if (eventNames.size() == 0) {
			eventNames.put("START_SESSION", "1");
			eventNames.put("END_SESSION", "2");
			eventNames.put("WIDGET_PREVIEW", "10");
			eventNames.put("WIDGET_OPEN", "11");
			eventNames.put("WIDGET_SECTION_VIEW", "12");
			eventNames.put("WIDGET_ADD", "13");
			eventNames.put("WIDGET_REMOVE", "14");
			eventNames.put("WIDGET_MOVE", "15");
			eventNames.put("WIDGET_PREVIEW_UPDATE", "16");
			eventNames.put("WIDGET_LIST", "17");
			eventNames.put("WIDGET_CLOSE", "18");
			eventNames.put("ADVERT_VIEW", "20");
			eventNames.put("ADVERT_CLICK", "21");
			eventNames.put("CONNECTION_ERROR", "97");
			eventNames.put("INTERNAL_ERROR", "98");
			eventNames.put("SERVER_ERROR", "99");
		}
		
		// Append a stat and make sure there's at least one newline
		String eventId = eventNames.getProperty(kind, kind);
		data = data != null ? data : "";
		// Line format: session id in hex | time in hex | widget id | event id | data.
		buffer.append(new StringBuffer().append(sessionIdStr).append('|').append(timestampStr).append('|').append(widgetId).append('|').append(eventId).append('|').append(data).toString());
		buffer.append("\n");
		
		eventCount++;
	}
	
	public static void logEvent(String kind) {
		synchronized (lock) {
			recordEvent(kind, null);
		}
	}
	
	public static void logEvent(String kind, String data) {
		synchronized (lock) {
			// A '|' would add a field, so it is replaced by a space. A null data throws here; use
			// logEvent(kind).
			recordEvent(kind, data.replace('|', ' '));
		}
	}
	
	public static void logEvent(String kind, String[] data) {
		synchronized (lock) {
			for (int i = 0; i < data.length; ++i) {
				// Modifies the caller's array in place.
				data[i] = data[i].replace('|', ' ');
			}
			recordEvent(kind, TextUtils.join(data, "|"));
		}
	}
	
	private static void recordEvent(String kind, String data) {
		try {
			// Start of a session
			if (kind.equals("1")) {
				// Recover previous logs
				savedCount = 0;
				savedLength = 0;
				if (FileManager.exists("/var/log/stats.log")) {
					LineReader reader = FileManager.openReader("/var/log/stats.log", "UTF-8");
					String line;
					while ((line = reader.readLine()) != null) {
						buffer.append(line);
						buffer.append("\n");
						++eventCount;
						++savedCount;
					}
					reader.close();
					savedLength = buffer.length();
				}

				// Open a new session
				if (sessionId != -1) {
					throw new IllegalStateException("Session already started");
				}
				
				// Check for lock file
				if (FileManager.exists("/var/log/stats.lock")) {
					Log.info("Application was not closed properly");
					DataInputStream ls = new DataInputStream(FileManager.openInputStream("/var/log/stats.lock"));
					try {
						sessionId = ls.readInt();
						
						// Record the end of the previous session
						appendEvent("0", "2", "-1");
					} catch (EOFException e) {
						// An empty or cut lock file names no session to end
					} finally {
						ls.close();
					}
				}
				
				// Enable locking
				DataOutputStream ls = new DataOutputStream(FileManager.openOutputStream("/var/log/stats.lock"));
				// The new session id replaces any recovered one and is stored in the lock file.
				sessionId = UniqueClock.nowSeconds();
				ls.writeInt(sessionId);
				ls.close();
			}

			// Record an event
			WidgetSuite suite = WidgetRegistry.getInstance().getCurrentSuite();
			String widgetId = suite != null ? suite.getAttribute("Widget-Id") : "0";
			appendEvent(widgetId, kind, data);
			
			// Flush on startup to save session id
			if (kind.equals("1")) {
				// Saves the start event right away so the session is on file.
				flushToFile();
			}
			
			// End of session
			if (kind.equals("2")) {
				// Release lock
				if (sessionId != -1) {
					FileManager.deleteFile("/var/log/stats.lock");
					sessionId = -1;
				}
				
				// Save stats for resending later (if no network)
				flushToFile();
				// The buffer and eventCount are cleared only after saving to file.
				buffer.setLength(0);
				eventCount = 0;
			}
		} catch (IOException e) {
			Log.error(e);
		}
	}
	
	/**
	 * Sends the stats once enough have accumulated, otherwise saves them to file.
	 */
	public static void flushIfNeeded() {
		if (serverUrl == null) {
			return;
		}
		synchronized (flushLock) {
			// Send immediately to the server
			if (eventCount < flushThreshold || !sendToServer()) {
				// Save stats for resending later (if no network)
				try {
					synchronized (lock) {
						flushToFile();
					}
				} catch (IOException e) {
					Log.error(e);
				}
			}
		}
	}
	
	private static boolean sendToServer() {
		try {
			String content;
			int count;
			// Snapshot under lock. Events logged during the post stay in the buffer.
			synchronized (lock) {
				content = buffer.toString();
				count = eventCount;
			}
			
			Connection c = HttpClient.post(null, serverUrl, content, "text/plain", "UTF-8");
			c.close();
			
			synchronized (lock) {
				// Delete log file now that it has been sent
				if (savedCount != 0) {
					// The file held only events in the snapshot, so it can go.
					FileManager.deleteFile("/var/log/stats.log");
					savedCount = 0;
					savedLength = 0;
				}
				
				// Only clear the content that was really sent
				buffer.delete(0, content.length());
				eventCount -= count;
			}
			return true;
		} catch (IOException e) {
			Log.error(e);
			return false;
		}
	}
	
	/**
	 * Reports the unsaved stats.
	 */
	public static void reportLostEvents() {
		if (eventCount > savedCount) {
			String lost = buffer.toString();
			// Unsaved events are those after the first savedLength characters.
			int count = eventCount - savedCount;
			
			Log.info(new StringBuffer().append(count).append(" stat(s) have been lost:\n").append(lost.substring(savedLength)).toString());
		}
	}
}
