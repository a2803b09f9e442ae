/*
 * Empty FileProvider subclass that inherits all content-URI behaviour unchanged.
 */
package app.evolve.learning;

import androidx.core.content.FileProvider;

public class ApkUpdateFileProvider extends FileProvider {
}
