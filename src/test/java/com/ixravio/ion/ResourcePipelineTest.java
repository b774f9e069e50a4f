/*
 * Checks under Robolectric that app resources reach the tests: the production R class's app_name
 * resolves to the expected display name through the application context.
 */
package com.ixravio.ion;

import static org.junit.Assert.assertEquals;

import org.robolectric.RuntimeEnvironment;
import com.ixravio.cameracapture.production.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResourcePipelineTest {
    @Test
    public void appStringComesFromBuiltResources() {
        assertEquals("Camera Capture", RuntimeEnvironment.getApplication().getString(R.string.app_name));
    }
}
