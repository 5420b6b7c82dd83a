/*
 * Tests the SDK's device identifiers through SDKManager. Each call takes a callback that stores
 * the answer in an AtomicReference. The test then alternates real sleeps with idling the main
 * looper, up to 500 rounds of 20 ms, until the answer arrives. The id test asks twice and requires
 * the same non-empty id. The GAID test fetches the plain and sealed values and requires that
 * AES-GCM decryption of the sealed bytes with ConstantUtils.AES_ENC_KEY gives back the plain
 * bytes.
 */
package com.ralsatec.global.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.ralsatec.global.SDKManager;
import com.ralsatec.global.cache.CryptoUtils;
import com.ralsatec.global.utils.ConstantUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

/** The game's device id: made once, then the same on every call; the GAID, plain and sealed. */
@RunWith(RobolectricTestRunner.class)
public class DeviceIdTest {
    @Test
    public void theDeviceIdIsMadeOnceAndKept() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AtomicReference<String> first = new AtomicReference<>();
        SDKManager.getDeviceID(app, first::set);
        // Sleeping before idling gives the worker thread time to post its answer to the main
        // looper.
        for (int i = 0; i < 500 && first.get() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(first.get());
        assertFalse(first.get().isEmpty());
        AtomicReference<String> second = new AtomicReference<>();
        // Asked only after the first answer has arrived, so this call must return the kept id
        // rather than make a new one.
        SDKManager.getDeviceID(app, second::set);
        for (int i = 0; i < 500 && second.get() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(first.get(), second.get());
    }

    @Test
    public void theSealedGaidOpensWithTheSdkKey() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AtomicReference<String> plain = new AtomicReference<>();
        AtomicReference<String> sealed = new AtomicReference<>();
        SDKManager.getGAIDNew(app, plain::set);
        for (int i = 0; i < 500 && plain.get() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        SDKManager.getGAID(app, sealed::set);
        // Only one looper pass is given, so once the plain GAID exists the sealed one must be
        // posted at once; a null answer fails at the decrypt below.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(plain.get().isEmpty());
        // Both sides use String.getBytes with the default charset, so the sealed string's bytes
        // are what aesGcmDecrypt receives.
        assertArrayEquals(plain.get().getBytes(), CryptoUtils.aesGcmDecrypt(sealed.get().getBytes(), ConstantUtils.AES_ENC_KEY));
    }
}
