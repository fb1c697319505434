/*
 * The plugin's start. Applied before com.android.application, it runs in afterEvaluate ahead of the
 * Android plugin's own, so its settings reach the variants, and joins each SDKIntegrator step to the
 * project, its build types and its application variants. Projects without the Android application
 * plugin are left alone.
 */
package com.talralio.plugins.bbandroidinterceptor

import com.talralio.plugins.bbandroidinterceptor.modules.ProcessedAppVariant
import com.talralio.plugins.bbandroidinterceptor.modules.SDKIntegrator
import org.gradle.api.Plugin
import org.gradle.api.Project

class BBAndroidInterceptorPlugin implements Plugin<Project> {

    void apply(Project project) {
        project.afterEvaluate {
            if (!project.plugins.hasPlugin("com.android.application")) {
                return
            }
            // configureAssets names the directory that injectAssets fills, so it runs first.
            SDKIntegrator.configureSDKVersion(project)
            SDKIntegrator.configureAssets(project)
            SDKIntegrator.configureDependencies(project)
            SDKIntegrator.configureDex(project)
            project.android.buildTypes.each { buildType -> SDKIntegrator.injectProguardFiles(buildType) }

            project.android.applicationVariants.all { variant ->
                ProcessedAppVariant processedAppVariant = ProcessedAppVariant.process(variant)
                SDKIntegrator.injectApplication(processedAppVariant)
                SDKIntegrator.injectManifests(processedAppVariant)
                SDKIntegrator.injectAssets(variant)
                processedAppVariant.outputs.each { output ->
                    Shared.Log.info("Variant output ${output.name}: ${output.absolute_path}, assembled by ${output.assemble_name}")
                }
            }
        }
    }
}
