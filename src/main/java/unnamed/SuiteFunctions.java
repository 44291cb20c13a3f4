package unnamed;

import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.io.HttpConnection;

/**
 * <tt>(get-suites) => List</tt><br>
 * <tt>(find-suite &lt;id&gt;) => Suite</tt> (0 is the root suite)<br>
 * <tt>(suite-folder &lt;suite&gt;) => String</tt><br>
 * <tt>(suite-widgets &lt;suite&gt;) => List</tt><br>
 * <tt>(delete-suite &lt;suite&gt;) => Boolean</tt> (nil when the suite is not deletable)<br>
 * <tt>(restack-suite &lt;suite&gt; &lt;position&gt;) => Suite</tt><br>
 * <tt>(deletable-suite-p &lt;suite&gt;) => Boolean</tt><br>
 * <tt>(widget-name &lt;widget&gt;) => String</tt><br>
 * <tt>(widget-icon &lt;widget&gt;) => String</tt><br>
 * <tt>(widget-property &lt;widget&gt; &lt;name&gt;) => String</tt><br>
 * <tt>(setf (widget-property &lt;widget&gt; &lt;name&gt;) &lt;value&gt;) => String</tt><br>
 * <tt>(widget-main-page &lt;widget&gt;) => String</tt><br>
 * <tt>(widget-preview-page &lt;widget&gt;) => String</tt><br>
 * <tt>(widget-update-main-page &lt;widget&gt;) => String</tt><br>
 * <tt>(widget-update-preview-page &lt;widget&gt;) => String</tt><br>
 * <tt>(get-current-suite) => Suite</tt><br>
 * <tt>(set-current-suite &lt;suite&gt;) => Suite</tt><br>
 * <tt>(with-current-suite &lt;suite&gt; &amp;body &lt;forms&gt;) => Object</tt><br>
 * <tt>(make-downloader &lt;descriptor-url&gt; &amp;optional &lt;kernel&gt;) => Downloader</tt><br>
 * <tt>(make-direct-downloader &lt;descriptor-plist&gt; &amp;optional &lt;kernel&gt;) => Downloader</tt><br>
 * <tt>(installation-pathname &lt;downloader&gt;) => String</tt><br>
 * <tt>(verify-disk-space &lt;downloader&gt;) => Number</tt> (bytes missing, 0 when the suite fits)<br>
 * <tt>(download-suite &lt;downloader&gt; &amp;optional &lt;callback&gt;) => Suite</tt> (nil when cancelled)<br>
 * <tt>(cancel-downloader &lt;downloader&gt;) => Boolean</tt><br>
 * A widget is "Widget-N: name, icon, main page, preview page[, update main
 * page, update preview page]" in the suite descriptor, its properties
 * "Widget-N-name: value". Only the root suite may install, delete, restack
 * or change the current suite.
 */
public final class SuiteFunctions extends SpecialForm
{
   private static final String DESCRIPTOR_TYPE = "text/vnd.mr.widget.app-descriptor";

   private static final String API_PERMISSION = "com.solvarex.mobin.script.ScriptEngine.api.invoke";

   protected final Value evaluate(Procedure procedure, Pair args, Environment env, Environment outerEnv)
   {
      WidgetRegistry registry = WidgetRegistry.getInstance();
      try {
      // Arguments are read in order with evalBody: the first from args, the second from
      // args.getCdr().
      switch (procedure.id) {
      case 0: /* get-suites */
         return listOf(registry.getSuites());
      case 1: /* find-suite */
         return Environment.toValue(registry.getSuite(toInteger(evalBody(args, env)).value));
      case 2: /* suite-folder */
         return new StringValue(WidgetRegistry.getWidgetPath(toSuite(evalBody(args, env)).getAttribute("_Widget-Folder-Name")));
      case 3: /* suite-widgets */
         return listOf(toSuite(evalBody(args, env)).widgets.elements());
      case 4: { /* delete-suite */
         // The permission is checked before any argument is evaluated.
         SecurityPolicy.checkPermission(API_PERMISSION, procedure);
         WidgetSuite suite = toSuite(evalBody(args, env));
         if (!suite.isDeletable()) {
            // A suite that cannot be deleted yields nil instead of an error.
            return nilValue;
         }
         registry.removeSuite(suite);
         return trueValue;
      }
      case 5: { /* restack-suite */
         SecurityPolicy.checkPermission(API_PERMISSION, procedure);
         WidgetSuite suite = toSuite(evalBody(args, env));
         // The second argument gives the new position of the suite.
         registry.moveSuite(suite, toInteger(evalBody(args.getCdr(), env)).value);
         return Environment.toValue(suite);
      }
      case 6: /* deletable-suite-p */
         return toSuite(evalBody(args, env)).isDeletable() ? (Value) trueValue : nilValue;
      case 7: /* widget-name */
      case 8: /* widget-icon */
         // widget-name is item 0 and widget-icon is item 1 of the widget's descriptor line.
         return listItem(toWidget(evalBody(args, env)), procedure.id - 7);
      case 9: /* widget-property */
         return Environment.toValue(toWidget(evalBody(args, env)).getProperty(toText(evalBody(args.getCdr(), env)).text));
      case 10: { /* (setf widget-property): ((widget name) value) */
         // setf gets the place form unevaluated; its widget and name parts are evaluated in
         // outerEnv.
         Pair place = toList(bodyOf(args));
         Widget widget = toWidget(evalBody(place, outerEnv));
         // Builds the descriptor key, e.g. widget index 2 and name "color" give "Widget-2-color".
         String name = "Widget-" + widget.index + "-" + toText(evalBody(place.getCdr(), outerEnv)).text;
         Value value = evalBody(args.getCdr(), outerEnv);
         // Setting nil removes the property instead of storing a value.
         if (value == nilValue) {
            widget.suite.removeAttribute(name);
         } else {
            widget.suite.setAttribute(name, toText(value).text);
         }
         return value;
      }
      case 11: /* widget-main-page */
      case 12: /* widget-preview-page */
      case 13: /* widget-update-main-page */
      case 14: /* widget-update-preview-page */
         // Ids 11 to 14 map to items 2 to 5: main page, preview page, update main page and update
         // preview page.
         return listItem(toWidget(evalBody(args, env)), procedure.id - 9);
      case 15: /* get-current-suite */
         return Environment.toValue(registry.getCurrentSuite());
      case 16: { /* set-current-suite */
         SecurityPolicy.checkPermission(API_PERMISSION, procedure);
         Value suite = evalBody(args, env);
         registry.setCurrentSuite(toSuite(suite));
         return suite;
      }
      case 17: { /* with-current-suite (its permission is checked by SecureApiFunction) */
         WidgetSuite suite = toSuite(evalBody(args, outerEnv));
         Thread thread = Thread.currentThread();
         // The suite applies to this thread only and is removed in finally, even when a form
         // throws.
         registry.setThreadSuite(thread, suite);
         try {
            Value result = nilValue;
            // Forms run in order in outerEnv and the last value is returned, nil when there are
            // none.
            for (Pair forms = args.getCdr(); forms != nilValue; forms = forms.getCdr()) {
               result = forms.getCar().apply(outerEnv);
            }
            return result;
         } finally {
            registry.removeThreadSuite(thread);
         }
      }
      case 18: { /* make-downloader */
         SecurityPolicy.checkPermission(API_PERMISSION, procedure);
         String url = toText(evalBody(args, env)).text;
         // Any non-nil second argument selects the kernel install, mode 0.
         return new JavaObject(new SuiteDownloader(url, installMode(args.getCdr(), env)));
      }
      case 19: { /* make-direct-downloader */
         SecurityPolicy.checkPermission(API_PERMISSION, procedure);
         // The plist becomes the descriptor properties and is handled as if served with the
         // descriptor type.
         Properties descriptor = new ListIterator(toList(evalBody(args, env))).readMap();
         return new JavaObject(new SuiteDownloader(descriptor, DESCRIPTOR_TYPE, installMode(args.getCdr(), env)));
      }
      case 20: /* installation-pathname */
         return new StringValue(toDownloader(evalBody(args, env)).installer.getInstallPath());
      case 21: /* verify-disk-space */
         return new NumberValue(toDownloader(evalBody(args, env)).installer.getMissingSpace());
      case 22: { /* download-suite */
         SecurityPolicy.checkPermission(API_PERMISSION, procedure);
         SuiteDownloader downloader = toDownloader(evalBody(args, env));
         Value callback = evalBody(args.getCdr(), env);
         StatusReporter reporter = null;
         // Without a callback, install receives a null reporter.
         if (callback != nilValue)
            reporter = new StatusReporter(toFunction(callback, outerEnv), outerEnv);
         return downloadSuite(downloader, reporter);
      }
      case 23: /* cancel-downloader */
         // Returns t when the installer's cancel reports success.
         return toDownloader(evalBody(args, env)).isValid() ? (Value) trueValue : nilValue;
      default: throw undefinedFunction(procedure);
      }
      } catch (IOException e) { throw Condition.coerce(e); }
   }

   /**
    * Downloads the archive of the suite and installs it; the status of the
    * installation is posted to the notify URL of the descriptor.
    */
   private static Value downloadSuite(SuiteDownloader downloader, StatusReporter reporter) throws IOException
   {
      // 907 stays only if something other than an IOException escapes.
      int status = 907; // Invalid JAR, unless the transfer fails or ends
      HttpConnection connection = null;
      try {
         connection = HttpClient.get(null, downloader.installer.getWarUrl());
         Object suite = downloader.installer.install(connection.openInputStream(), reporter);
         // 902 when install returns null, the cancelled case; 900 otherwise.
         status = suite == null ? 902 : 900;
         return Environment.toValue(suite);
      } catch (IOException e) {
         // 903 for a failed transfer. The exception still propagates after the report.
         status = 903;
         throw e;
      } finally {
         if (connection != null) try { connection.close(); } catch (Exception e) { }
         // The status is always posted, after the connection has been closed.
         downloader.reportStatus(new StatusException(status).getMessage());
      }
   }

   /** A kernel installation (any second argument) goes to the root folder. */
   private static int installMode(Pair rest, Environment env)
   {
      // Absence or nil gives 1; any other value gives 0.
      return evalBody(rest, env) != nilValue ? 0 : 1;
   }

   /** The index-th item of the widget's line in the descriptor, nil if absent. */
   private static Value listItem(Widget widget, int index)
   {
      // The widget's line is split on commas, and an index past its items yields nil. E.g. a line
      // with only name, icon, main and preview pages has 4 items, so indexes 4 and 5 give nil.
      if (TextUtils.split(widget.toString(), ',').length <= index) {
         return nilValue;
      }
      return Environment.toValue(widget.getListItem(index));
   }

   private static Value listOf(Enumeration items)
   {
      // A placeholder head lets every item be appended the same way; only its cdr is returned.
      ConsCellImpl head = new ConsCellImpl(nilValue);
      Pair last = head;
      while (items.hasMoreElements()) {
         // last moves to the cell just added, so items keep their enumeration order.
         last = last.setCdr(new ConsCellImpl(Environment.toValue(items.nextElement())));
      }
      return head.getCdr();
   }

   private static WidgetSuite toSuite(Value value)
   {
      // A value that does not hold a WidgetSuite throws ClassCastException.
      return (WidgetSuite) value.getValue();
   }

   private static Widget toWidget(Value value)
   {
      return (Widget) value.getValue();
   }

   private static SuiteDownloader toDownloader(Value value)
   {
      return (SuiteDownloader) value.getValue();
   }
}
