/*
 * Runs the MIDlet: the first startApp shows a splash and starts a StartupThread, and init builds
 * the file systems, config, root view and script scopes. Pages are then shown through open,
 * navigate and goBack, which all go through loadPage. loadPage swaps the current URL, widget suite
 * and global scope, then either parses an XML page or evaluates a script page, and restores the
 * earlier state if loading fails. A Stack of (scope, suite, URL) triples is the back history.
 * destroyApp tears everything down so that the next startApp starts from scratch.
 */
package com.solvarex.mobin;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Stack;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.AdvertProvider;
import unnamed.AlertNotifier;
import unnamed.BuiltinLibrary;
import unnamed.Component;
import unnamed.Config;
import unnamed.Environment;
import unnamed.FileManager;
import unnamed.FileNotFoundException;
import unnamed.FileStore;
import unnamed.FileSystem;
import unnamed.HttpStorage;
import unnamed.HttpUtil;
import unnamed.ImageCodecRegistry;
import unnamed.ImageComponent;
import unnamed.ImageProgressCanvas;
import unnamed.JarStorage;
import unnamed.ListenerRegistry;
import unnamed.Localizer;
import unnamed.Log;
import unnamed.MediaGadget;
import unnamed.MediaPlayer;
import unnamed.ObjectRegistry;
import unnamed.ObserverRegistry;
import unnamed.Platform;
import unnamed.Properties;
import unnamed.ProgressCanvas;
import unnamed.Scope;
import unnamed.RmsFileSystem;
import unnamed.ScriptElement;
import unnamed.ScriptEngine;
import unnamed.ScriptEngineManager;
import unnamed.StartupThread;
import unnamed.StatsLogger;
import unnamed.TextUtils;
import unnamed.WaiterCanvas;
import unnamed.WidgetSuite;
import unnamed.WidgetRegistry;
import unnamed.EvaluationException;
import unnamed.RmsFileSystem2;

public class Main extends MIDlet {
	private WaiterCanvas rootView;
	/**
	 * Holds triples pushed by open in the order scope, suite, URL, so the URL is on top; goBack
	 * pops them in the reverse order, and a failed open pops all three to keep the stack aligned.
	 */
	private final Stack history;
	/**
	 * URL of the page loaded last, or null before the first page and after destroyApp; its query
	 * values are what get cleared from the scope when leaving it.
	 */
	private String currentUrl;
	/**
	 * Guards startApp against setting up twice after a resume, and destroyApp against tearing down
	 * twice.
	 */
	private boolean started;

	public final WaiterCanvas getRootView() {
		return rootView;
	}

	/**
	 * started is set only after the splash is shown and the thread has started, so a throw here
	 * leaves it false and the next startApp retries.
	 */
	public void startApp() {
		if (!started) {
			try {
				ImageProgressCanvas splash = new ImageProgressCanvas("/splash.png");
				splash.maxProgress = 50;
				Display.getDisplay(this).setCurrent(splash);
				splash.setFullScreenMode(true);
				(new StartupThread(this, "Main", this, splash)).start();
				started = true;
			} catch (Throwable error) {
				Log.logError(error);
			}
		}
	}

	public void pauseApp() { }

	/**
	 * Stops the loaders, flushes the log listeners and closes the files before detaching the root
	 * view; if any step throws, the error is logged, the later steps are skipped and started stays
	 * true.
	 */
	public void destroyApp(boolean unconditional) {
		if (started) {
			try {
				ImageComponent.stopLoader();
				MediaGadget.stopLoader();
				Log.flushListeners();
				ObserverRegistry.clear();
				ScriptElement.interpreter = null;
				ScriptElement.globals = null;
				FileManager.closeAll();
				StatsLogger.reportLostEvents();

				try {
					// The platform stays locked while the root is detached, and the finally
					// unlocks it even when setRoot throws.
					Platform.setLocked(true);
					if (rootView != null) {
						rootView.setRoot(null);
						rootView = null;
					}
				} finally {
					Platform.setLocked(false);
				}
				history.removeAllElements();
				currentUrl = null;
				started = false;
			} catch (Throwable error) {
				Log.logError(error);
			}
		}
	}

	public Main() {
		history = new Stack();
		started = false;
		// The platform gets this MIDlet at construction, before startApp or init run.
		Platform.init(this);
	}

	static {
		// Runs at class load, before any instance exists; init later adds an AlertNotifier
		// listener on top of this.
		Log.restrictToFatal();
	}

	/**
	 * Non-MSG_ keys become platform properties. A MSG_ key is used only if it ends in _<current
	 * language> or _en, and it is stored in the Localizer with that suffix cut off. Before
	 * storing, "{0}" is replaced by prefix and a literal backslash-n by a newline.
	 */
	private static void loadConfig(String filename, String prefix) throws Exception {
		try {
			InputStream stream = FileManager.openInputStream(filename);

			try{
				String defaultLocale = "en";
				Localizer loc = Localizer.getInstance();
				Properties props = new Properties((byte) 0);
				props.load(stream, "UTF-8");
				Enumeration keys = props.keys();

				while(keys.hasMoreElements()) {
					String key = (String)keys.nextElement();
					String value = props.getProperty(key);
					if (key.startsWith("MSG_")) {
						String currentLang = new StringBuffer().append("_").append(loc.getLanguage()).toString();
						String defaultLang = new StringBuffer().append("_").append(defaultLocale).toString();
						if (key.endsWith(currentLang) || key.endsWith(defaultLang)) {
							// For example, with language fr, MSG_TITLE_fr loses its 3-character
							// suffix "_fr" and becomes MSG_TITLE.
							String name = key.substring(0, key.length() - (key.endsWith(currentLang) ? currentLang : defaultLang).length());
							// An _en entry is stored only if its name is still unset, and the
							// current-language entry is always stored. So with language fr,
							// MSG_TITLE_fr wins over MSG_TITLE_en whichever comes first in the
							// file.
							if (!key.endsWith(defaultLang) || loc.get(name) == null) {
								loc.put(name, TextUtils.replaceAll(TextUtils.replaceAll(value, "{0}", prefix), "\\n", "\n"));
							}
						}
					} else {
						Platform.setProperty(key, value);
					}
				}
			} finally {
				// The stream is closed even when parsing throws.
				stream.close();
			}
		} catch (FileNotFoundException file_nf) {
			Log.logMessage("Missing config file");
		}
	}

	/**
	 * Copies each query value into the scope as a string; a null params, meaning no query, does
	 * nothing.
	 */
	private static void applyParams(Scope context, Properties params) {
		if (params != null) {
			Enumeration keys = params.keys();

			while(keys.hasMoreElements()) {
				String name = (String)keys.nextElement();
				context.setValue(name, params.getProperty(name));
			}
		}
	}

	/**
	 * Sets each named value back to null, undoing applyParams for the same query.
	 */
	private static void clearParams(Scope context, Properties params) {
		if (params != null) {
			Enumeration keys = params.keys();

			while(keys.hasMoreElements()) {
				context.setValue((String)keys.nextElement(), null);
			}
		}
	}

	/**
	 * Returns the pairs after the first '?', or null when the URL has none; for "page.xml?id=3"
	 * the query "id=3" is parsed.
	 */
	private static Properties parseQuery(String url) {
		int pos = url.indexOf('?');
		String query = pos == -1 ? null : url.substring(pos + 1);
		return query == null ? null : HttpUtil.parseQuery(query);
	}

	/**
	 * Needs globals to be an Environment. It records the URL, suite, globals and that scope's
	 * registry before switching, so a failure can put them back. Input is disabled for the whole
	 * load and media is paused before the page is read.
	 */
	private void loadPage(String url, WidgetSuite suite, Scope globals) throws Exception {
		String prev_url = currentUrl;
		WidgetSuite prev_suite = WidgetRegistry.getInstance().getCurrentSuite();
		Scope prev_globals = ScriptElement.globals;
		ObjectRegistry prev_registry = ((Environment)globals).getRootTable();

		try {
			rootView.disableInput();
			currentUrl = url;
			WidgetRegistry.getInstance().setCurrentSuite(suite);
			ScriptElement.globals = globals;
			this.pauseMedia();
			String path = this.stripQuery(url);
			Properties query_params = parseQuery(url);

			String mime_type;
			int query_pos;
			// The type comes from the text between the last '.' and the query. For
			// "/pages/home.XML?id=3" that is "XML", lowercased to give "application/xml"; a URL
			// with no dot gives "text/plain".
			int ext_pos = (query_pos = url.indexOf('?')) == -1 ? url.length() : query_pos;
			int dot = url.lastIndexOf('.', ext_pos);
			if (dot == -1) {
				mime_type = "text/plain";
			} else {
				String ext = url.substring(dot + 1, ext_pos).toLowerCase();
				mime_type = new StringBuffer().append("application/").append(ext).toString();
			}

			// XML pages get their query values applied and a fresh registry on the globals, and
			// that registry is also handed to the parser; the parsed root then becomes the view's
			// root.
			if (mime_type.equals("application/xml")) {
				ObjectRegistry callback = new ObjectRegistry();
				applyParams(ScriptElement.globals, query_params);
				ScriptElement.globals.setRegistry(callback);
				Component root = (Component) RmsFileSystem2.parseFile(path, callback);
				rootView.setRoot(root);
			} else {
				// Keeps the identity of the current root so it can check, after evaluation, that
				// the script installed a new one.
				int old_root_id = System.identityHashCode(rootView.getRoot());

				try {
					// The engine looked up here only decides whether the type is supported;
					// evaluation itself goes through ScriptEngine.eval.
					if (ScriptEngineManager.getInstance().getEngineByMimeType(mime_type) == null) {
						throw new EvaluationException(new StringBuffer().append("Unsupported mime-type (").append(mime_type).append(")").toString());
					}

					applyParams(ScriptElement.globals, query_params);
					ScriptElement.globals.setRegistry(new ObjectRegistry());
					ScriptEngine.eval(FileManager.openReader(path, "UTF-8"), ScriptElement.globals);
				} catch (EvaluationException wrapped) {
					Exception cause;
					if ((cause = wrapped.cause) != null) {
						throw cause;
					}
					throw wrapped;
				}

				// a script page has to install its own UI root
				if (old_root_id == System.identityHashCode(rootView.getRoot())) {
					throw new IllegalStateException("UI root has not been set");
				}
			}
		} catch (Exception e) {
			currentUrl = prev_url;
			WidgetRegistry.getInstance().setCurrentSuite(prev_suite);
			ScriptElement.globals = prev_globals;
			// the page in place keeps its panes and its query values
			clearParams(globals, parseQuery(url));
			globals.setRegistry(prev_registry);
			if (prev_url != null) {
				applyParams(prev_globals, parseQuery(prev_url));
			}
			throw e;
		} finally {
			// Input is re-enabled whether the load succeeds or fails.
			rootView.enableInput();

		}

		// Reached only after a successful load.
		Platform.collectGarbage();
	}

	private String stripQuery(String url) {
		int pos;
		return (pos = url.indexOf('?')) == -1 ? url : url.substring(0, pos);
	}

	/**
	 * Stops image loading, pending media, registered listeners and open players before the next
	 * page takes over.
	 */
	private void pauseMedia() {
		ImageComponent.pauseLoading();
		MediaGadget.cancelPending();
		ListenerRegistry.clearListeners();
		MediaPlayer.closeAll();
	}

	/**
	 * Opens the URL in the widget suite that is current now.
	 */
	public final void navigate(String url, boolean skipHistory) throws Exception {
		WidgetSuite suite = WidgetRegistry.getInstance().getCurrentSuite();
		this.open(url, suite, skipHistory);
	}

	/**
	 * Needs ScriptElement.interpreter and globals, which init sets. The target scope depends on
	 * the suite: a different suite gets a new BuiltinLibrary whose parent is the interpreter's
	 * scope 100 when that exists; the same suite reuses the current globals; a null suite uses
	 * scope 100 itself. When the scope changes, the old scope's registry is detached.
	 */
	public final void open(String url, WidgetSuite suite, boolean skipHistory) throws Exception {
		String prevUrl = currentUrl;
		WidgetSuite prevSuite = WidgetRegistry.getInstance().getCurrentSuite();
		Scope prevEnv = ScriptElement.globals;
		Scope parentGlobals = ScriptElement.interpreter.getScope(100);
		ObjectRegistry prevRegistry = ((Environment)prevEnv).getRootTable();
		Scope newEnv;
		if (suite != null) {
			// a different suite gets its own scope on top of the global one
			if (suite != prevSuite) {
				Environment env = new BuiltinLibrary();
				if (parentGlobals != null) {
					env.setParent((Environment)parentGlobals);
				}
				newEnv = env;
			} else {
				newEnv = prevEnv;
			}
		} else {
			newEnv = parentGlobals;
		}
		if (newEnv != prevEnv) {
			prevEnv.setRegistry(null);
		}

		try {
			if (!skipHistory) {
				this.history.push(prevEnv);
				this.history.push(prevSuite);
				this.history.push(prevUrl);
			}

			this.loadPage(url, suite, newEnv);
		} catch (Exception e) {
			if (!skipHistory) {
				this.history.pop();
				this.history.pop();
				this.history.pop();
			}

			// the page in place gets its panes back
			prevEnv.setRegistry(prevRegistry);
			throw e;
		}
	}

	/**
	 * Clears the current URL's query values from its scope, then pops up to times entries,
	 * clearing each popped URL's values from its own scope, and loads the last one popped. For
	 * example, with history [A, B] and B on top, times 2 pops B and then A and loads A. With times
	 * 0 or an empty history the current page is reloaded, and no new history is pushed.
	 */
	public final void goBack(int times) throws Exception {
		String url = currentUrl;
		WidgetSuite suite = WidgetRegistry.getInstance().getCurrentSuite();
		Scope env = ScriptElement.globals;
		if (url != null) {
			clearParams(env, parseQuery(url));
		}

		while(times-- > 0 && !this.history.isEmpty()) {
			url = (String)this.history.pop();
			suite = (WidgetSuite)this.history.pop();
			env = (Scope)this.history.pop();
			if (url != null) {
				clearParams(env, parseQuery(url));
			}
		}

		this.loadPage(url, suite, env);
	}

	/**
	 * Moves the progress from 10 to 100 in steps. It must finish before any page is opened, since
	 * it sets the root view, ScriptElement.interpreter and ScriptElement.globals, which loadPage
	 * and open read. The config file is read after the main, jar and HTTP file systems are
	 * registered and before AdvertProvider is added.
	 */
	public static void init(Main midlet, ProgressCanvas loading_ui) throws Exception {
		loading_ui.setProgress(10);
		AlertNotifier alert_notifier;
		(alert_notifier = new AlertNotifier()).minLevel = 5;
		Log.addListener(alert_notifier);
		loading_ui.setProgress(20);
		ImageCodecRegistry.getSupportedTypes();
		loading_ui.setProgress(30);
		String disk_root;
		// An unset fileRoot falls back to the default disk root, and "RMS" selects record-store
		// storage instead of a disk path.
		if ((disk_root = Config.fileRoot) == null) {
			disk_root = FileStore.getDefaultRoot();
		} else {
			if (disk_root.equals("RMS")) {
				disk_root = null;
			}
		}

		String name;
		int space;
		// Keeps only the MIDlet-Name up to its first space; for "Demo App" the name is "Demo".
		name = (space=(name=midlet.getAppProperty("MIDlet-Name")).indexOf(' '))==-1?name:name.substring(0, space);
		FileSystem fs;
		if (disk_root != null) {
			if (!disk_root.endsWith("/")) {
				disk_root = new StringBuffer().append(disk_root).append("/").toString();
			}

			// For example, a root "/data" becomes "/data/" and then "/data/Demo", which is also
			// published as fileconn.dir.root.
			disk_root = new StringBuffer().append(disk_root).append(name).toString();
			FileManager.addFileSystem(fs = new FileStore(disk_root));
			Platform.setProperty("fileconn.impl", fs.getName());
			Platform.setProperty("fileconn.dir.root", disk_root);
		} else {
			FileManager.addFileSystem(fs = new RmsFileSystem(name));
			Platform.setProperty("fileconn.impl", fs.getName());
		}

		FileManager.addFileSystem(new JarStorage());
		FileManager.addFileSystem(new HttpStorage());
		WidgetRegistry.getInstance().setCurrentSuite(null);
		loadConfig("/config.properties", name);
		FileManager.addFileSystem(new AdvertProvider());
		loading_ui.setProgress(40);
		loading_ui.setProgress(50);
		midlet.rootView = new WaiterCanvas();
		loading_ui.setProgress(60);
		loading_ui.setProgress(70);
		ScriptEngine engine;
		engine = ScriptEngineManager.getInstance().getEngineByName(ScriptEngineManager.ENGINE_NAME);
		ObserverRegistry.register(midlet.rootView);
		ObserverRegistry.register(engine.getScope(200));
		ObserverRegistry.register(engine.getScope(100));
		ScriptElement.interpreter = engine;
		ScriptElement.globals = engine.getScope(100);
		loading_ui.setProgress(80);
		WidgetRegistry.getInstance().getSuites();
		loading_ui.setProgress(90);

		try {
			StatsLogger.useDefaultFlushThreshold();
			StatsLogger.logEvent("1");
		} catch (IllegalStateException stats_illegal) {
			Log.logException(stats_illegal);
		}

		loading_ui.setProgress(100);
	}

	/**
	 * Static access to the same root view getRootView returns.
	 */
	public static WaiterCanvas rootOf(Main main) {
		return main.rootView;
	}
}
