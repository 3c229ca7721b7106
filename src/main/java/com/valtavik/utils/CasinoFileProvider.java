/*
 * Adds nothing to FileProvider; every behaviour is inherited unchanged.
 */
package com.valtavik.utils;

import androidx.core.content.FileProvider;

public class CasinoFileProvider extends FileProvider {
}
