package com.fensaro.freewifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PermissionRequesterTest {
    @Before
    public void setUp() {
        TestHost.reset();
    }

    @After
    public void tearDown() {
        TestHost.close();
    }

    @Test
    public void signedOutLaunchAsksForSignIn() throws Exception {
        Activity launcher = TestHost.launch().get();
        assertTrue(launcher instanceof PermissionRequester);
        Intent signIn = shadowOf(launcher).getNextStartedActivityForResult().intent;
        assertEquals("com.firebase.ui.auth.SIGN_IN", signIn.getAction());
    }
}
