// Stand-in for Google Play services' Scope (no registry here serves Play services): names an OAuth scope.
package com.google.android.gms.common.api;

public final class Scope {
}
