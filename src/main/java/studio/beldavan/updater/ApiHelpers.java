/*
 * Static wrappers around platform calls: a blocking executor shutdown, language tags on subtype
 * builders, HTML parsing, locale spans, a comparator-ordered priority queue, and moving shared
 * preferences between contexts.
 */
package studio.beldavan.updater;

import android.content.Context;
import android.os.Build;
import android.os.LocaleList;
import android.text.Html;
import android.text.Spanned;
import android.text.style.LocaleSpan;
import android.view.inputmethod.InputMethodSubtype;

import helium314.keyboard.latin.gesture.SwipeDecoder.ScoreComparator;

import java.util.PriorityQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

public abstract class ApiHelpers {
    /**
     * Shuts the executor down and blocks until it terminates, waiting in one-day slices. The first
     * interrupt escalates to shutdownNow, but waiting continues. Only after termination is the
     * thread's interrupt flag restored, so callers still see that an interrupt happened.
     */
    public static void shutdownAndAwait(ExecutorService executor) {
        // The common pool is never shut down on newer platforms
        if (Build.VERSION.SDK_INT > 23 && executor == ForkJoinPool.commonPool()) {
            return;
        }
        // An executor that has already terminated returns at once without calling shutdown.
        boolean terminated = executor.isTerminated();
        if (terminated) {
            return;
        }
        executor.shutdown();
        boolean interrupted = false;
        while (!terminated) {
            try {
                terminated = executor.awaitTermination(1, TimeUnit.DAYS);
            } catch (InterruptedException e) {
                if (!interrupted) {
                    executor.shutdownNow();
                    interrupted = true;
                }
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    public static void setLanguageTag(InputMethodSubtype.InputMethodSubtypeBuilder builder, String tag) {
        builder.setLanguageTag(tag);
    }

    public static Spanned toSpannedHtml(String html) {
        return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
    }

    public static LocaleSpan createLocaleSpan(LocaleList locales) {
        return new LocaleSpan(locales);
    }

    /**
     * The queue orders its elements with the given comparator and starts with the default
     * capacity.
     */
    public static PriorityQueue createPriorityQueue(ScoreComparator comparator) {
        return new PriorityQueue<>(comparator);
    }

    public static void moveSharedPreferences(Context target, Context source, String name) {
        target.moveSharedPreferencesFrom(source, name);
    }
}
