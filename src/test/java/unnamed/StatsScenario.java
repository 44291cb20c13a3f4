package unnamed;

/**
 * Test helper for StatsTest, loaded by a class loader of its own for each run of
 * the program, so that each run starts with the statics of a fresh start (StatsLogger
 * reads STATS_SERVER_URL once). Does what Main does for the statistics.
 */
@org.junit.Ignore("a test helper, not a test")
public final class StatsScenario {
    private StatsScenario() {
    }

    /** Starts the MIDlet and its statistics session as Main.init does; stats go to the URL. */
    public static void start(String statsUrl) {
        // Order matters: the property must be set before StatsLogger is first used, since it reads
        // the URL only once.
        Host.start();
        FileManager.addFileSystem(new FileStore("root1/mobin"));
        Platform.setProperty("STATS_SERVER_URL", statsUrl);
        StatsLogger.useDefaultFlushThreshold();
        // This first event is the "|0|1|" line that StatsTest finds at the head of each run's
        // stats.
        StatsLogger.logEvent("1");
    }

    public static Object eval(String script) {
        return Scripts.eval(script);
    }
}
