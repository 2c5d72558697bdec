/*
 * Launches the app twice against PaymentGateway and checks that the screen shows the app name and
 * then the issue's launch status: 3 while nothing is paid, and 0 once the issue is marked paid for
 * type 1.
 */
package com.artifex.mupdfdemo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standins.PaymentGateway;
import standins.Phone;

@RunWith(RobolectricTestRunner.class)
public class MuPDFActivityTest {

    private String launchedScreen() throws Exception {
        TextView screen = (TextView) shadowOf(Phone.launch()).getContentView();
        // The status answer arrives asynchronously, so this waits for its line.
        Phone.await(() -> screen.getText().toString().contains("purchase status"));
        return screen.getText().toString();
    }

    @Test
    public void startShowsTheIssueStatusFromTheGateway() throws Exception {
        PaymentGateway.reset();
        Phone.start(false);
        assertEquals("Kids Magazine\n201505: purchase status 3", launchedScreen());
        PaymentGateway.markPaid("201505", 1);
        assertEquals("Kids Magazine\n201505: purchase status 0", launchedScreen());
    }
}
