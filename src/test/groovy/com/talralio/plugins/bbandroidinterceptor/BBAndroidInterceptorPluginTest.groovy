/*
 * Applies the plugin, before the real Android plugin 2.3.0, to a small app built with ProjectBuilder
 * on the stand-in SDK and repository from stubs/, then reads what changed on disk and in the project.
 */
package com.talralio.plugins.bbandroidinterceptor

import com.talralio.plugins.bbandroidinterceptor.modules.ProcessedAppVariant
import org.gradle.api.Project
import org.gradle.testfixtures.ProjectBuilder
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

import static groovy.io.FileType.FILES

/**
 * Each test writes a new app folder with app(), configures it with configure(), and then checks
 * files on disk or the project's model. setUp resets the static Shared flags, and any test that
 * changes a flag does so before it calls configure.
 */
class BBAndroidInterceptorPluginTest {

    /**
     * Matches ProcessedAppVariant's launcher search, which needs both the MAIN action and the
     * LAUNCHER category in one intent-filter. The name ".MainActivity" resolves to
     * com.example.app.MainActivity.
     */
    static final String LAUNCHER = '<activity android:name=".MainActivity"><intent-filter>' +
            '<action android:name="android.intent.action.MAIN"/><category android:name="android.intent.category.LAUNCHER"/>' +
            '</intent-filter></activity>'
    /**
     * Its super.onCreate() line, indented by eight spaces, is where the setup call is expected to
     * go. The text is also compared whole to show that a run with integration off leaves it
     * unchanged.
     */
    static final String ON_CREATE_APP = 'package com.example.app;\n\nimport android.app.Application;\n\n' +
            'public class App extends Application {\n    @Override\n    public void onCreate() {\n        super.onCreate();\n    }\n}\n'

    // An app whose manifest names App, a Java application class with super.onCreate().
    static final Map<String, String> ON_CREATE_APP_FILES = ["src/main/AndroidManifest.xml": manifest(".App"),
            "src/main/java/com/example/app/App.java": ON_CREATE_APP]

    /**
     * JUnit makes this folder new for each test and deletes it afterwards, so no app folder is
     * shared between tests.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder()

    /**
     * Shared's flags are static and keep their values across tests in one JVM. Without this reset,
     * a test that turns multidex on or changes the SDK version would change the tests after it.
     */
    @Before
    void setUp() {
        Shared.TALRALIO_INTEGRATE_SDK = true
        Shared.TALRALIO_ENABLE_MULTIDEX = false
        Shared.TALRALIO_ANDROID_SDK_VERSION = "1.0.0"
    }

    /**
     * A null or empty name leaves application without android:name, which is how a test gets an
     * app that has no application class. extra goes inside manifest before application, for
     * example a uses-permission element, and the package is always com.example.app.
     */
    static String manifest(String applicationName, String extra = "") {
        String name = applicationName ? " android:name=\"${applicationName}\"" : ""
        return '<?xml version="1.0" encoding="utf-8"?>\n<manifest xmlns:android="http://schemas.android.com/apk/res/android" ' +
                "package=\"com.example.app\">${extra}\n<application${name}>${LAUNCHER}</application>\n</manifest>\n"
    }

    // The Android plugin loads one SDK a JVM: every app shares this copy of the stand-in.
    static final File SDK = new File("target/android-sdk").absoluteFile

    /**
     * Runs once, before any test. It copies every file of stubs/android-sdk to the same relative
     * path under target/android-sdk and overwrites any copy from an earlier run.
     */
    @BeforeClass
    static void copySdk() {
        File stubSdk = new File("stubs/android-sdk")
        stubSdk.eachFileRecurse(FILES) { file ->
            File copy = new File(SDK, file.path - stubSdk.path)
            // Creates the parent folders first, because setting bytes does not create them.
            copy.parentFile.mkdirs()
            copy.bytes = file.bytes
        }
    }

    /** Writes the app's files into a new folder. */
    File app(Map<String, String> files) {
        // Gives each call its own folder, so two apps in one test stay apart.
        File dir = temp.newFolder()
        (files + ["local.properties": "sdk.dir=${SDK.path}"]).each { path, text ->
            File file = new File(dir, path)
            // Nested paths such as src/main/java/com/example/app need their folders created before
            // their text is written.
            file.parentFile.mkdirs()
            file.text = text
        }
        // The caller passes this folder to configure() and then reads the changed sources from it.
        return dir
    }

    /** Configures the app as a build would, with the plugin applied before the Android plugin. */
    static Project configure(File dir, Closure android = {}) {
        // The project name "app" is what the output names checked later begin with, as in
        // app-debug.apk.
        Project project = ProjectBuilder.builder().withProjectDir(dir).withName("app").build()
        // The same as running with --offline.
        project.gradle.startParameter.offline = true
        project.repositories {
            // The app's SDK and support dependencies resolve from the local Maven repository and
            // the stubs repository.
            mavenLocal()
            maven { url new File("stubs/maven-repo").absoluteFile }
        }
        // The stand-in repository holds the SDK at its default version alone.
        project.configurations.all {
            // Pins every module named sdk to 1.0.0, so resolution still succeeds when a test sets
            // TALRALIO_ANDROID_SDK_VERSION to something like 1.10.0.
            resolutionStrategy.eachDependency { if (it.requested.name == "sdk") it.useVersion("1.0.0") }
        }
        // The plugin must come first so that its afterEvaluate hook runs before the Android
        // plugin's; swapping these two lines would let the variants be built before the plugin's
        // settings apply.
        project.apply plugin: "com.talralio.bbandroidinterceptor"
        project.apply plugin: "com.android.application"
        project.android {
            // The base that every app shares. A minSdkVersion of 14 sits above the plugin's floor
            // of 11 and is left unchanged.
            compileSdkVersion 23
            buildToolsVersion "25.0.0"
            defaultConfig { minSdkVersion 14 }
        }
        // Runs after the defaults, so a test's closure overrides them, for example minSdkVersion
        // 21 for the multidex apps.
        project.android(android)
        // Evaluating fires the afterEvaluate hooks, which is where the plugin does all of its
        // work; without this call nothing would be written or added.
        project.evaluate()
        return project
    }

    /**
     * Throws if the file does not exist, so a missing generated class fails the test at once.
     */
    static String source(File dir, String name) {
        return new File(dir, "src/main/java/com/example/app/" + name).text
    }

    @Test
    void leavesTheAppAloneWhenIntegrationIsOff() {
        Shared.TALRALIO_INTEGRATE_SDK = false
        File dir = app(ON_CREATE_APP_FILES)
        Project project = configure(dir)

        assert source(dir, "App.java") == ON_CREATE_APP
        assert new File(dir, "src/main/AndroidManifest.xml").text == manifest(".App")
        assert !new File(dir, Shared.TALRALIO_ASSETS_DIR_NAME).exists()
        // No compile dependencies means the SDK was not added either.
        assert project.configurations.compile.dependencies.empty
    }

    @Test
    void addsTheSetupCallAfterSuperOnCreateOnce() {
        // At the multi-process version itself, setup is still the plain call.
        Shared.TALRALIO_ANDROID_SDK_VERSION = Shared.TALRALIO_MULTI_PROCESS_SDK_VERSION
        File dir = app(ON_CREATE_APP_FILES)
        // Configuring the same folder twice checks that the second run finds the setup call and
        // the import already there and adds neither again.
        configure(dir)
        configure(dir)

        String text = source(dir, "App.java")
        assert text.startsWith("package com.example.app;\n\nimport com.talralio.sdk.TalraLio;\n")
        // The inserted line keeps the eight spaces of super.onCreate() and adds two tabs after
        // them.
        assert text.contains("        super.onCreate();\n        \t\tTalraLio.setup(this);\n    }\n")
        assert text.count("TalraLio.setup") == 1 && text.count("import com.talralio.sdk.TalraLio") == 1
    }

    @Test
    void generatesOnCreateInJavaKotlinAndReactNativeApplications() {
        // The three manifest names cover the three ways of resolving a class: "App" has no dot, so
        // it takes the package; the full name is used as it is; ".App" is appended to the package.
        File java = app(["src/main/AndroidManifest.xml": manifest("App"),
                "src/main/java/com/example/app/App.java": "package com.example.app;\npublic class App extends Application {\n}\n"])
        File kotlin = app(["src/main/AndroidManifest.xml": manifest("com.example.app.App"),
                "src/main/java/com/example/app/App.kt": "package com.example.app\nopen class App : Application() {\n}\n"])
        File reactNative = app(["src/main/AndroidManifest.xml": manifest(".App"),
                "src/main/java/com/example/app/App.java": "package com.example.app;\n" +
                        "public class App extends Application implements ReactApplication {\n}\n"])
        File kotlinReactNative = app(["src/main/AndroidManifest.xml": manifest(".App"),
                "src/main/java/com/example/app/App.kt": "package com.example.app\n" +
                        "class App : Application(), ReactApplication {\n    override fun onCreate() {\n        super.onCreate()\n    }\n}\n"])
        // Each app is configured on its own, so each gets its own variants.
        [java, kotlin, reactNative, kotlinReactNative].each { configure(it) }

        // A Java class with no onCreate gets a generated override that calls super and then setup.
        assert source(java, "App.java").contains("extends Application {\n\t@Override\n\tpublic void onCreate() {\n\t\tsuper.onCreate();\n\t\tTalraLio.setup(this);\n\t}\n}")
        assert source(kotlin, "App.kt") == "package com.example.app\n\nimport com.talralio.sdk.TalraLio\nopen class App : Application() {\n" +
                "\toverride fun onCreate() {\n\t\tsuper.onCreate()\n\n\t\tTalraLio.setup(this)\n\t}\n}\n"
        String reactNativeText = source(reactNative, "App.java")
        assert reactNativeText.contains("import com.facebook.react.bridge.NativeModuleCallExceptionHandler;\n")
        assert reactNativeText.contains("\t\tTalraLio.setup(this);\n\t\tmReactNativeHost.getReactInstanceManager().addReactInstanceEventListener(")
        assert reactNativeText.contains("ACRA.getErrorReporter().handleSilentException(e);")
        String kotlinReactNativeText = source(kotlinReactNative, "App.kt")
        assert kotlinReactNativeText.contains("import com.facebook.react.ReactInstanceManager\n")
        assert kotlinReactNativeText.contains("addReactInstanceEventListener(object : ReactInstanceManager.ReactInstanceEventListener {\n\n" +
                "\t\t\toverride fun onReactContextInitialized(context: ReactContext) {\n" +
                "\t\t\t\tcontext.setNativeModuleCallExceptionHandler(object : NativeModuleCallExceptionHandler {\n" +
                "\t\t\t\t\toverride fun handleException(e: Exception) {\n")
    }

    @Test
    void generatesMainApplicationWhenTheAppHasNone() {
        // Neither manifest names an application, so the plugin has to create MainApplication and
        // write its name into both the main and the debug manifest.
        File plain = app(["src/main/AndroidManifest.xml": manifest(null), "src/debug/AndroidManifest.xml": manifest(null),
                "src/main/java/com/example/app/MainActivity.java": "package com.example.app;\n"])
        File multiDex = app(["src/main/AndroidManifest.xml": manifest(null), "src/main/java/com/example/app/MainActivity.java": "package com.example.app;\n"])
        configure(plain)
        // Set after plain is configured, so only multiDex sees the flag. multiDex also raises
        // minSdkVersion to 21.
        Shared.TALRALIO_ENABLE_MULTIDEX = true
        configure(multiDex) { defaultConfig { minSdkVersion 21 } }

        assert source(plain, "MainApplication.java").contains("public class MainApplication extends Application {")
        assert source(plain, "MainApplication.java").count("TalraLio.setup(this);") == 1
        assert source(multiDex, "MainApplication.java").contains("public class MainApplication extends MultiDexApplication {")
        ["src/main", "src/debug"].each { manifestDir ->
            def manifestXml = new XmlSlurper().parse(new File(plain, manifestDir + "/AndroidManifest.xml"))
            assert manifestXml.application.'@android:name'.text() == "com.example.app.MainApplication"
        }
    }

    @Test
    void addsMissingPermissionsOnceToEachManifestWithTheAndroidNamespace() {
        // A manifest without the android namespace is expected to stay byte for byte the same.
        String bare = '<?xml version="1.0" encoding="utf-8"?>\n<manifest package="com.example.app"/>\n'
        File dir = app(["src/main/AndroidManifest.xml": manifest(".App", '<uses-permission android:name="android.permission.INTERNET"/>'),
                "src/release/AndroidManifest.xml": bare, "src/main/java/com/example/app/App.java": ON_CREATE_APP])
        configure(dir)

        String main = new File(dir, "src/main/AndroidManifest.xml").text
        // INTERNET was already present and is not added again, while READ_LOGS is added once.
        assert main.count("android.permission.INTERNET") == 1 && main.count("android.permission.READ_LOGS") == 1
        assert new File(dir, "src/release/AndroidManifest.xml").text == bare
    }

    @Test
    void registersAndWritesProguardRulesOnlyForBuildTypesUsingProguard() {
        File dir = app(ON_CREATE_APP_FILES)
        // Only release names a ProGuard file, so debug must stay without the plugin's rules.
        Project project = configure(dir) { buildTypes { release { proguardFiles "proguard-rules.pro" } } }

        File rules = new File(dir, "proguard-rules-talralio.pro")
        assert project.android.buildTypes.release.proguardFiles.contains(rules)
        assert rules.text.contains("-keep class com.talralio.sdk.** { *; }")
        assert project.android.buildTypes.debug.proguardFiles.empty
    }

    @Test
    void writesTheSettingsAssetIntoTheAddedAssetsDirectory() {
        File dir = app(ON_CREATE_APP_FILES)
        Project project = configure(dir)

        File assetsDir = new File(dir, Shared.TALRALIO_ASSETS_DIR_NAME)
        // The assets folder sits at the project root and is added to main's asset source dirs.
        assert project.android.sourceSets.main.assets.srcDirs.contains(assetsDir)
        Properties asset = new Properties()
        new File(assetsDir, Shared.TALRALIO_ASSET_FILE_NAME).withReader { asset.load(it) }
        assert asset.getProperty("TALRALIO_ANDROID_SDK_VERSION") == "1.0.0"
    }

    @Test
    void raisesMinSdkVersionBelowElevenOnly() {
        // minSdkVersion 9 is raised to 11, while 14 stays as it is. Each list has two entries, one
        // for the debug variant and one for the release variant.
        Project old = configure(app(ON_CREATE_APP_FILES)) { defaultConfig { minSdkVersion 9 } }
        Project recent = configure(app(ON_CREATE_APP_FILES))

        assert old.android.applicationVariants*.mergedFlavor*.minSdkVersion*.apiLevel == [11, 11]
        assert recent.android.applicationVariants*.mergedFlavor*.minSdkVersion*.apiLevel == [14, 14]
    }

    @Test
    void addsTheSdkDependenciesAndRepositories() {
        Project project = configure(app(ON_CREATE_APP_FILES))

        def dependencies = project.configurations.compile.dependencies.collect { "${it.group}:${it.name}:${it.version}".toString() }
        // The order is part of the check: the SDK comes before seismic.
        assert dependencies == ["com.talralio:sdk:1.0.0", "com.squareup:seismic:1.0.2"]
        def urls = project.repositories.collect { it.url.toString() }
        assert urls.containsAll(["https://jitpack.io", "https://maven.google.com", "https://dl.bintray.com/talralio/maven"])
    }

    @Test
    void setsTheDexHeapAndMultiDexOnlyUnderItsFlag() {
        Project plain = configure(app(ON_CREATE_APP_FILES))
        Shared.TALRALIO_ENABLE_MULTIDEX = true
        // The flag is raised before this call only, and minSdkVersion 21 comes with it.
        Project multiDex = configure(app(ON_CREATE_APP_FILES)) { defaultConfig { minSdkVersion 21 } }

        // Both apps get the 4g dex heap whatever the flag says.
        assert plain.android.dexOptions.javaMaxHeapSize == "4g" && multiDex.android.dexOptions.javaMaxHeapSize == "4g"
        assert !plain.android.defaultConfig.multiDexEnabled
        assert !plain.configurations.compile.dependencies.any { it.name == "multidex" }
        assert multiDex.android.defaultConfig.multiDexEnabled
        assert multiDex.configurations.compile.dependencies.any { it.group == "com.android.support" && it.name == "multidex" }
    }

    @Test
    void recordsEachVariantsApkAndAssembleTask() {
        File dir = app(ON_CREATE_APP_FILES)
        Project project = configure(dir)

        // Calls process again on each variant to read the output records that the plugin only
        // logs.
        def outputs = project.android.applicationVariants.collect { ProcessedAppVariant.process(it).outputs }.flatten()
        // Release has no signing config, so its APK carries the unsigned suffix.
        assert outputs*.file_name.sort() == ["app-debug.apk", "app-release-unsigned.apk"]
        assert outputs*.assemble_name.sort() == ["assembleDebug", "assembleRelease"]
        assert outputs.every { it.absolute_path.startsWith(new File(dir, "build").absolutePath) }
    }

    @Test
    void usesTheCheckedSetupCallAboveTheMultiProcessVersion() {
        // VersionNumber compares each part as a number, so the minor part 10 is greater than the 1
        // in 1.1.0 and the checked form is chosen.
        Shared.TALRALIO_ANDROID_SDK_VERSION = "1.10.0"
        File dir = app(ON_CREATE_APP_FILES)
        configure(dir)

        assert source(dir, "App.java").contains("\t\tif (!TalraLio.setup(this)) {\n\t\t\treturn;\n\t\t}\n")
    }
}
