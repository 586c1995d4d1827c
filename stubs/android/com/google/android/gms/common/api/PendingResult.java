// Stand-in for Google Play services common: a result that is handed to a callback once known.
package com.google.android.gms.common.api;

public abstract class PendingResult<R> {
    public abstract void setResultCallback(ResultCallback<? super R> callback);
}
