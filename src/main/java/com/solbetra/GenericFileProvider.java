/*
 * Subclasses the support-library FileProvider without adding members, inheriting all of its
 * behaviour.
 */
package com.solbetra;

import android.support.v4.content.FileProvider;

public class GenericFileProvider extends FileProvider {
}
