/*
 * Extracts the regular files of a tar stream under a path prefix and reports progress against a
 * given total byte count. Directory entries are skipped, names that are absolute or contain a ..
 * segment are rejected, and an entry whose data ends short of its recorded size fails. Setting
 * cancelled stops extraction before the next entry. Every error, checked or not, leaves through
 * rethrow as an unchecked throw.
 */
package unnamed;

import java.io.InputStream;
import java.io.OutputStream;

public final class TarExtractor
{
    //-----------------------------------------------------
    public boolean cancelled;

    //-----------------------------------------------------
    public final void extract(InputStream in, int zipSize, String path, ProgressListener ctx)
    {
        try
        {
            TarInputStream r = new TarInputStream(in);

            try
            {
                byte[] b = new byte[10 * 1024];

                TarEntry entry;
                int percentage = 0;
                int lastPercentage = 0;
                int bytesProcessed = 0;

                // A 0 percent report is sent before any entry is read.
                if (ctx != null)
                    reportProgress(ctx, 0, percentage, zipSize);

                while ( (entry = r.nextEntry()) != null )
                {
                    if (cancelled)
                        break;
                    if ( entry.directory)
                        continue;

                    if (!isRelativeEntryName(entry.name))
                        throw new EvalException("Invalid entry: " + entry.name);

                    int remaining = (int) entry.size;
                    // The entry name is appended directly, so path must end with its own
                    // separator.
                    OutputStream out = FileManager.openOutputStream(path + entry.name);
                    try
                    {
                        int len = 0;
                        // Reading goes on until read returns a negative count; remaining then
                        // shows how many recorded bytes never arrived.
                        while ((len = r.read(b)) >= 0)
                        {
                            out.write(b, 0, len);
                            remaining -= len;
                            bytesProcessed += len;

                            if (ctx != null)
                            {
                                // The long cast keeps bytesProcessed * 100 from overflowing int
                                // beyond about 21 MB. 5,000,000 of 20,000,000 bytes gives 25.
                                if (zipSize > 0)
                                    percentage = (int) ((long) bytesProcessed * 100 / zipSize);

                                // A report is sent only when the percentage rises and is still
                                // under 100, which leaves 100 for the final report. A negative
                                // zipSize reports after every buffer with the percentage at 0.
                                if (zipSize < 0 || (percentage > lastPercentage && percentage < 100))
                                {
                                    lastPercentage = percentage;

                                    reportProgress(ctx, bytesProcessed, percentage, zipSize);
                                }
                            }

                            // Yielding after each buffer gives other threads time during a long
                            // extraction.
                            Thread.yield();
                        }
                    }
                    finally
                    {
                        out.close();
                    }

                    if (remaining > 0)
                        throw new EvalException("Invalid entry: " + entry.name + " size " + entry.size + " missing " + remaining);
                }

                // A cancelled run sends no final report.
                if (!cancelled && ctx != null)
                    reportProgress(ctx, zipSize, 100, zipSize);

            }
            finally
            {
                try { r.close(); } catch (Exception e) {}
            }
        }
        catch (Throwable t)
        {
            throw rethrow(t);
        }
    }

    //-----------------------------------------------------
    private static boolean isRelativeEntryName( String name )
    {
        if (name == null)
            return false;

        int len = name.length();
        if (len > 0 && (name.charAt(0) == '/' || name.charAt(0) == '\\'))
            return false;

        // Each segment between slash or backslash separators is checked, including the last one,
        // because the loop runs up to i == len. a/../b is rejected; a..b is accepted.
        int start = 0;
        for (int i = 0; i <= len; i++)
        {
            if (i == len || name.charAt(i) == '/' || name.charAt(i) == '\\')
            {
                if (name.substring(start, i).equals(".."))
                    return false;
                start = i + 1;
            }
        }
        return true;
    }

    //-----------------------------------------------------
    private static void reportProgress( ProgressListener ctx, int byteCount, int percentage, int zipSize )
    {
        // A failing listener is only logged, so it cannot stop the extraction.
        try { ctx.reportProgress(byteCount, percentage, zipSize); }
        catch (Exception e) { Log.logError(e); }
    }

    //-----------------------------------------------------
    // throws a checked exception without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}
