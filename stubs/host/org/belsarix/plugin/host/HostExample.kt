// Host example, part two: runs the JS file named by -Dvis.script (default in pom.xml: example.js beside this
// file) as the host app would, with the plug-in loaded, printing what the script prints.
package org.belsarix.plugin.host

import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HostExample {
    @Test
    fun run() {
        val script = File(System.getProperty("vis.script")).absoluteFile
        Host.start(script.parentFile)
        Host.run(script)
    }
}
