/*
 * Runs the MIDlet without a server to check the Login and Registration forms. Bad fields answer
 * with alerts, and a good login or registration moves on to the splash, whose connection splash()
 * takes with a silent listener. ClientMidlet.noLogin is static, so a test that clears it sets it
 * back in finally for the tests that follow.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

import GameCanvas.ClientMidlet;

/** The start, the Login form and the Registration form. */
public class LoginTest extends MidletTest {

    @Test
    public void startShowsLoginThenTheSplashOnceUserInfoIsStored() throws Throwable {
        start();
        await("Login");
        // Once user info is stored, startApp goes to the splash.
        midlet.setUserInfo("12345678", "pw", "alice");
        splash(midlet::startApp);
    }

    @Test
    public void loginChecksFieldsAndTheStoredPair() throws Throwable {
        // With noLogin false the Login form shows even though a user is stored, prefilled with
        // that name.
        ClientMidlet.noLogin = false;
        try {
            start();
            midlet.setUserInfo("12345678", "pw", "alice");
            midlet.startApp();
            Displayable login = await("Login");
            assertEquals("alice", ((TextField) ((Form) login).get(0)).getString());
            // One empty or wrong field at a time, each with its own alert.
            String[][] tries = {{"alice", "", "Password is empty!"}, {"", "pw", "Username is empty!"},
                    {"alice", "px", "Username and password doesn't match!"}};
            for (String[] t : tries) {
                display().setCurrent(login);
                type(login, 0, t[0]);
                type(login, 1, t[1]);
                press("Login");
                await(t[2]);
            }
            display().setCurrent(login);
            press("Register");
            await("Registration");
            press("Back");
            await("Login");
            // The last try left alice in the username, so only the password needs fixing.
            type(login, 1, "pw");
            splash(() -> press("Login"));
        } finally {
            ClientMidlet.noLogin = true;
        }
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        start();
        press("Exit");
        assertTrue(quit());
    }

    @Test
    public void registrationChecksFieldsAndReplacesTheStoredUser() throws Throwable {
        start();
        midlet.setUserInfo("11111111", "old", "olduser");
        press("Register");
        Displayable form = await("Registration");
        press("Help");
        await("Please input your information to register a new user. Or login if you already has an account.");
        // A 7-digit phone number fails the 8-digit check.
        String[][] tries = {{"1234567", "alice", "pw", "Phone number must be 8 digits!"},
                {"12345678", "alice", "", "Password is empty!"}, {"12345678", "", "pw", "Username is empty!"}};
        for (String[] t : tries) {
            display().setCurrent(form);
            type(form, 0, t[0]);
            type(form, 1, t[1]);
            type(form, 2, t[2]);
            press("Register");
            await(t[3]);
        }
        display().setCurrent(form);
        // The last try left the phone and password right, so only the username is filled.
        type(form, 1, "alice");
        splash(() -> press("Register"));
        // Clearing the name shows that getUserInfo reloads the user stored by registration in
        // place of olduser.
        midlet.strUserName = null;
        assertTrue(midlet.getUserInfo());
        assertEquals("12345678 pw alice", midlet.strPhoneNumber + " " + midlet.strPassword + " " + midlet.strUserName);
    }
}
