/*
 * Tests the Login model of the loginTest provider: a sid is unknown until acceptLogin stores its
 * LoginInfo. getLoginInfo then returns that same object, and isLogin checks the bound address only
 * when its third argument is true.
 */
package com.lornelor.model.login;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lornelor.model.ModelFactory;

import org.junit.Test;

public class LoginTest {

	@Test
	public void acceptedLoginIsFoundBySidAndChecksTheAddress() {
		Login login = ModelFactory.getLogin("loginTest");
		LoginInfo info = new LoginInfo("sid1", "10.0.0.1");
		assertNull(login.getLoginInfo("sid1"));
		assertFalse(login.isLogin("sid1", "10.0.0.1", true));
		assertTrue(login.acceptLogin("realm", "user", info, 0, null));
		assertSame(info, login.getLoginInfo("sid1"));
		assertTrue(login.isLogin("sid1", "10.0.0.1", true));
		assertFalse(login.isLogin("sid1", "10.0.0.2", true));
		assertTrue(login.isLogin("sid1", "10.0.0.2", false));
		// A null user id is refused.
		assertFalse(login.acceptLogin("realm", null, new LoginInfo("sid2", ""), 0, null));
	}
}
