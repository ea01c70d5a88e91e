/*
 * An empty final class that declares no fields or methods.
 */
package com.dratalio.android.locationmarker;

public final class MainActivity$$ExternalSyntheticApiModelOutline0 {}
