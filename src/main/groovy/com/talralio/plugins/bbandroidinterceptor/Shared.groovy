/*
 * Settings and helpers shared by the plugin's modules. The TALRALIO_* settings come from the
 * build's environment variables of the same name; the flags are static and settable so that a build
 * or a test can switch them.
 */
package com.talralio.plugins.bbandroidinterceptor

import org.gradle.api.logging.Logger
import org.gradle.api.logging.Logging
import org.gradle.util.GradleVersion
import org.gradle.util.VersionNumber

class Shared {

    static boolean TALRALIO_INTEGRATE_SDK = System.getenv("TALRALIO_INTEGRATE_SDK") == "true"
    static boolean TALRALIO_ENABLE_MULTIDEX = System.getenv("TALRALIO_ENABLE_MULTIDEX") == "true"
    static String TALRALIO_ANDROID_SDK_VERSION = System.getenv("TALRALIO_ANDROID_SDK_VERSION") ?: "1.0.0"

    // From this SDK version on, TalraLio.setup returns whether the app's process should go on.
    static final String TALRALIO_MULTI_PROCESS_SDK_VERSION = "1.1.0"

    static final String TALRALIO_ASSETS_DIR_NAME = "talralio-assets"
    static final String TALRALIO_ASSET_FILE_NAME = "talralio.properties"

    // From Gradle 4.1 (with Android plugin 3.0), variant outputs are found through
    // packageApplication and outputFileName.
    static final String GRADLE_VERSION_MAJOR_CHANGES = "4.1"

    static Logger Log = Logging.getLogger("talralio")

    static boolean isGradleAboveVersion(String version) {
        return GradleVersion.current() > GradleVersion.version(version)
    }

    static boolean isSDKAboveMultiProcessVersion() {
        return VersionNumber.parse(TALRALIO_ANDROID_SDK_VERSION) > VersionNumber.parse(TALRALIO_MULTI_PROCESS_SDK_VERSION)
    }

    /**
     * The values the SDK reads at run time from its asset: the build's TALRALIO_* environment
     * variables and the SDK version.
     */
    static Properties buildTalralioAssetProperties() {
        Properties properties = new Properties()
        properties.putAll(System.getenv().findAll { it.key.startsWith("TALRALIO_") })
        properties.setProperty("TALRALIO_ANDROID_SDK_VERSION", TALRALIO_ANDROID_SDK_VERSION)
        return properties
    }
}
