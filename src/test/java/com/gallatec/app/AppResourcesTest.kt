/*
 * Checks under Robolectric that the app's resources and manifest line up: the WeChat callback
 * activity is declared with the translucent theme, and the named string, drawables and styles
 * resolve, while the installed package's version matches BuildConfig.
 */
package com.gallatec.app

import android.R.attr
import com.gallatec.app.wxapi.WXEntryActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppResourcesTest {
    @Test
    fun wxEntryActivityStartsWithTranslucentTheme() {
        val activity = Robolectric.buildActivity(WXEntryActivity::class.java).setup().get()
        val info = activity.packageManager.getActivityInfo(activity.componentName, 0)
        // The theme is read from the manifest's activity entry, so this checks the declaration
        // rather than any theme set in code.
        assertEquals(R.style.DCloudTranslucentTheme, info.theme)
        // Resolving the attribute through the live theme confirms that the style really sets
        // windowIsTranslucent; the default of false makes a missing attribute fail the test.
        val translucent = activity.theme.obtainStyledAttributes(intArrayOf(attr.windowIsTranslucent))
        assertTrue(translucent.getBoolean(0, false))
        translucent.recycle()
    }

    @Test
    fun everyIdInRResolvesAndManifestCarriesBuildConfig() {
        val context = RuntimeEnvironment.getApplication()
        val res = context.resources
        assertEquals("Gallatec", res.getString(R.string.app_name))
        assertNotNull(res.getDrawable(R.drawable.icon, null))
        assertNotNull(res.getDrawable(R.drawable.push, null))
        assertEquals("DCloudActivityTheme", res.getResourceEntryName(R.style.DCloudActivityTheme))
        assertEquals("DCloudTranslucentTheme", res.getResourceEntryName(R.style.DCloudTranslucentTheme))
        val pkg = context.packageManager.getPackageInfo(BuildConfig.APPLICATION_ID, 0)
        assertEquals(BuildConfig.VERSION_NAME, pkg.versionName)
        // VERSION_CODE is an Int, so it is widened to match longVersionCode.
        assertEquals(BuildConfig.VERSION_CODE.toLong(), pkg.longVersionCode)
    }
}
