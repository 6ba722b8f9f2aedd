/*
 * Subclass of the androidx FileProvider that adds no code of its own.
 */
package com.jalveno.commun;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider {
}
