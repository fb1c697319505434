/*
 * Builds an Android SDK into a Gradle Android project by rewriting app sources and manifests,
 * writing ProGuard and asset files, and changing the project's android settings, repositories and
 * dependencies. Each method that touches files or the project first checks
 * Shared.TALRALIO_INTEGRATE_SDK and does nothing when it is false. injectApplication either
 * edits an existing application source file or generates a Java application class and points every
 * manifest at it. Both paths call injectTalralioSetup, and React Native apps also call
 * injectReactNativeExceptionHandler, to emit code as text. configureAssets names the asset
 * directory that injectAssets later fills, so it must run first.
 */
package com.talralio.plugins.bbandroidinterceptor.modules

import com.talralio.plugins.bbandroidinterceptor.Shared

import groovy.xml.dom.DOMCategory
import groovy.xml.DOMBuilder
import groovy.xml.XmlUtil

/**
 * Holds only static methods and closures with no per-instance state, so callers use the class
 * directly.
 */
class SDKIntegrator {

    // Debug helper: prints an XML node with the given whitespace setting
    private static printXml = { node, pw ->
        println "With preserveWhitespace=${pw}:"
        def s = new StringWriter()
        def printer = new XmlNodePrinter(new PrintWriter(s))
        printer.preserveWhitespace = pw
        printer.print(node)
        println s
    }

    /**
     * Rewrites or creates the app's application class so that its onCreate calls TalraLio.setup.
     * An existing file is scanned line by line and rewritten in place; if there is none,
     * MainApplication.java is generated and each manifest is edited to name it.
     */
    static void injectApplication(final theProcessedAppVariant) {
        if (Shared.TALRALIO_INTEGRATE_SDK) {
            if (theProcessedAppVariant.application) {
                StringBuilder newApplicationBuilder = new StringBuilder()
                Shared.Log.debug("Injecting talralio SDK code for application file: ${theProcessedAppVariant.application.absolute_path}")

                //Read the application file
                File applicationFile = new File(theProcessedAppVariant.application.absolute_path)
                // The original text is kept for the rewrite; the cleaned copy below is used only
                // for searching, so stripped comments never leave the output.
                String applicationText = applicationFile.getText()

                //Clean the raw app file text so that we can accurately search for word matches
                String cleanText = applicationText.replaceAll("//.*?\n","\n")
                cleanText = cleanText.replaceAll("//.*|(\"(?:\\\\[^\"]|\\\\\"|.)*?\")|(?s)/\\*.*?\\*/", "\$1")

                // React Native is detected by a Java "implements ReactApplication" clause or a
                // Kotlin ": ReactApplication" / ", ReactApplication" supertype anywhere in the
                // cleaned text.
                def isReactNative = (cleanText =~ /(.*)(implements|[:,]) *ReactApplication(.*)/).getCount() > 0

                // If a setup call already exists, nothing is rewritten and the file is not
                // written, so running the step again adds no second copy.
                if ((cleanText =~ /TalraLio\.setup/).getCount() == 0) {

                    // Starting this flag as true when the import is already present keeps the loop
                    // from adding it twice.
                    def hasInsertedBBImport = (cleanText =~ /import com.talralio.sdk.TalraLio/).getCount() > 0
                    def hasInsertedBBSetup = false
                    // No super.onCreate call means the class has no onCreate body to extend, so a
                    // whole onCreate override is generated instead.
                    def insertOnCreate = (cleanText =~ /super\.onCreate/).getCount() == 0
                    // The language is decided only by the .kt extension; Kotlin output omits
                    // statement semicolons.
                    Boolean isKotlin = applicationFile.toString().endsWith(".kt")
                    String semiColonRequirement = isKotlin ? "" : ";"

                    // Each original line is copied first, and any insertion is appended after it,
                    // so new code always follows the line that triggered it.
                    applicationText.eachLine { currentLine ->

                        //Always add the original line
                        newApplicationBuilder.append(currentLine + "\n")

                        // =========  Add import statement ==========
                        if (!hasInsertedBBImport && (currentLine.trim() =~ /^package/)) {
                            // The imports go after the first line whose trimmed text starts with
                            // package; setting the flag keeps later lines from adding them again.
                            hasInsertedBBImport = true

                            //Import the TalraLio SDK
                            newApplicationBuilder.append("\nimport com.talralio.sdk.TalraLio" + semiColonRequirement + "\n")

                            // These imports back the types used by the text from
                            // injectReactNativeExceptionHandler.
                            if (isReactNative) {
                                newApplicationBuilder.append("import com.talralio.sdk.feature.crashreport.model.ACRA" + semiColonRequirement + "\n")
                                newApplicationBuilder.append("import com.facebook.react.ReactInstanceManager" + semiColonRequirement + "\n")
                                newApplicationBuilder.append("import com.facebook.react.bridge.NativeModuleCallExceptionHandler" + semiColonRequirement + "\n")
                                newApplicationBuilder.append("import com.facebook.react.bridge.ReactContext" + semiColonRequirement + "\n")
                            }
                        }

                        // =========  TalraLio Call ==========
                        if (!hasInsertedBBSetup) {

                            // The generated override is appended right after the class header
                            // line, so it becomes the first member of the class.
                            if (insertOnCreate) {
                                if (isKotlin) {
                                    // For Kotlin, only a line containing "open class" counts as
                                    // the header.
                                    def classMatcher = currentLine =~ /open class (.*)/
                                    if (classMatcher.count > 0) {
                                        hasInsertedBBSetup = true
                                        newApplicationBuilder.append("\toverride fun onCreate() {\n")
                                        newApplicationBuilder.append("\t\tsuper.onCreate()\n\n")
                                        injectTalralioSetup(newApplicationBuilder, isKotlin)
                                        if (isReactNative) {
                                            injectReactNativeExceptionHandler(newApplicationBuilder, true)
                                        }
                                        newApplicationBuilder.append("\t}\n")
                                    }
                                } else {
                                    // For Java, the header is a line with "class", a name and
                                    // "extends"; in "public class App extends Application {" the
                                    // match fires on that line.
                                    def classMatcher = currentLine =~ /class (.*) extends/
                                    if (classMatcher.count > 0) {
                                        hasInsertedBBSetup = true
                                        newApplicationBuilder.append("\t@Override\n")
                                        newApplicationBuilder.append("\tpublic void onCreate() {\n")
                                        newApplicationBuilder.append("\t\tsuper.onCreate();\n")
                                        injectTalralioSetup(newApplicationBuilder, isKotlin)
                                        if (isReactNative) {
                                            injectReactNativeExceptionHandler(newApplicationBuilder, false)
                                        }
                                        newApplicationBuilder.append("\t}\n")
                                    }
                                }
                            } else {
                                // Group 1 captures the call's leading whitespace; for "
                                // super.onCreate();" it is four spaces. That indent is written
                                // before the setup text, which also starts with two tabs.
                                def superOnCreateMatcher = currentLine =~ /^(\s*)super\.onCreate/
                                if (superOnCreateMatcher.count > 0) {
                                    hasInsertedBBSetup = true
                                    newApplicationBuilder.append(superOnCreateMatcher[0][1])
                                    injectTalralioSetup(newApplicationBuilder, isKotlin)
                                    if (isReactNative) {
                                        injectReactNativeExceptionHandler(newApplicationBuilder, isKotlin)
                                    }
                                }
                            }
                        }
                    }
                    // The whole buffer replaces the file's contents.
                    applicationFile.write(newApplicationBuilder.toString())
                }

            } else {
                // With no application file, at least one main activity is required; the first one
                // decides where the new class goes.
                assert theProcessedAppVariant.main_activities.size() > 0
                def theMainActivity = theProcessedAppVariant.main_activities[0]
                def mainActivityFile = new File(theMainActivity.absolute_path)
                String mainActivityParentDir = mainActivityFile.getParent()

                //generate a file
                File mainApplicationFile = new File(mainActivityParentDir, "MainApplication.java")
                Shared.Log.debug("Generating application file: ${mainApplicationFile}")
                StringBuilder newApplicationBuilder = new StringBuilder()
                newApplicationBuilder.append("package " + theProcessedAppVariant.package_name + ";\n")
                newApplicationBuilder.append("import com.talralio.sdk.TalraLio;\n")
                // The superclass follows the multidex flag, matching the multidex dependency and
                // setting that configureDex adds under the same flag.
                if (Shared.TALRALIO_ENABLE_MULTIDEX){
                    newApplicationBuilder.append("import android.support.multidex.MultiDexApplication;\n")
                    newApplicationBuilder.append("public class MainApplication extends MultiDexApplication {\n")
                } else {
                    newApplicationBuilder.append("import android.app.Application;\n")
                    newApplicationBuilder.append("public class MainApplication extends Application {\n")
                }
                newApplicationBuilder.append("\t@Override\n")
                newApplicationBuilder.append("\tpublic void onCreate() {\n")
                newApplicationBuilder.append("\t\tsuper.onCreate();\n")
                injectTalralioSetup(newApplicationBuilder, false)
                newApplicationBuilder.append("\t}\n")
                newApplicationBuilder.append("}\n")
                mainApplicationFile.write(newApplicationBuilder.toString())

                // DOMCategory lets manifestXmlRoot.application return the child application
                // elements of the DOM root.
                use(DOMCategory) {
                    theProcessedAppVariant.manifests.each { theManifest ->
                        Shared.Log.debug("Injecting application class into manifest: ${theManifest.absolute_path}")
                        def manifestFile = new File(theManifest.absolute_path)
                        def manifestDocument = DOMBuilder.parse(new StringReader(manifestFile.getText('UTF-8')))
                        def manifestXmlRoot = manifestDocument.documentElement
                        def applicationClassName = theProcessedAppVariant.package_name + ".MainApplication"
                        // set application name
                        def applications = manifestXmlRoot.application
                        // Any existing android:name is overwritten, so each application element
                        // points at the generated class.
                        applications.each { application ->
                            application.setAttribute("android:name", applicationClassName)
                        }
                        // serialize again
                        def manifestSerialized = XmlUtil.serialize(manifestXmlRoot)
                        // Each manifest is re-serialized and written back as UTF-8, the same
                        // encoding it was read with.
                        manifestFile.withWriter('UTF-8') { w -> w.write(manifestSerialized) }
                    }
                }
            }
        }
    }

    /**
     * Appends the setup call to the builder with two-tab indentation. When Shared reports an SDK
     * above the multi-process version, setup is treated as returning a boolean, and onCreate
     * returns early when it is false.
     */
    static void injectTalralioSetup(final def stringBuilder, final def isKotlin) {

        if (isKotlin) {
            if (Shared.isSDKAboveMultiProcessVersion()) {
                stringBuilder.append("\t\tif (!TalraLio.setup(this)) {\n\t\treturn\n\t\t}\n")
            } else {
                stringBuilder.append("\t\tTalraLio.setup(this)\n")
            }
        } else {
            if (Shared.isSDKAboveMultiProcessVersion()) {
                stringBuilder.append("\t\tif (!TalraLio.setup(this)) {\n\t\t\treturn;\n\t\t}\n")
            } else {
                stringBuilder.append("\t\tTalraLio.setup(this);\n")
            }
        }
    }

    /**
     * Appends code that registers a React instance listener on mReactNativeHost; once a context
     * exists, it routes native module exceptions to ACRA as silent reports. The emitted code
     * expects mReactNativeHost to exist in the target class.
     */
    static void injectReactNativeExceptionHandler(final def stringBuilder, final def isKotlin) {

        if (isKotlin) {
            stringBuilder.append("\t\tmReactNativeHost.getReactInstanceManager().addReactInstanceEventListener(object : ReactInstanceManager.ReactInstanceEventListener {\n\n")
            stringBuilder.append("\t\t\toverride fun onReactContextInitialized(context: ReactContext) {\n")
            stringBuilder.append("\t\t\t\tcontext.setNativeModuleCallExceptionHandler(object : NativeModuleCallExceptionHandler {\n")
            stringBuilder.append("\t\t\t\t\toverride fun handleException(e: Exception) {\n")
            stringBuilder.append("\t\t\t\t\t\tACRA.getErrorReporter().handleSilentException(e)\n")
            stringBuilder.append("\t\t\t\t\t}\n")
            stringBuilder.append("\t\t\t\t})\n")
            stringBuilder.append("\t\t\t}\n")
            stringBuilder.append("\t\t})\n")
        } else {
            stringBuilder.append("\t\tmReactNativeHost.getReactInstanceManager().addReactInstanceEventListener(new ReactInstanceManager.ReactInstanceEventListener() {\n\n")
            stringBuilder.append("\t\t\t@Override\n")
            stringBuilder.append("\t\t\tpublic void onReactContextInitialized(ReactContext context) {\n")
            stringBuilder.append("\t\t\t\tcontext.setNativeModuleCallExceptionHandler(new NativeModuleCallExceptionHandler() {\n")
            stringBuilder.append("\t\t\t\t\t@Override\n")
            stringBuilder.append("\t\t\t\t\tpublic void handleException(Exception e) {\n")
            stringBuilder.append("\t\t\t\t\t\tACRA.getErrorReporter().handleSilentException(e);\n")
            stringBuilder.append("\t\t\t\t\t}\n")
            stringBuilder.append("\t\t\t\t});\n")
            stringBuilder.append("\t\t\t}\n")
            stringBuilder.append("\t\t});\n")
        }
    }

    /**
     * Adds the INTERNET and READ_LOGS permissions to every manifest that lacks them, writing a
     * file only when it changed.
     */
    static void injectManifests(final theProcessedAppVariant) {
        if (Shared.TALRALIO_INTEGRATE_SDK) {
            use(DOMCategory) {
                // utility closure for parsing user permissions
                def addUserPermission = { manifestXmlRoot, permission ->
                    def foundNodes = manifestXmlRoot.'uses-permission'.findAll {
                        // A permission counts as present only when an existing uses-permission
                        // element has exactly this android:name value.
                        it.'@android:name' == permission
                    }
                    if (foundNodes.size() == 0) {
                        // The new element is appended as the last child of the manifest root, with
                        // the android:name attribute set.
                        manifestXmlRoot.appendNode("uses-permission", [
                            "android:name" : permission
                        ])
                        // The boolean result tells the caller whether the document changed.
                        return true
                    }
                    return false
                }

                theProcessedAppVariant.manifests.each { theManifest ->
                    Shared.Log.debug("Injecting talralio SDK manifest permissions for manifest: ${theManifest.absolute_path}")

                    // Read into xml of the manifest file
                    def manifestFile = new File(theManifest.absolute_path)
                    def manifestDocument = DOMBuilder.parse(new StringReader(manifestFile.getText('UTF-8')))
                    def manifestXmlRoot = manifestDocument.documentElement
                    // skip if no android namespace.
                    if (!manifestXmlRoot.lookupNamespaceURI("android")) {
                        // Manifests without a bound android prefix are left untouched, since the
                        // added attributes use that prefix.
                        return
                    }

                    // add required user permissions if does not exist.
                    def added = addUserPermission(manifestXmlRoot, "android.permission.INTERNET")
                    // The non-short-circuit | makes sure the second permission is still checked
                    // and added after the first one was.
                    added = added | addUserPermission(manifestXmlRoot, "android.permission.READ_LOGS")

                    // serialize only if modified.
                    if (added) {
                        // Skipping unchanged manifests leaves their original formatting on disk.
                        def manifestSerialized = XmlUtil.serialize(manifestXmlRoot)
                        manifestFile.withWriter('UTF-8') { w -> w.write(manifestSerialized) }
                    }
                }
            }
        }
    }

    /**
     * Registers an SDK rules file with the build type and writes the keep rules into it.
     */
    static void injectProguardFiles(final theBuildType) {
        if (Shared.TALRALIO_INTEGRATE_SDK) {
            String talralioProguardName = "proguard-rules-talralio.pro"
            String proguardRules = """
-dontwarn com.talralio.sdk.**
-keep class com.talralio.sdk.** { *; }
-keep interface com.talralio.sdk.** { *; }
-keepattributes SourceFile,LineNumberTable"""

            // The rules file is registered only when the build type already has ProGuard files, so
            // builds without ProGuard are left alone.
            if (theBuildType.proguardFiles.size() > 0) {
                Shared.Log.debug("Adding proguardFile file: ${talralioProguardName}")
                theBuildType.proguardFile(talralioProguardName)
            }
            theBuildType.proguardFiles.each { proguardFile ->
                Shared.Log.debug("Processing file: ${proguardFile.toString()}")
                // Only the registered SDK file is written, and only when it does not exist yet, so
                // an existing file is never overwritten.
                if (proguardFile.getName() == talralioProguardName && !proguardFile.exists()) {
                    Shared.Log.debug("Adding custom talralio rules to proguard file: ${proguardFile.toString()}")
                    proguardFile.write(proguardRules)
                }
            }
        }
    }

    /**
     * Writes the SDK properties asset into each asset source directory of the variant that has the
     * SDK asset directory name.
     */
    static void injectAssets(final theAppVariant) {
        if (Shared.TALRALIO_INTEGRATE_SDK) {
            // The directory is created first because it may be a configured source dir that does
            // not exist on disk yet.
            def createTalralioAsset = {assetsDir ->
                assetsDir.mkdirs()
                File talralioAssetFile = new File(assetsDir, Shared.TALRALIO_ASSET_FILE_NAME)
                Properties talralioAsset = Shared.buildTalralioAssetProperties()
                talralioAssetFile.withWriter { writer -> talralioAsset.store(writer, null) }
                Shared.Log.debug("Created talralio properties asset file at: ${talralioAssetFile.toString()} with content: ${talralioAssetFile.text}")
            }

            Shared.Log.debug("Injecting talralio SDK assets for application variant: ${theAppVariant.name}")
            // srcDirs is walked as nested collections; a directory matches by its last name part
            // alone.
            theAppVariant.sourceSets.assets.srcDirs.each { srcDirs ->
                srcDirs.each { File srcDir ->
                    if (srcDir.getName() == Shared.TALRALIO_ASSETS_DIR_NAME) {
                        createTalralioAsset(srcDir)
                    }
                }
            }
        }
    }

    /**
     * Raises a minSdkVersion below API 11 to 11; for example, 9 becomes 11 while 14 stays. A null
     * value is left unset.
     */
    static void configureSDKVersion(final theProject) {
        if (Shared.TALRALIO_INTEGRATE_SDK) {
            def androidProp = theProject.properties["android"]

            //Upgrade the minimum SDK version for the project
            androidProp.defaultConfig {
                if (minSdkVersion != null && minSdkVersion.getApiLevel() < 11) {
                    minSdkVersion 11
                    Shared.Log.debug("Upping minimum sdk version for project to : ${theProject.buildFile}, ${minSdkVersion}")
                }
            }
        }
    }

    /**
     * Adds the SDK assets directory as an extra source dir of the main source set, so injectAssets
     * can find it by name.
     */
    static void configureAssets(final theProject) {
        if (Shared.TALRALIO_INTEGRATE_SDK) {
            def androidProp = theProject.properties['android']

            Shared.Log.debug("Configuring talralio SDK asset dependencies for project: ${theProject.buildFile}")

            androidProp.sourceSets {
                main {
                    assets {
                        srcDir Shared.TALRALIO_ASSETS_DIR_NAME
                    }
                    Shared.Log.debug("Configured talralio SDK asset dependencies for project to: ${assets.srcDirs.toString()}")
                }
            }
        }
    }

    /**
     * Adds the repositories the SDK and its dependencies are fetched from, then the SDK aar at
     * Shared's version and seismic as compile dependencies.
     */
    static void configureDependencies(final theProject) {
        if (Shared.TALRALIO_INTEGRATE_SDK) {
            Shared.Log.debug("Configuring talralio SDK dependencies for project: ${theProject.buildFile}")

            theProject.repositories {
                jcenter()
                mavenCentral()
                maven { url "https://dl.bintray.com/talralio/maven" }
                maven { url "https://jitpack.io" }
                maven { url "https://maven.fabric.io/public" }
                maven { url "https://maven.google.com" }
                maven { url "https://oss.jfrog.org/libs-snapshot/" }
                maven { url "https://plugins.gradle.org/m2/" }

            }

            // If adding dependencies fails, for example when no compile configuration exists, the
            // project is still configured, just without them, and the cause is logged at info.
            try {
                theProject.dependencies {
                    compile String.format("com.talralio:sdk:%s@aar", Shared.TALRALIO_ANDROID_SDK_VERSION)
                    compile "com.squareup:seismic:1.0.2"
                }
            } catch (Exception e) {
                Shared.Log.info("Skipping configuring talralio SDK dependencies for project: ${theProject.buildFile} due to: ${e}")
            }
        }
    }

    /**
     * Always sets a 4g dex heap; under the multidex flag, also adds the multidex library and
     * enables multidex so that the MultiDexApplication base chosen in injectApplication is
     * available.
     */
    static void configureDex(final theProject) {
        if (Shared.TALRALIO_INTEGRATE_SDK) {
            def androidProp = theProject.properties["android"]
            Shared.Log.debug("Increasing dex java heap size for: ${theProject.buildFile}")
            androidProp.dexOptions {
                javaMaxHeapSize "4g"
            }

            if (Shared.TALRALIO_ENABLE_MULTIDEX) {
                Shared.Log.debug("Enabling multi dex for project: ${theProject.buildFile}")
                theProject.dependencies {
                    compile "com.android.support:multidex:1.0.0"
                }
                androidProp.defaultConfig {
                    //noinspection GroovyAssignabilityCheck
                    multiDexEnabled true
                }
            }
        }
    }
}
