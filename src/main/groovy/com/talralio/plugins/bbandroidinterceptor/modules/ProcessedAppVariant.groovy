/*
 * Turns an Android Gradle application variant into a plain record of what SDKIntegrator reads:
 * the package of the main manifest, the variant's manifest files, the source file of the
 * application class the manifest names, the source files of the launcher activities, and the
 * variant's output records. Source files and manifests are maps holding absolute_path.
 */
package com.talralio.plugins.bbandroidinterceptor.modules

class ProcessedAppVariant {

    String package_name
    List manifests
    Map application
    List main_activities
    List outputs

    static ProcessedAppVariant process(def theAppVariant) {
        def mainManifest = new XmlSlurper().parse(theAppVariant.sourceSets.find { it.name == "main" }.manifestFile)
        mainManifest.declareNamespace(android: "http://schemas.android.com/apk/res/android")
        String packageName = mainManifest.'@package'.text()
        def javaDirs = theAppVariant.sourceSets*.javaDirectories.flatten()

        // Resolves a manifest class name as Android does (".App" and "App" are in the package),
        // then finds its .java or .kt source in the variant's java source dirs.
        def findSource = { String className ->
            String fullName = className.startsWith(".") ? packageName + className : (className.contains(".") ? className : packageName + "." + className)
            String path = fullName.replace(".", "/")
            File source = javaDirs.collectMany { dir -> [".java", ".kt"].collect { new File(dir, path + it) } }.find { it.exists() }
            return source ? [absolute_path: source.absolutePath] : null
        }

        String applicationName = mainManifest.application.'@android:name'.text()
        def launcherActivities = mainManifest.application.activity.findAll { activity ->
            activity.'intent-filter'.any { filter ->
                filter.action.'@android:name'*.text().contains("android.intent.action.MAIN") &&
                        filter.category.'@android:name'*.text().contains("android.intent.category.LAUNCHER")
            }
        }

        return new ProcessedAppVariant(
                package_name: packageName,
                manifests: theAppVariant.sourceSets*.manifestFile.findAll { it.exists() }.collect { [absolute_path: it.absolutePath] },
                application: applicationName ? findSource(applicationName) : null,
                main_activities: launcherActivities.collect { findSource(it.'@android:name'.text()) }.findAll(),
                outputs: theAppVariant.outputs.collect { VariantOutput.process(it) }.findAll()
        )
    }
}
