package com.evmerio.utils;

import static org.junit.Assert.*;

import com.evmerio.GameHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SwitchConfigTest {
    @Before
    public void start() {
        GameHost.start();
    }

    /** Switches set from JSON or one by one are read and cleared. */
    @Test
    public void switchesAreSetReadAndCleared() {
        SwitchConfig.setAllFromJson("{\"shop\":\"1\",\"chat\":\"0\"}");
        assertTrue(SwitchConfig.CheckSwitch("shop"));
        assertFalse(SwitchConfig.getSwitch("chat"));
        SwitchConfig.setSwitch("chat", "on");
        assertTrue(SwitchConfig.CheckSwitch("chat", false));
        SwitchConfig.clearSwitch("shop");
        assertTrue(SwitchConfig.CheckSwitch("shop", true));
        SwitchConfig.clearAll();
        assertFalse(SwitchConfig.getSwitch("chat"));
    }

    /** 1/true/yes/on in any case read on, others off; blank reads off; empty removes the key. */
    @Test
    public void switchValueRules() {
        for (String on : new String[]{"1", "TRUE", "Yes", " oN "}) {
            SwitchConfig.setSwitch("k", on);
            assertTrue(on, SwitchConfig.CheckSwitch("k", false));
        }
        for (String off : new String[]{"0", "false", "enabled", " "}) {
            SwitchConfig.setSwitch("k", off);
            assertFalse(off, SwitchConfig.CheckSwitch("k", true));
        }
        SwitchConfig.setSwitch("k", "");
        assertTrue(SwitchConfig.CheckSwitch("k", true));
    }

    /** Malformed JSON keeps the old switches, "{}" clears them; JSON true and 1 read on, 1.0 off; keys are trimmed. */
    @Test
    public void setAllFromJsonRules() {
        SwitchConfig.setAllFromJson("{\"a\":true,\"b\":1,\"c\":1.0,\" d \":\"on\"}");
        assertTrue(SwitchConfig.getSwitch("a"));
        assertTrue(SwitchConfig.getSwitch("b"));
        assertFalse(SwitchConfig.CheckSwitch("c", true));
        assertTrue(SwitchConfig.getSwitch(" d"));
        SwitchConfig.setAllFromJson("{\"a\":");
        assertTrue(SwitchConfig.getSwitch("a"));
        SwitchConfig.setAllFromJson("{}");
        assertTrue(SwitchConfig.CheckSwitch("a", true));
    }
}
