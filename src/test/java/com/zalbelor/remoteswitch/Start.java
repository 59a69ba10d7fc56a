/*
 * Starts the app as its user does (launcher, restart, permission granted, page loaded) and prints
 * the page's visibility and URL, the spinner, the permission text, the footer and the menu titles,
 * without asserting anything.
 */
package com.zalbelor.remoteswitch;

import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric as its user does and prints what the screen shows: the README
 * runs it with mvn -q test -Dtest=Start.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() {
		MainActivity activity = Device.launch().get();
		Device.answer(activity, true);
		WebView page = (WebView) activity.findViewById(R.id.webView1);
		// Progress 100 swaps the spinner for the page, so the printout shows the ready state.
		shadowOf(page).getWebChromeClient().onProgressChanged(page, 100);

		System.out.println("Remote Switch started");
		System.out.println("web page: " + shown(page) + ", " + shadowOf(page).getLastLoadedUrl());
		System.out.println("spinner: " + shown(activity.findViewById(R.id.progressBar1)));
		System.out.println("permission text: " + shown(activity.findViewById(R.id.textView)));
		System.out.println(((TextView) activity.findViewById(R.id.textView2)).getText());
		Menu menu = Device.menu(activity);
		StringBuilder items = new StringBuilder("menu:");
		for (int i = 0; i < menu.size(); i++) {
			items.append(" [").append(menu.getItem(i).getTitle()).append(']');
		}
		System.out.println(items);
	}

	/**
	 * Counts both INVISIBLE and GONE as hidden.
	 */
	private static String shown(View view) {
		return view.getVisibility() == View.VISIBLE ? "shown" : "hidden";
	}
}
