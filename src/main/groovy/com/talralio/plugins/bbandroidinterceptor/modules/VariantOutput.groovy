/*
 * Turns an Android Gradle variant output into a plain record of its name, built file path and file
 * name, ABI and density filters, and assemble task name. Its one static method probes the
 * dynamically typed output and chooses how to find the built file from the Gradle version Shared
 * reports. When a property access throws, it falls back to other properties. It returns null for
 * null input or when no file is found.
 */
package com.talralio.plugins.bbandroidinterceptor.modules

import com.android.build.OutputFile
import com.talralio.plugins.bbandroidinterceptor.Shared

class VariantOutput{

    String name
    String absolute_path
    String file_name
    String assemble_name
    String abi
    String density

    static VariantOutput process(def theAppVariantOutput) {
        if (theAppVariantOutput ==  null){
            return null
        }

        File outputFile = null
        if (Shared.isGradleAboveVersion(Shared.GRADLE_VERSION_MAJOR_CHANGES)){
            try{
                // App outputs expose packageApplication, and any other output is treated as a
                // library; either way, the file is that task's directory joined with
                // outputFileName.
                if (theAppVariantOutput.hasProperty("packageApplication")){
                    outputFile = new File(theAppVariantOutput.packageApplication.outputDirectory, theAppVariantOutput.outputFileName)
                } else{
                    outputFile = new File( theAppVariantOutput.packageLibrary.destinationDir, theAppVariantOutput.outputFileName)
                }

            } catch(Exception ignored){
                // The bare outputFileName gives a path relative to the working directory; the
                // outputFile property is the last resort.
                try{
                    outputFile = new File(theAppVariantOutput.outputFileName)
                } catch (Exception e2) {
                    outputFile = theAppVariantOutput.outputFile
                }
            }
        } else{
            outputFile = theAppVariantOutput.outputFile
        }

        // The outputFile property can itself be null, and then no record is built.
        if (outputFile == null){
            return null
        }

        VariantOutput myVariantOutput = new VariantOutput(
                name : theAppVariantOutput.getName(),
                absolute_path: outputFile.getAbsolutePath(),
                file_name: outputFile.getName()
        )

        // filters may be unavailable on this output type
        try{
            myVariantOutput.abi = theAppVariantOutput.getFilter(OutputFile.ABI)
        } catch (Exception ignored){

        }

        try{
            myVariantOutput.density = theAppVariantOutput.getFilter(OutputFile.DENSITY)
        } catch (Exception ignored){

        }

        // Groovy truth leaves assemble_name null when the output has no assemble task.
        if (theAppVariantOutput.getAssemble()){
            myVariantOutput.assemble_name = theAppVariantOutput.getAssemble().getName()
        }


        return myVariantOutput
    }
}
