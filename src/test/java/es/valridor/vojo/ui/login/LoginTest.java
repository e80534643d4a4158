package es.valridor.vojo.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import es.valridor.vojo.AppTest;
import es.valridor.vojo.VojoPrefs;
import es.valridor.vojoapp.VojoApp;

import org.junit.Test;

public class LoginTest extends AppTest {

	@Test
	public void logsInWithFacebookAndTheServer() {
		assertFalse(VojoApp.isRegistered());
		login();
		assertTrue(VojoApp.isRegistered());
		assertFalse(VojoPrefs.getUserId(app()).isEmpty());
		assertEquals("Lucía Ferreiro", VojoApp.getUsername());
	}
}
