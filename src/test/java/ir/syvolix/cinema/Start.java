/*
 * Builds CinemaActivity through create, start and resume, then reads the first three children of
 * the content frame's first child by position, in the same order CinemaActivityTest's launch
 * relies on. It asserts nothing, so it passes whatever the screen shows and only its printed lines
 * tell the result.
 */
package ir.syvolix.cinema;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

// Starts the app in Robolectric as the launcher would, or as a tapped link would with -Dlink=...,
// and prints what the screen shows.
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        // With no -Dlink the property is empty and the launcher's MAIN intent is used; a link gets
        // VIEW with the BROWSABLE category, as a tapped link would.
        String link = System.getProperty("link", "");
        Intent intent = link.isEmpty()
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(link))
                        .addCategory(Intent.CATEGORY_BROWSABLE);
        CinemaActivity activity =
                Robolectric.buildActivity(CinemaActivity.class, intent).setup().get();
        ViewGroup stack = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content))
                .getChildAt(0);
        System.out.println("page: " + shadowOf((WebView) stack.getChildAt(0)).getLastLoadedUrl());
        System.out.println("call view shown: " + (stack.getChildAt(1).getVisibility() == View.VISIBLE));
        System.out.println("retry button shown: " + (stack.getChildAt(2).getVisibility() == View.VISIBLE));
    }
}
