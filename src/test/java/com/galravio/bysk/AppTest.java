package com.galravio.bysk;

import com.galravio.bysk.utils.CommandUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.Host;

/** Each test runs the app as its user does: a fresh process, the platform stand-in, MainActivity resumed. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Host host;
    protected MainActivity activity;

    @Before
    public void launch() throws Exception {
        // a new process starts with no user, vehicle or registration
        CommandUtils.getCommandUtils().setUser(null);
        CommandUtils.getCommandUtils().setVehicle(null);
        CommandUtils.getCommandUtils().setRegister(false);
        host = new Host();
        activity = host.launch();
    }

    @After
    public void shutdown() throws Exception {
        host.shutdown();
    }

    protected void login() throws Exception {
        host.page("LoginUser", "{\"userId\":7,\"sid\":\"sid-7\",\"name\":\"张三\"}");
    }

    protected void vehicle(String type, String cameraLine, int state, int acc) throws Exception {
        host.page("MapVeh", "{\"type\":\"" + type + "\",\"terminalNo\":\"13912345678\",\"cameraLine\":\""
                + cameraLine + "\",\"state\":" + state + ",\"ACC\":" + acc + ",\"vid\":5}");
    }
}
