package com.brirolin.ai.rapid.kit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CoreTest {
    @Test
    public void initializeKeepsWhatItWasGiven() {
        assertTrue(Core.INSTANCE.initialize(RuntimeEnvironment.getApplication(), "app-1", "cn.valririo.xundian", "zh-cn", false, 0));
        assertEquals("app-1", Core.INSTANCE.getAppId());
        assertEquals("cn.valririo.xundian", Core.INSTANCE.getPackageName());
    }
}
