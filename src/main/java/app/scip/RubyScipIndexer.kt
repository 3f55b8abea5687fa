/*
 * Makes Ruby projects indexable with scip-ruby. Installation, availability, version and the index
 * command all come from the injected installer.
 */
package app.scip

import com.altatix.languagehost.scip.ScipRubyInstall
import java.nio.file.Path
import kotlin.time.Duration.Companion.minutes

internal class RubyScipIndexer(private val installer: ScipRubyInstall) : ToolPlugin {

    override val id = "scip-ruby"

    override val language = "Ruby"

    /**
     * Read from the installer each time, so the reported version follows whatever is installed.
     */
    override val tool: String
        get() = "scip-ruby ${installer.version()}"

    override val markers = listOf("Gemfile", "*.gemspec")

    override val timeout = 20.minutes

    override fun isAvailable() = installer.isInstalled()

    override suspend fun install() {
        CoroutineRunner.runSafely(installer)
    }

    /**
     * The root is ignored; the command depends only on the output path.
     */
    override fun indexCommand(root: Path, output: Path) = installer.indexCommand(output)
}
