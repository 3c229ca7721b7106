/*
 * Robolectric tests for PermissionManager's state codes for permission index 0, which is asked for
 * as RECORD_AUDIO. checkPermissionGranted is expected to give 0 before any answer or when a
 * rationale should be shown, 1 after a denial and 2 once granted. Answers reach the manager only
 * through the activity's onRequestPermissionsResult with request code 1. Every listener waiting at
 * that moment is answered.
 */
package com.valtavik.utils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import com.valtavik.activities.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PermissionManagerTest {
    private static final String[] MIC = {Manifest.permission.RECORD_AUDIO};
    private static final int[] NO = {PackageManager.PERMISSION_DENIED};
    private MainActivity activity;
    private PermissionManager permissions;
    private final List<Integer> answers = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        permissions = activity.getPermissionManager();
    }

    @Test
    public void undeterminedBeforeTheFirstAnswerAndDeniedAfter() {
        assertEquals(0, permissions.checkPermissionGranted(0));
        // Two requests while none is answered; both listeners must be answered by the single
        // result below.
        permissions.requestPermission(0, answers::add);
        permissions.requestPermission(0, answers::add);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(MIC, asked.requestedPermissions);
        assertEquals(1, asked.requestCode);

        // A result under another request code is ignored.
        activity.onRequestPermissionsResult(7, MIC, NO);
        assertTrue(answers.isEmpty());
        activity.onRequestPermissionsResult(1, MIC, NO);
        // Both waiting listeners get 0 from this first denial, and the state then becomes 1.
        assertEquals(List.of(0, 0), answers);
        assertEquals(1, permissions.checkPermissionGranted(0));

        answers.clear();
        permissions.requestPermission(0, answers::add);
        activity.onRequestPermissionsResult(1, MIC, NO);
        // A later denial answers with 1 instead.
        assertEquals(List.of(1), answers);
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(MIC[0], true);
        // Once the system says a rationale should be shown, the state falls back to undetermined.
        assertEquals(0, permissions.checkPermissionGranted(0));
    }

    @Test
    public void grantedIsAnsweredAtOnce() {
        // With the permission already granted, the listener is called at once with true and no
        // system request is made.
        shadowOf(activity.getApplication()).grantPermissions(MIC);
        boolean[] granted = {false};
        permissions.requestPermission(0, new PermissionManager.PermissionListener() {
            public void onSuccess(boolean g) {
                granted[0] = g;
            }
        });
        assertTrue(granted[0]);
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertEquals(2, permissions.checkPermissionGranted(0));
    }
}
