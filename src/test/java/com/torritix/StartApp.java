/*
 * Prints the MainActivity screen with the SDK configured against StandInServer. The server's URL
 * is printed first. The activity is then built and the main looper idled, and the view tree under
 * the content frame is printed, one indented line per view.
 */
package com.torritix;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import standin.StandInServer;

/**
 * The README's start command: runs MainActivity under Robolectric, with the SDK pointed at the
 * stand-in server on 127.0.0.1, and prints what the screen holds.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        StandInServer server = StandInServer.shared();
        server.configure(RuntimeEnvironment.getApplication());
        System.out.println("stand-in server: " + server.url("/"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Lets work posted during setup run before the views are read.
        ShadowLooper.idleMainLooper();
        System.out.println("MainActivity (" + main.getTitle() + "):");
        print(main.getWindow().getDecorView().findViewById(android.R.id.content), "  ");
    }

    private static void print(View view, String indent) {
        String line = indent + view.getClass().getSimpleName();
        // Each line shows the view's class, plus its text or, for a web view, its URL.
        if (view instanceof TextView) line += " \"" + ((TextView) view).getText() + "\"";
        if (view instanceof WebView) line += " " + ((WebView) view).getUrl();
        System.out.println(line);
        // Recurses one indent deeper into children, but not into a WebView's own children.
        if (view instanceof ViewGroup && !(view instanceof WebView))
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
    }
}
