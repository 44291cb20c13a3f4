package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;

import javax.microedition.lcdui.Graphics;

public interface RenderContext {
	int getHeight();

	int getAscent();

	int getBaseline();

	int charWidth(char ch);

	int stringWidth(String text);

	int measureString(String str, int maxWidth);

	void drawText(Graphics g, String str, int x, int y, int baseline);

	void drawTextClipped(Graphics g, String str, int x, int y, int clipX, int clipWidth);

	boolean addElement(Object obj);

	boolean addAll(Object[] array);

	void attach(Component component, Object info);

	String getTagName();

	boolean isModified();

	int getIndex();

	Object[] toArray(Object[] array);

	String[] getNames();

	Value loadResource(String mime_type, InputStream data, Environment globals) throws IOException;

	void setSize(int width, int height, int flags);

	void reportError(int errorCode, Exception exc);

	void addChild(RenderContext child);

	Object process(Object[] args, RenderContext renderedChildren);

	String getName2();

	boolean isEnabled();

	long getTimestamp();

	long getSize();

	boolean exists(String path) throws IOException;

	boolean canRead(String path);

	boolean createDirectory(String path) throws IOException;

	boolean deleteFile(String path) throws IOException;

	void saveData(String path, RenderContext obj) throws IOException;

	InputStream openInputStream(String filename) throws EOFException, UnsupportedEncodingException, FileNotFoundException;

	OutputStream openOutputStream(String filename) throws IOException;

	String readFile(String filename) throws EOFException, FileNotFoundException;

	void refresh();

	boolean hasKey(String key);

	Enumeration enumerateKeys();

	Object getAttribute(String key);

	boolean isSet(String key);

	boolean getFlag(String key, boolean defaultValue);

	int getInt(String key);

	int getIntOr(String key, int defaultValue);

	String getStringValue(String key);

	String getStringOr(String key, String def);

	Object getObject(String key);

	Element getResource(String handle);

	Condition wrapError(Exception exc);

	Condition wrapParams(LispSymbol errorType, Enumeration values);

	void reset();

	void layout();

	void setHandler(String key, ParamTable args) throws WrappedException;

	void removeHandler(String key) throws WrappedException;

	void validate(String type) throws WrappedException;

	void setValue(String key, Object value);

	Object getProperty(String key);

	void setCallback(ObjectRegistry callback);

	int compare(Object left, Object right);

	void loadProperties(Properties properties, int flags);

	int getCount();

	String getMimeType();

	String getUrl();

	RenderContext parseTo(InputStream reader, RenderContext globals) throws IOException;

	boolean isReady();

	String getLabel();

	int getMaxWidthLimit();
}
