/*
 * A Robolectric test, with native graphics so that real pixels are drawn, launches the app and
 * checks the login button and the address hint. It then writes the screen to the file named by the
 * screen system property, target/screen.png by default.
 */
package com.raltebex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The start: the launcher opens the login screen, and its picture is written (-Dscreen=FILE). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

	@After
	public void tearDown() {
		Host.close();
	}

	@Test
	public void launcherOpensLoginScreen() throws Exception {
		DenwaMobileLite login = (DenwaMobileLite) Host.launch();
		assertEquals(View.VISIBLE, login.findViewById(R.id.button).getVisibility());
		assertEquals(login.getString(R.string.ip_address), ((EditText) login.findViewById(R.id.ipaddress)).getHint());
		File screen = new File(System.getProperty("screen", "target/screen.png"));
		Host.picture(login, screen);
		// A length over 1000 bytes shows that an actual picture was written, not an empty or
		// near-empty file.
		assertTrue(screen.length() > 1000);
	}
}
