/*
 * Checks ImprintActivity in German: its translated contact texts, the intents its rows and buttons
 * start, and the login dialog behind a long press. A correct login shows the user's name, marks
 * Config as logged in, restarts SplashScreen and reloads the menu from ContentServer. A wrong
 * login shows a failure message and leaves nobody logged in.
 */
package com.privator.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.privator.R;
import com.privator.TestSupport;
import com.privator.data.DataProxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "de-rDE")
public class ImprintActivityTest extends TestSupport {

	@Test
	public void showsTranslatedContactsThatCallMailAndLink() {
		ImprintActivity imprint = Robolectric.buildActivity(ImprintActivity.class).setup().get();
		ShadowActivity shadow = shadowOf(imprint);
		assertEquals("Kontakt", ((TextView) imprint.findViewById(R.id.headerTextImprint)).getText().toString());
		assertEquals("Deutschland", ((TextView) imprint.findViewById(R.id.imprint07)).getText().toString());

		// Tapping the phone row calls directly with a tel: URI.
		imprint.findViewById(R.id.imprint08).performClick();
		Intent call = shadow.getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel", call.getData().getScheme());
		imprint.findViewById(R.id.imprint10).performClick();
		// Mail goes through a chooser that wraps a SEND intent.
		Intent chooser = shadow.getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		imprint.findViewById(R.id.btn_content).performClick();
		assertEquals("http://www.privator.com/contact.html", shadow.getNextStartedActivity().getDataString());
		imprint.findViewById(R.id.btnInfo).performClick();
		assertEquals(LanguageActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
	}

	private ImprintActivity login(String user, String password) {
		ImprintActivity imprint = Robolectric.buildActivity(ImprintActivity.class).setup().get();
		// A long press opens the login dialog; the latest AlertDialog is the one it made.
		imprint.findViewById(R.id.layoutImprintLongPress).performLongClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.loginUser)).setText(user);
		((EditText) dialog.findViewById(R.id.loginPassword)).setText(password);
		// Confirming submits the credentials, and idle then delivers any result posted back to the
		// main thread.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		return imprint;
	}

	@Test
	public void loginWithRightCredentialsReloadsMenuFromServer() throws Exception {
		startServer();
		ImprintActivity imprint = login("tester", "geheim");
		assertEquals("Login: tester", ((TextView) imprint.findViewById(R.id.login_message)).getText().toString());
		assertTrue(com.privator.data.Config.getInstance().isLoggedIn());
		ShadowActivity shadow = shadowOf(imprint);
		// SplashScreen starts only after the login completes, so the test polls for it.
		waitFor(() -> shadow.peekNextStartedActivity() != null);
		assertEquals(SplashScreen.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
		// The menu was fetched again with signed requests: only the server's copy has the certificate.
		assertEquals(2, DataProxy.getInstance().topicDataWithIdentifier("Service").getNumSubtopics());
	}

	@Test
	public void loginWithWrongPasswordFails() throws Exception {
		startServer();
		ImprintActivity imprint = login("tester", "falsch");
		assertEquals("Login Fehlgeschlagen", ((TextView) imprint.findViewById(R.id.login_message)).getText().toString());
		// checkLogin clears the credentials on failure, so isLoggedIn is false.
		assertFalse(com.privator.data.Config.getInstance().isLoggedIn());
	}
}
