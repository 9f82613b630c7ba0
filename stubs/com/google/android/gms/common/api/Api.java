// Stand-in for Google Play services' Api (no registry here serves Play services): names an API to connect to.
package com.google.android.gms.common.api;

public final class Api {
}
